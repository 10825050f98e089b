/*
 * Stand-in for Capacitor's BridgeWebViewClient. Its default handling serves the app bundled in
 * assets/public to GET requests on the bridge host; anything else loads normally.
 */
package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

public class BridgeWebViewClient extends WebViewClient {
  private final Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if (!"GET".equalsIgnoreCase(request.getMethod()) || !bridge.getHost().equalsIgnoreCase(url.getHost())) {
      return null;
    }
    String caminho = url.getPath() == null ? "" : url.getPath().replaceFirst("^/+", "");
    if (caminho.isEmpty()) caminho = "index.html";
    if (caminho.contains("..")) return null;
    try {
      return new WebResourceResponse(
          URLConnection.guessContentTypeFromName(caminho),
          "utf-8",
          bridge.getContext().getAssets().open("public/" + caminho));
    } catch (IOException e) {
      return null;
    }
  }
}
