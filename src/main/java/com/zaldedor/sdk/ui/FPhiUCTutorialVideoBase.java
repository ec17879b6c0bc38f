/*
 * Tutorial step base that plays a video in a centred, full-size VideoView and loops it by
 * restarting at each completion. onPrepared records the video's pixel size, which getVideoRect
 * needs; until then getVideoRect returns an empty Rect. The protected accessors give playback time
 * in seconds and the on-screen video rectangle, so drawing can line up with the video.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FPhiUCTutorialVideoBase extends FPhiUCTutorialBase implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private VideoView vv = null;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public FPhiUCTutorialVideoBase(Context ctx, Uri video) {
        super(ctx);

        vv = new VideoView(ctx);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        vv.setLayoutParams(params);

        addView(vv);
        vv.setVideoURI(video);

        vv.setOnCompletionListener(this);
        vv.setOnPreparedListener(this);
        vv.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat the video!
        mp.start();
    }

    protected float getTotalVideoTime() {
        // VideoView reports milliseconds, so dividing by 1000 gives seconds.
        return vv.getDuration() / 1000f;
    }

    protected float getCurrentVideoTime() {
        return vv.getCurrentPosition() / 1000f;
    }

    /**
     * Fits the video inside this view's box in parent coordinates, leaving bands on two sides.
     * Example: a 1080x1920 view at the origin with a 1280x720 video gives radio 0.84375 and height
     * 607.5 < 1920, so the width is used: top is 960 - 303.75 → 656 and bottom is 1263.
     */
    protected Rect getVideoRect() {
        if (videoWidth == 0) return new Rect();
        if (videoHeight == 0) return new Rect();

        float radio = getWidth() / (float)videoWidth;

        if (radio * videoHeight < getHeight()) {
            // Adaptar al ancho
            float newHeight = videoHeight * radio;
            return new Rect(getLeft(),
                    (int)(getTop() + getHeight() / 2 - newHeight / 2),
                    getRight(),
                    (int)(getTop() + getHeight() / 2 + newHeight / 2));
        } else {
            // Adaptar a alto
            radio = getHeight() / (float)videoHeight;
            float newWidth = videoWidth * radio;
            return new Rect((int)(getLeft() + getWidth() / 2 - newWidth / 2),
                    getTop(),
                    (int)(getLeft() + getWidth() / 2 + newWidth / 2),
                    getBottom());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // These values stay 0 until the media is prepared, which makes getVideoRect return an
        // empty Rect.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
    }
}
