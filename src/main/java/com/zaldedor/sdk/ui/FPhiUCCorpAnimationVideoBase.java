/*
 * White RelativeLayout that adds a centred, full-size VideoView and starts playing the given URI
 * as soon as it is built. The VideoView forwards its prepare and completion events here.
 * onPrepared records the video size and turns looping off, and onCompletion stops the player and
 * tells the registered activity that the animation ended.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

public class FPhiUCCorpAnimationVideoBase extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener 
{

    public interface AnimListener {
        void onFinish();
    }

    private VideoView vv = null;
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Holds one listener only, so a later addAnimationListener call replaces it; with none set,
     * completion just stops playback.
     */
    private FPhiUCCorpAnimation m_listener = null;

    public FPhiUCCorpAnimationVideoBase(Context ctx, Uri video) {
        super(ctx);

        vv = new VideoView(ctx);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        vv.setLayoutParams(params);

        this.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.white));

        addView(vv);
        vv.setVideoURI(video);

        vv.setOnCompletionListener(this);
        vv.setOnPreparedListener(this);
        // VideoView accepts start before the media is prepared and begins playing once it is
        // ready.
        vv.start();
    }

    public void addAnimationListener(FPhiUCCorpAnimation l) {
        m_listener = l;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        if (m_listener != null)
            m_listener.onFinish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        // With looping off, the end of the video reaches onCompletion instead of restarting.
        mp.setLooping(false);
    }

}
