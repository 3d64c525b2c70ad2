/*
 * Runnable for one peer connection, by mode. Mode 0 reads lines from the socket until end of
 * stream or an I/O error, handing each trimmed line to the controller, and in its finally block
 * unlists and closes the peer and notifies the controller. Any other mode is the delayed check
 * PairingTask posts after its greeting, which closes a peer that is still listed without reconnect
 * or closed set.
 */
package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;

public final class SocketReaderTask implements Runnable {
    public final int mode;
    public final BluetoothController manager;
    public final PeerConnection connection;

    public SocketReaderTask(BluetoothController manager, PeerConnection connection, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.connection = connection;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BluetoothController manager = this.manager;
                PeerConnection connection = this.connection;
                try {
                    InputStream input = connection.socket.getInputStream();
                    for (; ; ) {
                        // A null line marks end of stream; the loop then falls through to the
                        // finally block just as an IOException does.
                        String line = BluetoothController.readLine(input);
                        if (line == null) {
                            break;
                        }
                        manager.handleMessage(connection, line.trim());
                    }
                } catch (IOException ignored) {
                } finally {
                    synchronized (manager.peers) {
                        // Removal and clearing pendingPeer happen together under the peers lock,
                        // as PairingTask set them together.
                        manager.peers.remove(connection);
                        if (manager.pendingPeer == connection) {
                            manager.pendingPeer = null;
                        }
                    }
                    BluetoothController.closeSocket(connection.socket);
                    manager.notifyPeersChanged();
                    // An auth result is reported only for connections flagged reconnect that end
                    // unconfirmed: a confirmed peer leaving is no pairing result.
                    if (connection.reconnect && !connection.closed) {
                        // The condition makes closed false at this call, so false is always
                        // passed.
                        manager.notifyAuthResult(connection.name, connection.closed);
                    }
                }
                return;
            }
            default: {
                BluetoothController manager = this.manager;
                PeerConnection connection = this.connection;
                // Drops a connection that is still listed but got no answer in time.
                boolean unconfirmed;
                synchronized (manager.peers) {
                    unconfirmed = manager.peers.contains(connection)
                            && !connection.reconnect
                            && !connection.closed;
                }
                if (unconfirmed) {
                    // Closing the socket ends the mode 0 reader's blocked read, and that reader
                    // then unlists the peer; this branch only posts peer to the listener.
                    BluetoothController.closeSocket(connection.socket);
                    manager.mainHandler.post(
                            new ProtocolMessageTask(manager, "peer", 1));
                }
            }
        }
    }
}
