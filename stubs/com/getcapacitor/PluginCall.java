/* Stand-in for Capacitor's PluginCall: the page's options, and the one answer that goes back. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  private final Bridge bridge;
  final String pluginId;
  final String methodName;
  final String callbackId;
  private final JSONObject data;

  PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSONObject data) {
    this.bridge = bridge;
    this.pluginId = pluginId;
    this.methodName = methodName;
    this.callbackId = callbackId;
    this.data = data;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  /** The option when it is a string, else the default. */
  public String getString(String key, String defaultValue) {
    Object valor = data.opt(key);
    return valor instanceof String ? (String) valor : defaultValue;
  }

  /** The option when it is an array, else null. */
  public JSArray getArray(String key) {
    JSONArray valor = data.optJSONArray(key);
    try {
      return valor == null ? null : new JSArray(valor.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    bridge.answer(this, new JSObject().put("success", true).put("data", data));
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, String code) {
    JSObject erro = new JSObject().put("message", message);
    if (code != null) erro.put("code", code);
    bridge.answer(this, new JSObject().put("success", false).put("error", erro));
  }
}
