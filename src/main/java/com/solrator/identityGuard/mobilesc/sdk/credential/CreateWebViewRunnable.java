package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * A runnable which creates a web view and loads a URL into it.
 *
 */
class CreateWebViewRunnable implements Runnable {

    final JavaScriptCredential outer;
    final Context ctx;

    /**
     * Constructor for CreateWebViewRunnable
     * @param outer Outer instance
     * @param ctx The context
     */
    CreateWebViewRunnable(JavaScriptCredential outer, Context ctx) {
        this.outer = outer;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        ThreadLogger.logInfo("JavaScriptSC","Loading URL from handler.post");
        // Chrome client, JavaScript and the interface are set before loadUrl. That way the page's
        // scripts can reach outer.javascriptInterface as "Android" from their first run.
        outer.webView = new WebView(ctx);
        outer.webView.setWebChromeClient(new WebViewChromeClient(this));
        WebSettings settings = outer.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        outer.webView.addJavascriptInterface(outer.javascriptInterface, "Android");
        outer.webView.loadUrl("file:///android_asset/www/androidsc.html");
    }

}
