/*
 * Drives MainActivity's circuit of traffic-light phones under Robolectric, with the test playing
 * the other phones. Each remote phone is a shadow Bluetooth socket: the test writes
 * newline-terminated, pipe-separated protocol lines into its input feeder and reads what the app
 * wrote from its output sink. The start, peer, hostWaiting, hostRunning and member helpers build
 * up a state step by step, so each test starts from a known phase of the protocol. The await
 * helper polls the main looper because the app's reader threads deliver lines in the background.
 * After each test, closeSockets ends every stream and joins the app's "multiampel-" threads so
 * none carry over.
 */
package app.bluetooth;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The circuit across phones; the other phones talk through Robolectric's Bluetooth sockets. */
@RunWith(RobolectricTestRunner.class)
public class CircuitTest {
    /**
     * Set as the adapter's address in start; remote phones name it in their HELLO and OK lines as
     * the address they reached.
     */
    private static final String ME = "00:11:22:33:44:55";
    /**
     * HOST plays the host when this app joins as a member; P1 and P2 play members when this app
     * hosts.
     */
    private static final String HOST = "AA:BB:CC:00:00:01";
    private static final String P1 = "AA:BB:CC:00:00:02";
    private static final String P2 = "AA:BB:CC:00:00:03";

    /**
     * Built fresh by start, which every test calls directly or through a helper.
     */
    private MainActivity a;
    /**
     * Every socket the test plays a phone on, so closeSockets can end its stream.
     */
    private final List<BluetoothSocket> sockets = new ArrayList<>();
    /**
     * Reading the output sink consumes its bytes, so text keeps each socket's output here and
     * returns the whole history on every call.
     */
    private final Map<BluetoothSocket, StringBuilder> received = new HashMap<>();

    @Test
    public void wizardCountsPhonesOffersFittingTypesSetsTimesAndGoesBack() {
        start();
        openWizard();
        // Continue stays disabled until at least one phone has connected.
        assertFalse(a.dialog.getButton(BUTTON_POSITIVE).isEnabled());
        BluetoothSocket p = peer(P1, "Peer1");
        // The app answers a HELLO with OK, the phone count so far and the peer's address.
        assertEquals("OK|1|" + P1, line(p, "OK|"));
        assertEquals(a.getResources().getQuantityString(R.plurals.continue_count, 1, 1),
                a.dialog.getButton(BUTTON_POSITIVE).getText().toString());
        next();
        assertEquals(a.getString(R.string.step_indicator, 2, 3), texts(a.dialogLayout.getChildAt(0)));
        assertTrue(typeRow(0).isClickable());
        // With one phone connected, the first type fits, and the next two types need 1 and 2 more
        // phones.
        assertEquals(a.getString(R.string.type_more_devices, 1), secondLine(typeRow(1)));
        assertFalse(typeRow(1).isClickable() || typeRow(1).getChildAt(0).isEnabled());
        assertEquals(a.getString(R.string.type_more_devices, 2), secondLine(typeRow(2)));
        next();
        Slider slider = slider();
        assertEquals(2f, slider.getValueFrom(), 0f);
        assertEquals(30f, slider.getValueTo(), 0f);
        slider.setValue(10f);
        // Ten seconds of green gives 2500 ms for each short phase, but two seconds gives 1000 ms
        // rather than a quarter of 2000, so the short phases do not follow green all the way down.
        assertArrayEquals(new long[] {2500, 10000, 2500, 2500, 10000, 2500}, a.phaseDurations);
        slider.setValue(2f);
        assertArrayEquals(new long[] {1000, 2000, 1000, 1000, 2000, 1000}, a.phaseDurations);
        tap(a.dialog.getButton(BUTTON_NEGATIVE));
        // The negative button steps back from step 3 to step 2, then to step 1, where it becomes
        // Cancel.
        assertEquals(a.getString(R.string.step_indicator, 2, 3), texts(a.dialogLayout.getChildAt(0)));
        tap(a.dialog.getButton(BUTTON_NEGATIVE));
        assertEquals(a.getString(R.string.cancel), a.dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        tap(a.dialog.getButton(BUTTON_NEGATIVE));
        assertFalse(a.dialog.isShowing());
        assertFalse(a.bluetoothController.scanEnabled);
        assertTrue(a.bluetoothController.peers.isEmpty());
        assertFalse(p.isConnected());
        // Closing the wizard stops the scan and drops the peers at once, but pairedDevices empties
        // asynchronously, hence the await.
        await(() -> a.pairedDevices.isEmpty());
    }

    @Test
    public void startAsksThePhonesAndRunsOnceAllAccepted() {
        BluetoothSocket p = hostWaiting();
        String request = line(p, "REQUEST|");
        // Fields are the type index, six comma-separated phase durations in ms, this phone's name
        // and a six-digit pairing code.
        assertTrue(request, request.matches("REQUEST\\|0\\|2000,8000,2000,2000,8000,2000\\|Ampel0\\|\\d{6}"));
        String code = request.substring(request.lastIndexOf('|') + 1);
        assertFalse(a.dialog.isShowing());
        // Once the requests go out, the wizard closes and the server socket is released.
        assertNull(a.bluetoothController.serverSocket);
        assertEquals(a.getString(R.string.wait_message, 0, 1), message(a.waitDialog));
        // A wrong code does not count; PEERS only raises the asked count.
        send(p, "ACCEPT|" + (code.equals("000000") ? "000001" : "000000"), "PEERS|2", "PEERS|1", "ACCEPT|" + code);
        // One valid ACCEPT out of two phones asked, so the circuit must not start yet.
        await(() -> message(a.waitDialog).equals(a.getString(R.string.wait_message, 1, 2)));
        assertFalse(a.circuitActive);
        send(p, "ACCEPT|" + code);
        await(() -> a.circuitActive);
        assertFalse(a.waitDialog.isShowing());
        // The second ACCEPT with the same code reaches 2 of 2, and the host sends RUN with the
        // durations, then the first PHASE.
        assertTrue(text(p).endsWith("\nRUN|0|2000,8000,2000,2000,8000,2000\nPHASE|0|2000\n"));
    }

    @Test
    public void rejectEndsTheWaitWithItsMessage() {
        BluetoothSocket p = hostWaiting();
        send(p, "REJECT|" + a.pairingCode);
        await(() -> !a.waitDialog.isShowing());
        // The rejection text appears somewhere in the activity's window, not in the wait dialog.
        assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(R.string.circuit_rejected)));
        assertFalse(a.circuitActive);
    }

    @Test
    public void cancellingTheWaitSendsCancel() {
        BluetoothSocket p = hostWaiting();
        String code = a.pairingCode;
        tap(a.waitDialog.getButton(BUTTON_NEGATIVE));
        // CANCEL carries the same pairing code the request used.
        assertEquals("CANCEL|" + code, lastLine(p));
        assertFalse(a.waitDialog.isShowing());
    }

    @Test
    public void askedPhoneShowsTheRequestAndAnswersIt() {
        start();
        visible();
        BluetoothSocket h = peer(HOST, "Host");
        askWith(h, 1, "111111");
        String text = message(a.requestDialog);
        assertTrue(text, text.startsWith(a.getString(R.string.request_message, "Host", a.getString(R.string.type_t), 3)));
        // The 8000 ms green from the request is shown in seconds with one decimal.
        assertTrue(text, text.endsWith(a.getString(R.string.request_times, "8.0s")));
        tap(a.requestDialog.getButton(BUTTON_POSITIVE));
        // Accepting answers the phone that asked, echoing the code from its request.
        assertEquals("ACCEPT|111111", lastLine(h));
        askWith(h, 2, "222222");
        assertTrue(message(a.requestDialog).contains(a.getString(R.string.type_plus)));
        tap(a.requestDialog.getButton(BUTTON_NEGATIVE));
        assertEquals("REJECT|222222", lastLine(h));
        askWith(h, 0, "333333");
        assertTrue(message(a.requestDialog).contains(a.getString(R.string.type_bau)));
        // A CANCEL with the matching code closes the open request dialog without any answer being
        // sent.
        send(h, "CANCEL|333333");
        await(() -> !a.requestDialog.isShowing());
    }

    @Test
    public void hostLightsItsOwnPhasesInTurnAndSendsEachPhase() {
        BluetoothSocket p = hostRunning();
        assertEquals(View.VISIBLE, a.circuitPairedIcon.getVisibility());
        assertEquals(View.VISIBLE, a.circuitInfoButton.getVisibility());
        // With two phones and six phases, this host owns ticks 0 to 2; ticks 3 to 5 belong to the
        // other phone and show red, and tick 6 wraps to phase 0.
        String[] lamps = {"red+yellow", "green", "yellow", "red", "red", "red", "red+yellow"};
        long[] times = {2000, 8000, 2000, 2000, 8000, 2000};
        for (int i = 0; i < lamps.length; i++) {
            assertEquals("tick " + i, lamps[i], lamps());
            // Every tick is announced to the peer before the looper is advanced by that tick's
            // duration.
            assertEquals("PHASE|" + i % 6 + "|" + times[i % 6], lastLine(p));
            idle(times[i % 6]);
        }
    }

    @Test
    public void memberFollowsRunAndEveryPhaseAtTheIndexTheHostGaveIt() {
        BluetoothSocket h = member();
        assertTrue(a.circuitMember);
        // The offset matches the count in the host's OK reply sent during member().
        assertEquals(2, a.circuitOffset);
        // A member that connected outward sends no PEERS count to its host.
        assertFalse(text(h).contains("PEERS|"));
        assertEquals(View.VISIBLE, a.circuitPairedIcon.getVisibility());
        assertEquals(View.VISIBLE, a.circuitInfoButton.getVisibility());
        // Tick 0 belongs to another phone, so the member starts red.
        assertEquals("red", lamps());
        // Nine phases and offset 2 make ticks 6, 7 and 8 this phone's own, and tick 0 wraps back
        // to red.
        int[] ticks = {6, 7, 8, 0};
        String[] lamps = {"red+yellow", "green", "yellow", "red"};
        for (int i = 0; i < ticks.length; i++) {
            int tick = ticks[i];
            send(h, "PHASE|" + tick + "|1000");
            await(() -> a.phaseIndex == tick);
            assertEquals(lamps[i], lamps());
        }
    }

    @Test
    public void infoNamesTypePhonesHostAndAddresses() {
        member();
        a.circuitInfoButton.performClick();
        // Expected lines: the type, the phone count, the host entry with its label, then this
        // phone's own name and address.
        assertEquals(a.getString(R.string.info_type, a.getString(R.string.type_t)) + "\n"
                + a.getString(R.string.info_devices, 2) + "\n"
                + a.getString(R.string.info_host_label) + " " + a.getString(R.string.info_member, "Host", HOST) + "\n"
                + a.getString(R.string.info_member, "Ampel0", ME), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void memberLeavesAndDisconnectsShortlyAfter() {
        BluetoothSocket h = member();
        assertEquals(a.getString(R.string.circuit_leave), a.circuitBluetoothButton.getText().toString());
        confirmCircuitButton();
        assertEquals("QUIT|Ampel0", lastLine(h));
        assertFalse(a.circuitActive);
        assertEquals("red", lamps());
        assertEquals(View.GONE, a.circuitPairedIcon.getVisibility());
        assertEquals(View.GONE, a.circuitInfoButton.getVisibility());
        // The link stays open right after QUIT so the line can be delivered, and is closed within
        // 300 ms.
        assertTrue(h.isConnected());
        idle(300);
        assertFalse(h.isConnected());
        assertTrue(a.bluetoothController.peers.isEmpty());
        assertFalse(a.bluetoothSwitch.isChecked());
        assertFalse(a.bluetoothController.keepServer);
        // After leaving, the standalone cycle restarts from red and later reaches red+yellow.
        idle(12800);
        assertEquals("red+yellow", lamps());
    }

    @Test
    public void hostDissolvesTheCircuit() {
        BluetoothSocket p = hostRunning();
        assertEquals(a.getString(R.string.circuit_dissolve), a.circuitBluetoothButton.getText().toString());
        confirmCircuitButton();
        // The host tells its peer to stop with tick 0 before closing the link.
        assertEquals("STOP|0", lastLine(p));
        assertFalse(a.circuitActive);
        assertFalse(p.isConnected());
        assertTrue(a.bluetoothController.peers.isEmpty());
        assertFalse(a.bluetoothSwitch.isChecked());
        assertFalse(a.bluetoothController.keepServer);
    }

    @Test
    public void memberGettingStopReturnsToTheStandaloneCycle() {
        BluetoothSocket h = member();
        send(h, "STOP|0");
        await(() -> !a.circuitActive);
        assertFalse(a.circuitMember);
        assertEquals("red", lamps());
        idle(12800);
        assertEquals("red+yellow", lamps());
    }

    @Test
    public void peerQuittingEndsTheHostsCircuitAndSaysWhoLeft() {
        BluetoothSocket p = hostRunning();
        send(p, "QUIT|Peer1");
        await(() -> !a.circuitActive);
        // The message names the phone from its QUIT line.
        assertEquals(a.getString(R.string.circuit_left_message, "Peer1"), message(ShadowDialog.getLatestDialog()));
        assertEquals("STOP|0", lastLine(p));
    }

    @Test
    public void lostHostConnectionEndsTheMembersCircuitAndSaysWhoLeft() {
        // Ending the host's stream looks to the member like a lost connection, and the name comes
        // from the host's device name.
        closeFeeder(member());
        await(() -> !a.circuitActive);
        assertEquals(a.getString(R.string.circuit_left_message, "Host"), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void typesFitOnlyTheirPhoneCount() {
        start();
        openWizard();
        peer(P1, "Peer1");
        BluetoothSocket p2 = peer(P2, "Peer2");
        assertEquals("OK|2|" + P2, line(p2, "OK|"));
        next();
        // With two phones connected, the first type allows at most 2 and can no longer be picked.
        assertEquals(a.getString(R.string.type_max_devices, 2), secondLine(typeRow(0)));
        assertFalse(typeRow(0).isClickable());
        assertFalse(a.dialog.getButton(BUTTON_POSITIVE).isEnabled());
        // The T-junction row has no second line because two phones fit it exactly.
        assertEquals(1, typeRow(1).getChildCount());
        assertEquals(a.getString(R.string.type_more_devices, 1), secondLine(typeRow(2)));
        tap(typeRow(1));
        assertEquals(CircuitType.T_JUNCTION, a.circuitType);
        next();
        // A T-junction has three phones with three phases each, so nine durations.
        assertEquals(9, a.phaseDurations.length);
        closeFeeder(p2);
        await(() -> a.pairedDevices.size() == 1);
        // 700 ms covers the wizard's redraw delay after the phone count drops.
        idle(700);
        assertFalse(a.dialog.getButton(BUTTON_POSITIVE).isEnabled());
        assertTrue(texts(a.dialogLayout).contains(a.getString(R.string.devices_needed, 3, 2)));
    }

    @Test
    public void badProtocolLinesAreIgnored() {
        start();
        visible();
        BluetoothSocket h = peer(HOST, "Host");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Every line but the last is malformed or out of order: PHASE before any RUN, a
        // non-numeric or out-of-range type, bad durations, missing fields, QUIT without a name,
        // and empty lines. Only the final REQUEST may open a dialog.
        send(h, "PHASE|1|8000", "REQUEST|x|2000|Host|1", "REQUEST|3|2000|Host|1", "REQUEST|-1|2000|Host|1",
                "REQUEST|1|2000,y|Host|1", "REQUEST|1|2000|Host", "RUN|1|1000,z", "RUN|3|1000", "RUN|1", "PEERS|x",
                "QUIT", "|", "", "REQUEST|0|2000|Good|9");
        await(() -> a.requestDialog != null);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(a.circuitActive);
        assertEquals("red", lamps());
        // A valid RUN starts the circuit, the bad PHASE is skipped, and PHASE 1 turns the light
        // green.
        send(h, "RUN|0|1000,4000,1000,1000,4000,1000", "PHASE|x|1", "PHASE|1|4000");
        await(() -> a.phaseIndex == 1);
        assertEquals("green", lamps());
    }

    @Test
    public void tickMapsToTheLightOfItsPhoneAndWraps() {
        start();
        // Nine durations make a nine-tick cycle of three phones with three ticks each.
        a.phaseDurations = new long[9];
        int[] own = {1, 2, 3};
        for (int offset = 0; offset < 3; offset++) {
            a.circuitOffset = offset;
            for (int tick = 0; tick < 18; tick++) {
                int cycle = Math.floorMod(tick, 9);
                // For example, offset 1 at tick 13 gives cycle 4, and 4 / 3 = 1 is this phone's
                // block, so it expects own[1] = 2. Ticks outside the block expect 0.
                int expected = cycle / 3 == offset ? own[cycle % 3] : 0;
                assertEquals("offset " + offset + " tick " + tick, expected, a.lightStateForTick(tick));
            }
        }
    }

    @Test
    public void incomingSideAnswersPeersAndRelaysTheRequest() {
        start();
        visible();
        BluetoothSocket h = peer(HOST, "Host");
        BluetoothSocket o = peer(P2, "Other");
        // On the receiving side, a request from the host is answered with the local phone count
        // and forwarded to the other phone, and that phone's ACCEPT is relayed back only to the
        // host.
        send(h, "REQUEST|0|2000,8000,2000|Host|123456");
        assertEquals("PEERS|2", line(h, "PEERS|"));
        assertEquals("REQUEST|0|2000,8000,2000|Host|123456", line(o, "REQUEST|"));
        send(o, "ACCEPT|123456");
        assertEquals("ACCEPT|123456", line(h, "ACCEPT|"));
        assertFalse(text(h).contains("REQUEST|"));
        assertFalse(text(o).contains("ACCEPT|") || text(o).contains("PEERS|"));
    }

    /**
     * Grants the Bluetooth permissions, turns off the pin_required setting, and gives the adapter
     * a known address and name, all before the activity is created.
     */
    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        app.getSharedPreferences("multiampel_settings", 0).edit().putBoolean("pin_required", false).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(ME);
        adapter.setName("Ampel0");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openWizard() {
        // The circuit button opens the server socket and the wizard together.
        a.circuitBluetoothButton.performClick();
        await(() -> a.bluetoothController.serverSocket != null && a.dialog.isShowing());
    }

    private void visible() {
        // Turning on the switch opens the server socket so that remote phones can connect in.
        a.bluetoothSwitch.setChecked(true);
        await(() -> a.bluetoothController.serverSocket != null);
    }

    /** A phone connects to this one and says hello; the wizard redraws at most 600 ms later. */
    private BluetoothSocket peer(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The returned socket is the remote phone's end of the connection that was just accepted.
        BluetoothSocket socket = shadowOf(a.bluetoothController.serverSocket).deviceConnected(device);
        sockets.add(socket);
        send(socket, "HELLO|1|" + name + "|" + ME);
        await(() -> a.pairedDevices.contains(name));
        // Idling 700 ms outlasts the 600 ms redraw, so callers see the updated wizard.
        idle(700);
        return socket;
    }

    private BluetoothSocket hostWaiting() {
        start();
        openWizard();
        BluetoothSocket p = peer(P1, "Peer1");
        // The first two taps move through steps 1 to 3, and the third sends the requests.
        next();
        next();
        next();
        line(p, "REQUEST|");
        return p;
    }

    private BluetoothSocket hostRunning() {
        BluetoothSocket p = hostWaiting();
        // The app's pairingCode is the same code it put in its REQUEST.
        send(p, "ACCEPT|" + a.pairingCode);
        await(() -> a.circuitActive);
        return p;
    }

    /** Joins a T-junction hosted by "Host" through the bonded row, the request and RUN. */
    private BluetoothSocket member() {
        start();
        BluetoothDevice host = ShadowBluetoothDevice.newInstance(HOST);
        shadowOf(host).setName("Host");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(host));
        openWizard();
        LinearLayout row = null;
        // Picks the clickable row whose text starts with the bonded host's name; if several match,
        // the last one wins.
        for (int i = 0; i < a.dialogLayout.getChildCount(); i++) {
            View child = a.dialogLayout.getChildAt(i);
            if (child.isClickable() && texts(child).startsWith("Host")) row = (LinearLayout) child;
        }
        tap(row);
        // Tapping the row connects outward on a background thread, so the peer appears later.
        await(() -> outgoing() != null);
        BluetoothSocket h = outgoing().socket;
        sockets.add(h);
        assertEquals("HELLO|1|Ampel0|" + HOST, line(h, "HELLO|"));
        // The host's OK count of 2 becomes this member's circuit offset.
        send(h, "OK|2|" + ME);
        await(() -> a.pairedDevices.contains("Host") && !a.dialog.isShowing());
        askWith(h, 1, "123456");
        tap(a.requestDialog.getButton(BUTTON_POSITIVE));
        // Nine durations start a three-phone T-junction.
        send(h, "RUN|1|1000,4000,1000,1000,4000,1000,1000,4000,1000");
        await(() -> a.circuitActive);
        return h;
    }

    private PeerConnection outgoing() {
        // Locks the peers list while scanning it, because the list is read here while the app
        // keeps it.
        synchronized (a.bluetoothController.peers) {
            for (PeerConnection peer : a.bluetoothController.peers) if (!peer.incoming) return peer;
        }
        return null;
    }

    private void askWith(BluetoothSocket from, int type, String code) {
        // Requests are told apart by dialog identity, since each request replaces requestDialog.
        AlertDialog before = a.requestDialog;
        send(from, "REQUEST|" + type + "|2000,8000,2000|Host|" + code);
        await(() -> a.requestDialog != before && a.requestDialog.isShowing());
    }

    private void confirmCircuitButton() {
        a.circuitBluetoothButton.performClick();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE));
    }

    private void next() {
        tap(a.dialog.getButton(BUTTON_POSITIVE));
    }

    private static void tap(View view) {
        // Fails on a disabled view instead of clicking it, then runs the main looper so the
        // click's effects are applied.
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout typeRow(int index) {
        // Type rows start at the third child of the dialog layout.
        return (LinearLayout) a.dialogLayout.getChildAt(2 + index);
    }

    private static String secondLine(LinearLayout row) {
        return texts(row.getChildAt(1));
    }

    private Slider slider() {
        for (int i = 0; i < a.dialogLayout.getChildCount(); i++) {
            if (a.dialogLayout.getChildAt(i) instanceof Slider) return (Slider) a.dialogLayout.getChildAt(i);
        }
        throw new AssertionError("no slider");
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** All texts shown in a view tree, one per line. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String inner = texts(group.getChildAt(i));
                if (!inner.isEmpty()) out.append(out.length() == 0 ? "" : "\n").append(inner);
            }
        }
        return out.toString();
    }

    private String lamps() {
        String lit = (a.redLight.on ? "red+" : "") + (a.yellowLight.on ? "yellow+" : "") + (a.greenLight.on ? "green+" : "");
        // Each lit lamp adds a trailing "+", which is cut off; with none lit the result is "dark".
        return lit.isEmpty() ? "dark" : lit.substring(0, lit.length() - 1);
    }

    private static void send(BluetoothSocket socket, String... lines) {
        try {
            // Each line gets a newline, which the app needs as the end of a protocol line.
            for (String line : lines) shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes(UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void closeFeeder(BluetoothSocket socket) {
        try {
            // Closing the feeder ends the app's input stream, just as a dropped link would.
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException ignored) {
        }
    }

    /** Everything the app has written to this phone so far; reads only what is available. */
    private String text(BluetoothSocket socket) {
        StringBuilder sb = received.computeIfAbsent(socket, s -> new StringBuilder());
        InputStream in = shadowOf(socket).getOutputStreamSink();
        try {
            // Reads only what is available so it never blocks, and keeps only the count that read
            // actually returned.
            for (int n = in.available(); n > 0; n = in.available()) {
                byte[] bytes = new byte[n];
                sb.append(new String(bytes, 0, in.read(bytes), UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return sb.toString();
    }

    private String lastLine(BluetoothSocket socket) {
        // split drops trailing empty strings, so the final newline is ignored; with no output, the
        // result is "".
        String[] lines = text(socket).split("\n");
        return lines[lines.length - 1];
    }

    /** Waits for the first line the app wrote to this phone that starts with prefix. */
    private String line(BluetoothSocket socket, String prefix) {
        // A one-slot array lets the lambda hand its match back out.
        String[] found = new String[1];
        await(() -> {
            for (String line : text(socket).split("\n")) {
                if (line.startsWith(prefix)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            // Each round runs pending main-looper tasks, because reader threads post their work
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("condition not met within 5 s");
            try {
                // A short real sleep gives the app's background threads time to produce output.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the other phones' streams so the app's reader threads finish; the accept thread is woken. */
    @After
    public void closeSockets() throws InterruptedException {
        // Ending each stream lets the app's reader threads see end of input and finish.
        for (BluetoothSocket socket : sockets) closeFeeder(socket);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("multiampel-")) {
                // The server thread waits on accept and not on a stream, so it is interrupted;
                // each thread gets up to 5 s to end.
                if (thread.getName().equals("multiampel-server")) thread.interrupt();
                thread.join(5000);
            }
        }
    }
}
