/*
 * Starts the Capacitor bridge with both plugins registered, lets ConteudoPlugin answer WebView
 * requests before the default bridge handling does, and reloads once when it reports an update.
 */
package io.github.cyrelor.hoennkantowiki;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(ApkUpdaterPlugin.class);
    registerPlugin(ConteudoPlugin.class);
    // Inicializa o conteúdo ANTES da WebView subir.
    ConteudoPlugin.iniciar(getApplicationContext());
    super.onCreate(savedInstanceState);
    final Bridge ponte = getBridge();
    ponte.setWebViewClient(
        new BridgeWebViewClient(ponte) {
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            WebResourceResponse daAtualizacao = ConteudoPlugin.responder(request, ponte.getHost());
            // A null answer means ConteudoPlugin does not serve this request, so the standard
            // bridge client handles it.
            return daAtualizacao != null ? daAtualizacao : super.shouldInterceptRequest(view, request);
          }
        });
    // Havendo atualização, recarrega para já servir o conteúdo atualizado.
    if (ConteudoPlugin.temAtualizacao()) {
      ponte.reload();
    }
  }
}
