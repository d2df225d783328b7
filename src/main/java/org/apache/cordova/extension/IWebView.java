package org.apache.cordova.extension;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Operations a host can call on the web view without depending on its concrete class.
 */
public interface IWebView {

    /**
     * 重置webView 的 webViewClient
     */
    void resetWebViewClient(IWebClient client, CordovaWebViewEngine engine);

    /**
     * 重置 webView 的 webChromeClient
     */
    void resetWebChromeClient(IWebChrome client, CordovaWebViewEngine engine);


    /**
     * Navigates to the previous history entry; call checkGoBack first to know whether one exists.
     */
    void returnBack();

    /**
     * 检查webView中 是否有上一个历史
     */
    boolean checkGoBack();

    /**
     * 修改webView 的 visibility
     */
    void changeVisibility(int visibility);

    /**
     * 销毁webView
     */
    void destroyWeb();

    /**
     * 获取当前 loadUrl
     */
    String getLoadUrl();

    /**
     * @param clearDiskFiles 是否清除磁盘文件（除了RAM以外） 缓存？
     */
    void clearWebCache(boolean clearDiskFiles);

    /**
     * 从 WebView 中删除所有视图
     */
    void removeWebAllViews();


    /**
     * 设置 自定义 user-agent 在不影响原生基础上新增。
     *
     * @param userAgent 自定义 user-agent
     */
    void resetUserAgent(String userAgent);
}
