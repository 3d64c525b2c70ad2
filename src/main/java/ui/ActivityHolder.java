package ui;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

/**
 * The Bluetooth controller's listener: holds the activity the tasks update and shows the
 * controller's messages.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    /** Shows the snackbar for a message key; unknown keys are ignored. */
    public final void onMessage(String key) {
        int text;
        switch (key) {
            case "permission":
                text = R.string.bluetooth_permission;
                break;
            case "scan":
                text = R.string.msg_scan_failed;
                break;
            case "pair":
                // This phone's own pairing failed: a later pairing must not close its wizard.
                activity.pendingPeerName = null;
                text = R.string.msg_pair_failed;
                break;
            case "peer":
                activity.pendingPeerName = null;
                text = R.string.msg_peer_no_answer;
                break;
            case "empty":
                text = R.string.msg_no_devices;
                break;
            default:
                return;
        }
        activity.showSnackbar(activity.getString(text));
    }
}
