package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * A runnable which executes a JavaScript in the webview.
 *
 */
class ExecuteScriptRunnable implements Runnable {

    final JavaScriptCredential outer;
    final String command;

    /**
     * Constructor with outer instance and string command
     * @param outer Outer instance
     * @param command JavaScript command
     */
    ExecuteScriptRunnable(JavaScriptCredential outer, String command) {
        this.outer = outer;
        this.command = command;
    }

    @Override
    public void run() {
        // WebView must be driven from the thread that owns it, hence a runnable. The command is
        // loaded unchanged.
        outer.webView.loadUrl(command);
    }
}
