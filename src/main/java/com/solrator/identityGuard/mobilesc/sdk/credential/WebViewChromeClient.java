package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

/**
 * Web view chrome client
 *
 */
class WebViewChromeClient extends WebChromeClient {

    final CreateWebViewRunnable outer;

    /**
     * Web view chrome client constructor
     * @param outer CreateWebViewRunnable instance
     */
    WebViewChromeClient(CreateWebViewRunnable outer) {
        // Adds nothing to WebChromeClient; it only keeps the creating runnable.
        this.outer = outer;
    }
}
