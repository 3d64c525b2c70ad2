/*
 * Runs MainActivity visibly in Robolectric with native graphics. It moves the main looper through
 * five phase lengths and prints the lit lamps after each, at 12.8, 14.3, 27.1, 28.6 and 41.4 s.
 * Then it draws the decor view into a bitmap and writes it as a PNG.
 */
package de.fentanor.multiampel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the app in Robolectric, prints the lamps of the standalone cycle, saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static String lamps(MainActivity activity) {
        String lit = (activity.redLight.on ? "red+" : "") + (activity.yellowLight.on ? "yellow+" : "")
                + (activity.greenLight.on ? "green+" : "");
        // Removes the trailing "+". For example "red+yellow+" becomes "red+yellow".
        return lit.isEmpty() ? "dark" : lit.substring(0, lit.length() - 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        long elapsed = 0;
        System.out.println("0.0 s: " + lamps(activity));
        for (long step : new long[] {12800, 1500, 12800, 1500, 12800}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            elapsed += step;
            System.out.println(elapsed / 1000.0 + " s: " + lamps(activity));
        }
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, in ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }
}
