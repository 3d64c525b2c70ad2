package platform;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's language: the one chosen in the settings, else the device's.
 */
public final class UiCompat {

    public static String getLanguage(Context context) {
        String chosen = context.getSharedPreferences("multiampel_settings", Context.MODE_PRIVATE).getString("language", null);
        // The system configuration keeps the device's language, which the activity's own
        // configuration replaces.
        return chosen != null ? chosen : Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }
}
