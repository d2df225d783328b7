/*
 * A Cordova SystemWebView that implements IWebView mostly by passing each call to the matching
 * WebView method. It also lets callers install clients that forward events: page start and finish
 * and the four error kinds go to an IWebClient, and title and progress go to an IWebChrome. The
 * installed WebView client extends RedirectSystemWebViewClient, so its request interception
 * applies as well. Each forwarding override calls super first, then the callback, then logs. Both
 * reset methods cast the engine to SystemWebViewEngine, so they need a system-engine instance.
 */
package org.apache.cordova.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class NormalWebView extends SystemWebView implements IWebView {

    public NormalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalWebView(Context context) {
        super(context);
    }


    @Override
    public void resetWebViewClient(IWebClient client, CordovaWebViewEngine engine) {
        // The cast throws ClassCastException for any other engine type. The new client replaces
        // the one set before, and a null client still gets the Cordova and redirect behaviour from
        // the superclasses, just with no callbacks.
        setWebViewClient(new RedirectSystemWebViewClient((SystemWebViewEngine) engine) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Super runs first so Cordova's engine has handled the page event before the
                // external callback sees it.
                super.onPageFinished(view, url);
                if (null != client) {
                    client.onPageFinished();
                }
                LOG.e("NormalWebView", "onPageFinished(NormalWebView.java:49)");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (null != client) {
                    client.onPageStarted();
                }
                LOG.e("NormalWebView", "onPageStarted(NormalWebView.java:40)");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The legacy error signature is reported as onReceivedErrorServer, and the
                // per-resource signature below as onReceivedErrorResource; the callbacks get no
                // error details.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (null != client) {
                    client.onReceivedErrorServer();
                }
                LOG.e("NormalWebView", "onReceivedError(NormalWebView.java:58)");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (null != client) {
                    client.onReceivedErrorResource();
                }
                LOG.e("NormalWebView", "onReceivedError(NormalWebView.java:67)");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (null != client) {
                    client.onReceivedHttpError();
                }
                LOG.e("NormalWebView", "onReceivedHttpError(NormalWebView.java:76)");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The superclass decides what happens to the SslErrorHandler; the callback only
                // learns that an SSL error happened and cannot proceed or cancel.
                super.onReceivedSslError(view, handler, error);
                if (null != client) {
                    client.onReceivedSslError();
                }
                LOG.e("NormalWebView", "onReceivedSslError(NormalWebView.java:86)");
            }
        });
    }

    @Override
    public void resetWebChromeClient(IWebChrome client, CordovaWebViewEngine engine) {
        // Same engine cast rule as resetWebViewClient; the anonymous subclass keeps Cordova's own
        // chrome handling through the super calls.
        setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) engine) {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (null != client) {
                    client.onReceivedTitle(title);
                }
                LOG.e("NormalWebView", "onReceivedTitle(NormalWebView.java:110)" + title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (null != client) {
                    // newProgress is passed on unchanged, on WebChromeClient's 0 to 100 scale.
                    client.onProgressChanged(view, newProgress);
                }
                LOG.e("NormalWebView", "onProgressChanged(NormalWebView.java:101)");
            }
        });
    }

    @Override
    public void returnBack() {
        // WebView.goBack does nothing when there is no history; checkGoBack reports whether there
        // is any.
        goBack();
    }

    @Override
    public boolean checkGoBack() {
        return canGoBack();
    }

    @Override
    public void changeVisibility(int visibility) {
        // Only the three View visibility constants are applied; any other int is ignored silently
        // instead of being passed to setVisibility.
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            setVisibility(visibility);
        }
    }

    @Override
    public void destroyWeb() {
        // After destroy the WebView must not be used again, so this belongs last in the owner's
        // teardown.
        destroy();
    }

    @Override
    public String getLoadUrl() {
        // WebView.getUrl returns null when nothing has been loaded yet.
        return getUrl();
    }

    @Override
    public void clearWebCache(boolean clearDiskFiles) {
        // The WebView cache is shared by the whole application, so this clears it for every
        // WebView in the app, not just this one.
        clearCache(clearDiskFiles);
    }

    @Override
    public void removeWebAllViews() {
        removeAllViews();
    }

    @Override
    public void resetUserAgent(String userAgent) {
        // The custom string is appended directly with no separator, so it should start with a
        // space, e.g. current "Mozilla/5.0 (...)" plus " App/1" gives "Mozilla/5.0 (...) App/1".
        // Each call appends again, so repeated calls build up duplicates.
        WebSettings settings = getSettings();
        String currentUserAgent = settings.getUserAgentString();
        getSettings().setUserAgentString(currentUserAgent + userAgent);
    }
}
