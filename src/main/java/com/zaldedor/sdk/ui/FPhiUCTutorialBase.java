/*
 * Base layout for tutorial steps. It holds one listener, which subclasses notify through
 * raiseOnNext and raiseOnCancel, and it provides geometry and drawing helpers. getInnerRect fits a
 * video aspect ratio inside a rectangle. drawCircleFaceMethod3 paints a circular face guide with
 * two liquid bands, a background outside the circle, a centred caption and a progress arc.
 * painterCircle is shared across these draw steps, so each step sets its own style and colour
 * before drawing.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.RelativeLayout;

public class FPhiUCTutorialBase extends RelativeLayout {

    public interface TutorialListener {
        void onCancel(FPhiUCTutorialBase obj);

        void onNext(FPhiUCTutorialBase obj);

    }

    // Colors
    public static final int BLUE_ZALDEDOR = Color.argb(0xFF, 0x14, 0xA3, 0xC7);

    // Paint objects
    public Paint painterCircle = new Paint();

    // Listener
    private TutorialListener m_listener = null;

    public FPhiUCTutorialBase(Context ctx) {
        super(ctx);
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off, because both raise
     * methods check for null.
     */
    public void addTutorialListener(TutorialListener l) {
        m_listener = l;
    }

    /**
     * The sender passes itself, so the listener can tell which step fired; without a listener the
     * event is dropped.
     */
    protected void raiseOnCancel() {
        if (m_listener != null)
            m_listener.onCancel(this);
    }

    protected void raiseOnNext() {
        if (m_listener != null)
            m_listener.onNext(this);
    }


    /**
     * Centres a rectangle with videoRect's aspect ratio inside outerRect, first at full width.
     * Example: outer 1000x800 at the origin and video 1920x1080 give ratio 0.5625 and height
     * 562.5; the offset (int)237.5/2 is 118, so the result is (0,118,1000,680). videoRect needs a
     * non-zero width, or the ratio is not finite.
     */
    protected Rect getInnerRect(Rect outerRect, Rect videoRect) {
        float ratioHeight = (float)videoRect.height() / (float)videoRect.width();
        Rect newSmallRect = new Rect(outerRect.left,
                outerRect.top + (int)((outerRect.height() - (ratioHeight * outerRect.width()))) / 2,
                outerRect.left + (int)(outerRect.width()),
                outerRect.top + (int)((outerRect.height() - (ratioHeight * outerRect.width()))) / 2 + (int)(ratioHeight * outerRect.width()));

        // Height-limited case. Example: outer 1000x500 with the same video gives 562.5 > 500, so
        // the width becomes 500/0.5625 = 888.9. The offset (int)111.1/2 is 55, so the result is
        // (55,0,943,500).
        if (ratioHeight * outerRect.width() > outerRect.height()) {
            // alto limita, recalculamos ancho:
            float ratioWidth = 1.0f / ratioHeight;
            newSmallRect = new Rect(outerRect.left + (int)(outerRect.width() - (ratioWidth * outerRect.height())) / 2,
                    outerRect.top,
                    outerRect.left + (int)(outerRect.width() - (ratioWidth * outerRect.height())) / 2 + (int)(ratioWidth * outerRect.height()),
                    outerRect.top + (int)(outerRect.height()));
        }

        return newSmallRect;
    }


    /**
     * The circle comes from the canvas size, not from boundingBox: its diameter is 53.6% of the
     * canvas height and its centre sits at 42.7% of the height, centred horizontally. On a
     * 1080x1920 canvas this gives radius 514.6 at (540, 819.8). boundingBox only limits the
     * background fill.
     */
    protected void drawCircleFaceMethod3(Canvas canvas,
                                                Rect boundingBox,
                                                float percentage,
                                                int faceColor,
                                                int backColor,
                                                float liquidPercentage,
                                                int liquidColor,
                                                String label) {

        // Path to display a circle
        Path path = new Path();
        Path pathReverse = new Path();
        float radius = (float)canvas.getHeight() * 0.536f / 2;
        float posX = canvas.getWidth() / 2;
        float posY = (float)canvas.getHeight() * 0.427f;
        path.addCircle(posX, posY, radius, Path.Direction.CW);
        pathReverse.addCircle(posX, posY, radius, Path.Direction.CCW);

        // Calculate zones
        float heightCircle = radius * 2;
        // The top band grows down from the circle's top to at most 40% of the diameter, and the
        // bottom band grows up from the bottom to at most 60%. At liquidPercentage 0.5 the top
        // band covers 0.2 of the diameter and the bottom band covers 0.3, starting at 0.7.
        float topLiquidHeight = heightCircle * 0.40f;
        float bottomLiquidHeight = heightCircle * 0.60f;
        int red = Color.red(liquidColor);
        int green = Color.green(liquidColor);
        int blue = Color.blue(liquidColor);
        int alpha = Color.alpha(liquidColor);
        // Darker shades keep the alpha and scale each channel to 80% and 70%. The 80% shade
        // outlines both bands and the 70% shade fills the bottom band.
        int liquidColor1 = Color.argb(alpha, (int)(red * 0.8f), (int)(green * 0.8f), (int)(blue * 0.8f));
        int liquidColor2 = Color.argb(alpha, (int)(red * 0.7f), (int)(green * 0.7f), (int)(blue * 0.7f));

        // Draw top polygon
        canvas.save();
        // Clipping to the circle's interior turns the band rectangles into circle segments; the
        // matching restore removes the clip before the background is drawn.
        canvas.clipPath(path, Region.Op.INTERSECT);

        painterCircle.setStyle(Paint.Style.FILL);
        painterCircle.setColor(liquidColor);
        painterCircle.setStrokeWidth(3);
        canvas.drawRect(posX - radius,
                posY - radius,
                posX + radius,
                posY - radius + topLiquidHeight * liquidPercentage, painterCircle);

        painterCircle.setColor(liquidColor1);
        painterCircle.setStyle(Paint.Style.STROKE);
        canvas.drawRect(posX - radius,
                posY - radius,
                posX + radius,
                posY - radius + topLiquidHeight * liquidPercentage, painterCircle);

        // Draw bottom polygon
        painterCircle.setStyle(Paint.Style.FILL);
        painterCircle.setColor(liquidColor2);
        canvas.drawRect(posX - radius,
                posY - radius + heightCircle - bottomLiquidHeight + bottomLiquidHeight * (1 - liquidPercentage),
                posX + radius,
                posY + radius, painterCircle);

        painterCircle.setColor(liquidColor1);
        painterCircle.setStyle(Paint.Style.STROKE);
        canvas.drawRect(posX - radius,
                posY - radius + heightCircle - bottomLiquidHeight + bottomLiquidHeight * (1 - liquidPercentage),
                posX + radius,
                posY + radius, painterCircle);
        canvas.restore();


        // Draw the background, under the text that may reach outside the circle
        canvas.save();
        // The DIFFERENCE clip paints backColor only outside the circle within boundingBox, leaving
        // the circle's interior as it was.
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        painterCircle.setStyle(Paint.Style.FILL);
        painterCircle.setColor(backColor);
        canvas.drawRect(boundingBox, painterCircle);

        canvas.restore();

        // Draw text
        Rect textRect = new Rect((int)(canvas.getWidth() * 0.025f),
                (int)((posY - radius + heightCircle - bottomLiquidHeight + bottomLiquidHeight * (1 - liquidPercentage)) + radius * 0.1f),
                (int)(canvas.getWidth() * 0.975f),
                (int)(canvas.getHeight()));

        TextPaint tp = new TextPaint();
        tp.setColor(Color.WHITE);
        tp.setTextSize(radius * 0.2f);

        // StaticLayout wraps the label to the box width and centres each line. It draws from the
        // origin, which is why the canvas is translated to the box's top-left corner first.
        StaticLayout mTextLayout = new StaticLayout(label, tp, textRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        canvas.save();
        canvas.translate(textRect.left, textRect.top);
        mTextLayout.draw(canvas);
        canvas.restore();

        // And last, outlines
        RectF recfBox = new RectF(posX - radius, posY - radius, posX + radius, posY + radius);
        painterCircle.setColor(faceColor);
        painterCircle.setStrokeWidth(7);
        painterCircle.setStyle(Paint.Style.STROKE);
        // The arc starts at twelve o'clock (-90°) and sweeps clockwise by 360 × percentage, so
        // 0.25 draws a quarter circle to three o'clock. Stroke width 7 stays on painterCircle
        // until the next call sets it back to 3.
        canvas.drawArc(recfBox, -90, 360 * percentage, false, painterCircle);
    }
}
