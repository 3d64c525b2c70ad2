/*
 * Keeps the phase duration in step with the slider: each value change goes to setPhaseDuration and
 * is written into the label as formatted seconds.
 */
package app.bluetooth;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

/**
 * Reagiert auf Änderungen der Phasenzeit: merkt den Wert und aktualisiert die Anzeige.
 */
public final class PhaseProgressListener implements Slider.OnChangeListener {

    public final MainActivity activity;
    public final MaterialTextView phaseLabel;

    public PhaseProgressListener(MainActivity activity, MaterialTextView phaseLabel) {
        this.activity = activity;
        this.phaseLabel = phaseLabel;
    }

    @Override
    public void onValueChange(Slider slider, float seconds, boolean fromUser) {
        MainActivity activity = this.activity;
        // fromUser is ignored, so a value set from code also updates the activity and the label.
        activity.setPhaseDuration(seconds);
        phaseLabel.setText(activity.getString(R.string.times_phase_value, MainActivity.formatSeconds(seconds)));
    }
}
