/*
 * Robolectric tests drive MainActivity with simulated touches, Back key events and main-looper
 * time, then check lamp state, view visibility and alpha, saved preferences and dialogs. The field
 * mark holds the expected start of the current light phase. start() sets it, and each phase() call
 * moves it on by the expected length, so a chain of phase() calls checks the whole cycle against
 * one timeline and drift cannot build up. After setup, animation frames are paused, so only idle()
 * moves the clock, in steps of at most 16 ms. The gesture helpers send down, move and up events at
 * x = 160 to rootView, or to bottomSheet for sheet drags.
 */
package de.fentanor.multiampel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The standalone light, the settings sheet, phase time, language, lock and PIN switch. */
@RunWith(RobolectricTestRunner.class)
public class LightAndSettingsTest {

    /** Main-looper time at which the current light phase began. */
    private long mark;

    /**
     * Starts the activity, then lets animation frames run only as the test moves the clock (by
     * default each frame moves the clock on by itself, which skews the light's timing).
     */
    private MainActivity start() {
        ShadowChoreographer.setPaused(false);
        // mark is read before the activity is built, so phase times count from just before setup.
        mark = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowChoreographer.setPaused(true);
        return activity;
    }

    /** Idles the main looper for {@code millis}, a frame (16 ms) at a time so animations run. */
    private static void idle(long millis) {
        // Each step is at most 16 ms, so the total time is exact. For example idle(40) runs 16, 16
        // and 8. Zero or negative millis does nothing.
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    private static String lamps(MainActivity a) {
        // Each lit lamp adds "+name", always in the order red, yellow, green. Dropping the first
        // character turns "+red+yellow" into "red+yellow". With no lamp lit the result is "dark".
        String lit = (a.redLight.on ? "+red" : "") + (a.yellowLight.on ? "+yellow" : "") + (a.greenLight.on ? "+green" : "");
        return lit.isEmpty() ? "dark" : lit.substring(1);
    }

    /** The lamps show {@code state} until exactly {@code millis} after {@code mark}, then change. */
    private void phase(MainActivity a, String state, long millis) {
        mark += millis;
        // The clock stops 1 ms before the expected change, then idle(1) crosses it. For example,
        // with mark 0, millis 12800 and a clock at 5, this idles 12794 ms to reach 12799, where
        // state must still show; at 12800 it must not.
        idle(mark - 1 - SystemClock.uptimeMillis());
        assertEquals(state, lamps(a));
        idle(1);
        assertNotEquals(state, lamps(a));
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0. The event goes back to the
        // pool only after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, 160f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A vertical swipe on the light from {@code fromY} to {@code toY}. */
    private static void swipe(MainActivity a, float fromY, float toY) {
        touch(a.rootView, MotionEvent.ACTION_DOWN, fromY);
        touch(a.rootView, MotionEvent.ACTION_MOVE, toY);
        touch(a.rootView, MotionEvent.ACTION_UP, toY);
        // Waits out the sheet's open or close animation before anyone asserts on it.
        idle(500);
    }

    private static void openSheet(MainActivity a) {
        // Moves up by touchSlop + 10 px, just past the slop. A move of exactly touchSlop must not
        // open the sheet.
        swipe(a, 300f, 300f - a.touchSlop - 10);
    }

    /** A tap near the top of the screen, above the open sheet. */
    private static void tap(MainActivity a) {
        // At y = 20, above the open sheet. Down and up come at the same clock time.
        touch(a.rootView, MotionEvent.ACTION_DOWN, 20f);
        touch(a.rootView, MotionEvent.ACTION_UP, 20f);
    }

    private static void doubleTap(MainActivity a) {
        tap(a);
        // A 100 ms gap, well inside the 300 ms double-tap window tested below.
        idle(100);
        tap(a);
    }

    /** Drags the open sheet down by {@code dy} pixels by its top edge and lets go. */
    private static void dragSheet(MainActivity a, float dy) {
        // The y values are in bottomSheet coordinates, so the finger starts 10 px below the
        // sheet's top edge.
        touch(a.bottomSheet, MotionEvent.ACTION_DOWN, 10f);
        touch(a.bottomSheet, MotionEvent.ACTION_MOVE, 10f + dy);
        touch(a.bottomSheet, MotionEvent.ACTION_UP, 10f + dy);
    }

    private static void pressBack(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Waits for any close animation or finish that Back starts.
        idle(500);
    }

    private static SharedPreferences prefs(MainActivity a) {
        // Mode 0 is Context.MODE_PRIVATE. The tests read and write this file directly to see what
        // the activity stored.
        return a.getSharedPreferences("multiampel_settings", 0);
    }

    private static void assertSheetClosed(MainActivity a) {
        // Waits for the close animation first. Closed means the sheet is INVISIBLE, the scrim is
        // GONE and the dim alpha is 0.
        idle(500);
        assertFalse(a.sheetOpen);
        assertEquals(View.INVISIBLE, a.bottomSheet.getVisibility());
        assertEquals(View.GONE, a.sheetScrim.getVisibility());
        assertEquals(0f, a.dimView.getAlpha(), 0.001f);
    }

    private static RadioGroup languageRadios(MainActivity a) {
        // The row click must show languageDialog as the latest dialog. The tests below rely on
        // Deutsch at index 0 and English at index 1, which is checked here.
        a.findViewById(R.id.language_row).performClick();
        assertSame(a.languageDialog, ShadowDialog.getLatestDialog());
        assertTrue(a.languageDialog.isShowing());
        RadioGroup group = (RadioGroup) find(a.languageDialog.getWindow().getDecorView(), RadioGroup.class);
        assertEquals("Deutsch", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("English", ((RadioButton) group.getChildAt(1)).getText().toString());
        return group;
    }

    private static View find(View v, Class<?> type) {
        // Depth-first search that checks v itself before its children in child order. Returns the
        // first match, or null if none.
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startRunsTheCycleFullscreenAtFullBrightness() {
        MainActivity a = start();
        // A screenBrightness of 1.0 is full brightness. The requested visible types must hold
        // neither the status bar bit nor the navigation bar bit.
        assertEquals(1.0f, a.getWindow().getAttributes().screenBrightness, 0f);
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, a.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        // One full cycle: red 12.8 s, red+yellow 1.5 s, green 12.8 s, yellow 1.5 s, then red
        // again.
        phase(a, "red", 12800);
        phase(a, "red+yellow", 1500);
        phase(a, "green", 12800);
        phase(a, "yellow", 1500);
        assertEquals("red", lamps(a));
    }

    @Test
    public void swipeUpOpensTheSheetAndEachWayClosesIt() {
        MainActivity a = start();
        // Four ways of closing the sheet. The loop reopens the sheet before each one.
        Runnable[] closers = {
            () -> { int limit = (int) (a.bottomSheet.getHeight() * 0.3f);
                    // exactly 30 % springs back, one pixel more closes
                    dragSheet(a, limit);
                    // Right after release the sheet still sits where the finger left it. The
                    // spring back to 0 shows only after idling.
                    assertEquals(limit, a.bottomSheet.getTranslationY(), 0f);
                    idle(500);
                    assertTrue(a.sheetOpen);
                    assertEquals(0f, a.bottomSheet.getTranslationY(), 0f);
                    dragSheet(a, limit + 1); },
            // Above the sheet the scrim takes the touches: a swipe down or a tap there closes it.
            () -> swipe(a, 20f, 60f),
            () -> { tap(a); idle(100); },
            () -> pressBack(a),
        };
        // Each pass first checks the fully open state: scrim alpha 1, translation 0, dim 0.4.
        for (Runnable close : closers) {
            openSheet(a);
            assertTrue(a.sheetOpen);
            assertEquals(View.VISIBLE, a.bottomSheet.getVisibility());
            assertEquals(View.VISIBLE, a.sheetScrim.getVisibility());
            assertEquals(1f, a.sheetScrim.getAlpha(), 0.001f);
            assertEquals(0f, a.bottomSheet.getTranslationY(), 0f);
            assertEquals(0.4f, a.dimView.getAlpha(), 0.001f);
            close.run();
            assertSheetClosed(a);
        }
        // A swipe no longer than the touch slop does nothing; Back with the sheet closed leaves.
        swipe(a, 300f, 300f - a.touchSlop);
        assertFalse(a.sheetOpen);
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void sheetIsAtMostNinetyPercentOfTheScreenHigh() {
        MainActivity a = start();
        int screen = a.getResources().getDisplayMetrics().heightPixels;
        openSheet(a);
        assertTrue(a.sheetOpen);
        // The height is truncated to an int. On a 320 px screen it would be 288, with its top at
        // 32, so the sheet ends at the bottom edge.
        assertEquals((int) (screen * 0.9f), a.bottomSheet.getHeight());
        assertEquals(screen - a.bottomSheet.getHeight(), a.bottomSheet.getTop());
        assertEquals(0f, a.bottomSheet.getTranslationY(), 0f);
    }

    @Test
    public void phaseSliderSetsTheNextPhaseTimeAndResetRestoresIt() {
        MainActivity a = start();
        openSheet(a);
        // The value shows one decimal and a trailing "s".
        assertEquals("12.8s", a.phaseValue.getText().toString());
        ((Slider) a.findViewById(R.id.phase_slider)).setValue(20f);
        assertEquals("20.0s", a.phaseValue.getText().toString());
        // The running red keeps its 12.8 s; the next green takes 20 s.
        phase(a, "red", 12800);
        phase(a, "red+yellow", 1500);
        phase(a, "green", 20000);
        // The reset comes while yellow is already lit. The red that follows still lasts 12.8 s.
        a.findViewById(R.id.phase_reset).performClick();
        assertEquals("12.8s", a.phaseValue.getText().toString());
        phase(a, "yellow", 1500);
        phase(a, "red", 12800);
        assertEquals("red+yellow", lamps(a));
    }

    @Test
    public void languageDialogSwitchesLanguageAndRecreates() {
        // Built through the controller rather than start(), so controller.get() can return the
        // activity after it is recreated. With nothing saved the label reads English here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals("English", a.languageValue.getText().toString());
        RadioGroup radios = languageRadios(a);
        assertFalse(((RadioButton) radios.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) radios.getChildAt(1)).isChecked());
        // Choosing the current language only closes the dialog.
        radios.getChildAt(1).performClick();
        idle(100);
        assertFalse(a.languageDialog.isShowing());
        assertSame(a, controller.get());
        assertFalse(prefs(a).contains("language"));
        // Choosing the other one saves it and recreates the activity in German.
        languageRadios(a).getChildAt(0).performClick();
        idle(100);
        assertFalse(a.languageDialog.isShowing());
        assertEquals("de", prefs(a).getString("language", null));
        // After the recreate, the controller returns a new instance.
        MainActivity recreated = controller.get();
        assertNotSame(a, recreated);
        assertEquals("Deutsch", recreated.languageValue.getText().toString());
        assertEquals("Sprache", recreated.getString(R.string.settings_language));
        assertTrue(((RadioButton) languageRadios(recreated).getChildAt(0)).isChecked());
    }

    @Test
    @Config(qualifiers = "fr")
    public void withNothingSavedTheDeviceLanguageIsUsedAndOnlyEnglishShowsEnglish() {
        MainActivity a = start();
        // With a French device locale and nothing saved, the label and the strings come out
        // German.
        assertEquals("fr", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", a.languageValue.getText().toString());
        assertEquals("Sprache", a.getString(R.string.settings_language));
    }

    @Test
    public void doubleTapLocksOnRedAndUnlocksIntoTheCycle() {
        MainActivity a = start();
        // 12800 + 1500 + 1000 ms leaves the light 1 s into green.
        idle(12800 + 1500 + 1000);
        assertEquals("green", lamps(a));
        doubleTap(a);
        assertTrue(a.locked);
        // Locking switches the lamps to red at once.
        assertEquals("red", lamps(a));
        assertEquals(View.VISIBLE, a.lockOverlay.getVisibility());
        assertEquals(R.drawable.ic_lock, shadowOf(a.lockOverlayImage.getDrawable()).getCreatedFromResId());
        // At 400 ms the lock icon is scaled to 1.5 and fully opaque. By 1100 ms it has faded out
        // and the overlay is hidden.
        idle(400);
        assertEquals(1.5f, a.lockOverlayImage.getScaleX(), 0.001f);
        assertEquals(1f, a.lockOverlayImage.getAlpha(), 0.001f);
        idle(700);
        assertEquals(0f, a.lockOverlayImage.getAlpha(), 0.001f);
        assertEquals(View.INVISIBLE, a.lockOverlay.getVisibility());
        // The cycle stays stopped while locked: still red after 30 s.
        idle(30000);
        assertEquals("red", lamps(a));
        doubleTap(a);
        // mark restarts at the unlock. The red then lasts only 1000 ms before the normal cycle
        // resumes.
        mark = SystemClock.uptimeMillis();
        assertFalse(a.locked);
        assertEquals(R.drawable.ic_unlock, shadowOf(a.lockOverlayImage.getDrawable()).getCreatedFromResId());
        phase(a, "red", 1000);
        phase(a, "red+yellow", 1500);
        phase(a, "green", 12800);
        assertEquals("yellow", lamps(a));
    }

    @Test
    public void doubleTapNeedsTwoTapsWithin300MsAndIsIgnoredWhileBusy() {
        MainActivity a = start();
        idle(1000);
        // Taps 300 ms apart do not count. The tap after that serves as the first of the next pair,
        // and 299 ms later the second tap locks.
        tap(a);
        idle(300);
        tap(a);
        assertFalse(a.locked);
        idle(299);
        tap(a);
        assertTrue(a.locked);
        // During the 700 ms lock animation a double tap changes nothing.
        doubleTap(a);
        assertTrue(a.locked);
        // Waits out the lock animation so the next double tap is not ignored.
        idle(2000);
        // With the sheet open a double tap does not unlock either.
        openSheet(a);
        doubleTap(a);
        assertTrue(a.locked);
        // The first tap above the open sheet lands on the scrim and closes the sheet. After the
        // wait, the next double tap reaches the light and unlocks.
        idle(2000);
        doubleTap(a);
        assertFalse(a.locked);
    }

    @Test
    public void pinSecuritySwitchAsksBeforeTurningOffAndIsReadAtStart() {
        MainActivity a = start();
        // With empty preferences the switch starts on, and the controller matches it.
        assertTrue(a.pinSecuritySwitch.isChecked());
        assertTrue(a.bluetoothController.pinRequired);
        a.pinSecuritySwitch.performClick();
        // Turning the switch off shows a confirmation. Its positive button saves false, clears the
        // controller flag and unchecks the switch.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(prefs(a).getBoolean("pin_required", true));
        assertFalse(a.bluetoothController.pinRequired);
        assertFalse(a.pinSecuritySwitch.isChecked());

        // Turning the switch on needs no dialog. It is saved at once and a snackbar confirms it.
        // The idle lets the snackbar show.
        a.pinSecuritySwitch.performClick();
        idle(500);
        assertTrue(prefs(a).getBoolean("pin_required", false));
        assertTrue(a.bluetoothController.pinRequired);
        TextView snack = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.pin_security_on), snack.getText().toString());

        a.pinSecuritySwitch.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(confirm, second);
        // The negative button keeps the switch on and the saved value true. The latest dialog is
        // still this one, so nothing else was shown.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(a.pinSecuritySwitch.isChecked());
        assertSame(second, ShadowDialog.getLatestDialog());
        assertTrue(prefs(a).getBoolean("pin_required", false));

        // commit() writes at once, so the next start() reads false.
        prefs(a).edit().putBoolean("pin_required", false).commit();
        MainActivity next = start();
        assertFalse(next.pinSecuritySwitch.isChecked());
        assertFalse(next.bluetoothController.pinRequired);
        // Starting with the PIN switch off shows no dialog.
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
