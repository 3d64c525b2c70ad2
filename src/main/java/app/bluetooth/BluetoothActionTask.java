/*
 * Runnable that carries one Bluetooth action for the controller, picked by an integer mode at
 * construction: starting advertising, accepting incoming RFCOMM connections, restarting discovery
 * or scanning, reporting scan status to the activity, and probing found devices one after another.
 * Several branches post further tasks of this class on the controller's main handler, so actions
 * chain: the probe branch posts mode 5 when not advertising and mode 3 after 500 ms. The branches
 * share controller state such as peers, foundDevices and the scan flags, and guard the two lists
 * with their own monitors.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.fentanor.multiampel.MainActivity;

import java.io.IOException;

import ui.ActivityHolder;

public final class BluetoothActionTask implements Runnable {
    public final int mode;
    public final BluetoothController manager;

    public BluetoothActionTask(BluetoothController manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.manager.startAdvertising();
                return;
            case 1: {
                BluetoothController controller = this.manager;
                try {
                    // Opens an insecure RFCOMM server socket under the shared service UUID; accept
                    // below blocks the calling thread until a peer connects.
                    controller.serverSocket = controller.adapter.listenUsingInsecureRfcommWithServiceRecord(
                            "MultiAmpel", BluetoothController.SERVICE_UUID
                    );
                    // The flag is tested only before each accept, so a change made while accept is
                    // blocked is seen after the next connection; an IOException or
                    // SecurityException ends the loop silently.
                    while (!controller.advertisingRequested) {
                        BluetoothSocket socket = controller.serverSocket.accept();
                        if (socket != null) {
                            // Each accepted socket becomes an incoming peer, added under the peers
                            // lock, and then gets its own reader thread running SocketReaderTask
                            // in mode 0.
                            PeerConnection peer = new PeerConnection(socket, true);
                            synchronized (controller.peers) {
                                controller.peers.add(peer);
                            }
                            new Thread(new SocketReaderTask(controller, peer, 0), "multiampel-reader").start();
                        }
                    }
                } catch (IOException | SecurityException ignored) {
                }
                return;
            }
            case 2:
                BluetoothController.restartDiscovery(this.manager);
                return;
            case 3:
                this.manager.restartScanIfIdle();
                return;
            case 4: {
                ActivityHolder listener = this.manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // Modes 4 and 5 differ only in the value given to scanningActive before the
                    // activity refreshes its status and dialog; both do nothing without a
                    // listener.
                    activity.scanningActive = true;
                    MainActivity.updateScanStatus(activity);
                    MainActivity.showDialogDelayed(activity);
                }
                return;
            }
            case 5: {
                ActivityHolder listener = this.manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    activity.scanningActive = false;
                    MainActivity.updateScanStatus(activity);
                    MainActivity.showDialogDelayed(activity);
                }
                return;
            }
            case 6: {
                BluetoothController controller = this.manager;
                BluetoothAdapter adapter = controller.adapter;
                if (adapter != null) {
                    try {
                        // Discovery is cancelled before probing starts, and a SecurityException
                        // here is ignored so probing still goes on.
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                    } catch (SecurityException ignored) {
                    }
                }
                // Drains foundDevices from the front, one device per pass; the lock is held only
                // to test and remove, so probeDevice runs unlocked. The loop stops as soon as
                // scanEnabled is false or the list is empty.
                for (; ; ) {
                    BluetoothDevice candidate;
                    synchronized (controller.foundDevices) {
                        if (!controller.scanEnabled || controller.foundDevices.isEmpty()) {
                            break;
                        }
                        candidate = controller.foundDevices.remove(0);
                    }
                    controller.probeDevice(candidate);
                }
                // probeRunning is cleared under the same foundDevices lock used above for the
                // list.
                synchronized (controller.foundDevices) {
                    controller.probeRunning = false;
                }
                // Status returns to not scanning only when not advertising; in both cases a scan
                // restart check follows after 500 ms.
                if (!controller.advertising) {
                    controller.mainHandler.post(new BluetoothActionTask(controller, 5));
                }
                controller.mainHandler.postDelayed(new BluetoothActionTask(controller, 3), 500L);
                return;
            }
            default:
                this.manager.restartScanIfIdle();
        }
    }
}
