/*
 * When the scan dialog closes, this stops the controller, marks scanning inactive and disconnects
 * all peers. goNext clears the dialog's dismiss listener before closing it to send a request, so
 * it skips this teardown.
 */
package app.bluetooth;

import android.content.DialogInterface;

import de.fentanor.multiampel.MainActivity;

/**
 * Beim Schließen des Scan-Dialogs: Server stoppen und Verbindungen trennen.
 */
public final class ScanDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public ScanDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.bluetoothController.stop();
        activity.scanningActive = false;
        activity.bluetoothController.disconnectAll();
    }
}
