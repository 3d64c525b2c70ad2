/*
 * Runs MainActivity under Robolectric with its Bluetooth adapter and socket shadows, and checks
 * visibility, wizard scanning, probing, PIN pairing and relaying end to end. Tests drive the UI by
 * clicks. They act for the remote phone by writing lines into the input feeder of the app's socket
 * and reading lines from its output sink. Probe sockets and reader tasks are found among the main
 * looper's queued callbacks. The app does its socket work on background threads, so helpers poll
 * while stepping the main looper, and they move its fake clock only when a test asks, which keeps
 * the app's timeouts under the tests' control.
 */
package app.bluetooth;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.*;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: visibility, scanning and pairing; Robolectric's Bluetooth shadows are the radio and the other phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPairingTest.RadioSocket.class)
public class BluetoothPairingTest {

    /** As on a real RFCOMM link, closing a socket ends both directions, so a blocked reader sees the end. */
    @Implements(BluetoothSocket.class)
    public static class RadioSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            // Closing the feeder ends the app's input stream, and closing the output stream ends
            // what the test reads. A thread blocked on either one then returns instead of hanging.
            getInputStreamFeeder().close();
            getOutputStream().close();
        }
    }

    /** A radio that refuses classic discovery. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingRadio extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            // Throwing instead of returning false makes the scan start fail outright;
            // refusedScanStartShowsItsMessage expects that to end in the scan-failed snackbar.
            throw new SecurityException("discovery refused");
        }
    }

    /**
     * Granting all three before setup lets start(true) run with no permission request pending.
     */
    private static final String[] PERMS = {BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE};
    /**
     * Id of the Material snackbar's text view, used to tell a snackbar from another view showing
     * the same text.
     */
    private static final int SNACKBAR = com.google.android.material.R.id.snackbar_text;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void radioOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This lets the visibility switch start LE advertising; refusedScanStartShowsItsMessage
        // turns it off again.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // The app sends this name in its own lines, so tests expect AMPEL|Here and
        // HELLO|1|Here|address.
        adapter.setName("Here");
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that failed before start created the activity.
        if (controller != null) controller.pause().stop().destroy();
        // Threads are matched by the app's name prefix, and each gets up to 2 s to end, so one
        // test's socket threads do not run into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("multiampel-")) { // blocked accept/read threads end on interrupt
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    private void start(boolean granted) {
        // Permissions are granted before setup, so the activity finds them from its first
        // lifecycle call; start(false) leaves them to the permission request.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private BluetoothController bt() {
        return activity.bluetoothController;
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within millis of fake time; 0 runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls for up to 10 s real time while the main looper runs; its clock moves 25 ms a step, for at most fakeMillis. */
    private static boolean poll(long fakeMillis, BooleanSupplier condition) throws Exception {
        // With fakeMillis 1000, the first 40 steps move the clock 25 ms each, so 1 s of fake time
        // in all. After that, idle(0) only drains due tasks while Thread.sleep(2) gives the app's
        // threads real time.
        for (long end = System.currentTimeMillis() + 10_000, moved = 0; System.currentTimeMillis() < end; moved += 25, Thread.sleep(2)) {
            idle(moved < fakeMillis ? 25 : 0);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private static void until(String what, BooleanSupplier condition) throws Exception {
        // fakeMillis 0 means waiting never moves the fake clock, so the 6 s and 4 s timeouts
        // cannot fire while a test only waits for a condition.
        assertTrue("timed out waiting for " + what, poll(0, condition));
    }

    private static TextView find(View view, String text) {
        // Depth-first search for a TextView whose text equals text exactly; it returns the first
        // one in child order, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void assertSnackbar(int resId, Object... args) throws Exception {
        String expected = activity.getString(resId, args);
        View content = activity.findViewById(android.R.id.content);
        // The text must sit on the view with the snackbar id, and up to 1 s of fake time lets a
        // delayed snackbar appear.
        if (poll(1000, () -> find(content, expected) != null && find(content, expected).getId() == SNACKBAR)) return;
        TextView shown = activity.findViewById(SNACKBAR);
        // On timeout, comparing with what the snackbar shows gives a failure message that names
        // the actual text, or null when none is shown.
        assertEquals(expected, shown == null ? null : shown.getText().toString());
    }

    private static boolean showing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    private TextView wizardText(String text) {
        // Searches only while the wizard is showing, so a closed wizard counts as not listing the
        // text.
        return showing(activity.dialog) ? find(activity.dialog.getWindow().getDecorView(), text) : null;
    }

    private View row(String name) throws Exception {
        assertTrue("wizard row " + name, poll(1000, () -> wizardText(name) != null));
        // The row is taken as the text view's parent, and tests click it to connect.
        return (View) wizardText(name).getParent();
    }

    private static void send(BluetoothSocket socket, String line) throws Exception {
        // The app reads newline-terminated UTF-8 lines; flush makes the bytes reach its blocked
        // reader.
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes(UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private static String read(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            // idle(0) runs due main-thread tasks, some of which write to the socket, without
            // moving the fake clock.
            idle(0);
            // Bytes are read one by one up to the newline, which is dropped; a partial line stays
            // in line for the failure message.
            for (int b; sink.available() > 0; line.write(b)) if ((b = sink.read()) == '\n') return line.toString(UTF_8);
        }
        throw new AssertionError("no line from the app, so far: " + line.toString(UTF_8));
    }

    private static BluetoothDevice device(String address, String name) {
        // Shadow devices are created by address, and the name set here is what wizard rows and
        // pairing show.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void known(String address) {
        // Replaces the bonded set with one device named Known, which the wizard lists without a
        // scan.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(address, "Known")));
    }

    private BluetoothSocket connectIn(String address) throws Exception {
        until("server socket", () -> bt().serverSocket != null);
        // deviceConnected makes the app's pending accept return the app's end of a link to this
        // device; the test feeds its input and reads its output.
        return shadowOf(bt().serverSocket).deviceConnected(device(address, "Peer"));
    }

    private void visibilityOn() throws Exception {
        activity.bluetoothSwitch.performClick();
        until("server socket", () -> bt().serverSocket != null);
    }

    private void openWizard() throws Exception {
        activity.circuitBluetoothButton.performClick();
        until("wizard", () -> showing(activity.dialog));
    }

    private void pinOff() {
        // Turning PIN security off opens a confirmation dialog, whose positive button applies the
        // change.
        activity.pinSecuritySwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static <T> List<T> queued(Class<T> type) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        List<T> found = new ArrayList<>();
        synchronized (queue) {
            // Walks the main looper's pending message list by reflection, in queue order, holding
            // the queue's lock as MessageQueue itself does. This exposes tasks the app has
            // scheduled but not run, such as a probe's timeout holding the probe socket.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (type.isInstance(m.getCallback())) found.add(type.cast(m.getCallback()));
            }
        }
        return found;
    }

    private static BluetoothSocket probe(int count) throws Exception {
        // Each pending probe has a queued ProbeTimeoutTask holding its socket, so the count-th
        // task gives the count-th probe. That probe's first line must be the greeting HELLO|0.
        until("probe " + count, () -> queued(ProbeTimeoutTask.class).size() >= count);
        BluetoothSocket probe = queued(ProbeTimeoutTask.class).get(count - 1).probe;
        assertEquals("HELLO|0", read(probe));
        return probe;
    }

    private void answer(BluetoothSocket probe, String reply) throws Exception {
        send(probe, reply);
        // probeRunning is read under the foundDevices lock; the wait ends once the probe thread
        // has no device left to probe.
        until("probes done", () -> {
            synchronized (bt().foundDevices) {
                return !bt().probeRunning;
            }
        });
    }

    private void leResult(BluetoothDevice device) {
        // Builds an 18-byte advertising record: length 17, AD type 7 (complete list of 128-bit
        // service UUIDs), then SERVICE_UUID little-endian with the least significant half first,
        // so a filter on that UUID matches.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(BluetoothController.SERVICE_UUID.getLeastSignificantBits())
                .putLong(BluetoothController.SERVICE_UUID.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        // The result goes only to active scans whose filter matches it; callback type 1 is
        // CALLBACK_TYPE_ALL_MATCHES.
        for (ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) scan.scanCallback().onScanResult(1, result);
        }
    }

    private static void discovered(BluetoothDevice device) {
        // Sends the classic discovery broadcast that the app's registered receiver hands to
        // probing.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private View nearbyRow(String address, String name) throws Exception {
        // Counting pending probes first makes the new LE result's probe the next one queued. It is
        // answered with AMPEL and the name, so a row with that name appears.
        int pending = queued(ProbeTimeoutTask.class).size();
        leResult(device(address, name));
        answer(probe(pending + 1), "AMPEL|" + name);
        return row(name);
    }

    private BluetoothSocket tap(View row, String address) throws Exception {
        row.performClick();
        // A queued SocketReaderTask shows the connection is open.
        until("connection", () -> !queued(SocketReaderTask.class).isEmpty());
        // get(0) relies on this being the only peer, as it is in every test that taps.
        BluetoothSocket socket = bt().peers.get(0).socket;
        // The app must open with HELLO|1, its own name and the peer's address.
        assertEquals("HELLO|1|Here|" + address, read(socket));
        return socket;
    }

    private BluetoothSocket askingPeer(String address) throws Exception {
        BluetoothSocket socket = connectIn(address);
        // With PIN security on, the app answers a pairing HELLO with PINREQ and shows a PIN for
        // the asker to type.
        send(socket, "HELLO|1|Peer|11:22:33:44:55:66");
        assertEquals("PINREQ", read(socket));
        return socket;
    }

    private String shownPin() throws Exception {
        until("PIN display", () -> showing(activity.connectDialog));
        String message = ((TextView) activity.connectDialog.findViewById(android.R.id.message)).getText().toString();
        // The PIN is the first stand-alone group of four digits in the message, which must also
        // name the asker.
        Matcher pin = Pattern.compile("\\b\\d{4}\\b").matcher(message);
        assertTrue(message, message.contains("Peer") && pin.find());
        return pin.group();
    }

    /** After this phone's own pairing failed, another phone joining it as host leaves its wizard open. */
    private void assertWizardStaysOpenForAJoiningPhone() throws Exception {
        // Both callers turned the PIN off, so this HELLO with an empty address pairs at once.
        send(connectIn("AA:00:00:00:00:0B"), "HELLO|1|Peer|");
        until("paired", () -> activity.pairedDevices.contains("Peer"));
        // One second of fake time lets any delayed close of the wizard run before the check.
        idle(1000);
        assertTrue("only the pairing this phone started closes its wizard", showing(activity.dialog));
    }

    // ---- jobs ----

    @Test
    public void visibilitySwitchAsksForPermissionsThenServesAndAdvertises() throws Exception {
        start(false);
        // Without permissions, the switch requests them with code 42 and stays off; denying all
        // three shows the permission snackbar.
        activity.bluetoothSwitch.performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        assertFalse(activity.bluetoothSwitch.isChecked());
        activity.onRequestPermissionsResult(42, request.requestedPermissions, new int[] {-1, -1, -1});
        assertSnackbar(R.string.bluetooth_permission);
        assertFalse(activity.bluetoothSwitch.isChecked());

        activity.bluetoothSwitch.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // Granting them completes the switch: a server socket opens, the switch turns on and LE
        // advertising carries SERVICE_UUID in one request.
        activity.onRequestPermissionsResult(42, PERMS, new int[] {0, 0, 0});
        until("server socket", () -> bt().serverSocket != null);
        BluetoothServerSocket server = bt().serverSocket;
        assertTrue(activity.bluetoothSwitch.isChecked());
        assertSnackbar(R.string.visibility_enabled);
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceUuids().contains(new ParcelUuid(BluetoothController.SERVICE_UUID)));
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // Turning it off stops advertising and closes the server socket, so a later accept fails
        // with Socket closed.
        activity.bluetoothSwitch.performClick();
        assertSnackbar(R.string.visibility_disabled);
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("Socket closed", assertThrows(IOException.class, () -> server.accept(10)).getMessage());
    }

    @Test
    public void withoutAdapterVisibilityAndCircuitSayUnavailable() throws Exception {
        // With Bluetooth unsupported the default adapter is null, and both the switch and the
        // circuit button must say unavailable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(true);
        activity.bluetoothSwitch.performClick();
        assertSnackbar(R.string.bluetooth_unavailable);
        assertFalse(activity.bluetoothSwitch.isChecked());
        activity.circuitBluetoothButton.performClick();
        assertSnackbar(R.string.bluetooth_unavailable);
        assertFalse(showing(activity.dialog));
    }

    @Test
    public void circuitButtonAsksForPermissionsThenScansInTheWizard() throws Exception {
        start(false);
        activity.circuitBluetoothButton.performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The circuit button uses request code 41, and nothing opens before the answer.
        assertEquals(41, request.requestCode);
        assertFalse(showing(activity.dialog));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {0, 0});
        // Granting opens the wizard at step 1 and starts an LE scan filtered on SERVICE_UUID, an
        // ACTION_FOUND receiver and classic discovery together.
        until("server socket", () -> showing(activity.dialog) && bt().serverSocket != null);
        assertEquals(1, activity.wizardStep);
        List<ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(new ParcelUuid(BluetoothController.SERVICE_UUID), scans.get(0).scanFilters().get(0).getServiceUuid());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        assertTrue(adapter.isDiscovering());
        assertNotNull(wizardText(activity.getString(R.string.connect_scanning)));
    }

    @Test
    public void foundDevicesAreProbedAndListedAndProbesAreAnswered() throws Exception {
        known("AA:00:00:00:00:09");
        start(true);
        openWizard();
        // Bonded devices are listed without a probe, and the known-devices count shows 1.
        row("Known");
        assertNotNull(wizardText(activity.getString(R.string.connect_known, 1)));
        nearbyRow("AA:00:00:00:00:01", "Alpha");
        discovered(device("AA:00:00:00:00:02", "Classic"));
        // A listed row carries the name from the AMPEL reply, so this classic find appears as
        // Beta, not Classic.
        answer(probe(2), "AMPEL|Beta");
        row("Beta");

        // In the other direction, the app answers a probe with AMPEL and its name, closes that
        // link and pairs nothing.
        BluetoothSocket prober = connectIn("AA:00:00:00:00:03");
        send(prober, "HELLO|0");
        assertEquals("AMPEL|Here", read(prober));
        until("probe closed", () -> !prober.isConnected());
        assertTrue(activity.pairedDevices.isEmpty());
    }

    @Test
    public void askingPhoneTypesThePinAndStaysConnected() throws Exception {
        start(true);
        openWizard();
        BluetoothSocket socket = tap(nearbyRow("AA:00:00:00:00:04", "Beta"), "AA:00:00:00:00:04");
        send(socket, "PINREQ");
        until("PIN dialog", () -> showing(activity.pinDialog));
        assertNotNull(find(activity.pinDialog.getWindow().getDecorView(), activity.getString(R.string.pin_message, "Beta")));
        // The PIN dialog names the tapped device and brings up the soft keyboard.
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        activity.pinLayout.getEditText().setText("4711");
        activity.pinDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN|4711", read(socket));
        // RETRY|2 keeps the dialog open, showing the wrong-PIN error with the tries left.
        send(socket, "RETRY|2");
        until("error", () -> activity.pinLayout.getError() != null);
        assertEquals(activity.getString(R.string.pin_wrong, 2), activity.pinLayout.getError().toString());
        assertTrue("PIN dialog open again for the next try", showing(activity.pinDialog));
        activity.pinLayout.getEditText().setText("4712");
        activity.pinDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN|4712", read(socket));
        // OK ends in pairing: both dialogs close, and the socket stays open as the only peer.
        send(socket, "OK|1|00:11:22:33:44:55");
        until("paired", () -> activity.pairedDevices.contains("Beta"));
        assertFalse(showing(activity.pinDialog));
        assertFalse(showing(activity.dialog));
        assertTrue(socket.isConnected());
        assertEquals(1, bt().peers.size());
    }

    @Test
    public void askedPhoneShowsThePinAndConfirmsTheRightOneOrDropsOnCancel() throws Exception {
        start(true);
        visibilityOn();
        BluetoothSocket cancelled = askingPeer("AA:00:00:00:00:10");
        shownPin();
        // Cancelling the PIN display drops the asker that is not confirmed yet.
        activity.connectDialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        until("dropped", () -> !cancelled.isConnected() && bt().peers.isEmpty());

        BluetoothSocket socket = askingPeer("AA:00:00:00:00:05");
        send(socket, "PIN|" + shownPin());
        // The right PIN gets OK with 1 and the asker's address, and the PIN display closes.
        assertEquals("OK|1|AA:00:00:00:00:05", read(socket));
        until("paired", () -> activity.pairedDevices.contains("Peer"));
        assertFalse(showing(activity.connectDialog));
    }

    @Test
    public void withPinOffThePeerIsConfirmedAtOnceAndItsLeavingIsReported() throws Exception {
        start(true);
        pinOff();
        visibilityOn();
        BluetoothSocket socket = connectIn("AA:00:00:00:00:06");
        // With the PIN off, HELLO|1 is answered with OK at once and the connected snackbar names
        // the peer.
        send(socket, "HELLO|1|Peer|11:22:33:44:55:66");
        assertEquals("OK|1|AA:00:00:00:00:06", read(socket));
        until("paired", () -> activity.pairedDevices.contains("Peer"));
        assertSnackbar(R.string.connected_to, "Peer");

        socket.close(); // the last peer leaves
        // Once the peer's socket is closed it is removed, and with none left the no-devices
        // snackbar shows.
        until("left", () -> activity.pairedDevices.isEmpty());
        assertSnackbar(R.string.msg_no_devices);
    }

    @Test
    public void unansweredConnectionIsDroppedAfterSixSecondsAndLeavesTheWizardToPhonesJoiningLater() throws Exception {
        known("AA:00:00:00:00:07");
        start(true);
        pinOff();
        openWizard();
        BluetoothSocket socket = tap(row("Known"), "AA:00:00:00:00:07");
        // At 5900 ms the link is still open; 100 ms more reaches the 6 s limit, which closes it
        // and shows the no-answer snackbar.
        idle(5900);
        assertTrue(socket.isConnected());
        idle(100);
        assertSnackbar(R.string.msg_peer_no_answer);
        assertFalse(socket.isConnected());
        until("peer removed", () -> bt().peers.isEmpty());
        assertWizardStaysOpenForAJoiningPhone();
    }

    // ---- messages ----

    @Test
    public void wizardWithBluetoothOffAsksForBluetooth() throws Exception {
        start(true);
        // With the adapter off, granting permissions still opens the wizard, but it shows the
        // permission message and starts no discovery.
        shadowOf(adapter).setEnabled(false);
        activity.onRequestPermissionsResult(41, PERMS, new int[] {0, 0, 0});
        assertTrue(showing(activity.dialog));
        assertSnackbar(R.string.bluetooth_permission);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    @Config(shadows = {RadioSocket.class, RefusingRadio.class})
    public void refusedScanStartShowsItsMessage() throws Exception {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false); // no advertising, so scans may restart
        start(true);
        openWizard();
        nearbyRow("AA:00:00:00:00:08", "Gamma"); // the scan restarts once the probe is done
        assertSnackbar(R.string.msg_scan_failed);
    }

    @Test
    public void failedConnectionShowsItsMessageAndLeavesTheWizardToPhonesJoiningLater() throws Exception {
        known("AA:00:00:00:00:0A");
        start(true);
        pinOff();
        openWizard();
        View row = row("Known");
        // Disabling the adapter just before the tap makes the connection fail, which must show
        // pair-failed and leave no peer.
        shadowOf(adapter).setEnabled(false);
        row.performClick();
        assertSnackbar(R.string.msg_pair_failed);
        assertTrue(bt().peers.isEmpty());
        shadowOf(adapter).setEnabled(true);
        assertWizardStaysOpenForAJoiningPhone();
    }

    // ---- rules and error paths ----

    @Test
    public void pinIsRetriedTwiceExpiresAfterNinetySecondsAndIsCheckedOnlyWhenAwaited() throws Exception {
        start(true);
        visibilityOn();
        BluetoothSocket guesser = askingPeer("AA:00:00:00:00:0C");
        // Adding 1 modulo 10000 gives a four-digit PIN that always differs, for example 9999
        // becomes 0000.
        String wrong = String.format("%04d", (Integer.parseInt(shownPin()) + 1) % 10000);
        send(guesser, "PIN|" + wrong);
        // There are three tries in all, RETRY|2, RETRY|1 and then DENY, and the link is dropped;
        // the repeated HELLO between them resets neither PIN nor count.
        assertEquals("RETRY|2", read(guesser));
        send(guesser, "HELLO|1|Peer|11:22:33:44:55:66"); // no new PIN, no new tries
        for (String answer : new String[] {"RETRY|1", "DENY"}) {
            send(guesser, "PIN|" + wrong);
            assertEquals(answer, read(guesser));
        }
        until("dropped", () -> !guesser.isConnected() && bt().peers.isEmpty());
        assertSnackbar(R.string.pin_denied);

        BluetoothSocket late = askingPeer("AA:00:00:00:00:0D");
        String pin = shownPin();
        // 91 s of fake time passes the 90 s lifetime, so even the shown PIN is denied.
        idle(91_000);
        send(late, "PIN|" + pin);
        assertEquals("DENY", read(late));
        until("dropped", () -> !late.isConnected() && bt().peers.isEmpty());

        // A PIN from a peer that was never asked for one gets no reply.
        BluetoothSocket stranger = connectIn("AA:00:00:00:00:0E");
        send(stranger, "PIN|0000");
        send(stranger, "HELLO|0"); // its answer comes first only if the PIN got none
        assertEquals("AMPEL|Here", read(stranger));
        // A peer already confirmed gets the same silence for a further PIN.
        BluetoothSocket member = askingPeer("AA:00:00:00:00:0F");
        send(member, "PIN|" + shownPin());
        assertEquals("OK|1|AA:00:00:00:00:0F", read(member));
        send(member, "PIN|0000");
        send(member, "HELLO|0");
        assertEquals("AMPEL|Here", read(member));
    }

    @Test
    public void askingPhoneIsToldWhenDenied() throws Exception {
        known("AA:00:00:00:00:11");
        start(true);
        openWizard();
        BluetoothSocket socket = tap(row("Known"), "AA:00:00:00:00:11");
        send(socket, "PINREQ");
        until("PIN dialog", () -> showing(activity.pinDialog));
        // DENY from the asked phone drops the link, closes the PIN dialog and shows the denied
        // message, with nothing paired.
        send(socket, "DENY");
        until("dropped", () -> !socket.isConnected() && bt().peers.isEmpty());
        assertSnackbar(R.string.pin_denied);
        assertFalse(showing(activity.pinDialog));
        assertTrue(activity.pairedDevices.isEmpty());
    }

    @Test
    public void probeLeavesOutForeignRepliesAndSkipsRecentDevices() throws Exception {
        start(true);
        openWizard();
        BluetoothDevice other = device("AA:00:00:00:00:12", "Other");
        discovered(other);
        // A reply other than AMPEL keeps the device out of the list.
        answer(probe(1), "SOMETHING|Other");
        idle(1000);
        assertNull(wizardText("Other"));
        // Found again 1 s after its probe, the device is skipped, and only the first probe's
        // timeout task stays queued.
        discovered(other);
        until("probe thread done", () -> !bt().probeRunning); // it started at once and found nothing to do
        assertEquals(1, queued(ProbeTimeoutTask.class).size());
        // After 4.1 s more the first timeout has run, and the next find is probed and listed.
        idle(4100);
        discovered(other);
        answer(probe(1), "AMPEL|Other");
        row("Other");
    }

    @Test
    public void hangingProbeIsClosedAfterFourSecondsAndTheNextDeviceProbed() throws Exception {
        start(true);
        openWizard();
        discovered(device("AA:00:00:00:00:13", "Silent"));
        BluetoothSocket silent = probe(1);
        discovered(device("AA:00:00:00:00:14", "Delta"));
        // At 3900 ms the silent probe is still open and Delta waits behind it. At 4000 ms the
        // timeout closes it and Delta's probe starts, while Silent is never listed.
        idle(3900);
        assertTrue(silent.isConnected());
        assertEquals(1, queued(ProbeTimeoutTask.class).size());
        idle(100);
        assertFalse(silent.isConnected());
        answer(probe(1), "AMPEL|Delta");
        row("Delta");
        assertNull(wizardText("Silent"));
    }

    @Test
    public void readLineSplitsUtf8LinesAndDropsAPartialOne() throws Exception {
        // CR LF and blank lines are skipped and multi-byte UTF-8 characters survive. PART has no
        // newline, so it is dropped and the stream's end gives null.
        InputStream in = new ByteArrayInputStream("\r\nHELLO|1|Ä😀\r\n\n\nOK|2\nPART".getBytes(UTF_8));
        assertEquals("HELLO|1|Ä😀", BluetoothController.readLine(in));
        assertEquals("OK|2", BluetoothController.readLine(in));
        assertNull(BluetoothController.readLine(in));
    }

    @Test
    public void authenticatedCommandsAreRelayedToTheOthersOnly() throws Exception {
        start(true);
        pinOff();
        visibilityOn();
        // The number in OK rises with each confirmed peer: OK|1 for the first, OK|2 for the
        // second.
        BluetoothSocket first = connectIn("AA:00:00:00:00:15");
        send(first, "HELLO|1|First|");
        assertEquals("OK|1|AA:00:00:00:00:15", read(first));
        BluetoothSocket second = connectIn("AA:00:00:00:00:16");
        send(second, "HELLO|1|Second|");
        assertEquals("OK|2|AA:00:00:00:00:16", read(second));
        // An unconfirmed peer's NOISE must be neither answered nor relayed; the AMPEL reply shows
        // the app kept reading its lines.
        BluetoothSocket stranger = connectIn("AA:00:00:00:00:17");
        send(stranger, "NOISE|1");
        send(stranger, "HELLO|0");
        assertEquals("AMPEL|Here", read(stranger));
        send(first, "NEWS|1");
        assertEquals("NEWS|1", read(second)); // the stranger's NOISE did not come first
        send(first, "HELLO|0");
        assertEquals("AMPEL|Here", read(first)); // NEWS did not come back to its sender
    }
}
