/*
 * Handles a dialog button press, and kind decides both the action and how target is cast. Kinds 0
 * to 4 expect the activity, and any other kind expects a Runnable that is simply run. Kind 0 turns
 * PIN security off and kind 1 re-checks the switch after a cancel. Kind 2 withdraws the pending
 * request, and kinds 3 and 4 close the sockets of the pending peer or of the open incoming peers.
 */
package app.bluetooth;

import android.content.Context;
import android.content.DialogInterface;

import de.fentanor.multiampel.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Klicks auf die Schalter in Dialogen (z.&nbsp;B. PIN-Sicherheit, Anfrage abbrechen).
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Must match the type of target: a mismatched pair throws ClassCastException only when the
     * button is clicked.
     */
    public final int kind;
    public final Object target;

    public DialogActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
            MainActivity activity = (MainActivity) target;
            // The preference and the controller flag are set together, so the choice persists
            // across restarts and applies to the running controller at once.
            activity.getSharedPreferences("multiampel_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("pin_required", false).apply();
            activity.bluetoothController.pinRequired = false;
            break;

        case 1:
            activity = (MainActivity) target;
            // Schalter wieder einschalten; ignoreSwitchChange verhindert, dass der Listener erneut reagiert
            activity.ignoreSwitchChange = true;
            activity.pinSecuritySwitch.setChecked(true);
            activity.ignoreSwitchChange = false;
            break;

        case 2:
            activity = (MainActivity) target;
            // The CANCEL message carries the code of the request being withdrawn; the code is
            // cleared afterwards.
            activity.bluetoothController.sendToAuthenticated("CANCEL|" + activity.pairingCode);
            activity.pairingCode = null;
            break;

        case 3:
            // Ausstehende Verbindung übernehmen und schließen
            PeerConnection pending;
            BluetoothController target0 = ((MainActivity)target).bluetoothController;
            // The pending peer is read and cleared under the peers lock, so a second run of this
            // branch finds null; its socket is closed outside the lock.
            synchronized (target0.peers) {
                pending = target0.pendingPeer;
                target0.pendingPeer = null;
            }
            if (pending != null) BluetoothController.closeSocket(pending.socket);
            break;

        case 4:
            // Betroffene eingehende Verbindungen schließen
            BluetoothController target1 = ((MainActivity)target).bluetoothController;
            List<PeerConnection> drop;
            // Matching peers are copied under the lock and closed after it, so closeSocket does
            // not run while peers is held.
            synchronized (target1.peers) {
                drop = new ArrayList<>();
                for (PeerConnection pc : target1.peers) if (pc.incoming && !pc.closed) drop.add(pc);
            }
            for (PeerConnection pc : drop) BluetoothController.closeSocket(pc.socket);
            break;

        default:
            Runnable action = (Runnable) target;
            action.run();
            break;
        }
    }
}
