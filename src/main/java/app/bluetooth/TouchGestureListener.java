/*
 * Routes touches by mode. Mode 0 lets the bottom sheet be dragged down and then closed or sprung
 * back. Mode 1 reads vertical swipes on the main area to open or close the sheet, and double taps
 * to toggle the lock. Any other mode passes UP events to a TapDetector. Gesture state lives in
 * activity fields such as dragStartY, dragging, touchStartX, swipeHandled and lastTapTime, so a
 * gesture's DOWN must come before its MOVE and UP. The lock toggle starts a two-stage animation
 * whose second stage is DelayedActionRunnable step 5.
 */
package app.bluetooth;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

import de.fentanor.multiampel.MainActivity;
import de.fentanor.multiampel.R;

/**
 * Handhabt Touch-Gesten und Animationen.
 */
public final class TouchGestureListener implements View.OnTouchListener {

    public final int mode;
    public final Object target;

    public TouchGestureListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
        case 0:
            MainActivity activity = (MainActivity) target;
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.dragStartY = event.getRawY();
                activity.dragging = true;
                activity.bottomSheet.animate().cancel();
                // Returning true on DOWN claims the gesture so MOVE and UP arrive here; cancelling
                // a running animation lets the finger take over from the current position.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activity.dragging) {
                    // Raw Y coordinates are stable while the sheet moves under an unmoving finger
                    float offset = Math.max(0f, event.getRawY() - activity.dragStartY);
                    activity.bottomSheet.setTranslationY(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!activity.dragging) return true;
                activity.dragging = false;
                // Schließen, wenn weit genug nach unten gezogen; sonst zurückfedern
                if (activity.bottomSheet.getTranslationY() > activity.sheetHiddenOffset() * 0.3f) {
                    activity.hideBottomSheet();
                } else {
                    activity.bottomSheet.animate().translationY(0f)
                            .setDuration(400L)
                            .setInterpolator(activity.showInterpolator).start();
                }
                return true;
            default:
                // Other actions are not consumed in this mode.
                return false;
            }
        case 1:
            activity = (MainActivity) target;
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting swipeHandled lets each gesture trigger at most one swipe and marks it
                // as a possible tap.
                activity.touchStartX = event.getX();
                activity.touchStartY = event.getY();
                activity.swipeHandled = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!activity.swipeHandled) {
                    float dx = event.getX() - activity.touchStartX;
                    float dy = event.getY() - activity.touchStartY;
                    // Nur dominante vertikale Bewegung beachten (nicht mit Swipes kollidieren)
                    if (Math.abs(dy) > activity.touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        activity.swipeHandled = true;
                        if (dy < 0) {
                            // Nach oben wischen: öffne Seitenleiste
                            PathInterpolator showInterp = activity.showInterpolator;
                            // The sheet opens only when it is closed. It starts from the hidden
                            // offset with a transparent scrim, then both animate in over 400 ms.
                            if (!activity.sheetOpen) {
                                activity.sheetOpen = true;
                                activity.bottomSheet.animate().cancel();
                                activity.sheetScrim.animate().cancel();
                                // Blende Seitenleiste nur ein, wenn noch versteckt
                                activity.bottomSheet.setTranslationY(activity.sheetHiddenOffset());
                                activity.bottomSheet.setVisibility(View.VISIBLE);
                                activity.sheetScrim.setAlpha(0f);
                                activity.sheetScrim.setVisibility(View.VISIBLE);
                                activity.bottomSheet.animate().translationY(0f)
                                        .setDuration(400L)
                                        .setInterpolator(showInterp).start();
                                activity.sheetScrim.animate().alpha(1f)
                                        .setDuration(400L)
                                        .setInterpolator(showInterp).start();
                                activity.setDimmed(true);
                            }
                        } else {
                            // Abwärts wischen: Seitenleiste verbergen
                            activity.hideBottomSheet();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Nach einer Wischgeste kein Tippen auswerten
                if (activity.swipeHandled) {
                    return true;
                }
                long now = SystemClock.uptimeMillis();
                // uptimeMillis does not jump with clock changes. A second UP within 300 ms is a
                // double tap, and resetting lastTapTime to 0 keeps a third quick tap from counting
                // as another one.
                if (now - activity.lastTapTime < 300L) {
                    // Doppeltipp
                    activity.lastTapTime = 0L;
                    // During the lock animation or while the sheet is open, the double tap is
                    // consumed but changes nothing.
                    if (activity.lockAnimating || activity.sheetOpen) return true;
                    activity.locked = !activity.locked;
                    activity.setDimmed(true);
                    // Sperrsymbol setzen
                    activity.lockOverlayImage.setImageResource(activity.locked
                            ? R.drawable.ic_lock : R.drawable.ic_unlock);
                    // Zweistufige Animation; Stufe 2 folgt nach 700 ms
                    activity.lockAnimating = true;
                    // Stufe 1: Überlagerung sichtbar machen und Symbol von 0,7x auf 1,5x skalieren
                    activity.lockOverlay.setVisibility(View.VISIBLE);
                    activity.lockOverlay.animate().cancel();
                    activity.lockOverlayImage.animate().cancel();
                    activity.lockOverlay.animate().alpha(1f).setDuration(200L).start();
                    activity.lockOverlayImage.setScaleX(0.7f);
                    activity.lockOverlayImage.setScaleY(0.7f);
                    activity.lockOverlayImage.animate().scaleX(1.5f).scaleY(1.5f)
                            .setDuration(300L)
                            .setInterpolator(new PathInterpolator(0.2f, 1f, 0.3f, 1f)).start();
                    if (activity.locked) {
                        // Sperren – auf Rot wechseln
                        activity.phaseHandler.removeCallbacksAndMessages(null);
                        activity.lightStateName = "red";
                        activity.setLights(true, false, false);
                    }
                    // Stufe 2 verzögert starten
                    activity.uiHandler.postDelayed(new DelayedActionRunnable(activity, 5), 700L);
                } else {
                    // A first tap only records its time.
                    activity.lastTapTime = now;
                }
                return true;
            default:
                // In this mode every other action is consumed too.
                return true;
            }
        default:
            TapDetector detector = (TapDetector) target;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A gap that is negative (wall clock set back) or over 300 ms disarms the
                // detector. onTapCompleted therefore sees tapArmed true only when the previous UP
                // came within 300 ms, after which it is armed again and the time stored.
                long gap = System.currentTimeMillis() - detector.lastUpTime;
                if ((gap < 0) || (gap > 300L)) {
                    detector.tapArmed = false;
                }
                detector.onTapCompleted();
                detector.tapArmed = true;
                detector.lastUpTime = System.currentTimeMillis();
            }
            // dispatch to children; we only care about the taps
            return false;
        }
    }
}
