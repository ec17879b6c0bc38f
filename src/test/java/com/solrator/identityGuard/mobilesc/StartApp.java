/*
 * A single test method finds the launcher activity, brings it up, walks its visible view tree for
 * text, and draws the decor view into a PNG, in that order; its results go to standard output and
 * the file, with no assertions.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does and shows its first screen: Robolectric creates the Application
 * named in the manifest, then this starts the manifest's launcher activity, prints the texts on
 * screen and saves a screenshot. Run with the start command in the README; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        // The manifest's launcher activity comes back as an intent whose component names the
        // class; the same intent is then handed to the activity so it sees what a real launch
        // would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and making it visible, so the
        // window has a laid-out decor view afterwards.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Work the activity posted while starting runs now, so the texts and the screenshot show
        // the screen after that work rather than before it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        printTexts(screen);

        File png = new File("target/start-screen.png");
        // The bitmap takes the decor view's laid-out size, which follows the screen size set in
        // the @Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped along with all its children, and
     * empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
