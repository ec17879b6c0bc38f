package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * A runnable which posts a JavaScript command to the web view.
 *
 */
class PostCommandRunnable implements Runnable {

    final JavaScriptCredential outer;
    final String command;

    /**
     * Constructor for PostCommandRunnable
     * @param outer Outer instance
     * @param command JavaScript command
     */
    PostCommandRunnable(JavaScriptCredential outer, String command) {
        this.outer = outer;
        this.command = command;
    }

    @Override
    public void run() {
        // Loaded unchanged on the web view's thread, so the caller must supply the javascript:
        // prefix.
        outer.webView.loadUrl(command);
    }
}
