package io.github.cyrelor.hoennkantowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and the downloaded site served through the WebViewClient that MainActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Publishes two files as version v on the main site, downloads and applies it. */
  static void instalar(Pagina pagina, String versao, String html) throws Exception {
    // The two hashes go into the manifest, so preparar can check each downloaded file against
    // them.
    String h1 = Pagina.publicar("site-principal.example", versao + "/index.html", html.getBytes(StandardCharsets.UTF_8));
    String h2 = Pagina.publicar("site-principal.example", versao + "/css/app.css", "p{}".getBytes(StandardCharsets.UTF_8));
    JSONObject r = pagina.chamar("ConteudoDoSite", "preparar", "{base:'https://site-principal.example/', versao:'" + versao
        + "', arquivos:[{caminho:'index.html', origem:'" + versao + "/index.html', sha256:'" + h1 + "'},"
        + "{caminho:'css/app.css', origem:'" + versao + "/css/app.css', sha256:'" + h2 + "'}]}");
    // The answer is the failure message, so a rejected preparar shows its error code.
    assertTrue(r.toString(), r.getBoolean("success"));
    assertTrue(pagina.chamar("ConteudoDoSite", "aplicar", "{}").getBoolean("success"));
  }

  static WebResourceResponse pedir(Pagina pagina, String metodo, String url) {
    // Only the URL and the method vary between requests; the request is a main-frame request
    // without headers.
    WebResourceRequest pedido = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return metodo; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    // A null result means the client does not serve the request and the WebView loads it as usual.
    return shadowOf(pagina.webView).getWebViewClient().shouldInterceptRequest(pagina.webView, pedido);
  }

  static String texto(WebResourceResponse resposta) throws Exception {
    try (InputStream entrada = resposta.getData()) {
      ByteArrayOutputStream saida = new ByteArrayOutputStream();
      entrada.transferTo(saida);
      return saida.toString(StandardCharsets.UTF_8);
    }
  }

  @Test
  public void iniciaComOsDoisPluginsEServeOBridgeAteHaverVersao() throws Exception {
    Pagina pagina = Pagina.abrir();
    assertEquals("https://localhost/", shadowOf(pagina.webView).getLastLoadedUrl());
    assertEquals(0, shadowOf(pagina.webView).getReloadInvocations());
    JSONObject estado = pagina.chamar("ConteudoDoSite", "estado", "{}");
    assertEquals("{\"bloqueada\":\"\",\"versao\":\"\",\"pendente\":\"\",\"confirmada\":false}",
        estado.getJSONObject("data").toString());
    // No APK has been downloaded, so install answers MISSING.
    assertEquals("MISSING", Pagina.codigo(pagina.chamar("ApkUpdater", "install", "{}")));
    // Without a downloaded version the bridge's own handling serves the bundled app.
    assertTrue(texto(pedir(pagina, "GET", "https://localhost/")).contains("Hoenn Kanto Wiki"));

    instalar(pagina, "1.0", "<p>versão 1.0</p>");
    Pagina reiniciada = Pagina.abrir();
    // The start after a version was applied reloads the page once, and that version is then what
    // is served.
    assertEquals(1, shadowOf(reiniciada.webView).getReloadInvocations());
    assertEquals("<p>versão 1.0</p>", texto(pedir(reiniciada, "GET", "https://localhost/")));
  }

  @Test
  public void serveArquivosDaVersaoAtivaEDeixaOrestoPassar() throws Exception {
    Pagina pagina = Pagina.abrir();
    instalar(pagina, "2.0", "<p>versão 2.0</p>");
    WebResourceResponse html = pedir(pagina, "GET", "https://localhost/");
    assertEquals("text/html", html.getMimeType());
    assertEquals("utf-8", html.getEncoding());
    // Served files carry Cache-Control no-cache, which makes the WebView revalidate instead of
    // reusing a stored copy.
    assertEquals("no-cache", html.getResponseHeaders().get("Cache-Control"));
    WebResourceResponse css = pedir(pagina, "GET", "https://localhost/css/app.css");
    assertEquals("text/css", css.getMimeType());
    assertEquals("p{}", texto(css));

    // A request for another host (300), a POST (301), a path that uses .. to leave the site (302)
    // and a file the version does not have (303) all get null.
    assertNull(pedir(pagina, "GET", "https://outro.example/css/app.css"));
    assertNull(pedir(pagina, "POST", "https://localhost/css/app.css"));
    assertNull(pedir(pagina, "GET", "https://localhost/css/../../x"));
    assertNull(pedir(pagina, "GET", "https://localhost/nada.js"));
  }
}
