/*
 * Dispatches one text line to the activity through its listener. Mode 0 splits the line at each
 * vertical bar and switches on the first field to drive the circuit flow: showing a request,
 * counting acceptances, starting or stopping a circuit, phase changes, cancels, rejects, peer
 * counts and quits. Any other mode passes the string unchanged to the listener's onMessage. A
 * malformed number or an out-of-range index ends handling of that line silently, and an unknown
 * first field is ignored.
 */
package app.bluetooth;

import android.app.Dialog;
import android.widget.TextView;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import ui.ActivityHolder;

public final class ProtocolMessageTask implements Runnable {
    public final int mode;
    public final BluetoothController manager;
    public final String message;

    public ProtocolMessageTask(BluetoothController manager, String message, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.message = message;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String message = this.message;
        BluetoothController manager = this.manager;
        switch (mode) {
            case 0: {
                ActivityHolder listener = manager.listener;
                if (listener != null) {
                    MainActivity activity = listener.activity;
                    // The -1 limit keeps trailing empty fields, so REQUEST|0|5,3|x| still yields
                    // five parts, the fifth empty.
                    String[] parts = message.split("\\|", -1);
                    try {
                        long[] phaseTimes;
                        switch (parts[0]) {
                            case "REQUEST": {
                                // REQUEST needs five fields: circuit type index, comma-separated
                                // phase times, and two strings passed to showRequestDialog. For
                                // REQUEST|1|5, 10|a|b the times parse to {5, 10} because each
                                // entry is trimmed.
                                if (parts.length >= 5) {
                                    String peerId = parts[4];
                                    // values()[n] throws ArrayIndexOutOfBoundsException for an
                                    // unknown index, which the outer catch swallows.
                                    CircuitType type = CircuitType.values()[Integer.parseInt(parts[1])];
                                    String[] timeParts = parts[2].split(",");
                                    phaseTimes = new long[timeParts.length];
                                    for (int idx = 0; idx < timeParts.length; idx++) {
                                        phaseTimes[idx] = Long.parseLong(timeParts[idx].trim());
                                    }
                                    activity.showRequestDialog(type, phaseTimes, parts[3], parts[4]);
                                }
                                break;
                            }
                            case "ACCEPT": {
                                // Only acceptances carrying the current pairingCode count, and a
                                // null pairingCode never matches. With peerCount 2 the second
                                // matching ACCEPT closes the wait dialog and starts the circuit
                                // with true.
                                if (parts.length >= 2 && parts[1].equals(activity.pairingCode)) {
                                    activity.acceptedCount++;
                                    Dialog dialog = activity.waitDialog;
                                    if (dialog != null && dialog.isShowing()) {
                                        String text = activity.getString(
                                                R.string.wait_message,
                                                activity.acceptedCount,
                                                activity.peerCount
                                        );
                                        activity.waitDialog.setMessage(text);
                                    }
                                    if (activity.acceptedCount >= activity.peerCount) {
                                        Dialog shownDialog = activity.waitDialog;
                                        if (shownDialog != null && shownDialog.isShowing()) {
                                            activity.waitDialog.dismiss();
                                        }
                                        activity.startCircuit(true);
                                    }
                                }
                                break;
                            }
                            case "RUN": {
                                if (parts.length >= 3) {
                                    // RUN takes circuit type and phase durations from the sender,
                                    // takes circuitOffset from the controller's active peer id,
                                    // and starts with false, unlike the true used after the last
                                    // ACCEPT.
                                    activity.circuitType = CircuitType.values()[Integer.parseInt(parts[1])];
                                    String[] timeParts = parts[2].split(",");
                                    phaseTimes = new long[timeParts.length];
                                    for (int idx = 0; idx < timeParts.length; idx++) {
                                        phaseTimes[idx] = Long.parseLong(timeParts[idx].trim());
                                    }
                                    activity.phaseDurations = phaseTimes;
                                    activity.circuitOffset = activity.bluetoothController.getActivePeerId();
                                    activity.startCircuit(false);
                                }
                                break;
                            }
                            case "PHASE": {
                                // PHASE is ignored unless a circuit is running.
                                if (parts.length >= 2 && activity.circuitActive) {
                                    // The sender's phase index is stored and the lights are set
                                    // from lightStateForTick for that index.
                                    activity.phaseIndex = Integer.parseInt(parts[1]);
                                    activity.setLightsForPhase(activity.lightStateForTick(activity.phaseIndex));
                                }
                                break;
                            }
                            case "STOP": {
                                activity.leaveCircuit();
                                break;
                            }
                            case "CANCEL": {
                                // CANCEL reads no fields and only closes a request dialog that is
                                // showing.
                                Dialog dialog = activity.requestDialog;
                                if (dialog != null && dialog.isShowing()) {
                                    activity.requestDialog.dismiss();
                                }
                                break;
                            }
                            case "REJECT": {
                                // A matching REJECT also clears pairingCode, so later ACCEPT or
                                // REJECT lines for that code are ignored.
                                if (parts.length >= 2 && parts[1].equals(activity.pairingCode)) {
                                    Dialog dialog = activity.waitDialog;
                                    if (dialog != null && dialog.isShowing()) {
                                        activity.waitDialog.dismiss();
                                    }
                                    activity.pairingCode = null;
                                    activity.showSnackbar(activity.getString(R.string.circuit_rejected));
                                }
                                break;
                            }
                            case "PEERS": {
                                if (parts.length >= 2) {
                                    // peerCount only grows: PEERS|2 after a count of 3 leaves 3,
                                    // and the wait message shows the larger total.
                                    activity.peerCount = Math.max(activity.peerCount, Integer.parseInt(parts[1]));
                                    Dialog dialog = activity.waitDialog;
                                    if (dialog != null && dialog.isShowing()) {
                                        String text = activity.getString(
                                                R.string.wait_message,
                                                activity.acceptedCount,
                                                activity.peerCount
                                        );
                                        activity.waitDialog.setMessage(text);
                                    }
                                }
                                break;
                            }
                            case "QUIT": {
                                if (parts.length >= 2) {
                                    // The second field is passed to showLeftCircuitDialog as is.
                                    activity.showLeftCircuitDialog(parts[1]);
                                }
                                break;
                            }
                        }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                    }
                }
                break;
            }
            default: {
                // Non-zero modes forward short status strings such as pair or peer to onMessage
                // without parsing.
                ActivityHolder listener = manager.listener;
                if (listener != null) {
                    listener.onMessage(message);
                }
                break;
            }
        }
    }
}
