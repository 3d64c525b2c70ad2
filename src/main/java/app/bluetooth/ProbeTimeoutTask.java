package app.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Closes a probe socket that still hangs, so the probe thread moves on to the next device.
 */
public final class ProbeTimeoutTask implements Runnable {
    public final BluetoothSocket probe;

    public ProbeTimeoutTask(BluetoothSocket probe) {
        this.probe = probe;
    }

    @Override
    public final void run() {
        BluetoothController.closeSocket(probe);
    }
}
