/*
 * Tests the plugin against kernel printer files. Before each test it creates two empty files under
 * /dev/usb, which the test environment mounts as a tmpfs. It then calls buscar and enviar through
 * Pagina and checks the replies and the file contents. Only lp0 should be offered as a printer;
 * hiddev0 is there to show that other device files are left out. The after hook deletes both
 * files, so each test starts from empty files.
 */
package com.evdafen.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 4 y 7: impresoras del kernel, archivos en el tmpfs que la prueba tiene en /dev/usb. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PuertoTest {

  private final File lp0 = new File("/dev/usb/lp0");
  private final File otro = new File("/dev/usb/hiddev0");

  @Before
  public void conectar() throws Exception {
    // createNewFile returns false when the file already exists, so a file left over from an
    // earlier run fails the setup instead of keeping stale bytes.
    assertTrue(lp0.createNewFile());
    assertTrue(otro.createNewFile());
  }

  @After
  public void desconectar() {
    lp0.delete();
    otro.delete();
  }

  /** La única integrada de /dev/usb que dio buscar, o null. */
  private static JSONObject deDevUsb(JSONObject d) throws Exception {
    JSONObject puerto = null;
    for (JSONObject o : Pagina.integradas(d, "puerto")) {
      if (o.getString("llave").startsWith("dev:/dev/usb/")) {
        // Fails if buscar reports more than one /dev/usb port, so the helper returns exactly one
        // port or null.
        assertEquals(null, puerto);
        puerto = o;
      }
    }
    return puerto;
  }

  @Test
  public void buscarListaLosArchivosDeImpresora() throws Exception {
    JSONObject d = Pagina.datos(new Pagina().llamar("buscar", new JSONObject().put("esperaMs", 100)));

    JSONObject puerto = deDevUsb(d);
    assertEquals("dev:/dev/usb/lp0", puerto.getString("llave"));
    assertEquals("puerto", puerto.getString("tipo"));
    assertEquals("/dev/usb/lp0", puerto.getString("detalle"));
    assertTrue(d.getJSONObject("aparato").getString("puertos").contains("lp0"));

    // Sin permiso de escritura: no se ofrece, y el diagnóstico la marca "·x".
    Pagina.sistema("mount", "-o", "remount,ro", "/dev/usb");
    // Remounting rw in finally keeps the tmpfs writable for later tests even when buscar throws.
    try {
      d = Pagina.datos(new Pagina().llamar("buscar", new JSONObject().put("esperaMs", 100)));
    } finally {
      Pagina.sistema("mount", "-o", "remount,rw", "/dev/usb");
    }
    assertEquals(null, deDevUsb(d));
    assertTrue(d.getJSONObject("aparato").getString("puertos").contains("lp0·x"));
  }

  @Test
  public void enviarEscribeEnElArchivoDeImpresora() throws Exception {
    byte[] papel = { 0x1B, 0x40, 'T', 'i', 'c', 'k', 'e', 't', 0x0A };
    String datos = Base64.getEncoder().encodeToString(papel);
    Pagina pagina = new Pagina();

    JSONObject d = Pagina.datos(pagina.llamar("enviar",
        new JSONObject().put("destino", "dev:/dev/usb/lp0").put("datosBase64", datos)));
    assertEquals(papel.length, d.getInt("bytes"));
    assertArrayEquals(papel, Files.readAllBytes(lp0.toPath()));

    JSONObject r = pagina.llamar("enviar",
        new JSONObject().put("destino", "dev:/dev/usb/hiddev0").put("datosBase64", datos));
    assertEquals("La impresora del puerto no está conectada", Pagina.error(r));
    // hiddev0 must stay empty, because the rejection comes before any byte is written.
    assertEquals(0, otro.length());
  }
}
