/*
 * Applies Bluetooth results to the activity, by mode. Mode 0 takes a list of paired device names,
 * replaces the activity's list with it, refreshes the circuit buttons and reports a device that
 * dropped out. Any other mode takes a peer name with a success flag, closes the connect and PIN
 * dialogs, then either reports the connection and closes activity.dialog or reports that the PIN
 * was denied.
 */
package app.bluetooth;

import android.app.Dialog;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import java.io.Serializable;
import java.util.ArrayList;

import ui.ActivityHolder;

public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final BluetoothController manager;
    public final Serializable payload;
    public final boolean success;

    public UiUpdateTask(BluetoothController manager, Serializable payload, boolean success, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.payload = payload;
        this.success = success;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean success = this.success;
        Serializable payload = this.payload;
        BluetoothController manager = this.manager;
        switch (mode) {
            case 0: {
                ArrayList devices = (ArrayList) payload;
                ActivityHolder listener = manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // Names in the old list but not the new one have left; only the first gets the
                    // left-circuit dialog. Old [A, B, C] and new [A] leave removed [B, C] and show
                    // B.
                    ArrayList<String> removed = new ArrayList<>(activity.pairedDevices);
                    removed.removeAll(devices);
                    activity.pairedDevices.clear();
                    activity.pairedDevices.addAll(devices);
                    activity.updateCircuitButtons();
                    if (!removed.isEmpty()) {
                        activity.showLeftCircuitDialog(removed.get(0));
                    }
                    MainActivity.showDialogDelayed(activity);
                    // An empty list sends empty to the listener only when success is set.
                    if (success && devices.isEmpty()) {
                        manager.listener.onMessage("empty");
                    }
                }
                break;
            }
            default: {
                String name = (String) payload;
                ActivityHolder listener = manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    Dialog connectDialog = activity.connectDialog;
                    if (connectDialog != null && connectDialog.isShowing()) {
                        activity.connectDialog.dismiss();
                    }
                    Dialog pinDialog = activity.pinDialog;
                    if (pinDialog != null && pinDialog.isShowing()) {
                        activity.pinDialog.dismiss();
                    }
                    // The connected snackbar appears only when the saved pin_required setting is
                    // false; it defaults to true when unset.
                    if (success && !activity.getSharedPreferences("multiampel_settings", 0).getBoolean("pin_required", true)) {
                        activity.showSnackbar(activity.getString(R.string.connected_to, name));
                    }
                    // pendingPeerName is cleared on any success, but activity.dialog is closed
                    // only if showing, with its dismiss listener removed first so dismissing does
                    // not run it.
                    if (success && activity.pendingPeerName != null) {
                        activity.pendingPeerName = null;
                        Dialog dialog = activity.dialog;
                        if (dialog != null && dialog.isShowing()) {
                            // Scanning stops, but the connection just confirmed must stay.
                            activity.bluetoothController.stop();
                            activity.dialog.setOnDismissListener(null);
                            activity.dialog.dismiss();
                        }
                    }
                    // Failure also clears pendingPeerName and reports the PIN as denied.
                    if (!success) {
                        activity.pendingPeerName = null;
                        activity.showSnackbar(activity.getString(R.string.pin_denied));
                    }
                }
                break;
            }
        }
    }
}
