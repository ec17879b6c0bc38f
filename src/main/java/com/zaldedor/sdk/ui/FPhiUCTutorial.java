/*
 * Full-screen activity that walks through liveness tutorial steps, each a video view built from a
 * raw resource. ShowTutorial starts it with the mode's ordinal in the TutorialId extra, and
 * onCreate turns that ordinal back into an enum to pick the first step. The optional mode opens
 * with step 1 on the wellcome video, while the mandatory mode starts directly at step 2. Each step
 * reports onNext or onCancel: onNext swaps the content for the following step, and both the step
 * after step 3 and onCancel finish the activity.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FPhiUCTutorial extends Activity implements FPhiUCTutorialBase.TutorialListener {

    FPhiUCTutorialEnum tutorialMode;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing extra falls back to the mandatory mode. The ordinal indexes values() directly,
        // so it must be in range, and the enum order must match the order ShowTutorial used when
        // writing it.
        tutorialMode = FPhiUCTutorialEnum.values()[getIntent().getIntExtra("TutorialId", FPhiUCTutorialEnum.FPhiUCTutorialLivenessMandatoryMode.ordinal())];

        switch (tutorialMode) {
            case FPhiUCTutorialLivenessOptionalMode: {
                Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wellcome);
                TUTLivenessStep1Fragment liv1Frame = new TUTLivenessStep1Fragment(this, video);
                liv1Frame.addTutorialListener(this);
                setContentView(liv1Frame);
                break;
            }
            case FPhiUCTutorialLivenessMandatoryMode: {
                Uri video2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial1);
                TUTLivenessStep2Fragment liv2Frame = new TUTLivenessStep2Fragment(this, video2);
                liv2Frame.addTutorialListener(this);
                setContentView(liv2Frame);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(FPhiUserControlAndroid.getScreenOrientation(this));
    }

    public static void ShowTutorial(Context ctx, FPhiUCTutorialEnum fpucte) {
        Intent intent = new Intent(ctx, FPhiUCTutorial.class);
        // NEW_TASK lets a non-activity context start the tutorial, and together with MULTIPLE_TASK
        // each call opens a new task instead of reusing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        intent.putExtra("TutorialId", fpucte.ordinal());
        ctx.startActivity(intent);
    }

    @Override
    public void onCancel(FPhiUCTutorialBase obj) {
        finish();
    }

    @Override
    public void onNext(FPhiUCTutorialBase obj) {
        // A null sender is ignored, so the activity stays on its current step.
        if (obj == null) return;

        // Compares exact classes, so a subclass of a step fragment would not match and would fall
        // through to finish.
        if (obj.getClass() == TUTLivenessStep1Fragment.class) {
            Uri video2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial1);
            TUTLivenessStep2Fragment liv2Frame = new TUTLivenessStep2Fragment(this, video2);
            liv2Frame.addTutorialListener(this);
            setContentView(liv2Frame);
        } else if (obj.getClass() == TUTLivenessStep2Fragment.class) {
            Uri video3 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial2);
            TUTLivenessStep3Fragment liv3Frame = new TUTLivenessStep3Fragment(this, video3);
            liv3Frame.addTutorialListener(this);
            setContentView(liv3Frame);
        } else if (obj.getClass() == TUTLivenessStep3Fragment.class) {
            Uri video4 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial3);
            TUTLivenessStep4Fragment liv4Frame = new TUTLivenessStep4Fragment(this, video4);
            liv4Frame.addTutorialListener(this);
            setContentView(liv4Frame);
        } else {
            // Step 4, or any other sender, ends the tutorial.
            finish();
        }
    }
}
