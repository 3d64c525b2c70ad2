/*
 * Mutable record of one RFCOMM link; incoming marks sockets accepted by the server loop, and
 * reader and timeout tasks test its reconnect and closed flags.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;

public final class PeerConnection {
    public final BluetoothSocket socket;
    public final boolean incoming;
    public String name = "Android";
    public String pin;
    public long timestamp;
    public int wrongPinCount;
    public int index;
    public boolean reconnect;
    public boolean closed;

    public PeerConnection(BluetoothSocket socket, boolean incoming) {
        this.socket = socket;
        this.incoming = incoming;
    }
}
