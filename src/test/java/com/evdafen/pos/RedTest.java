/*
 * Tests network printing against real sockets inside the test network. The device's own address
 * and the printer address come from the red.ipPropia and red.ipImpresora system properties. Each
 * test binds server sockets to the printer address to act as the printer, calls buscar or enviar
 * through Pagina, and checks either the discovery list or the exact bytes the socket received.
 * Link state is changed with system commands and restored in finally blocks.
 */
package com.evdafen.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2 y 6: impresoras de red, dentro de la red de prueba que arma scripts/red/bin/java. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class RedTest {

  private static final String IP_PROPIA = System.getProperty("red.ipPropia");
  private static final String IP_IMPRESORA = System.getProperty("red.ipImpresora");
  private static final byte[] PAPEL = { 0x1B, 0x40, 'H', 'o', 'l', 'a', 0x0A, 0x1D, 0x56, 0x00 };

  private static ServerSocket impresora(int puerto) throws Exception {
    ServerSocket s = new ServerSocket(puerto, 10, InetAddress.getByName(IP_IMPRESORA));
    // The five-second accept timeout makes recibido throw instead of hanging when the plugin never
    // connects.
    s.setSoTimeout(5000);
    return s;
  }

  /** Lo que la impresora recibió en una conexión, hasta que el plugin la cierra. */
  private static byte[] recibido(ServerSocket impresora) throws Exception {
    try (Socket s = impresora.accept(); InputStream in = s.getInputStream()) {
      // readAllBytes returns only at end of stream, so this also proves the plugin closed the
      // connection after sending.
      return in.readAllBytes();
    }
  }

  private static JSONObject papel() throws Exception {
    return new JSONObject().put("datosBase64", Base64.getEncoder().encodeToString(PAPEL));
  }

  @Test
  public void buscarEncuentraLaImpresoraDeLaSubred() throws Exception {
    // Port 0 lets the system choose a free port, which is then passed to buscar so the scan probes
    // it.
    try (ServerSocket impresora = impresora(0)) {
      int puerto = impresora.getLocalPort();
      JSONObject d = Pagina.datos(new Pagina().llamar("buscar",
          new JSONObject().put("puerto", puerto).put("esperaMs", 100)));

      assertEquals(IP_PROPIA, d.getString("ipPropia"));
      JSONArray lista = d.getJSONArray("impresoras");
      assertEquals(1, lista.length());
      assertEquals(IP_IMPRESORA, lista.getJSONObject(0).getString("ip"));
      assertEquals(puerto, lista.getJSONObject(0).getInt("puerto"));
    }
  }

  @Test
  public void buscarSinIpPrivadaDaListaVacia() throws Exception {
    // With eth0 down the device has no private address, so buscar must leave out ipPropia and find
    // nothing, even though a socket is listening.
    Pagina.sistema("ip", "link", "set", "eth0", "down");
    try (ServerSocket impresora = impresora(0)) {
      JSONObject d = Pagina.datos(new Pagina().llamar("buscar",
          new JSONObject().put("puerto", impresora.getLocalPort()).put("esperaMs", 100)));
      assertFalse(d.has("ipPropia"));
      assertEquals(0, d.getJSONArray("impresoras").length());
    } finally {
      Pagina.sistema("ip", "link", "set", "eth0", "up");
    }
  }

  @Test
  public void enviarMandaLosBytesPorIpYPuerto() throws Exception {
    // The socket on 9100 is only reached by a destination with no port, which shows 9100 is the
    // default.
    try (ServerSocket impresora = impresora(0); ServerSocket en9100 = impresora(9100)) {
      Pagina pagina = new Pagina();
      int puerto = impresora.getLocalPort();

      JSONObject d = Pagina.datos(pagina.llamar("enviar",
          papel().put("destino", IP_IMPRESORA + ":" + puerto)));
      assertEquals(true, d.getBoolean("ok"));
      assertEquals(PAPEL.length, d.getInt("bytes"));
      assertArrayEquals(PAPEL, recibido(impresora));

      // Sin destino: se arma con "ip" y "puerto".
      Pagina.datos(pagina.llamar("enviar", papel().put("ip", IP_IMPRESORA).put("puerto", puerto)));
      assertArrayEquals(PAPEL, recibido(impresora));

      // Solo el IP: puerto 9100.
      Pagina.datos(pagina.llamar("enviar", papel().put("destino", IP_IMPRESORA)));
      assertArrayEquals(PAPEL, recibido(en9100));
    }
  }

  @Test
  public void enviarSinNadieEscuchandoSeRechaza() throws Exception {
    int cerrado;
    // Opening and then closing a socket gives a port that was just free and now has no listener,
    // so the connection is refused.
    try (ServerSocket s = impresora(0)) {
      cerrado = s.getLocalPort();
    }
    JSONObject r = new Pagina().llamar("enviar", papel().put("destino", IP_IMPRESORA + ":" + cerrado));
    assertEquals("La impresora no aceptó la conexión. ¿Está prendida?", Pagina.error(r));
  }
}
