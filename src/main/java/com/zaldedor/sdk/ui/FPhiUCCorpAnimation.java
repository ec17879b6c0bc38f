/*
 * Full-screen activity that plays the bundled corp_animation video once and then closes. onCreate
 * builds the resource URI, hands it to CorpAnimFragment and registers itself as the listener. The
 * video base calls onFinish from its completion callback, and onFinish finishes the activity.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FPhiUCCorpAnimation extends Activity implements FPhiUCCorpAnimationVideoBase.AnimListener {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.corp_animation);
        CorpAnimFragment frame = new CorpAnimFragment(this, video);
        frame.addAnimationListener(this);
        setContentView(frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is applied again on every resume, using the value that
        // FPhiUserControlAndroid returns for this activity.
        setRequestedOrientation(FPhiUserControlAndroid.getScreenOrientation(this));
    }

    @Override
    public void onFinish() {
        finish();
    }
}
