/*
 * Builds the first liveness tutorial screen on top of the video base class. A full-size drawing
 * layer paints a translucent lower band with a title, a message, and a tick or cross icon chosen
 * by the current video time. A bottom container holds two buttons. Because the layer calls
 * invalidate at the end of every draw, it keeps redrawing and follows the video as it plays.
 * Button clicks go through onClick to the base class's raiseOnNext or raiseOnCancel.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

public class TUTLivenessStep1Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener {

    /**
     * Kept as fields so that onClick can tell the buttons apart by identity and the container's
     * onLayout can position them.
     */
    Button buttonNoThanks;
    Button buttonNext;

    public TUTLivenessStep1Fragment(Context context, Uri resource) {
        super(context, resource);

        // The layer is added before the button container, so it draws underneath it; the buttons
        // stay above the painted band.
        CustomLayer customLayer = new CustomLayer(context);

        RelativeLayout.LayoutParams paramsProgressBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(customLayer, paramsProgressBar);

        CustomRelativeLayout relativeLayout = new CustomRelativeLayout(context);


        // The container is 270dp tall and pinned to the bottom; onLayout places both buttons 210dp
        // from its top and 40dp tall, so they end at 250dp and fit inside it.
        float densityDp = 270;
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, densityDp, getResources().getDisplayMetrics());
        int heightTot = (int)density;

        RelativeLayout.LayoutParams paramsBottomTutorial = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, heightTot);
        paramsBottomTutorial.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(relativeLayout, paramsBottomTutorial);

        //Create NoThanks Buttom
        buttonNoThanks = new Button(context);

        // Strings are looked up by name at runtime through getIdentifier, so the resource must
        // exist in the app package under that exact name; a lookup that finds nothing returns 0,
        // which getString rejects with an exception.
        buttonNoThanks.setText(getResources().getString(getResources().getIdentifier("fphiuc_tutorial_no_thanks", "string", getContext().getPackageName())));


        buttonNoThanks.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNoThanks.setTextColor(Color.WHITE);
        buttonNoThanks.setOnClickListener(this);

        float widButtonDp = 120;
        float widButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widButtonDp, getResources().getDisplayMetrics());
        int widButtonPx = (int) widButton;

        float heightButtonDp = 40;
        float heightButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightButtonDp, getResources().getDisplayMetrics());
        int heightButtonPx = (int) heightButton;


        // These sizes only feed measurement; the final position and size come from
        // CustomRelativeLayout.onLayout, which sets the button bounds directly.
        RelativeLayout.LayoutParams layoutParamsbuttonNoThanks = new RelativeLayout.LayoutParams(widButtonPx, heightButtonPx);
        relativeLayout.addView(buttonNoThanks, layoutParamsbuttonNoThanks);


        //Create Buttom
        buttonNext = new Button(context);
        buttonNext.setText(getResources().getString(getResources().getIdentifier("fphiuc_tutorial_know_more", "string", getContext().getPackageName())));
        buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNext.setTextColor(Color.WHITE);
        buttonNext.setOnClickListener(this);


        float widButtonDp2 = 120;
        float widButton2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widButtonDp2, getResources().getDisplayMetrics());
        int widButtonPx2 = (int) widButton2;

        float heightButtonDp2 = 40;
        float heightButton2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightButtonDp2, getResources().getDisplayMetrics());
        int heightButtonPx2 = (int) heightButton2;




        RelativeLayout.LayoutParams layoutParamsbuttonNext = new RelativeLayout.LayoutParams(widButtonPx2, heightButtonPx2);
        relativeLayout.addView(buttonNext, layoutParamsbuttonNext);

    }

    /**
     * Only the two buttons register this listener, so any other view falls through both checks and
     * nothing is raised.
     */
    @Override
    public void onClick(View v) {
        if (v == buttonNext) {
            raiseOnNext();
        } else if (v == buttonNoThanks) {
            raiseOnCancel();
        }
    }

    /**
     * A RelativeLayout whose onLayout places the two buttons by hand around the horizontal centre
     * of the container instead of using layout rules.
     */
    private class CustomRelativeLayout extends RelativeLayout {

        public CustomRelativeLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Worked example at 2 px per dp with l=0 and r=1080: center is 540, the buttons are
            // 240x80 and the top is 420. Next spans 600 to 840 and No thanks spans 240 to 480,
            // which leaves a 120px gap (half a button width) between them.
            int center = (l + r) / 2;
            int between;
            int widButtonTem;
            int heightButtonTem;
            float betweenButtonDp = 210;
            float betweenButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, betweenButtonDp, getResources().getDisplayMetrics());
            between = (int)betweenButton;

            float widButtonDp = 120;
            float widButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widButtonDp, getResources().getDisplayMetrics());
            widButtonTem = (int) widButton;

            float heightButtonDp = 40;
            float heightButton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightButtonDp, getResources().getDisplayMetrics());
            heightButtonTem = (int) heightButton;


            buttonNext.layout(center + (widButtonTem / 4), between,
                    center + (widButtonTem / 4) + widButtonTem, between + heightButtonTem);

            buttonNoThanks.layout(center - (widButtonTem / 4) -widButtonTem, between, center -(widButtonTem / 4), between + heightButtonTem);

        }

    }

    /**
     * Non-clickable overlay that paints the tutorial text band and the tick/cross icon every
     * frame.
     */
    private class CustomLayer extends View {

        Paint p;
        Drawable imageOk;
        Drawable imageCancel;

        public CustomLayer(Context context) {
            super(context);
            setClickable(false);

            p = new Paint();
            imageOk = ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("fphiuc_checkbutton", "drawable", context.getPackageName()), null);
            imageCancel = ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("fphiuc_crossbutton", "drawable", context.getPackageName()), null);
        }

        @Override
        protected void onDraw(final Canvas canvas) {



            // In ARGB, 0xB2FFFFFF is partly transparent white. The band starts 2px above 73% of
            // the height so its top edge sits just above the line the icon is anchored to.
            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, (canvas.getHeight() * 0.73f) - 2, canvas.getWidth(), canvas.getHeight(), p);


            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xFF000000);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Text sizes here are raw pixels rather than dp, so the text does not scale with
            // screen density the way the button and icon sizes do.
            textPaint.setTextSize(50);
            String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_photo_detector", "string", getContext().getPackageName()));
            // Each StaticLayout is as wide as the canvas and centre-aligned. The translate then
            // moves it to 75% (title) or 80% (message) of the height before drawing, and restore
            // undoes the shift.
            StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(0, canvas.getHeight() * 0.75f);
            sl.draw(canvas);
            canvas.restore();


            TextPaint textPaint2 = new TextPaint();
            textPaint2.setColor(0xFF444444);
            textPaint2.setTextSize(38);
            String text2 = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_photo_detector_message", "string", getContext().getPackageName()));
            StaticLayout sl2 = new StaticLayout(text2, textPaint2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(0, canvas.getHeight() * 0.80f);
            sl2.draw(canvas);
            canvas.restore();

            Rect videoRect = getVideoRect();

            int heigt = canvas.getHeight();
            float density = 80;
            float density2 = 84;

            // The icon box is 80dp square, with its left edge 84dp left of the video's right edge.
            // Its top is 80% of its height above the band line, so 20% of it overlaps the band. At
            // h=2000 and 2 px per dp: box 160px, top 1460-128=1332, bottom 1492.
            int widButtonTem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, getResources().getDisplayMetrics());
            int heightButtonTem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, getResources().getDisplayMetrics());
            int inicionW = videoRect.right - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density2, getResources().getDisplayMetrics()) ;
            int inicionH = (int)(( heigt * 0.73f) - (heightButtonTem * 0.80f));
            Rect outRec = new Rect(inicionW, inicionH, inicionW + widButtonTem, inicionH + heightButtonTem);

            // The icon's intrinsic size is passed with the outer box to the base class's
            // getInnerRect, and the result becomes the drawable bounds.
            Rect inRect2 = new Rect(0, 0, imageOk.getIntrinsicWidth(), imageOk.getIntrinsicHeight());
            Rect inRect = getInnerRect(outRec, inRect2);

            // The tick shows while the video time is below 2.2, after which the cross replaces it.
            if (getCurrentVideoTime() < 2.2) {
                imageOk.setBounds(inRect);
                imageOk.draw(canvas);
            } else {
                imageCancel.setBounds(inRect);
                imageCancel.draw(canvas);
            }


            // Requesting another draw from inside onDraw keeps the overlay repainting
            // continuously, which is what lets the time-based icon and fades advance with the
            // video.
            invalidate();
        }

    }
}
