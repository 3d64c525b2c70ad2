package de.fentanor.multiampel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One round lamp of the traffic light: full colour when on, dimmed when off.
 */
public class TrafficLightView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int lightColor = Color.GRAY;
    public boolean on;

    public TrafficLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setLightColor(int color) {
        lightColor = color;
        invalidate();
    }

    public final void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Off keeps a fifth of the colour, so the lamp stays visible in the housing.
        paint.setColor(on ? lightColor : Color.argb(255, Color.red(lightColor) / 5,
                Color.green(lightColor) / 5, Color.blue(lightColor) / 5));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
