/*
 * Drawable that fills its canvas with the background color and draws a single one-dp line in the
 * decorator color near the top, inset by a tenth of the width on each side.
 */
package com.zaldedor.sdk.library;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ButtonFPhi extends Drawable {

    private int backgroundColor;
    private int decoratorColor;
    /**
     * Shared by both drawing stages; its color and style are reset before each use.
     */
    private Paint paint = new Paint();
    private Resources res;

    public ButtonFPhi(int backgroundColor, int decoratorColo, Resources res) {
        super();
        this.backgroundColor = backgroundColor;
        this.decoratorColor = decoratorColo; ;
        this.res = res;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(this.backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);


        paint.setColor(this.decoratorColor);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is one dp in pixels, truncated to an int.
        paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));

        // The line sits at y=1 and spans 10% to 90% of the canvas width; a width of 300 gives a
        // line from 30 to 270.
        canvas.drawLine(canvas.getWidth() * 0.1f, 1, canvas.getWidth() * 0.9f, 1, paint);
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
