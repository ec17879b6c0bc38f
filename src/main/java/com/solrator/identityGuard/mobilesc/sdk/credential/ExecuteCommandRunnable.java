/*
 * Passes a command string unchanged to the web view's loadUrl. For a javascript: URL, that runs
 * the script in the loaded page.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ExecuteCommandRunnable  implements Runnable {
    final JavaScriptCredential outer;
    final String command;

    ExecuteCommandRunnable(JavaScriptCredential outer, String command) {
        this.outer = outer;
        this.command = command;
    }

    @Override
    public void run() {
        outer.webView.loadUrl(command);
    }
}
