package com.evdafen.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Hace la parte de la página web: arranca MainActivity con su bridge, manda al
 * `androidBridge` el mismo mensaje que manda el bridge de la página y lee la
 * respuesta que el bridge le devuelve al WebView.
 */
final class Pagina {

  final Bridge bridge;
  private final WebView webView;
  private int llamadas;

  Pagina() {
    PackageInfo webViewInstalado = new PackageInfo();
    webViewInstalado.packageName = "com.android.webview";
    webViewInstalado.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewInstalado);
    MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = actividad.getBridge();
    webView = bridge.getWebView();
  }

  /** Llama un método del plugin ImpresoraRed y espera su respuesta (hasta 20 s). */
  JSONObject llamar(String metodo, JSONObject opciones) throws Exception {
    return llamar(metodo, opciones, () -> {});
  }

  /** Igual, y corre {@code mientras} en cada vuelta de la espera (para hacer de sistema). */
  JSONObject llamar(String metodo, JSONObject opciones, Runnable mientras) throws Exception {
    String id = "prueba" + (++llamadas);
    JSONObject mensaje = new JSONObject()
        .put("type", "message")
        .put("callbackId", id)
        .put("pluginId", "ImpresoraRed")
        .put("methodName", metodo)
        .put("options", opciones);
    MessageHandler androidBridge =
        (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    androidBridge.postMessage(mensaje.toString());

    String prefijo = "window.Capacitor.fromNative(";
    long fin = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < fin) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefijo) && js.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSONObject(js.substring(prefijo.length(), js.length() - 1));
      }
      mientras.run();
      Thread.sleep(5);
    }
    throw new AssertionError("El bridge no contestó " + metodo);
  }

  /** Corre un comando del sistema dentro de la red y el montaje de prueba (scripts/red/bin/java). */
  static void sistema(String... comando) throws Exception {
    if (new ProcessBuilder(comando).inheritIO().start().waitFor() != 0) {
      throw new AssertionError("Falló " + String.join(" ", comando));
    }
  }

  /** Los datos de una respuesta buena; si vino un error, la prueba falla con su mensaje. */
  static JSONObject datos(JSONObject respuesta) throws Exception {
    if (!respuesta.optBoolean("success")) {
      throw new AssertionError("Rechazada: " + respuesta.optJSONObject("error"));
    }
    return respuesta.getJSONObject("data");
  }

  /** Las impresoras integradas de un tipo ("sunmi", "usb", "puerto") que dio buscar. */
  static List<JSONObject> integradas(JSONObject datos, String tipo) throws Exception {
    JSONArray todas = datos.getJSONArray("integradas");
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < todas.length(); i++) {
      if (tipo.equals(todas.getJSONObject(i).getString("tipo"))) out.add(todas.getJSONObject(i));
    }
    return out;
  }

  /** El mensaje de una respuesta rechazada. */
  static String error(JSONObject respuesta) throws Exception {
    if (respuesta.optBoolean("success")) {
      throw new AssertionError("Se esperaba un rechazo: " + respuesta);
    }
    return respuesta.getJSONObject("error").getString("message");
  }
}
