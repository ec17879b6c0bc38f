package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

/**
 * Default web view chrome client
 *
 */
class DefaultChromeClient extends WebChromeClient {

    final JavaScriptCredential outer;

    /**
     * Default web view chrome client constructor
     * @param outer JavaScriptCredential instance
     */
    DefaultChromeClient(JavaScriptCredential outer) {
        // Adds nothing to WebChromeClient; it only keeps the owning credential.
        this.outer = outer;
    }
}
