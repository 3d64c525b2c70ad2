/*
 * Applies an accepted request on the activity: stores the requested crossing type and phase
 * durations, then sends ACCEPT with the request's code to every authenticated peer.
 */
package app.bluetooth;

import android.content.DialogInterface;

import de.fentanor.multiampel.MainActivity;

/**
 * Nimmt eine Kreisanfrage an; der Kreis startet, sobald der Host RUN sendet.
 */
public final class RequestAcceptListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final CircuitType circuitType;
    public final long[] durations;
    public final String code;

    public RequestAcceptListener(MainActivity activity, CircuitType circuitType, long[] durations, String code) {
        this.activity = activity;
        this.circuitType = circuitType;
        this.durations = durations;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // These are stored before ACCEPT goes out, so the activity already holds the requested
        // circuit when peers react.
        activity.circuitType = circuitType;
        activity.phaseDurations = durations;
        activity.bluetoothController.sendToAuthenticated("ACCEPT|" + code);
    }
}
