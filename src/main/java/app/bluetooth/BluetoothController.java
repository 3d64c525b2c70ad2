/*
 * Runs a newline-delimited text protocol between devices over Bluetooth RFCOMM. On the scanning
 * side, classic discovery feeds addFoundDevice and the probe path, where probeDevice sends HELLO|0
 * and lists devices that reply AMPEL|name. On the accepting side, handleMessage drives a HELLO,
 * PINREQ, PIN, RETRY, OK and DENY exchange with an optional four-digit PIN. Once a peer is
 * authenticated, it relays other lines among peers whose closed flag marks them as authenticated.
 * The peers, discoveredDevices, foundDevices and lastProbeTimes collections double as locks, and
 * UI-facing work is posted as tasks to mainHandler.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import de.fentanor.multiampel.MainActivity;

import base.DiscoveryReceiver;

import tasks.ShowKeyboardTask;

import ui.ActivityHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class BluetoothController {

    /**
     * This UUID names both the RFCOMM service record that probeDevice connects to and the service
     * UUID placed in the BLE advertisement, so both roles must agree on this exact value.
     */
    public static final UUID SERVICE_UUID =
            UUID.fromString("b1a3c9d2-7c4e-4f6a-9b8d-2e5f7a1c3d90");

    /**
     * A PIN older than this, measured from peer.timestamp, is answered with DENY on its next PIN
     * line instead of being compared.
     */
    private static final long PIN_TIMEOUT_MS = 90_000;
    /**
     * Number of wrong PINs that ends a session: the replies go RETRY|2, then RETRY|1, then DENY
     * and the socket is closed on the third miss.
     */
    private static final int PIN_RETRIES = 3;
    /**
     * Delay after which ProbeTimeoutTask is run with the probe socket in probeDevice.
     */
    private static final long PROBE_TIMEOUT_MS = 4_000;
    /** Delay before discovery is restarted while no device has been found. */
    private static final long DISCOVERY_RESTART_MS = 15_000;

    public final Context context;
    /**
     * Tasks posted here run on the main looper whichever thread posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BluetoothAdapter adapter;

    /**
     * Source of the PINs drawn in handleMessage, each in 0 to 9999.
     */
    public final SecureRandom random = new SecureRandom();

    public ActivityHolder listener;
    public BluetoothServerSocket serverSocket;
    public Thread serverThread;
    public boolean serverRunning;

    /**
     * Holds every connection, authenticated or not, and is also the lock for pendingPeer. A peer
     * counts as authenticated once its closed flag is true, which is what broadcast, sendToOthers,
     * getPeerNames and nextPeerId filter on.
     */
    public final ArrayList<PeerConnection> peers = new ArrayList<>();

    public BluetoothLeScanner scanner;
    public BluetoothLeAdvertiser advertiser;
    public boolean scanEnabled;
    public boolean scanPaused;
    public boolean advertising;
    public boolean advertisingRequested;
    /**
     * When false, HELLO authenticates an incoming peer at once without a PIN exchange.
     */
    public boolean pinRequired = true;
    /**
     * Lets stop() leave the server socket and advertisement running.
     */
    public boolean keepServer;
    /**
     * Peer count seen at the previous notifyPeersChanged, used to tell whether the count moved.
     */
    public int lastPeerCount = 0;
    /**
     * Replaced by HELLO's fourth field or OK's third field whenever that field is non-empty.
     */
    public String ampelName;
    /**
     * Outgoing peer that received PINREQ and waits for the user to type the PIN; disconnectAll
     * clears it.
     */
    public PeerConnection pendingPeer;

    /**
     * Devices that answered the probe; its lock also guards discoveredAddresses so both stay in
     * step.
     */
    public final ArrayList<DiscoveredDevice> discoveredDevices = new ArrayList<>();
    /**
     * Addresses of discoveredDevices in insertion order; add() returning false is how a duplicate
     * is rejected.
     */
    public final LinkedHashSet<String> discoveredAddresses = new LinkedHashSet<>();
    /**
     * Raw discovery hits, one per address; its lock also guards probeRunning.
     */
    public final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Address to uptime of the last probe attempt, for the 5 s cooldown in probeDevice.
     */
    public final HashMap<String, Long> lastProbeTimes = new HashMap<>();
    public boolean probeRunning;
    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);
    public boolean receiverRegistered;
    public boolean discoveryStarted;

    public BluetoothController(MainActivity activity) {
        // Keeping the application context rather than the activity means the controller does not
        // hold the activity alive.
        context = activity.getApplicationContext();
        // May be null where the device has no Bluetooth; isBluetoothEnabled and getLocalName check
        // for that.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final ScanResultCallback leScanCallback = new ScanResultCallback(this);

    public final AdvertiseResultCallback advertiseCallback = new AdvertiseResultCallback(this);

    /**
     * Writes one newline-terminated UTF-8 line, the framing readLine expects. Write failures are
     * swallowed, so the caller gets no sign that a line was not sent.
     */
    public static void sendLine(PeerConnection peer, String message) {
        try {
            OutputStream stream = peer.socket.getOutputStream();
            stream.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Restarts adapter discovery and schedules BluetoothActionTask code 2 after
     * DISCOVERY_RESTART_MS. It starts and schedules nothing once scanning is off or at least one
     * device is in discoveredDevices.
     */
    public static void restartDiscovery(BluetoothController controller) {
        if (!controller.scanEnabled) return;
        synchronized (controller.discoveredDevices) {
            if (!controller.discoveredDevices.isEmpty()) return;
        }
        try {
            // Starting only when idle keeps a discovery already in progress from being cut short.
            if (!controller.adapter.isDiscovering()) {
                controller.adapter.startDiscovery();
            }
        } catch (SecurityException ignored) {
        }
        controller.mainHandler.postDelayed(
                new BluetoothActionTask(controller, 2),
                DISCOVERY_RESTART_MS);
    }

    /**
     * Adds a device to foundDevices once per address, then makes sure the probe thread runs. A
     * SecurityException while reading any address drops the new device.
     */
    public static void addFoundDevice(BluetoothController controller, BluetoothDevice device) {
        String address;
        try {
            address = device.getAddress();
        } catch (SecurityException error) {
            return;
        }
        synchronized (controller.foundDevices) {
            for (BluetoothDevice existing : controller.foundDevices) {
                try {
                    if (address.equals(existing.getAddress())) return;
                } catch (SecurityException error) {
                    return;
                }
            }
            controller.foundDevices.add(device);
        }
        // Called after the lock is released; startProbe takes the foundDevices lock itself.
        controller.startProbe();
    }

    /**
     * Close that accepts null and ignores IOException, used on every path that ends a peer or
     * probe socket.
     */
    public static void closeSocket(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads the next non-empty line; returns null at the end of the stream. */
    public static String readLine(InputStream input) throws IOException {
        // Bytes are gathered before decoding so a multi-byte UTF-8 character is decoded whole.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            // Bytes read before end of stream without a trailing newline are not returned.
            if (value == -1) {
                return null;
            }
            if (value == '\n') {
                // Trimming makes a line of only spaces count as empty, so a blank line followed by
                // PIN|0042 yields PIN|0042.
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    line.reset();
                    continue;
                }
                return text;
            }
            // Carriage returns are dropped so CRLF and LF endings give the same text.
            if (value != '\r') {
                line.write(value);
            }
        }
    }

    /**
     * Closes the listening socket and stops the BLE advertisement; clearing serverThread lets
     * startServer create a new server thread later.
     */
    public final void stopServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        serverSocket = null;
        serverThread = null;
        // The advertiser is taken and nulled before stopping, so a repeated call finds null and
        // does not stop it twice.
        BluetoothLeAdvertiser liveAdvertiser = advertiser;
        advertiser = null;
        advertising = false;
        if (liveAdvertiser != null) {
            try {
                liveAdvertiser.stopAdvertising(advertiseCallback);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Starts classic discovery unless scanning is off, paused or advertising is active. Any
     * running discovery is cancelled first so a fresh one begins.
     */
    public final void startScan() {
        Handler ui = mainHandler;
        BluetoothAdapter bluetoothAdapter = adapter;
        if (!scanEnabled || scanPaused || advertising) return;
        if (!hasPermissions() || !isBluetoothEnabled()) return;
        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            boolean started = bluetoothAdapter.startDiscovery();
            // Code 4 is the value reportScanState posts while the adapter is discovering; it goes
            // out here even when startDiscovery returned false.
            ui.post(new BluetoothActionTask(this, 4));
            if (!started) {
                ui.postDelayed(new BluetoothActionTask(this, 3), 1500);
            }
        } catch (SecurityException error) {
            // A missing runtime permission reaches the UI as a ProtocolMessageTask with code 1
            // instead of propagating.
            ui.post(new ProtocolMessageTask(this, "scan", 1));
        }
    }

    /**
     * Lists bonded devices labelled by name, else address, else Android when the name can't be
     * read. It returns an empty list without permissions or with Bluetooth off. A
     * SecurityException from the adapter returns the entries gathered so far.
     */
    public final ArrayList<DiscoveredDevice> getPairedDevices() {
        ArrayList<DiscoveredDevice> paired = new ArrayList<>();
        if (!hasPermissions() || !isBluetoothEnabled()) {
            return paired;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) {
                return paired;
            }
            for (BluetoothDevice device : bonded) {
                String label;
                try {
                    label = device.getName();
                    if (label == null || label.isEmpty()) {
                        label = device.getAddress();
                    }
                } catch (SecurityException ignored) {
                    label = "Android";
                }
                paired.add(new DiscoveredDevice(device, label));
            }
        } catch (SecurityException ignored) {
        }
        return paired;
    }

    /**
     * Sends to each peer whose closed flag is set, which handleMessage sets on successful
     * authentication. The list is copied under the lock and written outside it, so socket writes
     * don't hold the peers lock.
     */
    public final void sendToAuthenticated(String message) {
        ArrayList<PeerConnection> authenticated;
        synchronized (peers) {
            authenticated = new ArrayList<>();
            for (PeerConnection peer : peers) {
                if (peer.closed) {
                    authenticated.add(peer);
                }
            }
        }
        for (PeerConnection peer : authenticated) {
            sendLine(peer, message);
        }
    }

    /**
     * Sockets are closed from a snapshot after the lock is released.
     */
    public final void disconnectAll() {
        ArrayList<PeerConnection> snapshot;
        synchronized (peers) {
            snapshot = new ArrayList<>(peers);
            peers.clear();
            pendingPeer = null;
        }
        for (PeerConnection peer : snapshot) {
            closeSocket(peer.socket);
        }
        // With the list now empty this posts zero names; changed is true unless the last count was
        // already zero.
        notifyPeersChanged();
    }

    /** Handles one protocol line from a peer; the first '|'-separated field is the command. */
    public final void handleMessage(PeerConnection peer, String message) {
        // The -1 limit keeps trailing empty fields, so HELLO|1|Tab| gives four parts with an empty
        // fourth that leaves ampelName unchanged.
        String[] parts = message.split("\\|", -1);
        switch (parts[0]) {
            case "HELLO":
                // HELLO|0 is the probe handshake sent by probeDevice: the reply AMPEL| plus the
                // local name goes out and the socket is closed at once, with no authentication.
                if (peer.incoming && parts.length >= 2 && "0".equals(parts[1])) {
                    sendLine(peer, "AMPEL|" + getLocalName());
                    closeSocket(peer.socket);
                } else if (peer.incoming && parts.length >= 3 && peer.pin == null) {
                    // A peer that already holds a PIN gets no new one, so its tries are not reset.
                    peer.name = parts[2];
                    // The optional fourth field becomes ampelName when non-empty.
                    if (parts.length >= 4 && !parts[3].isEmpty()) {
                        ampelName = parts[3];
                    }
                    if (pinRequired) {
                        // The PIN is zero-padded to four digits, so 42 becomes "0042";
                        // peer.timestamp starts its timeout.
                        peer.pin = String.format("%04d", random.nextInt(10_000));
                        peer.timestamp = SystemClock.uptimeMillis();
                        peer.wrongPinCount = 0;
                        peer.reconnect = true;
                        // The PIN is only shown locally through PinDisplayTask and is not sent
                        // over the link; the peer must type it in.
                        sendLine(peer, "PINREQ");
                        mainHandler.post(
                                new PinDisplayTask(this, peer.name, peer.pin));
                    } else {
                        peer.reconnect = true;
                        // Without a PIN the peer is authenticated at once and gets the next free
                        // index from nextPeerId.
                        peer.closed = true;
                        peer.index = nextPeerId();
                        String address = "";
                        try {
                            // The address sent back is the one this side sees for its remote
                            // device, or empty if it can't be read.
                            address = peer.socket.getRemoteDevice().getAddress();
                        } catch (SecurityException ignored) {
                        }
                        sendLine(peer, "OK|" + peer.index + "|" + address);
                        notifyPeersChanged();
                        notifyAuthResult(peer.name, true);
                    }
                }
                break;
            case "PIN":
                if (peer.incoming) {
                    String pin = parts.length >= 2 ? parts[1] : "";
                    // A PIN line is ignored once the peer is authenticated or before any PIN was
                    // issued.
                    if (peer.closed || peer.pin == null) return;
                    // The timeout is checked before comparing, so even a correct PIN arriving more
                    // than 90 s after PINREQ is denied.
                    if (SystemClock.uptimeMillis() - peer.timestamp > PIN_TIMEOUT_MS) {
                        sendLine(peer, "DENY");
                        notifyAuthResult(peer.name, false);
                        closeSocket(peer.socket);
                        return;
                    }
                    byte[] expected = peer.pin.getBytes(StandardCharsets.UTF_8);
                    byte[] given = pin.getBytes(StandardCharsets.UTF_8);
                    // MessageDigest.isEqual compares without stopping at the first differing byte;
                    // different lengths give false.
                    if (MessageDigest.isEqual(expected, given)) {
                        peer.closed = true;
                        peer.index = nextPeerId();
                        String address = "";
                        try {
                            address = peer.socket.getRemoteDevice().getAddress();
                        } catch (SecurityException ignored) {
                        }
                        sendLine(peer, "OK|" + peer.index + "|" + address);
                        notifyPeersChanged();
                        notifyAuthResult(peer.name, true);
                    } else {
                        // The count is kept across tries because HELLO issues no new PIN while one
                        // is held.
                        peer.wrongPinCount++;
                        if (peer.wrongPinCount >= PIN_RETRIES) {
                            sendLine(peer, "DENY");
                            notifyAuthResult(peer.name, false);
                            closeSocket(peer.socket);
                        } else {
                            sendLine(peer, "RETRY|" + (PIN_RETRIES - peer.wrongPinCount));
                        }
                    }
                }
                break;
            case "PINREQ":
                // Only the side that connected out acts on PINREQ: it stores the peer as
                // pendingPeer and opens PIN entry for a DiscoveredDevice with no BluetoothDevice,
                // only the peer name.
                if (!peer.incoming) {
                    peer.reconnect = true;
                    synchronized (peers) {
                        pendingPeer = peer;
                    }
                    mainHandler.post(
                            new PairingTask(this, new DiscoveredDevice(null, peer.name), 0));
                }
                break;
            case "OK":
                if (!peer.incoming) {
                    peer.closed = true;
                    // A missing index field defaults to 1; an unparseable one becomes 0 through
                    // parseInt.
                    int index = parts.length >= 2 ? parseInt(parts[1]) : 1;
                    peer.index = index;
                    // Here the third field carries the address that the accepting side put in its
                    // OK line.
                    if (parts.length >= 3 && !parts[2].isEmpty()) {
                        ampelName = parts[2];
                    }
                    notifyPeersChanged();
                    mainHandler.post(new PinErrorTask(this, true, 0));
                    notifyAuthResult(peer.name, true);
                }
                break;
            // DENY and RETRY are handled in either direction, with no incoming check.
            case "DENY":
                mainHandler.post(new PinErrorTask(this, false, 0));
                notifyAuthResult(peer.name, false);
                closeSocket(peer.socket);
                break;
            case "RETRY":
                // The remaining-tries count goes to the PIN UI; a missing or bad count becomes 0.
                mainHandler.post(new PinErrorTask(this, false, parts.length >= 2 ? parseInt(parts[1]) : 0));
                break;
            case "REQUEST":
                // Lines from unauthenticated peers are dropped here and in default.
                if (!peer.closed) break;
                if (peer.incoming) {
                    // The accepting side answers with PEERS and the number of authenticated peers,
                    // then relays the request to its other authenticated peers.
                    sendLine(peer, "PEERS|" + getPeerNames().size());
                    sendToOthers(peer, message);
                }
                mainHandler.post(new ProtocolMessageTask(this, message, 0));
                break;
            default:
                if (!peer.closed) break;
                if (peer.incoming) {
                    // Relaying happens only on incoming connections, so the device holding them
                    // forwards each line to its other authenticated peers while an outgoing side
                    // does not send it back.
                    sendToOthers(peer, message);
                }
                mainHandler.post(new ProtocolMessageTask(this, message, 0));
        }
    }

    /**
     * Returns 0 for text that is not an integer after trimming, so " 2 " gives 2 and "x" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * From API level S, BLUETOOTH_CONNECT and BLUETOOTH_SCAN must both be granted; older levels
     * require fine location instead.
     */
    public final boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean isBluetoothEnabled() {
        try {
            // False when there is no adapter or its state can't be read.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Only authenticated peers count and gaps are not reused: with indices 1 and 3 the result is
     * 4, with none it is 1.
     */
    public final int nextPeerId() {
        int max = 0;
        synchronized (peers) {
            for (PeerConnection peer : peers) {
                if (peer.closed && peer.index > max) {
                    max = peer.index;
                }
            }
        }
        return max + 1;
    }

    public final void notifyDevicesChanged() {
        ArrayList<DiscoveredDevice> snapshot;
        synchronized (discoveredDevices) {
            snapshot = new ArrayList<>(discoveredDevices);
        }
        // A copy is posted so the UI task does not share the list that probeDevice keeps adding
        // to.
        mainHandler.post(new ShowKeyboardTask(this, 1, snapshot));
    }

    public final void notifyPeersChanged() {
        ArrayList<String> names = getPeerNames();
        // For example, counts 2 then 3 give true, while 3 then 3 give false; the names are posted
        // either way.
        boolean changed = names.size() != lastPeerCount;
        lastPeerCount = names.size();
        mainHandler.post(new UiUpdateTask(this, names, changed, 0));
    }

    public final void notifyAuthResult(String name, boolean success) {
        mainHandler.post(new UiUpdateTask(this, name, success, 1));
    }

    /**
     * Index of the first authenticated outgoing connection, as assigned by the accepting side in
     * OK, or 0 if there is none.
     */
    public final int getActivePeerId() {
        synchronized (peers) {
            for (PeerConnection peer : peers) {
                if (!peer.incoming && peer.closed) {
                    return peer.index;
                }
            }
        }
        return 0;
    }

    public final String getLocalName() {
        try {
            String name = adapter == null ? null : adapter.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (SecurityException ignored) {
        }
        // Fallback when the adapter is missing, has no name, or the name can't be read.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Names of authenticated peers in list order; the size is the count sent in PEERS and compared
     * in notifyPeersChanged.
     */
    public final ArrayList getPeerNames() {
        ArrayList<String> names = new ArrayList<>();
        synchronized (peers) {
            for (PeerConnection peer : peers) {
                if (peer.closed) {
                    names.add(peer.name);
                }
            }
        }
        return names;
    }

    /**
     * Blocking probe that connects to SERVICE_UUID, sends HELLO|0 and reads one line. It lists the
     * device only if the reply starts with AMPEL|. It returns early for an address already listed,
     * one probed in the last 5 s, or one already connected as an authenticated peer.
     */
    public final void probeDevice(BluetoothDevice device) {
        String address;
        try {
            address = device.getAddress();
        } catch (SecurityException error) {
            return;
        }
        synchronized (discoveredDevices) {
            if (discoveredAddresses.contains(address)) return;
        }
        // Skip a device that was already recently probed within the cooldown window.
        long now = SystemClock.uptimeMillis();
        synchronized (lastProbeTimes) {
            Long lastProbe = lastProbeTimes.get(address);
            if (lastProbe != null && now - lastProbe < 5000L) {
                return;
            }
            // The time is stored before connecting, so failed probes also start the cooldown:
            // probed at 10000 ms, a call at 13000 ms returns, one at 15000 ms probes again.
            lastProbeTimes.put(address, now);
        }
        synchronized (peers) {
            for (PeerConnection peer : peers) {
                if (!peer.closed) continue;
                try {
                    if (address.equals(peer.socket.getRemoteDevice().getAddress())) return;
                } catch (SecurityException error) {
                    // If an address can't be read, the remaining peers are not checked and the
                    // probe goes ahead.
                    break;
                }
            }
        }
        BluetoothSocket probe = null;
        try {
            // An insecure RFCOMM socket needs no bonding, so unpaired devices can be probed.
            probe = device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
            // Posted before connect() because connect() and readLine block this thread.
            mainHandler.postDelayed(
                    new ProbeTimeoutTask(probe),
                    PROBE_TIMEOUT_MS);
            probe.connect();
            OutputStream out = probe.getOutputStream();
            out.write("HELLO|0\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String response = readLine(probe.getInputStream());
            if (response != null && response.startsWith("AMPEL|")) {
                // Text after the six-character AMPEL| prefix is the name; if empty, the device
                // name, then its address, then Android is used.
                String name = response.substring(6).trim();
                if (name.isEmpty()) {
                    try {
                        name = device.getName();
                        if (name == null || name.isEmpty()) {
                            name = device.getAddress();
                        }
                    } catch (SecurityException ignored) {
                        name = "Android";
                    }
                }
                DiscoveredDevice discovered = new DiscoveredDevice(device, name);
                boolean added;
                synchronized (discoveredDevices) {
                    // Adding the address under the lock means overlapping probes of one device add
                    // only one entry.
                    added = discoveredAddresses.add(address);
                    if (added) {
                        discoveredDevices.add(discovered);
                    }
                }
                if (added) {
                    notifyDevicesChanged();
                }
            }
        } catch (IOException | SecurityException ignored) {
        } finally {
            // The probe socket is closed on every path, including failures and replies that don't
            // match.
            closeSocket(probe);
        }
    }

    /**
     * Like broadcast but skips the sender, used to relay a peer's line.
     */
    public final void sendToOthers(PeerConnection except, String message) {
        ArrayList<PeerConnection> targets;
        synchronized (peers) {
            targets = new ArrayList<>();
            for (PeerConnection peer : peers) {
                if (peer.closed && peer != except) {
                    targets.add(peer);
                }
            }
        }
        for (PeerConnection peer : targets) {
            sendLine(peer, message);
        }
    }

    public final void restartScanIfIdle() {
        if (scanEnabled && !scanPaused && !advertising) {
            startScan();
        }
    }

    public final void broadcast(String message) {
        ArrayList<PeerConnection> targets;
        synchronized (peers) {
            targets = new ArrayList<>();
            for (PeerConnection peer : peers) {
                if (peer.closed) {
                    targets.add(peer);
                }
            }
        }
        for (PeerConnection peer : targets) {
            sendLine(peer, message);
        }
    }

    /**
     * Advertises SERVICE_UUID over BLE, non-connectable, with no timeout and without the device
     * name. From API level S this needs BLUETOOTH_ADVERTISE, and it needs multiple-advertisement
     * support.
     */
    public final void startAdvertising() {
        BluetoothAdapter bluetoothAdapter = adapter;
        if (advertising || !isBluetoothEnabled() || !hasPermissions()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            if (!bluetoothAdapter.isMultipleAdvertisementSupported()) return;
            BluetoothLeAdvertiser live = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (live == null) return;
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .setTimeout(0)
                    .build();
            AdvertiseData data = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .setIncludeDeviceName(false)
                    .build();
            live.startAdvertising(settings, data, advertiseCallback);
            // Both fields are set only once the request is made; a RuntimeException leaves them
            // unchanged. While advertising is true, startScan does nothing.
            advertiser = live;
            advertising = true;
        } catch (RuntimeException ignored) {
        }
    }

    /** Starts the probe thread unless one is already running. */
    public final void startProbe() {
        // probeRunning is tested and set under the foundDevices lock, so concurrent addFoundDevice
        // calls start at most one probe thread here.
        synchronized (foundDevices) {
            if (probeRunning) return;
            probeRunning = true;
        }
        new Thread(new BluetoothActionTask(this, 6), "multiampel-probe").start();
    }

    public final void startServer() {
        // A non-null serverThread blocks a second start until stopServer clears it.
        if (serverThread != null) return;
        if (!hasPermissions() || !isBluetoothEnabled()) return;
        mainHandler.post(new BluetoothActionTask(this, 0));
        serverThread = new Thread(new BluetoothActionTask(this, 1), "multiampel-server");
        serverThread.start();
    }

    public final void stop() {
        // Cleared first, so restartDiscovery and startScan do nothing afterwards until it is set
        // again.
        scanEnabled = false;
        BluetoothLeScanner liveScanner = scanner;
        scanner = null;
        if (liveScanner != null) {
            try {
                liveScanner.stopScan(leScanCallback);
            } catch (RuntimeException ignored) {
            }
        }
        BluetoothAdapter bluetoothAdapter = adapter;
        if (bluetoothAdapter != null) {
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (SecurityException ignored) {
            }
        }
        synchronized (foundDevices) {
            // Clearing foundDevices lets addFoundDevice accept the same addresses again;
            // discoveredDevices and its addresses are kept.
            foundDevices.clear();
        }
        // With keepServer set, the server socket and advertisement outlive stop().
        if (!keepServer) {
            stopServer();
        }
    }

    /** Cancels a running discovery, then records whether a new one started. */
    public final void startDiscovery() {
        // Reset first, so a SecurityException leaves it false.
        discoveryStarted = false;
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            discoveryStarted = adapter.startDiscovery();
        } catch (SecurityException ignored) {
        }
    }

    /** Shows the scanning status while the adapter is discovering, else hides it. */
    public final void reportScanState() {
        boolean discovering = false;
        try {
            discovering = adapter.isDiscovering();
        } catch (SecurityException ignored) {
        }
        mainHandler.post(new BluetoothActionTask(this, discovering ? 4 : 5));
    }
}
