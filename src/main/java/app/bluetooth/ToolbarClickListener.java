/*
 * Handles clicks on the main view's buttons, and action selects the behaviour. 0 closes the sheet
 * and 1 handles the circuit button. 2 and 3 move the connection wizard forward and back, 4 opens
 * the language chooser and any other value shows circuit information. The wizard moves through
 * wizardStep 1 to 3. Going forward from any later step checks the device count against the circuit
 * type and sends a REQUEST to authenticated peers. It then stops accepting connections and swaps
 * the scan dialog for a wait dialog. Confirmations hand DelayedActionRunnable steps 2, 3 or 4 to
 * showConfirmDialog.
 */
package app.bluetooth;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import platform.UiCompat;
import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Klick-Listener für mehrere Schaltflächen der Hauptansicht; {@code action} bestimmt die Aktion.
 */
public final class ToolbarClickListener implements View.OnClickListener {

    public final MainActivity activity;
    /**
     * Values 0 to 4 pick a named action; every other value shows the info dialog.
     */
    public final int action;

    public ToolbarClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
        case 0:
            MainActivity activity = this.activity;
            activity.hideBottomSheet();
            break;
        case 1:
            activity = this.activity;
            handleCircuitButton(activity);
            break;
        case 2:
            activity = this.activity;
            goNext(activity);
            break;
        case 3:
            activity = this.activity;
            goBack(activity);
            break;
        case 4:
            activity = this.activity;
            showLanguageDialog(activity);
            break;
        default:
            activity = this.activity;
            showInfoDialog(activity);
        }
    }

    /**
     * Klick auf die Kreis-Schaltfläche: laufenden Kreis verlassen, auflösen oder beenden, sonst Server starten und Verbindungsdialog zeigen.
     */
    static void handleCircuitButton(MainActivity activity) {
        // Hauptbuttonlogik je nach Zustand:
        // - Aktiver Kreis mit weiteren Geräten: Bestätigungsdialog zum Verlassen bzw. Auflösen
        // - Aktiver Kreis ohne weitere Geräte: Kreis beenden
        // - Kein Kreis: Server starten und Verbindungsdialog zeigen
        if (activity.circuitActive && !activity.pairedDevices.isEmpty()) {
            // Scenario 1: Multiampel (circuit running with devices)
            if (activity.circuitMember) {
                // A member leaves through step 2 (QUIT message, then teardown), and the host
                // dissolves the circuit through step 3; either runs only after confirmation.
                activity.showConfirmDialog(R.string.circuit_leave_title, R.string.circuit_leave_question, R.string.circuit_leave, new DelayedActionRunnable(activity, 2));
            } else {
                activity.showConfirmDialog(R.string.circuit_dissolve_title, R.string.circuit_dissolve_question, R.string.circuit_dissolve, new DelayedActionRunnable(activity, 3));
            }
        } else if (activity.circuitActive) {
            // Scenario 2: Kreis läuft ohne weitere Geräte
            activity.showConfirmDialog(R.string.circuit_running_title,
                    R.string.circuit_stop_question, R.string.circuit_end, new DelayedActionRunnable(activity, 4));
        } else if (activity.bluetoothController.adapter == null) {
            // The missing adapter is checked before any permission request, so without one only
            // the snackbar appears.
            activity.showSnackbar(activity.getString(R.string.bluetooth_unavailable));
        } else if (activity.requestBluetoothPermissions(41, false)) {
            // keepServer is set right before startServer, so a second click does not start the
            // server again; the connect dialog opens either way.
            if (activity.bluetoothController != null && !activity.bluetoothController.keepServer) {
                if (!activity.hasBluetoothPermissions()) {
                    // Without permissions the start is deferred: visibilityRequested records it and
                    // request code 42 asks for them.
                    activity.visibilityRequested = true;
                    activity.requestBluetoothPermissions(42, true);
                } else {
                    // With permissions present, any deferred start is cleared and the switch,
                    // keepServer and server are brought up together.
                    activity.visibilityRequested = false;
                    activity.setBluetoothSwitchChecked(true);
                    activity.bluetoothController.keepServer = true;
                    activity.bluetoothController.startServer();
                }
            }
            activity.showConnectDialog();
        }
    }

    /**
     * Schritt weiter; im letzten Schritt wird die Anfrage an die Geräte gesendet und ein Wartedialog gezeigt.
     */
    private static void goNext(MainActivity activity) {
        // Steps 1 and 2 only advance the wizard and redraw its buttons; any other step checks the
        // count and sends the request.
        if (activity.wizardStep == 1) {
            activity.wizardStep = 2;
            activity.updateDialogButtons();
            return;
        }
        if (activity.wizardStep == 2) {
            activity.wizardStep = 3;
            activity.updateDialogButtons();
            return;
        }
        // The count includes this device. With 2 paired clients it is 3, which must lie within
        // circuitType.minDevices and circuitType.maxDevices.
        int devices = 1 + activity.pairedDevices.size(); // this device plus the clients
        // Example: with minDevices 3 and one paired client, devices is 2 and the snackbar reports
        // 3 and 2; no request is sent in either error case.
        if (devices < activity.circuitType.minDevices) {
            activity.showSnackbar(activity.getString(R.string.devices_needed, activity.circuitType.minDevices, devices));
        } else if (devices > activity.circuitType.maxDevices) {
            activity.showSnackbar(activity.getString(R.string.type_max_devices, activity.circuitType.maxDevices));
        } else {
            // Reapplied before the request is built, since the message includes
            // phaseDurationsString.
            activity.setPhaseDuration(activity.phaseSeconds);
            // peerCount is the number of clients asked; acceptedCount starts at zero for the
            // wait dialog text.
            activity.peerCount = activity.pairedDevices.size();
            activity.acceptedCount = 0;

            // Sechsstelliger Code für diese Anfrage
            activity.pairingCode = String.format(Locale.US, "%06d", activity.random.nextInt(1000000));
            // Fields are joined by "|": type ordinal, phase durations, local name and request
            // code, sent only to authenticated peers.
            activity.bluetoothController.sendToAuthenticated("REQUEST|" + activity.circuitType.ordinal() + "|"
                    + activity.phaseDurationsString() + "|" + activity.bluetoothController.getLocalName() + "|" + activity.pairingCode);

            // Server stoppen, keine weiteren Eingehenden akzeptieren
            activity.bluetoothController.stop();
            activity.bluetoothController.stopServer();
            activity.scanningActive = false;

            // Scan-Dialog schließen und durch Wartedialog ersetzen
            if (activity.dialog != null && activity.dialog.isShowing()) {
                // Clearing the dismiss listener first means this dismiss skips the dialog's
                // dismiss handling, which elsewhere disconnects peers.
                activity.dialog.setOnDismissListener(null);
                activity.dialog.dismiss();
            }
            MaterialAlertDialogBuilder wait = new MaterialAlertDialogBuilder(activity);
            wait.setTitle(R.string.wait_title);
            // The text starts at 0 of peerCount accepted. Cancel is DialogActionListener kind 2,
            // which sends CANCEL with this request's code.
            wait.setMessage(activity.getString(R.string.wait_message, activity.acceptedCount, activity.peerCount));
            wait.setNegativeButton(R.string.cancel, new DialogActionListener(2, activity));
            activity.waitDialog = wait.create();
            activity.waitDialog.show();
        }
    }

    private static void goBack(MainActivity activity) {
        // Back lowers the step until it reaches 1; at step 1 it closes the dialog instead.
        if (activity.wizardStep > 1) {
            activity.wizardStep--;
            activity.updateDialogButtons();
        } else if (activity.dialog != null && activity.dialog.isShowing()) {
            activity.dialog.dismiss();
        }
    }

    private static void showLanguageDialog(MainActivity activity) {
        // codes and labels are parallel arrays. LanguageSelectionListener indexes codes by the
        // button's child position, so both must keep the order in which the buttons are added.
        String[] codes = {"de", "en"};
        String[] labels = {activity.getString(R.string.language_german), activity.getString(R.string.language_english)};
        String current = UiCompat.getLanguage(activity);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(8));
        RadioGroup radios = new RadioGroup(activity);
        radios.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < codes.length; i++) {
            // The option matching the current UI language is checked in advance.
            radios.addView(activity.createRadioButton(labels[i], codes[i].equals(current)));
            // A checked option fires no change when tapped again, so the tap itself closes the
            // dialog; a new choice is handled by the group listener first.
            radios.getChildAt(i).setOnClickListener(v -> activity.languageDialog.dismiss());
        }
        // The lambdas above read activity.languageDialog when clicked, and it is assigned below
        // before the dialog is shown.
        radios.setOnCheckedChangeListener(new LanguageSelectionListener(activity, codes));
        panel.addView(radios);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.settings_language);
        builder.setView(panel);
        builder.setNegativeButton(R.string.cancel, null);
        // Kept on the activity so the per-option clicks and LanguageSelectionListener can dismiss
        // it.
        activity.languageDialog = builder.create();
        activity.languageDialog.show();
    }

    /**
     * Zeigt Kreistyp und Teilnehmerliste mit Bluetooth-Adressen.
     */
    private static void showInfoDialog(MainActivity ctx) {
        // Hier sehen wir, wer mitspielt
        String host = ctx.circuitName != null && !ctx.circuitName.isEmpty() ? ctx.circuitName : ctx.bluetoothController.getLocalName();
        ArrayList<String> names = new ArrayList<>();
        names.add(host);
        // Paired names follow in order without duplicates, and this device's name is added last if
        // missing. With host "A", paired "B" and "A" and local name "C", the list is A, B, C.
        Iterator<String> pi = ctx.pairedDevices.iterator();
        while (pi.hasNext()) {
            final String p = pi.next();
            if (!names.contains(p)) names.add(p);
        }
        if (!names.contains(ctx.bluetoothController.getLocalName())) names.add(ctx.bluetoothController.getLocalName());
        CircuitType type = ctx.circuitType;
        // T_JUNCTION and FOUR_WAY have their own label; CROSSING shows the type_bau text.
        String typeName = type == CircuitType.T_JUNCTION ? ctx.getString(R.string.type_t)
                : type == CircuitType.FOUR_WAY ? ctx.getString(R.string.type_plus) : ctx.getString(R.string.type_bau);
        SpannableStringBuilder message = new SpannableStringBuilder()
                .append(ctx.getString(R.string.info_type, typeName))
                .append('\n').append(ctx.getString(R.string.info_devices, names.size()));
        for (String name : names) {
            message.append('\n');
            if (name.equals(host)) {
                // Only the host line gets the label, coloured with the theme's colorError. start
                // is taken before the append, so the span covers just the label.
                int start = message.length();
                message.append(ctx.getString(R.string.info_host_label));
                int red = MaterialColors.getColor(
                        ctx.circuitInfoButton, R.attr.colorError);
                message.setSpan(new ForegroundColorSpan(red), start, message.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.append(' ');
            }
            // Disambiguate identical display names with the device's MAC address
            String mac = "";
            // For this device the address is ampelName when it is non-empty, otherwise the
            // adapter's address. A null address or a SecurityException leaves it empty.
            if (ctx.bluetoothController.getLocalName().equals(name)) {
                // Our own MAC
                if (ctx.bluetoothController.ampelName != null && !ctx.bluetoothController.ampelName.isEmpty()) {
                    mac = ctx.bluetoothController.ampelName;
                } else {
                    try {
                        mac = ctx.bluetoothController.adapter != null ? ctx.bluetoothController.adapter.getAddress() : null;
                        if (mac == null) mac = "";
                    } catch (SecurityException ex) {
                        mac = "";
                    }
                }
            } else {
                // The MAC of a remote peer (connected or paired)
                PeerConnection peerMatch = null;
                // Peers are searched under their lock and the first match wins. Without a match,
                // the first device from getPairedDevices with the same name supplies the address.
                synchronized (ctx.bluetoothController.peers) {
                    for (PeerConnection p : ctx.bluetoothController.peers) {
                        if (p.closed && p.name.equals(name)) {
                            peerMatch = p;
                            break;
                        }
                    }
                }
                if (peerMatch != null) {
                    try {
                        mac = peerMatch.socket.getRemoteDevice().getAddress();
                    } catch (SecurityException ex) {
                        mac = "";
                    }
                } else {
                    for (DiscoveredDevice dd : ctx.bluetoothController.getPairedDevices()) {
                        if (dd.name.equals(name)) {
                            try {
                                mac = dd.device.getAddress();
                            } catch (SecurityException ex) {
                                mac = "";
                            }
                            break;
                        }
                    }
                }
            }
            // With no address found the bare name is shown, otherwise info_member formats the name
            // with the address.
            if (!mac.isEmpty()) {
                message.append(ctx.getString(R.string.info_member, name, mac));
            } else {
                message.append(name);
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setTitle(R.string.circuit_info);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
}
