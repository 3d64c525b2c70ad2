/*
 * Carries out a posted UI step whose meaning and field types depend on mode. For 1, owner is cast
 * to BluetoothController and payload to a list that replaces the activity's scannedDevices before
 * showDialogDelayed runs. For every other mode, owner is cast to a Context whose input method
 * service is asked to show the keyboard for payload as a View.
 */
package tasks;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.bluetooth.BluetoothController;
import de.fentanor.multiampel.MainActivity;
import ui.ActivityHolder;

import java.util.ArrayList;

/**
 * Mode 1 puts the controller's snapshot of discovered devices into the wizard; mode 2 shows the
 * soft keyboard for the PIN field.
 */
public final class ShowKeyboardTask implements Runnable {
    /** The BluetoothController for mode 1, the MainActivity for mode 2. */
    public final Object owner;
    public final int mode;
    public final Object payload;

    public ShowKeyboardTask(Object owner, int mode, Object payload) {
        this.owner = owner;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1: {
                ActivityHolder listener = ((BluetoothController) owner).listener;
                // With no listener there is no activity to update, so the snapshot is dropped.
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    activity.scannedDevices.clear();
                    activity.scannedDevices.addAll((ArrayList) payload);
                    MainActivity.showDialogDelayed(activity);
                }
                break;
            }
            default: {
                InputMethodManager input = (InputMethodManager) ((Context) owner).getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput((View) payload, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }
}
