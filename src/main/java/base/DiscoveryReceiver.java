/*
 * Routes the broadcasts it is registered for by action string. A found device is read from
 * EXTRA_DEVICE and passed, with this receiver's controller, to the static addFoundDevice. A
 * finished discovery makes the controller report its scan state, and any other action is ignored.
 */
package base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.BluetoothController;

/**
 * Classic discovery: found devices go to the probe queue, and the end of a discovery updates the
 * scanning status.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {
    public final BluetoothController controller;

    public DiscoveryReceiver(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothController.addFoundDevice(controller, device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            controller.reportScanState();
        }
    }
}
