package app.bluetooth;

import android.app.Dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import ui.ActivityHolder;

/**
 * On the device asked to pair: shows the asking peer's name and the PIN to type there.
 */
public final class PinDisplayTask implements Runnable {
    public final BluetoothController manager;
    public final String name;
    public final String pin;

    public PinDisplayTask(BluetoothController manager, String name, String pin) {
        this.manager = manager;
        this.name = name;
        this.pin = pin;
    }

    @Override
    public final void run() {
        ActivityHolder listener = manager.listener;
        if (listener != null) {
            MainActivity activity = listener.activity;
            Dialog dialog = activity.connectDialog;
            if (dialog != null && dialog.isShowing()) {
                activity.connectDialog.dismiss();
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(R.string.pin_show_title);
            builder.setMessage(activity.getString(R.string.pin_show_message, name, pin));
            // Cancel drops the connections that are not confirmed yet.
            builder.setNegativeButton(R.string.cancel, new DialogActionListener(4, activity));
            // Kept on the activity so UiUpdateTask closes it when the result comes.
            activity.connectDialog = builder.create();
            activity.connectDialog.show();
        }
    }
}
