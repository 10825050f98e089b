/*
 * Stand-in for Capacitor's Bridge, the plugins' host runtime. It loads each registered plugin by
 * its @CapacitorPlugin name, makes a WebView the activity's content and loads the app from
 * https://localhost/. The page posts {callbackId, pluginId, methodName, options} to
 * androidBridge.postMessage, which calls that @PluginMethod with a PluginCall; answers and events
 * go back on the main thread as window.Capacitor.fromNative({callbackId, pluginId, methodName,
 * success, data | error}). A call to addListener with {eventName} keeps its callbackId for the
 * plugin's events.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Bridge {
  private static final String TAG = "Capacitor";
  private final Activity activity;
  private final WebView webView;
  private final Handler principal = new Handler(Looper.getMainLooper());
  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
  private final Map<String, List<String>> ouvintes = new ConcurrentHashMap<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    for (Class<? extends Plugin> classe : classes) {
      try {
        Plugin plugin = classe.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(classe.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Plugin " + classe.getName() + " não pôde ser criado.", e);
      }
    }
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new BridgeWebViewClient(this));
    webView.addJavascriptInterface(this, "androidBridge");
    activity.setContentView(webView);
    String url = "https://" + getHost() + "/";
    Log.i(TAG, "Plugins " + plugins.keySet() + "; carregando " + url);
    webView.loadUrl(url);
  }

  public Context getContext() {
    return activity;
  }

  /**
   * Returns a fixed localhost; Capacitor reads the hostname from its configuration, with localhost
   * as the default.
   */
  public String getHost() {
    return "localhost";
  }

  public void setWebViewClient(WebViewClient client) {
    webView.setWebViewClient(client);
  }

  public void reload() {
    Log.i(TAG, "Recarregando a página.");
    webView.reload();
  }

  /** The page's call of a plugin method. */
  @JavascriptInterface
  public void postMessage(String mensagem) {
    JSONObject m;
    try {
      m = new JSONObject(mensagem);
    } catch (Exception e) {
      Log.e(TAG, "Mensagem inválida: " + mensagem);
      return;
    }
    JSONObject opcoes = m.optJSONObject("options");
    PluginCall call = new PluginCall(this, m.optString("pluginId"), m.optString("methodName"),
        m.optString("callbackId"), opcoes == null ? new JSONObject() : opcoes);
    Plugin plugin = plugins.get(call.pluginId);
    // Handled in the bridge itself in this stub; Capacitor sends addListener to the Plugin class's
    // own addListener method.
    if (plugin != null && "addListener".equals(call.methodName)) {
      ouvintes.computeIfAbsent(call.pluginId + "." + call.getString("eventName"),
          k -> new CopyOnWriteArrayList<>()).add(call.callbackId);
      return;
    }
    Method metodo = null;
    try {
      if (plugin != null) metodo = plugin.getClass().getMethod(call.methodName, PluginCall.class);
    } catch (NoSuchMethodException e) {
      // Not a method of this plugin: answered as unimplemented below.
    }
    if (metodo == null || !metodo.isAnnotationPresent(PluginMethod.class)) {
      call.reject(call.pluginId + "." + call.methodName + " não está implementado.", "UNIMPLEMENTED");
      return;
    }
    try {
      // Runs on the calling thread in this stub; Capacitor posts plugin calls to its own
      // background handler thread.
      metodo.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      Log.e(TAG, call.pluginId + "." + call.methodName, e.getCause());
      call.reject(String.valueOf(e.getCause().getMessage()));
    } catch (IllegalAccessException e) {
      call.reject(e.getMessage());
    }
  }

  void notifyListeners(Plugin plugin, String evento, JSObject dados) {
    String nome = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    for (String callbackId : ouvintes.getOrDefault(nome + "." + evento, List.of())) {
      send(new JSObject().put("callbackId", callbackId).put("pluginId", nome)
          .put("methodName", "addListener").put("success", true).put("data", dados));
    }
  }

  void answer(PluginCall call, JSObject resultado) {
    send(resultado.put("callbackId", call.callbackId).put("pluginId", call.pluginId)
        .put("methodName", call.methodName));
  }

  private void send(JSObject mensagem) {
    String js = "window.Capacitor.fromNative(" + mensagem + ")";
    principal.post(() -> webView.evaluateJavascript(js, null));
  }
}
