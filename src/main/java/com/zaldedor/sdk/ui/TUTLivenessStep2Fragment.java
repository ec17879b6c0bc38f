/*
 * Builds the second liveness tutorial screen over the video base class: a single Next button
 * centred at the bottom and a drawing layer that repaints every frame. The layer uses the current
 * video time to fade in a face-circle outline over the upper 73% of the view and a blue numbered
 * badge. Below both it draws a translucent band with the step title and message. Any click on the
 * button calls the base class's raiseOnNext.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TUTLivenessStep2Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener {


    Button buttonNext;

    public TUTLivenessStep2Fragment(Context context, Uri resource) {
        super(context, resource);


        CustomLayer customLayer = new CustomLayer(context);

        RelativeLayout.LayoutParams paramsProgressBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(customLayer, paramsProgressBar);



        buttonNext = new Button(context);
        buttonNext.setText(getResources().getString(getResources().getIdentifier("fphiuc_next", "string", getContext().getPackageName())));
        buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNext.setTextColor(Color.WHITE);
        buttonNext.setOnClickListener(this);

        float widButtonDp = 120;
        float widButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widButtonDp, getResources().getDisplayMetrics());
        int widButtonPx = (int) widButton;

        float heightButtonDp = 40;
        float heightButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightButtonDp, getResources().getDisplayMetrics());
        int heightButtonPx = (int) heightButton;


        RelativeLayout.LayoutParams layoutParamsbuttonNext = new RelativeLayout.LayoutParams(widButtonPx, heightButtonPx);
        // Combined with the bottom rule, CENTER_IN_PARENT keeps the button horizontally centred.
        // The 15dp bottom margin lifts it off the edge.
        layoutParamsbuttonNext.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsbuttonNext.addRule(RelativeLayout.CENTER_IN_PARENT);

        float density2 = 15;
        
        layoutParamsbuttonNext.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density2, getResources().getDisplayMetrics()) ;
        addView(buttonNext, layoutParamsbuttonNext);
    }

    /**
     * Only buttonNext registers this listener, so every click here advances without checking the
     * source view.
     */
    @Override
    public void onClick(View v) {
        raiseOnNext();
    }


    private class CustomLayer extends View {

        Paint p;

        public CustomLayer(Context context) {
            super(context);
            setClickable(false);

            p = new Paint();

        }

        @Override
        protected void onDraw(final Canvas canvas) {


            // Video time drives every alpha below. alphaFloatFace is the time capped at 1, then
            // scaled to at most 0.7; at time 0.5 it is 0.35, giving face alpha 89.
            float timeVideo = getCurrentVideoTime();


            float alphaFloatFace;
            if (timeVideo > 1) {
                alphaFloatFace = 1;
            } else {
                alphaFloatFace = timeVideo;
            }
            alphaFloatFace = alphaFloatFace * 0.7f;

            Rect outRecFaceStep1 = new Rect(0, 0, canvas.getWidth(), (int) (canvas.getHeight() * 0.73f));
            int alphaFace = (int) (255 * alphaFloatFace);
            // The face circle is drawn by the base class inside the area above the band, using
            // white at the fading alpha.
            drawCircleFaceMethod3(canvas, outRecFaceStep1, 1, 0, Color.argb(alphaFace, 255, 255, 255), 0, 0, "");


            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, canvas.getHeight() * 0.73f - 2, canvas.getWidth(), canvas.getHeight(), p);


            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xFF000000);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Unlike step 1, the title uses 38px and the message 50px; sizes are raw pixels, not
            // dp.
            textPaint.setTextSize(38);
            String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step1", "string", getContext().getPackageName()));
            StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(0, canvas.getHeight() * 0.75f);
            sl.draw(canvas);
            canvas.restore();


            TextPaint textPaint2 = new TextPaint();
            textPaint2.setColor(0xFF444444);
            textPaint2.setTextSize(50);
            String text2 = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step1_message", "string", getContext().getPackageName()));
            StaticLayout sl2 = new StaticLayout(text2, textPaint2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(0, canvas.getHeight() * 0.80f);
            sl2.draw(canvas);
            canvas.restore();

            // The badge fades twice as fast as the face and caps at fully opaque. At time 0.5 it
            // is 0.7 (alpha 178), and it reaches 1 once alphaFloatFace hits 0.5, which happens
            // around time 0.714.
            float alphaFloat = alphaFloatFace * 2;

            float alpha;
            if (alphaFloat > 1) {
                alpha = 1;
            } else {
                alpha = alphaFloat;
            }

            Rect videoRect = getVideoRect();

            p.setColor(Color.argb((int) (255 * alpha), 36, 144, 190));
            p.setStyle(Paint.Style.FILL);

            float density = 60;



            // Despite the name, this 60dp value is the badge's diameter. The oval is one diameter
            // wide, ending half a diameter left of the video's right edge, with 80% of it above
            // the band line.
            int circleRadiusDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, getResources().getDisplayMetrics());

            RectF oval = new RectF(videoRect.right - circleRadiusDp - (circleRadiusDp / 2), (canvas.getHeight() * 0.73f) - (circleRadiusDp * 0.80f), videoRect.right - (circleRadiusDp / 2), (canvas.getHeight() * 0.73f) - (circleRadiusDp * 0.80f) + circleRadiusDp);
            // A full 360° sweep with a FILL paint draws a solid disc, so useCenter has no visible
            // effect here.
            canvas.drawArc(oval, 0, 360, false, p);


            TextPaint textPaint3 = new TextPaint();
            textPaint3.setColor(Color.argb((int) (255 * alpha), 255, 255, 255));
            textPaint3.setTextSize(70);
            String text3 = "1";
            // The digit's layout is as wide as the badge and centre-aligned. The translate moves
            // it to the oval's left edge and shifts it down by half the oval height minus half the
            // text height, which centres it vertically.
            StaticLayout sl3 = new StaticLayout(text3, textPaint3, circleRadiusDp, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(oval.left, oval.top + oval.height() / 2 - sl3.getHeight() / 2);

            sl3.draw(canvas);
            canvas.restore();






            // Re-invalidating from onDraw keeps the layer redrawing, so the fades keep updating as
            // video time advances.
            invalidate();
        }

    }
}
