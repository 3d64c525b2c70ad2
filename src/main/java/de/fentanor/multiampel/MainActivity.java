/*
 * Runs a full-screen traffic-light display that cycles red and green by itself until it joins or
 * hosts a multi-device circuit over Bluetooth. A bottom sheet holds settings: phase time,
 * language, visibility and PIN security. A three-step dialog wizard is rebuilt on each change from
 * the shared pairedDevices, scannedDevices, circuitType and phaseDurations state: connect devices,
 * choose a circuit type, then set phase times. Starting a circuit as host sends a RUN message,
 * then advancePhase drives PHASE ticks on phaseHandler. A member only shows the tick-0 state when
 * it starts. onCreate wires the views before startCycle, and the wizard layout must exist before
 * rebuildDialog runs.
 */
package de.fentanor.multiampel;

import android.app.Dialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import ui.ActivityHolder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import base.DiscoveryReceiver;

import widgets.ForwardingClickListener;

import app.bluetooth.BluetoothActionTask;
import app.bluetooth.BluetoothController;
import app.bluetooth.CircuitType;
import app.bluetooth.CircuitTypeClickListener;
import app.bluetooth.DelayedActionRunnable;
import app.bluetooth.DialogActionListener;
import app.bluetooth.DiscoveredDevice;
import app.bluetooth.PairingStartRunnable;
import app.bluetooth.PhaseProgressListener;
import app.bluetooth.PhaseSliderListener;
import app.bluetooth.PinConfirmListener;
import app.bluetooth.PeerConnection;
import app.bluetooth.PinSwitchListener;
import app.bluetooth.ProtocolMessageTask;
import app.bluetooth.RequestAcceptListener;
import app.bluetooth.RootLayoutListener;
import app.bluetooth.ScanDismissListener;
import app.bluetooth.ToolbarClickListener;
import app.bluetooth.TouchGestureListener;

import cycle.PhaseTickRunnable;

import platform.UiCompat;


import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_PHASE_MODE;

    /**
     * Preferences file holding the PIN setting; the key defaults to true when it has never been
     * written, both for the switch and for the controller flag.
     */
    private static final String PREFS = "multiampel_settings";
    private static final String KEY_PIN_REQUIRED = "pin_required";

    /** True while the bottom sheet is shown. */
    public boolean sheetOpen;
    public boolean ignoreSwitchChange;
    /**
     * Set only while setBluetoothSwitchChecked changes the switch, so setDeviceVisibility ignores
     * the change it causes.
     */
    public boolean switchUpdating;
    /**
     * Remembers that visibility was asked for but blocked by permissions or Bluetooth being off;
     * onResume and onRequestPermissionsResult retry while it stays true.
     */
    public boolean visibilityRequested;
    public View rootView;
    public View lightScaler;
    public View lightHousing;
    /**
     * Pixel height of 48 dp, computed once in onCreate from the display density.
     */
    public float sheetPeekHeight;
    public View dimView;
    public float dragStartY;
    public View lockOverlay;
    public float dragOffset;
    public ImageView lockOverlayImage;
    public boolean dragging;
    public ImageView circuitPairedIcon;
    public long dragStartTime;
    public View sheetScrim;
    public float dimensionDp;
    public View bottomSheet;
    public boolean sheetAnimating;
    public TextView phaseValue;
    public TextView languageValue;
    public MaterialButton circuitBluetoothButton;
    public MaterialButton circuitInfoButton;
    public MaterialSwitch bluetoothSwitch;
    public MaterialSwitch pinSecuritySwitch;
    public boolean pinRequired;
    public TrafficLightView redLight;
    public TrafficLightView yellowLight;
    public TrafficLightView greenLight;
    public BluetoothController bluetoothController;
    public AlertDialog dialog;
    public LinearLayout dialogLayout;
    /**
     * Stops showDialogDelayed from posting a second delayed action while one is still pending.
     */
    public boolean dismissScheduled;
    /**
     * SystemClock.uptimeMillis() at the moment the wizard was shown, used by showDialogDelayed to
     * hold the dialog at least 400 ms.
     */
    public long dialogShownAt;
    public AlertDialog pinDialog;
    public TextInputLayout pinLayout;
    public AlertDialog infoDialog;
    public AlertDialog requestDialog;
    public AlertDialog languageDialog;
    public AlertDialog confirmDialog;
    // The currently displayed phase step.
    public int phaseIndex;
    /** Phase offset for this device's lights. */
    public int circuitOffset;
    public boolean circuitActive;
    /** True when this device joined another device's circuit. */
    public boolean circuitMember;
    public boolean scanningActive;
    public CircularProgressIndicator scanProgress;
    public MaterialTextView scanStatusText;
    public int layoutWidth;
    public int layoutHeight;
    /**
     * Sent in the STOP message by stopCircuit and then cleared; a null value is sent as "0".
     */
    public String stoppedCircuitKey;
    public String pendingPeerName;
    public String circuitName;
    /**
     * Snapshot of stateKey() taken each time updateDialogButtons rebuilds the wizard.
     */
    public String circuitStateKey;
    public boolean phaseRunning;
    /**
     * The show curve rises steeply then settles (decelerating), while the hide curve starts slowly
     * and speeds up, which suits a sheet sliding away.
     */
    public final PathInterpolator showInterpolator;
    public final PathInterpolator hideInterpolator;
    /**
     * Both handlers post to the main looper but stay separate, so clearing every phase callback
     * never cancels pending UI work on uiHandler.
     */
    public final Handler phaseHandler;
    public final Handler uiHandler;
    public final SecureRandom random;
    /**
     * Holds DiscoveredDevice objects from scanning, while pairedDevices holds device names as
     * Strings; the wizard matches the two by name.
     */
    public final ArrayList scannedDevices;
    public final ArrayList pairedDevices;
    public CircuitType circuitType;
    /** One duration per phase. */
    public long[] phaseDurations;
    /**
     * Green phase length in seconds chosen in the wizard; the slider shows it clamped to the 2 to
     * 30 s range.
     */
    public float phaseSeconds;
    /** 1 = connect, 2 = circuit type, 3 = phase times. */
    public int wizardStep;
    /**
     * One of "red", "red+yellow", "green" or "yellow", kept by setLightsForPhase; startCycle only
     * checks for "red".
     */
    public String lightStateName;
    /**
     * Delay between standalone cycle steps; 12800 ms matches the "12.8s" label set in onCreate.
     */
    public long phaseStepMillis;
    public float touchStartX;
    public float touchStartY;
    public boolean swipeHandled;
    public int touchSlop;
    public long lastTapTime;
    public boolean lockAnimating;
    public boolean locked;
    public AlertDialog waitDialog;
    public AlertDialog connectDialog;
    public int acceptedCount;
    public int peerCount;
    /** Six-digit code of the circuit request sent from here. */
    public String pairingCode;

    static {
        DEFAULT_PHASE_MODE = 0;
    }

    public MainActivity() {
        showInterpolator = new PathInterpolator(0.05F, 0.7F, 0.1F, 1.0F);
        hideInterpolator = new PathInterpolator(0.3F, 0.0F, 0.8F, 0.15F);
        phaseHandler = new Handler(Looper.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        random = new SecureRandom();
        scannedDevices = new ArrayList<>();
        pairedDevices = new ArrayList<>();
        // The default circuit is CROSSING; each phase whose first value is 2 gets 8000 ms and
        // every other phase gets 2000 ms.
        int[][] phases = (circuitType = CircuitType.CROSSING).phases;
        long[] durations = new long[phases.length];
        for (int i = 0; i < phases.length; i++) {
            durations[i] = phases[i][0] == 2 ? 8000L : 2000L;
        }
        phaseDurations = durations;
        phaseSeconds = 8.0F;
        wizardStep = 1;
        lightStateName = "red";
        phaseStepMillis = 12800L;
    }

    /**
     * Locale.US keeps a decimal point even under the German UI locale, so 12.8F always shows as
     * "12.8s" and never "12,8s".
     */
    public static String formatSeconds(float seconds) {
        return String.format(Locale.US, "%.1fs", Float.valueOf(seconds));
    }

    public static void showDialogDelayed(MainActivity self) {
        Dialog current = self.dialog;
        // Acts only on a showing wizard with a layout, and only once until the flag is reset by
        // code elsewhere.
        if (current != null && current.isShowing() && self.dialogLayout != null && !self.dismissScheduled) {
            self.dismissScheduled = true;
            // Waits out the rest of a 400 ms minimum display time, plus 200 ms. Shown 150 ms ago
            // gives 250 + 200 = 450 ms; shown over 400 ms ago gives just 200 ms.
            long delay = Math.max(0L, 400L - (SystemClock.uptimeMillis() - self.dialogShownAt));
            self.uiHandler.postDelayed(new DelayedActionRunnable(self, 14), delay + 200L);
        }
    }

    // Live scan status: text plus active scan indicator.
    public static void updateScanStatus(MainActivity self) {
        TextView status = self.scanStatusText;
        // The status views exist only while step 1 shows its empty-list row, so in every other
        // case this does nothing.
        if (status != null) {
            status.setText(self.getString(self.scanningActive
                    ? R.string.connect_scanning : R.string.connect_scan_empty));
            View progress = self.scanProgress;
            if (progress != null) {
                progress.setVisibility(self.scanningActive ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /** Rebuilds the wizard content for the current step. */
    public final void rebuildDialog() {
        // Total number of wizard steps, used as the "of N" part of each step indicator.
        Integer stepCount = 3;
        if (dialogLayout == null) return;
        dialogLayout.removeAllViews();
        // Step 2 lists the three circuit types; addCircuitTypeRow enables each row based on the
        // current device count.
        if (wizardStep == 2) {
            dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_LabelLarge, R.attr.colorPrimary,
                    getString(R.string.step_indicator, Integer.valueOf(2), stepCount), 0, 4));
            dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_HeadlineSmall, R.attr.colorOnSurface,
                    getString(R.string.type_title), 0, 12));
            addCircuitTypeRow(CircuitType.CROSSING, R.string.type_bau);
            addCircuitTypeRow(CircuitType.T_JUNCTION, R.string.type_t);
            addCircuitTypeRow(CircuitType.FOUR_WAY, R.string.type_plus);
            return;
        }
        // Any step other than 1 or 2 renders the phase-time page, so step 3 falls through to here.
        if (wizardStep != 1) {
            dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_LabelLarge, R.attr.colorPrimary,
                    getString(R.string.step_indicator, stepCount, stepCount), 0, 4));
            MaterialTextView duration = createTextView(R.style.TextAppearance_Material3_BodyLarge, R.attr.colorOnSurface,
                    getString(R.string.times_phase_value, formatSeconds(phaseSeconds)), 0, 12);
            dialogLayout.addView(duration);

            // Counts this device as well as its paired peers; with two paired peers and a type
            // needing four devices, the warning reads 4 needed, 3 present.
            int peers = pairedDevices.size() + 1;
            int needed = circuitType.minDevices;
            if (peers < needed) {
                dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_BodyMedium, R.attr.colorError,
                        getString(R.string.devices_needed, Integer.valueOf(needed),
                                Integer.valueOf(pairedDevices.size() + 1)), 0, 12));
            }

            Slider slider = new Slider(this);
            slider.setValueFrom(2.0f);
            slider.setValueTo(30.0f);
            slider.setStepSize(0.5f);
            // Material's Slider rejects a value outside its range, so phaseSeconds is clamped
            // first; 1.0 shows as 2.0 and 45.0 as 30.0.
            slider.setValue(Math.min(30.0f, Math.max(2.0f, phaseSeconds)));
            slider.setLabelBehavior(2);
            slider.setTickVisible(false);
            // The listener receives the duration label, so the text above the slider can follow
            // each change of the slider value.
            PhaseProgressListener sliderListener = new PhaseProgressListener(this, duration);
            slider.addOnChangeListener(sliderListener);
            dialogLayout.addView(slider);
            return;
        }

        // Step 1: scan for available devices and pair them.
        dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_LabelLarge, R.attr.colorPrimary,
                getString(R.string.step_indicator, Integer.valueOf(1), stepCount), 0, 4));
        dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_HeadlineSmall, R.attr.colorOnSurface,
                getString(R.string.connect_title), 0, 12));

        dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_TitleSmall, R.attr.colorOnSurfaceVariant,
                getString(R.string.connect_nearby), 8, 4));
        // Already paired devices are left out by name, so a device never shows both as nearby and
        // as connected.
        ArrayList nearby = new ArrayList<>();
        int n = scannedDevices.size();
        for (int i = 0; i < n; i++) {
            DiscoveredDevice device = (DiscoveredDevice) scannedDevices.get(i);
            if (!pairedDevices.contains(device.name)) nearby.add(device);
        }
        // Cleared on every rebuild so updateScanStatus never touches views from an earlier,
        // detached layout; they are set again only when the empty-list row is built.
        scanProgress = null;
        scanStatusText = null;
        if (nearby.isEmpty()) {
            LinearLayout noDevices = new LinearLayout(this);
            noDevices.setOrientation(LinearLayout.HORIZONTAL);
            noDevices.setGravity(Gravity.CENTER_VERTICAL);
            noDevices.setPadding(dp(12), dp(10), dp(12), dp(10));
            CircularProgressIndicator spinner = new CircularProgressIndicator(this);
            spinner.setIndeterminate(true);
            // INVISIBLE rather than GONE keeps the 20 dp slot, so the text does not shift when
            // scanning starts or stops.
            spinner.setVisibility(scanningActive ? View.VISIBLE : View.INVISIBLE);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(20), dp(20));
            noDevices.addView(spinner, spinnerParams);
            MaterialTextView scanText = createTextView(R.style.TextAppearance_Material3_BodyMedium, R.attr.colorOnSurfaceVariant,
                    getString(scanningActive ? R.string.connect_scanning : R.string.connect_scan_empty), 0, 0);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
            textParams.leftMargin = dp(12);
            scanText.setLayoutParams(textParams);
            noDevices.addView(scanText);
            scanProgress = spinner;
            scanStatusText = scanText;
            dialogLayout.addView(noDevices);
        } else {
            int p = nearby.size();
            for (int i = 0; i < p; i++) {
                DiscoveredDevice device = (DiscoveredDevice) nearby.get(i);
                // Nearby rows start pairing with PairingStartRunnable mode 0, while rows for known
                // devices below use mode 1.
                addDeviceRow(device.name, getString(R.string.connect_tap),
                        new PairingStartRunnable(this, device, 0), false);
            }
        }

        View divider = new MaterialDivider(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, -2);
        dividerParams.topMargin = dp(16);
        dividerParams.bottomMargin = dp(8);
        divider.setLayoutParams(dividerParams);
        dialogLayout.addView(divider);

        // Devices the controller already knows; with one paired name and three known entries, one
        // of which is that name, knownCount becomes 1 + 2 = 3.
        ArrayList known = bluetoothController.getPairedDevices();
        int knownCount = pairedDevices.size();
        int l = known.size();
        for (int i = 0; i < l; i++) {
            DiscoveredDevice device = (DiscoveredDevice) known.get(i);
            if (!pairedDevices.contains(device.name)) knownCount++;
        }
        dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_TitleSmall, R.attr.colorOnSurfaceVariant,
                getString(R.string.connect_known, Integer.valueOf(knownCount)), 8, 4));
        // With nothing paired and nothing known, only the empty hint is shown and the method ends.
        if (knownCount == 0) {
            dialogLayout.addView(createTextView(R.style.TextAppearance_Material3_BodyMedium, R.attr.colorOnSurfaceVariant,
                    getString(R.string.connect_known_empty), 0, 0));
            return;
        }
        int paired = pairedDevices.size();
        // Connected devices come first and get no click action; the remaining known devices follow
        // as tappable rows.
        for (int i = 0; i < paired; i++) {
            String name = (String) pairedDevices.get(i);
            addDeviceRow(name, getString(R.string.connect_device_connected), null, true);
        }
        l = known.size();
        for (int i = 0; i < l; i++) {
            DiscoveredDevice device = (DiscoveredDevice) known.get(i);
            if (!pairedDevices.contains(device.name)) {
                addDeviceRow(device.name, getString(R.string.connect_tap),
                        new PairingStartRunnable(this, device, 1), false);
            }
        }
    }

    /** Light state for a phase tick: 0 while another group's phases run, else 1 red+yellow, 2 green, 3 yellow. */
    public final int lightStateForTick(int tick) {
        // Three ticks per group, so six durations give two groups; a shorter array still yields
        // one group.
        int groups = Math.max(1, phaseDurations.length / 3);
        // Adding groups before the second modulo keeps negative ticks in range. Tick 4 with two
        // groups gives (1 % 2 + 2) % 2 = 1, so only the device whose circuitOffset is 1 lights up.
        int circuitIndex = (tick / 3 % groups + groups) % groups;
        if (circuitOffset != circuitIndex) return 0;
        // Tick 4 gives step 1, so it returns 2 (green); tick 0 gives step 0 (red+yellow); tick 5
        // gives step 2 (yellow).
        int step = (tick % 3 + 3) % 3;
        if (step == 1) return 2;
        if (step == 0) return 1;
        return 3;
    }

    public final void hideBottomSheet() {
        // Returning early keeps a second call from restarting the hide animation or its end
        // actions.
        if (!sheetOpen) return;
        sheetOpen = false;
        // Cancelling first lets the hide run from wherever a show animation left the sheet and
        // scrim.
        bottomSheet.animate().cancel();
        sheetScrim.animate().cancel();
        // Slides the sheet down by its full height so it ends fully off-screen; both animations
        // use the same 200 ms and curve so they finish together.
        ViewPropertyAnimator sheetAnimator = bottomSheet.animate()
                .translationY(sheetHiddenOffset())
                .setDuration(200L);
        PathInterpolator interpolator = hideInterpolator;
        sheetAnimator.setInterpolator(interpolator)
                .withEndAction(new DelayedActionRunnable(this, 0))
                .start();
        sheetScrim.animate()
                .alpha(0f)
                .setDuration(200L)
                .setInterpolator(interpolator)
                .withEndAction(new DelayedActionRunnable(this, 1))
                .start();
        // Undoes the scaled-down housing and the dim overlay that belong to the open sheet.
        setDimmed(false);
    }

    public final int dp(int value) {
        // Rounds dp to pixels; at density 2.75, dp(24) gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final String phaseDurationsString() {
        // Comma-separated milliseconds such as "2000,8000,2000"; an empty array gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phaseDurations.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(phaseDurations[i]);
        }
        return sb.toString();
    }

    /** Checks the Android 12+ Bluetooth permissions, or location on Android 11 and below. */
    public final boolean requestBluetoothPermissions(int requestCode, boolean needsAdvertise) {
        // Returns true only when nothing is missing and Bluetooth is on; false means the caller
        // must wait for the permission result or for the user to enable Bluetooth.
        ArrayList missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_CONNECT");
            addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_SCAN");
            // Advertise is checked only when this device must become visible; scanning alone needs
            // connect and scan.
            if (needsAdvertise) {
                addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_ADVERTISE");
            }
        } else {
            addPermissionIfMissing(missingPermissions, "android.permission.ACCESS_FINE_LOCATION");
        }
        if (!missingPermissions.isEmpty()) {
            String[] permArray = (String[]) missingPermissions.toArray(new String[0]);
            HashSet ignored = new HashSet<>();
            // Rejects null or empty names with IllegalArgumentException and counts
            // POST_NOTIFICATIONS below API 33; if every entry is such a permission, the method
            // returns false without asking.
            for (int i = 0; i < permArray.length; i++) {
                if (TextUtils.isEmpty(permArray[i])) throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permArray) + " must not contain null or empty values");
                if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permArray[i], "android.permission.POST_NOTIFICATIONS")) ignored.add(i);
            }
            int ignoredCount = ignored.size();
            String[] filtered = ignoredCount > 0 ? new String[permArray.length - ignoredCount] : permArray;
            if (ignoredCount > 0) {
                if (ignoredCount == permArray.length) return false;
                int j = 0;
                for (int k = 0; k < permArray.length; k++) {
                    if (!ignored.contains(k)) {
                        filtered[j] = permArray[k];
                        j++;
                    }
                }
            }
            // The answer arrives in onRequestPermissionsResult with the same requestCode, so 42
            // there continues the visibility request.
            ActivityCompat.requestPermissions(this, permArray, requestCode);
            return false;
        }
        // Permissions are present but the adapter is off, so the system enable screen is opened;
        // onResume retries visibility once the user comes back.
        if (!bluetoothController.isBluetoothEnabled()) {
            startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            return false;
        }
        return true;
    }

    public final String stateKey() {
        StringBuilder sb = new StringBuilder();
        // Produces keys like "1|[A]|[B, C]": the step, the paired names, and on step 1 the nearby
        // names.
        sb.append(wizardStep).append('|');
        sb.append(pairedDevices);
        if (wizardStep == 1) {
            ArrayList nearby = new ArrayList<>();
            int n = scannedDevices.size();
            for (int i = 0; i < n; i++) {
                DiscoveredDevice device = (DiscoveredDevice) scannedDevices.get(i);
                if (!pairedDevices.contains(device.name)) nearby.add(device.name);
            }
            // Sorting makes the key independent of the order in which scan results arrived.
            Collections.sort(nearby);
            sb.append('|').append(nearby);
        }
        return sb.toString();
    }

    /** Ends the circuit on this device and tells the user that the given device left it. */
    public final void showLeftCircuitDialog(String hostName) {
        if (!circuitActive) return;
        // A member only leaves locally, while a host stops the circuit and sends STOP to its peers
        // before the notice appears.
        if (circuitMember) {
            leaveCircuit();
        } else {
            stopCircuit();
        }
        // The dialog is shown after the local state is reset, so the lights are already back on
        // the standalone cycle behind it.
        MaterialAlertDialogBuilder leftCircuitDialog = new MaterialAlertDialogBuilder(this);
        leftCircuitDialog.setTitle(R.string.circuit_left_title);
        String message = getString(R.string.circuit_left_message, hostName);
        leftCircuitDialog.setMessage(message);
        leftCircuitDialog.setPositiveButton(R.string.ok, null);
        leftCircuitDialog.create().show();
    }

    /** True when all Bluetooth permissions are granted. */
    public final boolean hasBluetoothPermissions() {
        ArrayList missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_CONNECT");
            addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_SCAN");
            // Unlike requestBluetoothPermissions, advertise is always required here, because this
            // check gates turning visibility back on.
            addPermissionIfMissing(missingPermissions, "android.permission.BLUETOOTH_ADVERTISE");
        } else {
            addPermissionIfMissing(missingPermissions, "android.permission.ACCESS_FINE_LOCATION");
        }
        return missingPermissions.isEmpty();
    }

    public final MaterialTextView createTextView(int style, int colorAttr, CharSequence text, int topMargin, int bottomMargin) {
        MaterialTextView label = new MaterialTextView(this, null);
        label.setText(text);
        label.setTextAppearance(style);
        // The colour attribute is resolved through the label's own themed context, so it follows
        // the dynamic colour overlay applied in onCreate.
        label.setTextColor(MaterialColors.getColor(label, colorAttr));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Margins are passed in dp and converted here; callers pass values such as 0 and 12.
        params.topMargin = dp(topMargin);
        params.bottomMargin = dp(bottomMargin);
        label.setLayoutParams(params);
        return label;
    }

    /** Turns the Bluetooth visibility of this device on or off. */
    public final void setDeviceVisibility(boolean visible) {
        // Skips changes caused by setBluetoothSwitchChecked, which would otherwise loop back into
        // this method.
        if (switchUpdating) return;
        if (visible) {
            // Without an adapter the switch is turned back off and a message is shown; no
            // permission request is made.
            if (bluetoothController.adapter != null) {
                // Request code 42 ties the permission result back to this method; the switch stays
                // off until visibility really starts.
                if (!requestBluetoothPermissions(42, true)) {
                    visibilityRequested = true;
                    setBluetoothSwitchChecked(false);
                    return;
                }
                visibilityRequested = false;
                setBluetoothSwitchChecked(true);
                BluetoothController controller = bluetoothController;
                // keepServer is set before startServer, and the off branch below only stops a
                // server that this flag kept running.
                controller.keepServer = true;
                controller.startServer();
                showSnackbar(getString(R.string.visibility_enabled));
                return;
            }
            visibilityRequested = false;
            setBluetoothSwitchChecked(false);
            showSnackbar(getString(R.string.bluetooth_unavailable));
            return;
        }
        // Turning visibility off also drops a pending request, so onResume no longer retries it.
        visibilityRequested = false;
        BluetoothController controller = bluetoothController;
        if (controller.keepServer) {
            controller.keepServer = false;
            controller.stopServer();
            showSnackbar(getString(R.string.visibility_disabled));
        }
    }

    /** Opens the connection wizard and starts scanning for devices. */
    public final void showConnectDialog() {
        Dialog current = dialog;
        // A second call while the wizard is showing does nothing, so scanning is not restarted
        // underneath it.
        if (current == null || !current.isShowing()) {
            // Each new wizard starts at step 1, whatever step the last one reached.
            wizardStep = 1;
            (dialogLayout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
            int padding = dp(24);
            dialogLayout.setPadding(padding, padding, padding, padding);
            ScrollView scroll = new ScrollView(this);
            scroll.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            scroll.addView(dialogLayout);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setView(scroll);
            // Null listeners just create the buttons; updateDialogButtons later sets their real
            // click handlers.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.continue_label, null);
            (dialog = builder.create()).setOnDismissListener(new ScanDismissListener(this));
            // rebuildDialog returns at once without dialogLayout, so the layout must be assigned
            // before this call.
            rebuildDialog();
            dialogShownAt = SystemClock.uptimeMillis();
            // AlertDialog creates its buttons only once shown, so getButton in updateDialogButtons
            // works only after show().
            dialog.show();
            updateDialogButtons();
            BluetoothController controller = bluetoothController;
            // Without permissions or an enabled adapter, a "permission" message is posted and no
            // scan starts; the wizard stays open.
            if (!controller.hasPermissions() || !controller.isBluetoothEnabled()) {
                controller.mainHandler.post(new ProtocolMessageTask(controller, "permission", 1));
                return;
            }
            DiscoveryReceiver receiver = controller.discoveryReceiver;
            // The discovery receiver is registered at most once; onDestroy unregisters it and
            // clears the flag.
            if (!controller.receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.bluetooth.device.action.FOUND");
                intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                Context context = controller.context;
                // From API 33 the receiver is registered through the overload that also takes a
                // flags argument.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, intentFilter, 2);
                } else {
                    context.registerReceiver(receiver, intentFilter);
                }
                controller.receiverRegistered = true;
            }
            // Each shared collection is cleared under its own lock, so a fresh scan does not merge
            // with results from the last one.
            synchronized (controller.discoveredDevices) {
                controller.discoveredDevices.clear();
                controller.discoveredAddresses.clear();
            }
            synchronized (controller.foundDevices) {
                controller.foundDevices.clear();
            }
            synchronized (controller.lastProbeTimes) {
                controller.lastProbeTimes.clear();
            }
            // scanEnabled is set before the server and scans start, so results arriving early are
            // accepted.
            controller.scanEnabled = true;
            controller.startServer();
            // scanner stays set after a successful start, so repeated opens never start a second
            // LE scan.
            if (controller.scanner == null && controller.hasPermissions() && controller.isBluetoothEnabled()) {
                try {
                    // getBluetoothLeScanner can return null, for example when the adapter is off;
                    // then only classic discovery runs.
                    BluetoothLeScanner bluetoothLeScanner = controller.adapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setServiceUuid(new ParcelUuid(BluetoothController.SERVICE_UUID)).build();
                        // Scan mode 2 is SCAN_MODE_LOW_LATENCY and match mode 1 is
                        // MATCH_MODE_AGGRESSIVE, so matching devices show up as fast as possible;
                        // only advertisers of SERVICE_UUID pass the filter.
                        ScanSettings settings = new ScanSettings.Builder().setScanMode(2).setMatchMode(1).build();
                        bluetoothLeScanner.startScan(Collections.singletonList(scanFilter), settings, controller.leScanCallback);
                        controller.scanner = bluetoothLeScanner;
                    }
                } catch (RuntimeException e) {
                    // LE scanning is unavailable; classic discovery still runs.
                }
            }
            // Classic discovery runs as well, even when LE scanning started.
            controller.startDiscovery();
            // When discovery started, one task is posted at once and another after 6 s; otherwise
            // the controller reports the scan state right away.
            if (controller.discoveryStarted) {
                controller.mainHandler.post(new BluetoothActionTask(controller, 4));
                controller.mainHandler.postDelayed(new BluetoothActionTask(controller, 2), 6000L);
            } else {
                controller.reportScanState();
            }
        }
    }

    public final MaterialRadioButton createRadioButton(String text, boolean checked) {
        MaterialRadioButton option = new MaterialRadioButton(this, null);
        option.setId(View.generateViewId());
        option.setText(text);
        option.setChecked(checked);
        option.setPadding(dp(8), dp(8), dp(8), dp(8));
        option.setTextAppearance(R.style.TextAppearance_Material3_BodyLarge);
        // The third arguments are fallback colours used when the theme lacks the attribute.
        int[] colors = {MaterialColors.getColor(this, R.attr.colorPrimary, -16745729),
                MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant, -12302514)};
        // ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the checked entry must come first.
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        option.setButtonTintList(new ColorStateList(states, colors));
        return option;
    }

    /** Rebuilds the wizard and updates its buttons for the current step. */
    public final void updateDialogButtons() {
        Dialog current = dialog;
        if (current != null && current.isShowing() && dialogLayout != null) {
            // The content is rebuilt before the buttons so labels and enabled state match the step
            // just drawn.
            rebuildDialog();
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Step 3 shows the start label, and step 1 with paired devices shows a plural count
            // such as "continue (2)".
            if (wizardStep == 3) {
                positive.setText(R.string.start_circuit);
            } else if (wizardStep == 1 && !pairedDevices.isEmpty()) {
                positive.setText(getResources().getQuantityString(R.plurals.continue_count,
                        pairedDevices.size(), Integer.valueOf(pairedDevices.size())));
            } else {
                positive.setText(R.string.continue_label);
            }
            // Setting the button's own click listener replaces AlertDialog's built-in handler, so
            // pressing it no longer dismisses the wizard automatically.
            positive.setOnClickListener(new ToolbarClickListener(this, 2));
            boolean enabled;
            // Step 1 needs at least one paired device; later steps need the device count,
            // including this one, inside the type's min and max.
            if (wizardStep == 1) {
                enabled = !pairedDevices.isEmpty();
            } else {
                int devices = pairedDevices.size() + 1;
                CircuitType type = circuitType;
                enabled = devices >= type.minDevices && devices <= type.maxDevices;
            }
            positive.setEnabled(enabled);
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setText(wizardStep == 1 ? R.string.cancel : R.string.back);
            negative.setOnClickListener(new ToolbarClickListener(this, 3));
            // Taken after the rebuild so the key describes exactly what is on screen.
            circuitStateKey = stateKey();
        }
    }

    public final void startCycle() {
        // Does not start while a cycle is already running or while this device is in a circuit, in
        // which case circuit ticks own the lights.
        if (phaseRunning || circuitActive || circuitMember) return;
        // From red the next step is queued with action 6, and from any other state green is shown
        // and action 8 is queued, both after phaseStepMillis.
        if ("red".equals(lightStateName)) {
            setLights(true, false, false);
            postPhaseAction(new DelayedActionRunnable(this, 6), phaseStepMillis);
            return;
        }
        setLights(false, false, true);
        postPhaseAction(new DelayedActionRunnable(this, 8), phaseStepMillis);
    }

    public final void advancePhase() {
        int count = Math.max(1, phaseDurations.length);
        // Wraps the index into range, so with six durations 7 becomes 1 and -1 becomes 5, before
        // the lights are set for that tick.
        setLightsForPhase(lightStateForTick(phaseIndex = (phaseIndex % count + count) % count));
        long duration = phaseDurations[phaseIndex];
        // Sends a message like "PHASE|1|8000" so authenticated peers follow the host's phase and
        // its length.
        bluetoothController.sendToAuthenticated("PHASE|" + phaseIndex + "|" + duration);
        // Clearing first keeps a single pending tick, so calling advancePhase twice does not
        // double the pace.
        phaseHandler.removeCallbacksAndMessages(null);
        phaseHandler.postDelayed(new PhaseTickRunnable(this, count, 1), duration);
    }

    public final void postPhaseAction(Runnable action, long delay) {
        // Every phase action replaces whatever was queued before, so at most one is pending at a
        // time.
        phaseHandler.removeCallbacksAndMessages(null);
        phaseHandler.postDelayed(action, delay);
    }

    public final void setDimmed(boolean dimmed) {
        // Cancelling lets a new dim or undim start from the current scale and alpha and not jump.
        lightHousing.animate().cancel();
        dimView.animate().cancel();
        // Dimmed shrinks the housing to 98% and fades the overlay to 40% alpha over 250 ms.
        lightHousing.animate().scaleX(dimmed ? 0.98F : 1.0F).scaleY(dimmed ? 0.98F : 1.0F).setDuration(250L).start();
        dimView.animate().alpha(dimmed ? 0.4F : 0.0F).setDuration(250L).start();
    }

    public final void setBluetoothSwitchChecked(boolean checked) {
        // The flag brackets setChecked because that call fires the switch's change listener at
        // once.
        switchUpdating = true;
        bluetoothSwitch.setChecked(checked);
        switchUpdating = false;
    }

    /** Translation that fully hides the bottom sheet below the screen edge. */
    public final float sheetHiddenOffset() {
        // getHeight() is 0 until layout, while the measured height may already be known, so the
        // larger of the two is used.
        return Math.max(bottomSheet.getHeight(), bottomSheet.getMeasuredHeight());
    }

    public final void showSnackbar(String message) {
        View currentView = rootView;
        ViewGroup snackbarParent = null;
        // Walk up to a CoordinatorLayout or the content frame; any other FrameLayout is a fallback.
        do {
            // The first CoordinatorLayout or the content frame wins; otherwise the highest
            // FrameLayout passed on the way up is used.
            if (currentView instanceof CoordinatorLayout) {
                snackbarParent = (ViewGroup) currentView;
                break;
            }
            if (currentView instanceof FrameLayout) {
                if (currentView.getId() == android.R.id.content) {
                    snackbarParent = (ViewGroup) currentView;
                    break;
                }
                // Each plain FrameLayout overwrites the fallback, so the one nearest the top of
                // the tree remains.
                snackbarParent = (ViewGroup) currentView;
            }
            if (currentView != null) {
                ViewParent parent = currentView.getParent();
                if (parent instanceof View) {
                    currentView = (View) parent;
                } else {
                    currentView = null;
                }
            }
        } while (currentView != null);

        if (snackbarParent != null) {
            Snackbar.make(snackbarParent, message, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Reached only when the walk found neither a CoordinatorLayout nor any FrameLayout.
        throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
    }

    public final void showRequestDialog(CircuitType requestedType, long[] durations, String sender, String pin) {
        // An older request dialog is dismissed first, so only the latest request is ever on
        // screen.
        if (requestDialog != null && requestDialog.isShowing()) requestDialog.dismiss();
        // The sender is recorded as the circuit name before the user accepts or rejects.
        circuitName = sender;
        long longest = 0L;
        // Only the longest phase is shown; durations of 2000, 8000 and 2000 ms display as "8.0s",
        // and an empty array shows "0.0s".
        for (long duration : durations) longest = Math.max(longest, duration);
        String type;
        // Each type gets its own label: T_JUNCTION type_t, FOUR_WAY type_plus, CROSSING type_bau.
        if (requestedType == CircuitType.T_JUNCTION) {
            type = getString(R.string.type_t);
        } else if (requestedType == CircuitType.FOUR_WAY) {
            type = getString(R.string.type_plus);
        } else {
            type = getString(R.string.type_bau);
        }
        // The message gives the type's minimum device count, not how many devices the sender has
        // paired.
        String title = getString(R.string.request_message, sender, type, Integer.valueOf(requestedType.minDevices)) + "\n\n"
                + getString(R.string.request_times, formatSeconds(longest / 1000.0F));

        MaterialAlertDialogBuilder requestCircuitDialog = new MaterialAlertDialogBuilder(this);
        requestCircuitDialog.setTitle(R.string.request_title);
        requestCircuitDialog.setMessage(title);
        // Accepting passes on the type, the durations and the PIN; rejecting uses
        // PinConfirmListener mode 1 with the same PIN.
        requestCircuitDialog.setPositiveButton(R.string.accept, new RequestAcceptListener(this, requestedType, durations, pin));
        requestCircuitDialog.setNegativeButton(R.string.reject, new PinConfirmListener(this, pin, 1));
        (requestDialog = requestCircuitDialog.create()).show();
    }

    /** Ends the circuit hosted here and notifies the connected devices. */
    public final void stopCircuit() {
        // Both circuit flags are cleared before startCycle, which refuses to run while either is
        // set.
        circuitActive = false;
        circuitMember = false;
        circuitPairedIcon.setVisibility(View.GONE);
        updateCircuitButtons();
        phaseHandler.removeCallbacksAndMessages(null);
        // Peers are told before the key is cleared; with no key the message is "STOP|0".
        bluetoothController.sendToAuthenticated("STOP|" + (stoppedCircuitKey == null ? "0" : stoppedCircuitKey));
        stoppedCircuitKey = null;
        lightStateName = "red";
        // The lights return to red and the standalone cycle restarts from its red branch.
        startCycle();
    }

    /** Leaves the circuit locally and returns to the standalone cycle. */
    public final void leaveCircuit() {
        // Same reset as stopCircuit, but no STOP message is sent, so the other devices are not
        // told.
        circuitActive = false;
        circuitMember = false;
        circuitPairedIcon.setVisibility(View.GONE);
        updateCircuitButtons();
        phaseHandler.removeCallbacksAndMessages(null);
        lightStateName = "red";
        startCycle();
    }

    public final void updateCircuitButtons() {
        // A circuit counts as established only when it is active and has paired devices; only then
        // does the button offer leave or dissolve, in the error colours.
        boolean establishedCircuit = circuitActive && !pairedDevices.isEmpty();
        circuitInfoButton.setVisibility(!circuitActive ? View.GONE : View.VISIBLE);
        circuitBluetoothButton.setText(!establishedCircuit ? R.string.circuit_via_bluetooth
                : (circuitMember ? R.string.circuit_leave : R.string.circuit_dissolve));
        circuitBluetoothButton.setBackgroundTintList(ColorStateList.valueOf(
                MaterialColors.getColor(circuitBluetoothButton, !establishedCircuit ? R.attr.colorPrimary : R.attr.colorError)));
        circuitBluetoothButton.setTextColor(
                MaterialColors.getColor(circuitBluetoothButton, !establishedCircuit ? R.attr.colorOnPrimary : R.attr.colorOnError));
    }

    @Override
    public final void attachBaseContext(Context context) {
        // The saved language is set as the default locale and in the configuration, so both
        // Locale-based formatting and resources use it.
        Locale locale = new Locale(UiCompat.getLanguage(context));
        Locale.setDefault(locale);
        // The configuration is copied so the base context's own configuration is not changed.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        // The localized context has to be set here, because the activity's base context is fixed
        // once attached.
        super.attachBaseContext(context.createConfigurationContext(configuration));
    }

    @Override
    public final void onBackPressed() {
        // Back closes an open sheet first; only a second press reaches the default handling.
        if (sheetOpen) {
            hideBottomSheet();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        int sdk = Build.VERSION.SDK_INT;
        // The splash screen is installed before super.onCreate, as the androidx splash API
        // requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(bundle);
        int[] themeAttrs = {R.attr.dynamicColorThemeOverlay};
        dynamicColors:
        {
            // API 33 and up always gets the dynamic colour overlay; API 31 and 32 get it when a 32
            // preview codename sorts at or after "TIRAMISU", or else when DynamicColors reports it
            // is available.
            if (sdk >= 31) {
                versionCheck:
                {
                    if (sdk < 33) {
                        if (sdk >= 32) {
                            String codename = Build.VERSION.CODENAME;
                            if (!"REL".equals(codename)) {
                                Locale locale = Locale.ROOT;
                                String currentCodename = codename.toUpperCase(locale);
                                String tiramisu = "Tiramisu".toUpperCase(locale);
                                if (currentCodename.compareTo(tiramisu) >= 0) {
                                    break versionCheck;
                                }
                            }
                        }
                        if (!DynamicColors.isDynamicColorAvailable()) break dynamicColors;
                    }
                }
                // The overlay style is read from the theme attribute and applied to the activity
                // theme with force set to true.
                TypedArray array = obtainStyledAttributes(themeAttrs);
                int resourceId = array.getResourceId(0, 0);
                array.recycle();
                getTheme().applyStyle(resourceId, true);
                Window themedWindow = getWindow();
                View decor;
                Context decorContext;
                Resources.Theme theme;
                // If a decor view already exists, its context's theme gets the same overlay so
                // window views match the activity.
                if (themedWindow != null && (decor = themedWindow.peekDecorView()) != null
                        && (decorContext = decor.getContext()) != null) {
                    theme = decorContext.getTheme();
                } else {
                    theme = null;
                }
                if (theme != null) {
                    theme.applyStyle(resourceId, true);
                }
            }
        }
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Full screen brightness keeps the lights readable, for example outdoors.
        attributes.screenBrightness = 1.0F;
        getWindow().setAttributes(attributes);
        Window window = getWindow();
        // The app draws behind the system bars; before API 30 this is done by adding flags to the
        // decor view's system UI visibility.
        if (sdk >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x700);
        }
        Window barsWindow = getWindow();
        View decorView = getWindow().getDecorView();
        // The bars are hidden and come back only briefly when the user swipes from an edge.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(barsWindow, decorView);
        bars.hide(WindowInsetsCompat.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The layout must be set before any findViewById call below, or they would return null.
        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.root);
        lightScaler = findViewById(R.id.light_scaler);
        lightHousing = findViewById(R.id.light_housing);
        dimView = findViewById(R.id.dim_view);
        lockOverlay = findViewById(R.id.lock_overlay);
        lockOverlayImage = (ImageView) findViewById(R.id.lock_overlay);
        circuitPairedIcon = (ImageView) findViewById(R.id.circuit_paired);
        sheetScrim = findViewById(R.id.sheet_scrim);
        bottomSheet = findViewById(R.id.bottom_sheet);
        phaseValue = (TextView) findViewById(R.id.phase_value);
        languageValue = (TextView) findViewById(R.id.language_value);
        circuitBluetoothButton = (MaterialButton) findViewById(R.id.circuit_bluetooth);
        circuitInfoButton = (MaterialButton) findViewById(R.id.circuit_info);
        bluetoothSwitch = (MaterialSwitch) findViewById(R.id.bluetooth_visibility);
        pinSecuritySwitch = (MaterialSwitch) findViewById(R.id.pin_security);
        redLight = (TrafficLightView) findViewById(R.id.light_red);
        yellowLight = (TrafficLightView) findViewById(R.id.light_yellow);
        greenLight = (TrafficLightView) findViewById(R.id.light_green);
        // The three lights get their colours from resources before any call to setOn.
        redLight.setLightColor(ContextCompat.getColor(this, R.color.light_red));
        yellowLight.setLightColor(ContextCompat.getColor(this, R.color.light_yellow));
        greenLight.setLightColor(ContextCompat.getColor(this, R.color.light_green));
        // Matches the 12800 ms default of phaseStepMillis.
        phaseValue.setText(formatSeconds(12.8F));
        sheetPeekHeight = getResources().getDisplayMetrics().density * 48.0F;
        // The platform's scaled touch slop, used by the gesture listeners to tell a tap from a
        // drag.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // "en" shows the English label; any other saved language shows the German one.
        languageValue.setText(getString("en".equals(UiCompat.getLanguage(this)) ? R.string.language_english
                : R.string.language_german));
        (bluetoothController = new BluetoothController(this)).listener = new ActivityHolder(this);
        // Tapping the scrim, sheet gestures, root layout changes and root gestures all go to
        // listener objects that hold this activity.
        sheetScrim.setOnClickListener(new ToolbarClickListener(this, 0));
        bottomSheet.setOnTouchListener(new TouchGestureListener(0, this));
        rootView.addOnLayoutChangeListener(new RootLayoutListener(this));
        rootView.setOnTouchListener(new TouchGestureListener(1, this));
        Slider phaseSlider = (Slider) findViewById(R.id.phase_slider);
        PhaseSliderListener sliderListener = new PhaseSliderListener(this);
        phaseSlider.addOnChangeListener(sliderListener);
        // The reset row forwards its click to the phase slider through ForwardingClickListener
        // mode 5.
        findViewById(R.id.phase_reset).setOnClickListener(new ForwardingClickListener(5, phaseSlider));
        findViewById(R.id.language_row).setOnClickListener(new ToolbarClickListener(this, 4));
        circuitInfoButton.setOnClickListener(new ToolbarClickListener(this, 5));
        circuitBluetoothButton.setOnClickListener(new ToolbarClickListener(this, 1));
        bluetoothSwitch.setOnCheckedChangeListener(new PinSwitchListener(this, 0));
        // The same preference feeds both the switch and the controller, so both start with the
        // same PIN setting.
        pinSecuritySwitch.setChecked(getSharedPreferences(PREFS, 0).getBoolean(KEY_PIN_REQUIRED, true));
        bluetoothController.pinRequired = getSharedPreferences(PREFS, 0).getBoolean(KEY_PIN_REQUIRED, true);
        // The listener is attached after setChecked, so loading the saved value does not count as
        // a user change.
        pinSecuritySwitch.setOnCheckedChangeListener(new PinSwitchListener(this, 1));
        updateCircuitButtons();
        // Posting to the sheet runs action 7 after the current message, once the sheet is attached
        // and can be laid out.
        bottomSheet.post(new DelayedActionRunnable(this, 7));
        // The standalone cycle starts from "red", the value set in the constructor.
        startCycle();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pending phase ticks and UI tasks are dropped so none of them runs against the destroyed
        // activity.
        phaseHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        BluetoothController controller = bluetoothController;
        if (controller != null) {
            // The listener is dropped before scanning and advertising are stopped, so no task
            // touches this activity any more.
            controller.listener = null;
            // Scanning and the server stop before the receiver and sockets are released.
            controller.stop();
            controller.stopServer();
            // The flag guards unregisterReceiver, and the catch covers a receiver that is already
            // gone.
            if (controller.receiverRegistered) {
                try {
                    controller.context.unregisterReceiver(controller.discoveryReceiver);
                } catch (IllegalArgumentException e) {
                    // Receiver was already unregistered.
                }
                controller.receiverRegistered = false;
            }
            ArrayList connections;
            // The peers are copied and cleared under the lock, then closed outside it, so slow
            // socket closes do not hold the lock.
            synchronized (controller.peers) {
                connections = new ArrayList<>(controller.peers);
                controller.peers.clear();
                controller.pendingPeer = null;
            }
            int size = connections.size();
            for (int i = 0; i < size; i++) {
                BluetoothController.closeSocket(((PeerConnection) connections.get(i)).socket);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as in a cancelled request, counts as denied; any non-zero entry
        // means a permission was refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != 0) {
                granted = false;
            }
        }
        if (!granted) {
            // A refused visibility request turns the switch back off and drops the pending retry.
            if (requestCode == 42) {
                visibilityRequested = false;
                setBluetoothSwitchChecked(false);
            }
            showSnackbar(getString(R.string.bluetooth_permission));
            return;
        }
        // Code 41 reopens the connect wizard once permissions are granted.
        if (requestCode == 41) {
            showConnectDialog();
            return;
        }
        // Code 42 retries visibility only if the request is still pending, so a switch turned off
        // in the meantime stays off.
        if (requestCode == 42 && visibilityRequested) {
            setDeviceVisibility(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Covers coming back from the Bluetooth enable screen: visibility resumes only when the
        // adapter is on and every permission is granted.
        if (visibilityRequested) {
            BluetoothController controller = bluetoothController;
            if (controller != null && controller.isBluetoothEnabled() && hasBluetoothPermissions()) {
                setDeviceVisibility(true);
            }
        }
    }

    public final void addPermissionIfMissing(ArrayList missingPermissions, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result adds the permission to the
        // list.
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            missingPermissions.add(permission);
        }
    }

    /** Adds a wizard step 1 device row: name plus status line. */
    public final void addDeviceRow(String name, String status, Runnable connect, boolean paired) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));

        TextView title = new MaterialTextView(this, null);
        title.setText(name);
        title.setTextAppearance(R.style.TextAppearance_Material3_BodyLarge);
        title.setTextColor(MaterialColors.getColor(title, R.attr.colorOnSurface));
        row.addView(title);

        // A null status leaves the row with only the name.
        if (status != null) {
            TextView detail = new MaterialTextView(this, null);
            detail.setText(status);
            detail.setTextAppearance(R.style.TextAppearance_Material3_BodySmall);
            // Connected devices show their status in the green light colour; other rows use the
            // muted variant colour.
            detail.setTextColor(paired ? ContextCompat.getColor(this, R.color.light_green)
                    : MaterialColors.getColor(detail, R.attr.colorOnSurfaceVariant));
            row.addView(detail);
        }
        // Only rows with an action get the ripple background and a click listener, so rows for
        // connected devices stay inert.
        if (connect != null) {
            TypedValue ripple = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);
            row.setClickable(true);
            row.setOnClickListener(new ForwardingClickListener(4, connect));
        }
        dialogLayout.addView(row);
    }

    /** Adds a wizard step 2 option as a full-width selectable row. */
    public final void addCircuitTypeRow(CircuitType circuit, int labelResId) {
        int deviceCount = pairedDevices.size() + 1;
        int minDevices = circuit.minDevices;
        int maxDevices = circuit.maxDevices;
        // This device counts too; with one paired peer, deviceCount is 2, so a type whose minimum
        // is 3 is disabled and shows "1 more".
        boolean enabled = deviceCount >= minDevices && deviceCount <= maxDevices;

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(8), dp(2), dp(8), dp(2));

        MaterialRadioButton option = createRadioButton(getString(R.string.type_option,
                getString(labelResId), Integer.valueOf(minDevices)), circuitType == circuit);
        // Clicks on the radio are forwarded to the row, so the row's CircuitTypeClickListener
        // handles taps on either.
        if (enabled) {
            TypedValue ripple = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);
            row.setClickable(true);
            row.setOnClickListener(new CircuitTypeClickListener(this, circuit));
            option.setOnClickListener(new ForwardingClickListener(3, row));
        } else {
            // Disabled types are dimmed to 38% alpha and have no click handler.
            option.setEnabled(false);
            option.setAlpha(0.38f);
        }
        row.addView(option);

        // Explains why a type is disabled: devices still missing below the minimum, or the maximum
        // when there are too many.
        if (deviceCount < minDevices) {
            row.addView(createTextView(R.style.TextAppearance_Material3_BodySmall, R.attr.colorError,
                    getString(R.string.type_more_devices, Integer.valueOf(minDevices - deviceCount)), 0, 6));
        } else if (deviceCount > maxDevices) {
            row.addView(createTextView(R.style.TextAppearance_Material3_BodySmall, R.attr.colorError,
                    getString(R.string.type_max_devices, Integer.valueOf(maxDevices)), 0, 6));
        }
        dialogLayout.addView(row);
    }

    public final void setLightsForPhase(int step) {
        // Matches the codes from lightStateForTick; 0 and any unknown value fall through to red.
        if (step == 1) {
            setLights(true, true, false);
            lightStateName = "red+yellow";
            return;
        }
        if (step == 2) {
            setLights(false, false, true);
            lightStateName = "green";
            return;
        }
        if (step == 3) {
            setLights(false, true, false);
            lightStateName = "yellow";
            return;
        }
        setLights(true, false, false);
        lightStateName = "red";
    }

    public final void setLights(boolean red, boolean yellow, boolean green) {
        // Each light is switched on or off in one call, so exactly the requested combination
        // shows.
        redLight.setOn(red);
        yellowLight.setOn(yellow);
        greenLight.setOn(green);
    }

    /** Sets the green phase length; the other phases get a quarter of it, at least one second. */
    public final void setPhaseDuration(float seconds) {
        this.phaseSeconds = seconds;
        // An 8.0 s green gives 8000 ms, and the other phases get 2000 ms; a 2.0 s green gives 500
        // ms, raised to 1000 ms.
        long greenMillis = (long) (seconds * 1000.0F);
        long shortMillis = Math.max(1000L, Math.round(greenMillis * 0.25F));
        // Three phases per device including this one; with one paired peer the array is [2000,
        // 8000, 2000, 2000, 8000, 2000].
        this.phaseDurations = new long[Math.max(1, pairedDevices.size() + 1) * 3];
        for (int i = 0; i < phaseDurations.length; i++) {
            // Index 1 of each group of three is green, matching step 1 in lightStateForTick.
            phaseDurations[i] = i % 3 == 1 ? greenMillis : shortMillis;
        }
    }

    public final void showConfirmDialog(int titleResId, int messageResId, int confirmResId, Runnable action) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        // Only the confirm button runs the action, through DialogActionListener mode 5; cancel
        // just closes the dialog.
        builder.setPositiveButton(confirmResId, new DialogActionListener(5, action));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public final void startCircuit(boolean host) {
        // A call with host false makes this device a member; circuitActive is set either way.
        circuitMember = !host;
        circuitActive = true;
        phaseIndex = 0;
        // The offset from the controller picks which group of three ticks lights this device in
        // lightStateForTick.
        circuitOffset = bluetoothController.getActivePeerId();
        circuitPairedIcon.setVisibility(View.VISIBLE);
        updateCircuitButtons();
        phaseHandler.removeCallbacksAndMessages(null);
        if (host) {
            circuitName = bluetoothController.getLocalName();
            // The host announces the type ordinal and all durations, for example
            // "RUN|0|2000,8000,2000", before starting its own ticks.
            bluetoothController.sendToAuthenticated("RUN|" + circuitType.ordinal() + "|" + phaseDurationsString());
            advancePhase();
            return;
        }
        // A member shows only the tick-0 state and schedules no ticks of its own.
        setLightsForPhase(lightStateForTick(0));
    }
}
