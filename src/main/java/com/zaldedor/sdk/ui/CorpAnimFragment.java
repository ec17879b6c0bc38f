/*
 * Builds the corporate animation screen on top of the video container: the parent constructor
 * already adds and starts the video, then this adds a full-size layer and a white panel anchored
 * to the bottom. Child views draw in the order they were added, so the layer sits over the video
 * and the panel covers the lower part of both.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class CorpAnimFragment extends FPhiUCCorpAnimationVideoBase implements View.OnClickListener {

    public CorpAnimFragment(Context ctx, Uri video) {
        super(ctx, video);
        CustomLayer l = new CustomLayer(ctx);
        // The layer is added before the panel, so the panel is drawn above it.
        this.addView(l, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        CustomRelativeLayout ly = new CustomRelativeLayout(ctx);
        ly.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.white));
        // Converts 270 dp to pixels with the screen density, and the cast truncates the result; at
        // density 2.0 this gives 540 px.
        int heightDp = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics()));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDp);
        // Pins the panel to the bottom edge, so it covers the lower 270 dp of the full-size video.
        params.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(ly, params);
    }

    @Override
    public void onClick(View v) {
    }

    private class CustomRelativeLayout extends RelativeLayout {

        public CustomRelativeLayout(Context c) {
            super(c);
        }

        @Override
        protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        }
    }

    private class CustomLayer extends View {

        Paint p;

        public CustomLayer(Context context) {
            super(context);
            // A non-clickable plain View does not take touch events, so the full-screen layer
            // leaves them for the views below.
            this.setClickable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
        }
    }
}
