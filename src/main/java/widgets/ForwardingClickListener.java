package widgets;

import android.view.View;

import com.google.android.material.slider.Slider;

/**
 * Hands a click on: 3 clicks the target view, 4 runs the target Runnable, 5 resets the target
 * slider to the default phase time.
 */
public final class ForwardingClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ForwardingClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 3:
                ((View) target).performClick();
                break;
            case 4:
                ((Runnable) target).run();
                break;
            default:
                // 12.8 s, the 12800 ms default of phaseStepMillis; the slider's listener applies it.
                ((Slider) target).setValue(12.8F);
                break;
        }
    }
}
