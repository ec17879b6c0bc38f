/*
 * Runs SmartcardToolkit.selectPIV() in the credential's web view page through a javascript: URL.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SelectPivRunnable implements Runnable {
    final JavaScriptCredential outer;

    SelectPivRunnable(JavaScriptCredential outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.webView.loadUrl("javascript:SmartcardToolkit.selectPIV()");
    }
}
