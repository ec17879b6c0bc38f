/*
 * Tells the page whether FIPS is supported by setting EntrustSC.fipsSupported through a
 * javascript: URL.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class FipsSupportedRunnable implements Runnable {

    final JavaScriptCredential outer;
    final boolean fipsSupported;

    FipsSupportedRunnable(JavaScriptCredential outer, boolean fipsSupported) {
        this.outer = outer;
        this.fipsSupported = fipsSupported;
    }

    @Override
    public void run() {
        // The boolean is concatenated as true or false, which the script reads as a literal.
        outer.webView.loadUrl("javascript:EntrustSC.fipsSupported=" + fipsSupported);
    }
}
