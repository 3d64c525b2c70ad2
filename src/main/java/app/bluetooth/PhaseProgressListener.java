package app.bluetooth;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;
import d2.PhaseChangeListener;
import g2.TimeLabelView;

/**
 * Reagiert auf Änderungen der Phasenzeit: merkt den Wert und aktualisiert die Anzeige.
 */
public final class PhaseProgressListener implements PhaseChangeListener {

    public final MainActivity activity;
    public final TimeLabelView phaseLabel;

    public PhaseProgressListener(MainActivity activity, TimeLabelView phaseLabel) {
        this.activity = activity;
        this.phaseLabel = phaseLabel;
    }

    @Override
    public void onPhaseChanged(float seconds) {
        MainActivity activity = this.activity;
        // The value is stored before the label shows it, formatted by formatSeconds into
        // times_phase_value.
        activity.setPhaseDuration(seconds);
        phaseLabel.setText(activity.getString(R.string.times_phase_value, MainActivity.formatSeconds(seconds)));
    }
}
