/*
 * Drawable that fills its canvas with the background color, then draws two one-dp strokes in the
 * decorator color. The first is a horizontal line ten pixels from the top with an upward
 * triangular notch at the horizontal center. The second is a line along the bottom edge. Sizes
 * come from the canvas, and the single Paint is reconfigured before each stage.
 */
package com.zaldedor.sdk.library;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ButtonArrow extends Drawable {

    private int backgroundColor;
    private int decoratorColor;
    private Paint paint = new Paint();
    /**
     * Offset in pixels, not dp: it is both the half width and the height of the notch.
     */
    private final int arrowLength = 10;
    private Resources res;

    public ButtonArrow(int backgroundColor, int decoratorColo, Resources res) {
        super();
        this.backgroundColor = backgroundColor;
        this.decoratorColor = decoratorColo;
        this.res = res;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(this.backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        paint.setColor(this.decoratorColor);
        paint.setStyle(Paint.Style.STROKE);
        // One dp converted to pixels and truncated: density 1.5 gives 1 and density 2.0 gives 2.
        paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));

        // A canvas width of 200 traces (0,10), (90,10), (100,0), (110,10), (200,10).
        Path path = new Path();
        path.moveTo(0, arrowLength);
        path.lineTo(canvas.getWidth() / 2 - arrowLength, arrowLength);
        path.lineTo(canvas.getWidth() / 2, 0);
        path.lineTo(canvas.getWidth() / 2 + arrowLength, arrowLength);
        path.lineTo(canvas.getWidth(), arrowLength);
        canvas.drawPath(path, paint);

        paint.setColor(this.decoratorColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));
        // y is the height minus one, the last pixel row of the canvas.
        canvas.drawLine(0, canvas.getHeight() - 1, canvas.getWidth(), canvas.getHeight() - 1, paint);
    }

    @Override
    public void setAlpha(int i) {
        // Has no effect
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Has no effect
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is reported whatever colors were given.
        return PixelFormat.TRANSLUCENT;
    }
}
