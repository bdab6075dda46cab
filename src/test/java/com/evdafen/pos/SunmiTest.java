/*
 * Tests printing on the built-in Sunmi kiosk printer. Before each test the manufacturer is set to
 * SUNMI, and Robolectric answers binds to InnerPrinterManager.SERVICIO with a
 * ServicioImpresoraKiosko binder. Tests call enviar and buscar through Pagina, then read what the
 * binder recorded with sacarImpreso, which also empties it. After each test every bound connection
 * is told the service disconnected, so the plugin binds again in the next test.
 */
package com.evdafen.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.ServicioImpresoraKiosko;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 5 y 7: la impresora integrada del kiosko Sunmi, por el servicio del aparato. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class SunmiTest {

  private static final byte[] RAW = { 0x1B, 0x40, 'C', 'a', 'j', 'a', 0x0A };
  /**
   * Every successful print is expected to end with three line feeds followed by one cut marker.
   */
  private static final String FIN = "\n\n\n" + ServicioImpresoraKiosko.CORTE;
  /**
   * Model T2mini with paper code 1, which buscar is expected to report as 58mm with 32 columns.
   */
  private final ServicioImpresoraKiosko kiosko = new ServicioImpresoraKiosko("T2mini", 1);
  private ShadowApplication sistema;

  @Before
  public void prenderKiosko() {
    ShadowBuild.setManufacturer("SUNMI");
    sistema = shadowOf(RuntimeEnvironment.getApplication());
    sistema.setComponentNameAndServiceForBindService(InnerPrinterManager.SERVICIO, kiosko);
  }

  /** El servicio se cae: así la siguiente prueba se enlaza de nuevo, sea cual sea el orden. */
  @After
  public void apagarKiosko() {
    for (ServiceConnection c : sistema.getBoundServiceConnections()) {
      c.onServiceDisconnected(InnerPrinterManager.SERVICIO);
    }
  }

  /**
   * With no text, the RAW bytes are sent. With text, datosBase64 holds a single zero byte and the
   * test expects only the text to be printed, so textoPlano wins over the raw data.
   */
  private static JSONObject papel(String texto) throws Exception {
    return new JSONObject().put("destino", "sunmi:interna").put("textoPlano", texto)
        .put("datosBase64", Base64.getEncoder().encodeToString(texto == null ? RAW : new byte[1]));
  }

  private String impreso() {
    return new String(kiosko.sacarImpreso(), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void enviarImprimeBytesOTextoConAvanceYCorte() throws Exception {
    Pagina pagina = new Pagina();

    JSONObject d = Pagina.datos(pagina.llamar("enviar", papel(null)));
    assertEquals(RAW.length, d.getInt("bytes"));
    assertEquals(new String(RAW, StandardCharsets.ISO_8859_1) + FIN, impreso());

    Pagina.datos(pagina.llamar("enviar", papel("Total 10.00")));
    assertEquals("Total 10.00" + FIN, impreso());
  }

  @Test
  public void buscarListaLaDelKiosko() throws Exception {
    JSONObject d = Pagina.datos(new Pagina().llamar("buscar", new JSONObject().put("esperaMs", 100)));

    List<JSONObject> kioskos = Pagina.integradas(d, "sunmi");
    assertEquals(1, kioskos.size());
    JSONObject sunmi = kioskos.get(0);
    assertEquals("sunmi:interna", sunmi.getString("llave"));
    assertEquals("sunmi", sunmi.getString("tipo"));
    assertEquals("Sunmi T2mini · 58mm", sunmi.getString("detalle"));
    assertEquals(32, sunmi.getInt("columnas"));
    assertEquals("impresora T2mini estado 1", d.getJSONObject("aparato").getString("sunmi"));
  }

  @Test
  public void sinPapelSeRechazaSinImprimir() throws Exception {
    // The test expects state 4 to be rejected as out of paper, with nothing reaching the binder.
    kiosko.setEstado(4);
    JSONObject r = new Pagina().llamar("enviar", papel(null));
    assertEquals("Se acabó el papel de la impresora del kiosko", Pagina.error(r));
    assertEquals("", impreso());
  }

  @Test
  public void fueraDeUnSunmiNoHayImpresoraDelKiosko() throws Exception {
    // The manufacturer is changed after setup, so the bind registration stays in place and only
    // the manufacturer differs from the other tests.
    ShadowBuild.setManufacturer("Google");
    Pagina pagina = new Pagina();

    assertEquals("No se pudo conectar con la impresora del kiosko",
        Pagina.error(pagina.llamar("enviar", papel(null))));
    JSONObject d = Pagina.datos(pagina.llamar("buscar", new JSONObject().put("esperaMs", 100)));
    assertEquals(0, Pagina.integradas(d, "sunmi").size());
    assertFalse(d.getJSONObject("aparato").has("sunmi"));
  }
}
