/*
 * Shows a spinner progress dialog while a Runnable runs on a new background thread, then dismisses
 * it once the work returns or throws. A Runnable that also implements Stoppable makes the dialog
 * cancelable, and once it reports itself stopped the dialog is left as it is.
 */
package com.solrator.identityGuard.mobilesc.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.solrator.identityGuard.mobilesc.R;

import org.tinylog.Logger;

public class WaitScreen {

    private ProgressDialog progressDialog;
    private Stoppable stoppable;

    private WaitScreen(Context ctx, Runnable runnable) {
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(ctx.getString(R.string.loading));
        // Only a Stoppable can be cancelled by the user; any other Runnable keeps the dialog up
        // until its work ends.
        if (runnable instanceof Stoppable) {
            stoppable = (Stoppable) runnable;
            progressDialog.setCancelable(true);
        } else {
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * The dialog is created and shown on the caller's thread before the worker starts, and this
     * method returns at once without waiting for the work.
     */
    public static void showWaitScreen(Context ctx, final Runnable runnable) {
        final WaitScreen waitScreen = new WaitScreen(ctx, runnable);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("Exception thrown during loading..do nothing,stop loading",e);
                    if (waitScreen.stoppable == null || ! waitScreen.stoppable.isStopped()) {
                        waitScreen.progressDialog.dismiss();
                    }
                }
                // Reached after a normal return and also after the catch block, so the dismiss
                // runs whether or not run() threw.
                if (waitScreen.stoppable == null || ! waitScreen.stoppable.isStopped()) {
                    waitScreen.progressDialog.dismiss();
                }
            }
        };



        th.start();
    }
}
