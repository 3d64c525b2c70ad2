/*
 * Runnable that reacts to a PIN check on the activity: it either dismisses the PIN dialog or puts
 * the wrong-PIN error, formatted with the attempts count, on the input layout that PairingTask
 * stored.
 */
package app.bluetooth;

import android.app.Dialog;

import com.google.android.material.textfield.TextInputLayout;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import ui.ActivityHolder;

public final class PinErrorTask implements Runnable {
    public final BluetoothController manager;
    public final boolean dismissDialog;
    public final int attempts;

    public PinErrorTask(BluetoothController manager, boolean dismissDialog, int attempts) {
        this.manager = manager;
        this.dismissDialog = dismissDialog;
        this.attempts = attempts;
    }

    @Override
    public final void run() {
        ActivityHolder listener = this.manager.listener;
        if (listener != null) {
            MainActivity activity = listener.activity;
            // dismissDialog picks the branch; both do nothing when no listener is set, and the
            // error branch also does nothing before a PIN layout exists.
            if (dismissDialog) {
                Dialog dialog = activity.pinDialog;
                if (dialog != null && dialog.isShowing()) {
                    activity.pinDialog.dismiss();
                }
            } else {
                TextInputLayout pinInputLayout = activity.pinLayout;
                if (pinInputLayout != null) {
                    pinInputLayout.setError(activity.getString(R.string.pin_wrong, attempts));
                    // OK closed the dialog; while tries are left it comes back with the error.
                    if (attempts > 0 && activity.pinDialog != null) {
                        activity.pinDialog.show();
                    }
                }
            }
        }
    }
}
