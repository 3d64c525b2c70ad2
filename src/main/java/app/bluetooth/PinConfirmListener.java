package app.bluetooth;

import android.content.DialogInterface;
import android.widget.EditText;

import de.fentanor.multiampel.MainActivity;

/**
 * Mode 0 sends the PIN typed into the PIN dialog to the pending peer; mode 1 rejects a circuit
 * request with its code.
 */
public final class PinConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    /** The PIN field for mode 0, the request code for mode 1. */
    public final Object target;
    public final int mode;

    public PinConfirmListener(MainActivity activity, Object target, int mode) {
        this.activity = activity;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BluetoothController controller = activity.bluetoothController;
        switch (mode) {
        case 0:
            PeerConnection pending;
            synchronized (controller.peers) {
                pending = controller.pendingPeer;
            }
            // The connection may have been dropped while the dialog was open.
            if (pending != null) {
                BluetoothController.sendLine(pending, "PIN|" + ((EditText) target).getText().toString());
            }
            break;
        default:
            controller.sendToAuthenticated("REJECT|" + target);
            break;
        }
    }
}
