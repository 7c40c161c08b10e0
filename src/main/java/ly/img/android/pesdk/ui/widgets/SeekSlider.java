/*
 * A touch sets the value from the finger's x: it is rounded to steps, pulled to the snap value and
 * clamped to the range. The value then goes to the listener, where lifting the finger counts as
 * the thumb leaving and any other action as a value change. Drawing maps values linearly to x
 * across the width.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider between two values in steps, snapping at one value; the bar is drawn from the neutral
 * start point to the value.
 */
public class SeekSlider extends View {
    private static final float SNAP_DISTANCE = 0.03f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * snapValue starts as NaN, which is never near any value, so nothing snaps until a snap value
     * is set.
     */
    private float min = 0f, max = 1f, value, snapValue = Float.NaN, neutralStartPoint;
    private int steps;
    private OnSeekBarChangeListener listener;

    public SeekSlider(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAbsoluteMinMaxValue(float min, float max) { this.min = min; this.max = max; }

    public void setSteps(int steps) { this.steps = steps; }

    public void setSnapValue(float snapValue) { this.snapValue = snapValue; }

    public float getValue() { return value; }

    /**
     * Clamps to [min, max], so the listener in onTouchEvent receives the clamped value.
     */
    public void setValue(float value) { this.value = Math.max(min, Math.min(max, value)); invalidate(); }

    public float getNeutralStartPoint() { return neutralStartPoint; }

    public void setNeutralStartPoint(float neutralStartPoint) { this.neutralStartPoint = neutralStartPoint; invalidate(); }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) { this.listener = listener; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float range = max - min;
        float newValue = min + range * event.getX() / getWidth();
        // Example: min 0, max 1, 255 steps and a touch at half the width give 0.5 × 255 = 127.5,
        // which rounds to 128, so the value is 128/255.
        if (steps > 0) newValue = min + Math.round((newValue - min) / range * steps) * range / steps;
        // Within 3% of the range the value jumps to snapValue: with range 1 and snap 0.75, 0.7294
        // is 0.0206 away and becomes 0.75.
        if (Math.abs(newValue - snapValue) < range * SNAP_DISTANCE) newValue = snapValue;
        setValue(newValue);
        if (listener == null) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onOnSeekBarThumbLeaved(this, value);
        } else {
            listener.onOnSeekBarValueChange(this, value);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        // The stroke is an eighth of the height and the thumb radius a quarter, so both scale with
        // the view.
        paint.setStrokeWidth(y / 4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, y, getWidth(), y, paint);
        paint.setColor(0xFF1E88E5);
        // The bar runs from the neutral point to the value, on whichever side of it the value
        // lies.
        canvas.drawLine(xOf(neutralStartPoint), y, xOf(value), y, paint);
        canvas.drawCircle(xOf(value), y, y / 2, paint);
    }

    private float xOf(float value) { return (value - min) / (max - min) * getWidth(); }

    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(SeekSlider bar, float value);

        void onOnSeekBarThumbLeaved(SeekSlider bar, float value);
    }
}
