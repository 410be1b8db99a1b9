/*
 * Draws a white stroked arc of 270 degrees inside the view and turns it by 6 degrees on every
 * frame. Each onDraw moves the start angle and, while the view's own visibility is VISIBLE, asks
 * for another frame.
 */
package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress wheel: an open arc that turns round while the view is visible.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Start angle of the arc in degrees, kept in the range 0 to 359 by the modulo in onDraw.
     */
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The width is 4 dp in pixels, for example 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke straddles the oval's edge, so the inset keeps it inside the view. A 100 px
        // view with an 8 px stroke gets the oval 8..92.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // The angle wraps at a full turn: 354 + 6 = 360 becomes 0.
        angle = (angle + 6) % 360;
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
