/*
 * Calls EntrustSC.resetCard() with no arguments in the web view page through a javascript: URL.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetCardRunnable implements Runnable {

    final JavaScriptCredential outer;

    ResetCardRunnable(JavaScriptCredential outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.webView.loadUrl("javascript:EntrustSC.resetCard()");
    }
}
