/*
 * Applies the circuit type bound to this button when tapped, then reapplies the current phase
 * duration and redraws the dialog buttons so they match the new type.
 */
package app.bluetooth;

import android.view.View;

import de.fentanor.multiampel.MainActivity;

/**
 * Auswahl des Kreistyps im Dialog.
 */
public final class CircuitTypeClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final CircuitType circuitType;

    public CircuitTypeClickListener(MainActivity activity, CircuitType circuitType) {
        this.circuitType = circuitType;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        // Tapping the type that is already selected changes nothing and skips the redraw.
        if (activity.circuitType != circuitType) {
            activity.circuitType = circuitType;
            activity.setPhaseDuration(activity.phaseSeconds);
            activity.updateDialogButtons();
        }
    }
}
