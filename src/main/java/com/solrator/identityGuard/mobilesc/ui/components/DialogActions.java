/*
 * Shows a name-input dialog for adding an identity and acts on the text entered. A non-empty name
 * goes to the smart credential manager. If that returns a credential, the app moves to the given
 * return activity. Otherwise an alert reports the name exists, and acknowledging it reopens a
 * fresh dialog while the old one is dismissed after a configured delay. Null or empty text does
 * nothing.
 */
package com.solrator.identityGuard.mobilesc.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

public class DialogActions {


    static public void createIdentity(Context ctx, FragmentManager fragmentManager, final Class returnActivity) {

        // Declared final so the listener and the alert's click handler can both reach this
        // fragment to dismiss it later.
        final InputDialogFragment inputDialogFragment = new InputDialogFragment();
        //Bundle arguments for interaction between classes
        Bundle bundle = new Bundle();
        //Add arguments to bundle
        bundle.putInt("title", R.string.add_identity);
        bundle.putString("message", ctx.getString(R.string.name));
        bundle.putString("dialogType", InputDialogFragment.DialogType.IDENTITY_NAME.toString());
        inputDialogFragment.setArguments(bundle);
        inputDialogFragment.show(fragmentManager, ctx.getResources().
                getString(R.string.add_identity));
        //Override the listener to initiate our own actions
        inputDialogFragment.setListener(new InputDialogFragment.InputDialogListener() {
            @Override
            public void onFinishedDialog(String text, InputDialogFragment.DialogType dialogType) {
                if (text != null && !text.isEmpty()) {
                    // A null return is taken to mean the name is a duplicate, as the alert below
                    // reports.
                    if (getSmartCredentialManager().createSmartCredential(text, null) != null) {
                        getActivityManager().navigateToActiveActivity(ctx, returnActivity);
                    } else {
                        // Display an alert if the smart credential name is duplicated
                        Dialogs.displayAlert(ctx, ctx.getString(R.string.error_identity_exists), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                                // Each retry calls createIdentity again, building a new fragment
                                // and listener. The previous fragment is closed separately through
                                // the delayed handler on the next line.
                                createIdentity(ctx, fragmentManager, returnActivity);
                                dismissPromptHandler(inputDialogFragment, ctx);
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * These accessors fetch the managers from the application singleton on every call instead of
     * caching them.
     */
    static private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    static private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    static private void dismissPromptHandler(final InputDialogFragment inputDialogFragment, Context ctx) {
        Handler handler = new Handler();
        // The delay is read from the prompt_dismiss_timeout integer resource in milliseconds.
        // dismissAllowingStateLoss lets the dismissal go ahead even if the fragment's state was
        // already saved when the delay ends.
        handler.postDelayed(() -> inputDialogFragment.dismissAllowingStateLoss(), ctx.getResources().getInteger(R.integer.prompt_dismiss_timeout));
    }
}
