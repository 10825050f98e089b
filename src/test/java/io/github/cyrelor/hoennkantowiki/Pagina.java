/*
 * The page's side of the bridge in the tests: starts MainActivity as Android does, posts calls to
 * the plugins as the page's JavaScript does, and reads the answers that the bridge evaluates in the
 * WebView. Also publishes files on the file server stand-in (stubs/servidor).
 */
package io.github.cyrelor.hoennkantowiki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import servidor.ServidorArquivos;

final class Pagina {
  private static final Path SITES = Path.of(System.getProperty("servidor.pasta"));
  private static boolean servidorNoAr;

  final MainActivity atividade;
  final WebView webView;
  /** Every answer and event that reached the page, in order. */
  final List<JSONObject> recebidas = new ArrayList<>();
  private final ShadowWebView sombra;
  private String ultima;
  private int proximo;

  private Pagina() {
    ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
    atividade = controle.get();
    webView = (WebView) ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0);
    sombra = shadowOf(webView);
  }

  /** Starts MainActivity, as Android does at each start of the app. */
  static Pagina abrir() throws Exception {
    synchronized (Pagina.class) {
      if (!servidorNoAr) {
        try {
          ServidorArquivos.iniciar(SITES, Path.of(System.getProperty("servidor.keystore")),
              System.getProperty("servidor.senha"));
        } catch (BindException jaNoAr) {
          // Started by the tests of another sandbox, on the same folder.
        }
        servidorNoAr = true;
      }
    }
    return new Pagina();
  }

  /** Puts a file on the file server and returns its SHA-256. */
  static String publicar(String host, String caminho, byte[] conteudo) throws Exception {
    Path arquivo = SITES.resolve(host).resolve(caminho);
    Files.createDirectories(arquivo.getParent());
    Files.write(arquivo, conteudo);
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(conteudo));
  }

  /** The code of a rejected answer. */
  static String codigo(JSONObject resposta) throws Exception {
    assertFalse(resposta.toString(), resposta.getBoolean("success"));
    return resposta.getJSONObject("error").getString("code");
  }

  /** Posts a call as the page does and returns its answer. */
  JSONObject chamar(String plugin, String metodo, String opcoes) throws Exception {
    String id = postar(plugin, metodo, opcoes);
    return esperar(id);
  }

  /** Posts a call without waiting; esperar(id) reads its answer. */
  String postar(String plugin, String metodo, String opcoes) throws Exception {
    String id = String.valueOf(++proximo);
    ((Bridge) sombra.getJavascriptInterface("androidBridge")).postMessage(
        new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", metodo)
            .put("options", new JSONObject(opcoes)).toString());
    return id;
  }

  JSONObject esperar(String id) throws Exception {
    long limite = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < limite) {
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(5);
        continue;
      }
      shadowOf(Looper.getMainLooper()).runOneTask();
      String js = sombra.getLastEvaluatedJavascript();
      if (js == null || js == ultima) continue;
      ultima = js;
      JSONObject m = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      recebidas.add(m);
      if (m.getString("callbackId").equals(id) && !"addListener".equals(m.getString("methodName"))) {
        // The plugin's thread answers just before it clears its busy flag in its finally block.
        Thread.sleep(50);
        return m;
      }
    }
    fail("Sem resposta à chamada " + id);
    return null;
  }
}
