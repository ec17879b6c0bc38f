package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Async task that fills the key pool in the background.
 */
class SessionStoreTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    SessionStoreTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // fillPool runs off the main thread; the task holds the Context until it finishes.
        KeyPool.getInstance(mContext).fillPool();
        return null;
    }
}
