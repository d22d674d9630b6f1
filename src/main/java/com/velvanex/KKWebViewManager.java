/*
 * Registers under the same React name as the community WebView manager and, through a
 * WebViewConfig, appends "; bangtu_android" to the default user agent of each WebView it
 * configures.
 */
package com.velvanex;

import android.webkit.WebView;

import com.facebook.react.module.annotations.ReactModule;
import com.reactnativecommunity.webview.RNCWebViewManager;
import com.reactnativecommunity.webview.WebViewConfig;

@ReactModule(name = "RNCWebView")
public class KKWebViewManager extends RNCWebViewManager {
  protected static final String REACT_CLASS = "RNCWebView";

  public KKWebViewManager() {
    super(new WebViewConfig() {
      @Override
      public void configWebView(WebView webView) {
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + "; bangtu_android");
      }
    });
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

}
