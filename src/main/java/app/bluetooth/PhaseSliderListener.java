package app.bluetooth;

import com.google.android.material.slider.Slider;

import de.fentanor.multiampel.MainActivity;

/**
 * Phasenzeit im Bedienbereich: gilt ab dem nächsten Zyklus.
 */
public final class PhaseSliderListener implements Slider.OnChangeListener {

    public final MainActivity activity;

    public PhaseSliderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChange(Slider slider, float seconds, boolean fromUser) {
        // The running phase keeps its delay; startCycle reads the new value for the next one.
        activity.phaseStepMillis = Math.round(seconds * 1000.0F);
        activity.phaseValue.setText(MainActivity.formatSeconds(seconds));
    }
}
