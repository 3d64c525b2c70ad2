/*
 * Listens to two switches. Mode 0 passes the new state straight to setDeviceVisibility, and any
 * other mode handles PIN security. Turning PIN security on saves it and applies it at once.
 * Turning it off only opens a confirmation, whose buttons are DialogActionListener kinds 0
 * (disable) and 1 (check the switch again).
 */
package app.bluetooth;

import android.content.Context;
import android.widget.CompoundButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

/**
 * Schalter-Listener: Sichtbarkeit ({@code mode} 0) oder PIN-Sicherheit.
 */
public final class PinSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    public final int mode;

    public PinSwitchListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0:
                activity.setDeviceVisibility(isChecked);
                break;
            default:
                // DialogActionListener kind 1 sets this while it checks the switch again from
                // code, so that change neither saves the setting again nor shows the snackbar.
                if (activity.ignoreSwitchChange) {
                    break;
                }
                if (isChecked) {
                    activity.getSharedPreferences("multiampel_settings", Context.MODE_PRIVATE).edit().putBoolean("pin_required", true).apply();
                    activity.bluetoothController.pinRequired = true;
                    activity.showSnackbar(activity.getString(R.string.pin_security_on));
                } else {
                    // The switch already shows off here, but the setting changes only if the user
                    // confirms; cancelling checks it again.
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
                    dialog.setTitle(R.string.pin_security_off_title);
                    dialog.setMessage(R.string.pin_security_off_message);
                    dialog.setPositiveButton(R.string.pin_security_disable, new DialogActionListener(0, activity));
                    dialog.setNegativeButton(R.string.cancel, new DialogActionListener(1, activity));
                    dialog.create().show();
                }
                break;
        }
    }
}
