/*
 * Immutable pair of a Bluetooth device and the name shown in the PIN prompt and given to its peer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public final class DiscoveredDevice {
    public final BluetoothDevice device;
    public final String name;

    public DiscoveredDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }
}
