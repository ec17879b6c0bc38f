/*
 * Sets the connection type of the page's toolkit session by running a javascript: URL in the
 * credential's web view.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ConnectionTypeRunnable implements Runnable {

    final JavaScriptCredential outer;
    final String connectionType;

    ConnectionTypeRunnable(JavaScriptCredential outer, String connectionType) {
        this.outer = outer;
        this.connectionType = connectionType;
    }

    @Override
    public void run() {
        // connectionType is appended unquoted after CONNECTION_, so it must complete the name of
        // an SCConstants member.
        String command = "javascript:EntrustSC.getSession(\"toolkit\").entrustSC.connectionType = "
                + "SCConstants.CONNECTION_" + connectionType;
        outer.webView.loadUrl(command);
    }
}
