/*
 * Callbacks that receive the page title and load progress from the chrome client installed by
 * NormalWebView.resetWebChromeClient.
 */
package org.apache.cordova.extension;

import android.webkit.WebView;

public interface IWebChrome {

    void onReceivedTitle(String title);

    void onProgressChanged(WebView webView, int newProgress);

}
