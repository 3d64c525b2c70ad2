/*
 * Applies the language picked in the language dialog. The checked button's position among the
 * group's children indexes languageCodes, and the dialog is closed. A code that differs from the
 * current UI language is saved to the settings and followed by recreate, so the screen is rebuilt
 * in that language.
 */
package app.bluetooth;

import android.content.Context;
import android.widget.RadioGroup;

import platform.UiCompat;
import de.fentanor.multiampel.MainActivity;

/**
 * Sprachwahl im Sprachen-Dialog.
 */
public final class LanguageSelectionListener implements RadioGroup.OnCheckedChangeListener {

    public final MainActivity activity;
    public final String[] languageCodes;

    public LanguageSelectionListener(MainActivity activity, String[] languageCodes) {
        this.activity = activity;
        this.languageCodes = languageCodes;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        MainActivity activity = this.activity;
        // If checkedId does not name a child, for example the -1 that clearCheck reports,
        // findViewById gives null and index is -1, so nothing happens.
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index >= 0) {
            if (activity.languageDialog != null && activity.languageDialog.isShowing())
                activity.languageDialog.dismiss();
            if (!languageCodes[index].equals(UiCompat.getLanguage(activity))) {
                String chosen = languageCodes[index];
                activity.getSharedPreferences("multiampel_settings", Context.MODE_PRIVATE).edit()
                        .putString("language", chosen).apply();
                activity.recreate();
            }
        }
    }
}
