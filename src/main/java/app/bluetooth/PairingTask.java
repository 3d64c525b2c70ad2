/*
 * Runnable for pairing with one discovered device, chosen by mode. Mode 0 builds and shows the PIN
 * entry dialog on the activity, replacing any PIN dialog still showing. Every other mode opens an
 * outgoing RFCOMM connection, registers it as the pending peer, starts its reader thread, sends a
 * HELLO line and schedules a timeout check. Scanning is paused for the connect attempt and resumed
 * in a finally block, which also schedules a scan restart check 800 ms later whether or not the
 * connection worked.
 */
package app.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import java.io.IOException;

import tasks.ShowKeyboardTask;
import ui.ActivityHolder;

public final class PairingTask implements Runnable {
    public final int mode;
    public final BluetoothController manager;
    public final DiscoveredDevice device;

    public PairingTask(BluetoothController manager, DiscoveredDevice device, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BluetoothController manager = this.manager;
                DiscoveredDevice device = this.device;
                ActivityHolder listener = manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // An earlier PIN dialog is dismissed so only one is shown; the new dialog and
                    // pinLayout then replace the activity's references.
                    Dialog dialog = activity.pinDialog;
                    if (dialog != null && dialog.isShowing()) {
                        activity.pinDialog.dismiss();
                    }
                    LinearLayout layout = new LinearLayout(activity);
                    // Vertical layout (orientation 1) with 24 dp side padding and 8 dp top and
                    // bottom.
                    layout.setOrientation(1);
                    int pad = activity.dp(24);
                    layout.setPadding(pad, activity.dp(8), pad, activity.dp(8));

                    layout.addView(activity.createTextView(
                            R.style.TextAppearance_Material3_BodyMedium,
                            R.attr.colorOnSurfaceVariant,
                            activity.getString(R.string.pin_message, device.name),
                            0,
                            12
                    ));

                    // pinLayout is kept on the activity so PinErrorTask can later set the
                    // wrong-PIN error on it.
                    activity.pinLayout = new TextInputLayout(activity);
                    activity.pinLayout.setHint(activity.getString(R.string.pin_hint));
                    activity.pinLayout.setBoxBackgroundMode(2);
                    final TextInputEditText pinField = new TextInputEditText(activity.pinLayout.getContext());
                    // Input type 2 is the number class, so the keyboard offers digits, and the
                    // field holds a single line.
                    pinField.setInputType(2);
                    pinField.setMaxLines(1);
                    activity.pinLayout.addView(pinField);
                    layout.addView(activity.pinLayout);

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.pin_title);
                    builder.setView(layout);
                    // OK hands the typed PIN to PinConfirmListener; Cancel goes to
                    // DialogActionListener with action 3.
                    builder.setPositiveButton(R.string.ok, new PinConfirmListener(activity, pinField, 0));
                    builder.setNegativeButton(R.string.cancel, new DialogActionListener(3, activity));
                    activity.pinDialog = builder.create();
                    activity.pinDialog.show();
                    // getWindow may return null; when present the window asks for the keyboard to
                    // stay visible, and focus plus the posted ShowKeyboardTask bring it up after
                    // the current UI work.
                    if (activity.pinDialog.getWindow() != null) {
                        activity.pinDialog.getWindow().setSoftInputMode(5);
                    }
                    pinField.requestFocus();
                    pinField.post(new ShowKeyboardTask(activity, 2, pinField));
                }
                return;
            }
            default: {
                BluetoothController manager = this.manager;
                DiscoveredDevice device = this.device;
                // scanPaused stays true for the whole connect attempt; the finally block clears it
                // on success and failure alike.
                manager.scanPaused = true;
                BluetoothSocket socket = null;
                try {
                    BluetoothAdapter adapter = manager.adapter;
                    try {
                        // A running discovery is cancelled before connecting; a SecurityException
                        // from this check is ignored.
                        if (adapter != null && adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                    } catch (SecurityException ignored) {
                    }
                    // Up to two connection attempts; the second failure is rethrown.
                    int attempt = 0;
                    while (attempt < 2 && socket == null) {
                        BluetoothSocket candidate = null;
                        try {
                            candidate = device.device.createInsecureRfcommSocketToServiceRecord(BluetoothController.SERVICE_UUID);
                            candidate.connect();
                            socket = candidate;
                        } catch (IOException | SecurityException error) {
                            // A failed candidate is closed before retrying; after the first
                            // failure the thread sleeps 200 ms, so a device that fails twice costs
                            // one pause before the error reaches the outer catch.
                            BluetoothController.closeSocket(candidate);
                            if (attempt == 1) {
                                throw error;
                            }
                            SystemClock.sleep(200);
                        }
                        attempt++;
                    }
                    // socket is non-null here: the loop exits only with a connected socket or by
                    // rethrowing on the second failure.
                    PeerConnection peer = new PeerConnection(socket, false);
                    peer.name = device.name;
                    synchronized (manager.peers) {
                        manager.peers.add(peer);
                        // The peer is listed and made pendingPeer under one peers lock, matching
                        // the reader's finally block that clears both together.
                        manager.pendingPeer = peer;
                    }
                    final PeerConnection peerRef = peer;
                    new Thread(new SocketReaderTask(manager, peerRef, 0), "multiampel-reader").start();
                    // The greeting has four fields, e.g. HELLO|1|local name|remote address; the
                    // address stays empty when reading it throws SecurityException.
                    String prefix = "HELLO|1|" + manager.getLocalName() + "|";
                    String address = "";
                    try {
                        address = socket.getRemoteDevice().getAddress();
                    } catch (SecurityException ignored) {
                    }
                    BluetoothController.sendLine(peer, prefix + address);
                    // After 6 s SocketReaderTask mode 1 closes this peer if it is still listed and
                    // neither reconnect nor closed has been set.
                    manager.mainHandler.postDelayed(new SocketReaderTask(manager, peerRef, 1), 6000L);
                } catch (IOException | SecurityException ignored) {
                    // On failure the socket variable, still null unless a connect succeeded, goes
                    // to closeSocket, and the string pair is posted to the listener through
                    // ProtocolMessageTask's default branch.
                    BluetoothController.closeSocket(socket);
                    manager.mainHandler.post(
                            new ProtocolMessageTask(manager, "pair", 1));
                } finally {
                    manager.scanPaused = false;
                    manager.mainHandler.postDelayed(
                            new BluetoothActionTask(manager, 3), 800L);
                }
            }
        }
    }
}
