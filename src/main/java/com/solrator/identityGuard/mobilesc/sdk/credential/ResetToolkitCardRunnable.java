/*
 * Calls EntrustSC.resetCard with the "toolkit" session name, the same session
 * ConnectionTypeRunnable configures.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetToolkitCardRunnable implements Runnable {

    final JavaScriptCredential outer;

    ResetToolkitCardRunnable(JavaScriptCredential outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.webView.loadUrl("javascript:EntrustSC.resetCard(\"toolkit\")");
    }
}
