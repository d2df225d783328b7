/*
 * Callbacks without arguments that NormalWebView's client fires when a page starts or finishes
 * loading and for each kind of load error.
 */
package org.apache.cordova.extension;

public interface IWebClient {

    void onPageFinished();

    void onPageStarted();

    void onReceivedErrorServer();

    void onReceivedErrorResource();

    void onReceivedHttpError();

    void onReceivedSslError();

}
