/*
 * Starts MainActivity through Pagina under Robolectric. It checks that the ImpresoraRed plugin is
 * on the Capacitor bridge and that the plugin answers an empty enviar call with a rejection.
 */
package com.evdafen.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: la app arranca con el plugin de la impresora en su bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

  @Test
  public void arrancaConElPluginEnElBridge() throws Exception {
    Pagina pagina = new Pagina();
    assertNotNull(pagina.bridge.getPlugin("ImpresoraRed"));

    // The empty options carry neither a destination nor data, so the plugin must reject the call.
    JSONObject r = pagina.llamar("enviar", new JSONObject());
    assertEquals("Falta la impresora o el papel", Pagina.error(r));
  }
}
