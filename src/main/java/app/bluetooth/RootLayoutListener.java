package app.bluetooth;

import android.view.View;

import de.fentanor.multiampel.MainActivity;

/**
 * Skaliert die Ampel so, dass das Gehäuse in die Hauptansicht passt.
 */
public final class RootLayoutListener implements View.OnLayoutChangeListener {

    public final MainActivity activity;

    public RootLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        View housing = activity.lightHousing;
        // Only a new size needs a new scale, and an unmeasured housing gives none.
        if ((width == activity.layoutWidth && height == activity.layoutHeight)
                || housing.getWidth() == 0 || housing.getHeight() == 0) {
            return;
        }
        activity.layoutWidth = width;
        activity.layoutHeight = height;
        // 90 % of the smaller ratio leaves a margin on the tighter side.
        float scale = 0.9F * Math.min(width / (float) housing.getWidth(), height / (float) housing.getHeight());
        activity.lightScaler.setScaleX(scale);
        activity.lightScaler.setScaleY(scale);
    }
}
