package app.bluetooth;

/**
 * Tap timing read by TouchGestureListener's default mode; tapArmed tells onTapCompleted whether
 * the tap followed another within 300 ms.
 */
public abstract class TapDetector {
    public long lastUpTime;
    public boolean tapArmed;

    public abstract void onTapCompleted();
}
