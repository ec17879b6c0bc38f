package com.solrator.identityGuard.mobilesc.sdk.credential;

class ForwardCommandRunnable  implements Runnable {
    final JavaScriptSmartCard outer;
    final String command;

    ForwardCommandRunnable(JavaScriptSmartCard outer, String command) {
        this.outer = outer;
        this.command = command;
    }

    @Override
    public void run() {
        // outer is a JavaScriptSmartCard; its credential holds the web view.
        outer.credential.webView.loadUrl(command);
    }
}
