/*
 * Creates the KeyPool singleton for the given context on a background thread, so that work stays
 * off the caller's thread; the task returns nothing.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool;

class CredentialInitTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    CredentialInitTask(Context context) {
        mContext = context;
    }
    @Override
    protected Void doInBackground(Void... args) {
        KeyPool.getInstance(mContext);
        return null;
    }

}
