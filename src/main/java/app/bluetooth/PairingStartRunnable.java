package app.bluetooth;

import de.fentanor.multiampel.MainActivity;

/**
 * Startet die Kopplung mit einem gefundenen Gerät in einem eigenen Thread.
 */
public final class PairingStartRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final DiscoveredDevice device;

    /**
     * Both mode values behave the same: they start pairing on a named thread only when permissions
     * are present; otherwise nothing happens.
     */
    public PairingStartRunnable(MainActivity activity, DiscoveredDevice device, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            BluetoothController controller = activity.bluetoothController;
            if (controller.hasPermissions()) {
                // Remembered so that the wizard closes once this device has joined the other's circuit.
                activity.pendingPeerName = device.name;
                // Each call starts a new thread, so the pairing work stays off the calling thread.
                new Thread(new PairingTask(controller, device, 1), "multiampel-pair").start();
            }
            break;
        default:
            controller = activity.bluetoothController;
            if (controller.hasPermissions()) {
                activity.pendingPeerName = device.name;
                new Thread(new PairingTask(controller, device, 1), "multiampel-pair").start();
            }
            break;
        }
    }
}
