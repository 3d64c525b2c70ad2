/*
 * Runs one deferred UI or circuit task, chosen by the step number fixed at construction, and is
 * posted to the activity's handlers or used as an animation end action. Several steps chain into
 * one another. Step 2 posts step 9 after 300 ms. Step 5 fades the lock overlay out, ends in the
 * default branch as its end action and may post step 11. Steps 6, 8 and 11 queue steps 12, 10 and
 * 13 through postPhaseAction after 1500 ms, and those set the light state and restart the cycle.
 * Every step reads or writes fields and views of the shared activity.
 */
package app.bluetooth;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import de.fentanor.multiampel.MainActivity;

/**
 * Sammelfunktion für kleine zeitversetzte Aufgaben jeder Art; {@code step} bestimmt, was jeweils ansteht.
 */
public final class DelayedActionRunnable implements Runnable {

    public final MainActivity activity;
    /**
     * Selects the branch in run; 15, the end action created in step 5, and every other value
     * outside 0 to 14 reach the default branch.
     */
    public final int step;

    public DelayedActionRunnable(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (step) {
        case 0:
            activity.bottomSheet.setVisibility(View.INVISIBLE);
            break;
        case 1:
            activity.sheetScrim.setVisibility(View.GONE);
            break;
        case 2:
            // Step 2 leaves a circuit. It sends a QUIT message carrying the local name to
            // authenticated peers, then leaves the circuit and closes the sheet; the Bluetooth
            // teardown follows 300 ms later in step 9.
            activity.bluetoothController.sendToAuthenticated("QUIT|".concat(activity.bluetoothController.getLocalName()));
            activity.leaveCircuit();
            activity.hideBottomSheet();
            activity.uiHandler.postDelayed(new DelayedActionRunnable(activity, 9), 300L);
            break;
        case 3:
            // Step 3 dissolves the circuit: it stops it, calls disconnectAll, turns visibility and
            // the Bluetooth switch off and closes the sheet, all at once.
            activity.stopCircuit();
            activity.bluetoothController.disconnectAll();
            activity.setDeviceVisibility(false);
            activity.setBluetoothSwitchChecked(false);
            activity.hideBottomSheet();
            break;
        case 4:
            activity.stopCircuit();
            break;
        case 5:
            // Step 5 is the second stage of the double-tap lock animation. Running animations are
            // cancelled first so the 200 ms fade-out and the shrink back to 0.7x start from the
            // current values. The fade's end action, step 15, then makes the overlay invisible.
            activity.lockOverlay.animate().cancel();
            activity.lockOverlayImage.animate().cancel();
            activity.lockOverlay.animate().alpha(0f).setDuration(200L)
                    .withEndAction(new DelayedActionRunnable(activity, 15)).start();
            activity.lockOverlayImage.animate().scaleX(0.7f).scaleY(0.7f)
                    .setDuration(300L)
                    .setInterpolator(new PathInterpolator(0.2f, 1f, 0.3f, 1f)).start();
            // Clearing lockAnimating lets the next double tap be handled again; the screen stays
            // dimmed while the sheet is open.
            activity.lockAnimating = false;
            if (!activity.sheetOpen) {
                activity.setDimmed(false);
            }
            if (!activity.locked) {
                // Only after an unlock does step 11 follow, 300 ms later, to restart the lights; a
                // lock keeps the red set by the double tap.
                activity.uiHandler.postDelayed(new DelayedActionRunnable(activity, 11), 300L);
            }
            break;
        case 6:
            // Steps 6, 8 and 11 are transition phases. Each sets a light pattern and queues its
            // follow-up step through postPhaseAction after 1500 ms: 6 leads to 12, 8 to 10 and 11
            // to 13.
            activity.setLights(true, true, false);
            activity.postPhaseAction(new DelayedActionRunnable(activity, 12), 1500L);
            break;
        case 7:
            // Höhe des Bedienbereichs auf 90 % der Bildschirmhöhe begrenzen
            int maximum = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9f);
            if (activity.bottomSheet.getHeight() > maximum) {
                ViewGroup.LayoutParams lp = activity.bottomSheet.getLayoutParams();
                lp.height = maximum;
                activity.bottomSheet.setLayoutParams(lp);
                // Solange der Bedienbereich noch geschlossen ist, die Translation auf das gekappte Maximum setzen
                if (!activity.sheetOpen) activity.bottomSheet.setTranslationY(maximum);
            }
            break;
        case 8:
            activity.setLights(false, true, false);
            activity.postPhaseAction(new DelayedActionRunnable(activity, 10), 1500L);
            break;
        case 9:
            activity.bluetoothController.disconnectAll();
            activity.setDeviceVisibility(false);
            activity.setBluetoothSwitchChecked(false);
            break;
        case 10:
            // Steps 10, 12 and 13 end a transition by naming the light state and restarting the
            // cycle from it.
            activity.lightStateName = "red";
            activity.startCycle();
            break;
        case 11:
            activity.setLights(true, true, false);
            activity.postPhaseAction(new DelayedActionRunnable(activity, 13), 1500L);
            break;
        case 12:
            activity.lightStateName = "green";
            activity.startCycle();
            break;
        case 13:
            activity.lightStateName = "green";
            activity.startCycle();
            break;
        case 14:
            // Ausstehende Aktualisierung: Dialog nur neu aufbauen, wenn sich der Zustand geändert hat
            activity.dismissScheduled = false;
            if (activity.dialog != null && activity.dialog.isShowing() && activity.dialogLayout != null
                    && !activity.stateKey().equals(activity.circuitStateKey)) {
                activity.updateDialogButtons();
            }
            break;
        default:
            // Hides the lock overlay; reached through step 15 once the fade in step 5 ends.
            activity.lockOverlay.setVisibility(View.INVISIBLE);
            break;
        }
    }
}
