/*
 * Hands a prepared command string to the credential's web view through loadUrl. A javascript: URL
 * is evaluated in the page.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class EvaluateCommandRunnable  implements Runnable {
    final JavaScriptCredential outer;
    final String command;

    EvaluateCommandRunnable(JavaScriptCredential outer, String command) {
        this.outer = outer;
        this.command = command;
    }

    @Override
    public void run() {
        outer.webView.loadUrl(command);
    }
}
