package cycle;

import de.fentanor.multiampel.MainActivity;

/**
 * The host's phase tick: moves on to the next of count phases and schedules the one after.
 */
public final class PhaseTickRunnable implements Runnable {
    public final MainActivity activity;
    public final int count;

    public PhaseTickRunnable(MainActivity activity, int count, int mode) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public void run() {
        activity.phaseIndex = (activity.phaseIndex + 1) % count;
        activity.advancePhase();
    }
}
