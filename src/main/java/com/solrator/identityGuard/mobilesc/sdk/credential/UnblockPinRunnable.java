/*
 * Runs SmartcardToolkit.unblockPinChallenge() in the credential's web view page through a
 * javascript: URL.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class UnblockPinRunnable implements Runnable {

    final JavaScriptCredential outer;

    UnblockPinRunnable(JavaScriptCredential outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.webView.loadUrl("javascript:SmartcardToolkit.unblockPinChallenge()");
    }
}
