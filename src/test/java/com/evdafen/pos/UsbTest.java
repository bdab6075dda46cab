/*
 * Tests USB printing on devices built from Robolectric's USB shadows and registered with
 * ShadowUsbManager, all added without permission. buscar should list the vendor-class and
 * printer-class devices and only note the others in usbVistos. enviar should ask for permission,
 * wait for the system's answer, and write in chunks through ShadowConexionUsb. The permission
 * answer is played by a Runnable that Pagina runs on each polling pass.
 */
package com.evdafen.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;

/** Jobs 3 y 7: impresoras USB, aparatos armados sobre las sombras USB de Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowServiceWorkerController.class, ShadowConexionUsb.class })
public class UsbTest {

  private Application app;
  private ShadowUsbManager usb;

  @Before
  public void preparar() {
    app = RuntimeEnvironment.getApplication();
    usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    // The chunk list is static, so it is cleared here to keep chunks from earlier tests out of the
    // counts.
    ShadowConexionUsb.trozos.clear();
  }

  /** Un aparato USB con una interfaz de la clase dada: un endpoint bulk de entrada y uno de salida. */
  private static UsbDevice aparato(int numero, int vid, int pid, int clase, String producto) {
    // Interface 0 of the given class. Endpoint 0x81 has the high bit set, which marks it IN, and
    // 0x02 is OUT; both are bulk with 64-byte packets.
    UsbInterface iface = new UsbInterface(0, 0, null, clase, 0, 0);
    iface.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
    UsbConfiguration conf = new UsbConfiguration(1, null, 0, 0);
    conf.setInterfaces(new Parcelable[] { iface });
    return new UsbDevice.Builder("/dev/bus/usb/001/00" + numero, vid, pid, 0, 0, 0, null, producto,
        "1.0", new UsbConfiguration[] { conf }, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String paquete) {
            return "";
          }
        });
  }

  /** Hace de sistema: cuando la app pide el permiso, lo da o lo niega con el broadcast. */
  private Runnable contestarPermiso(UsbDevice d, boolean dar) {
    // The one-element array lets the lambda remember that it already answered, so the broadcast
    // goes out once across many polling passes.
    boolean[] contestado = { false };
    return () -> {
      for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
        // It waits until the plugin has registered a receiver for the permission action, so the
        // broadcast cannot arrive before anyone is listening.
        if (!contestado[0] && w.intentFilter.hasAction("com.evdafen.pos.PERMISO_USB")) {
          contestado[0] = true;
          // Permission is set in the manager before the broadcast, so a later permission check
          // sees the same answer.
          usb.addOrUpdateUsbDevice(d, dar);
          // setPackage makes this an explicit broadcast to this app.
          app.sendBroadcast(new Intent("com.evdafen.pos.PERMISO_USB").setPackage(app.getPackageName())
              .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, dar));
          return;
        }
      }
    };
  }

  @Test
  public void buscarListaLasImpresorasUsb() throws Exception {
    usb.addOrUpdateUsbDevice(aparato(1, 0x0FE6, 0x811E, 255, "Termica 58"), false);
    // A device with a null product name is expected to be listed as USB.
    usb.addOrUpdateUsbDevice(aparato(2, 0x1234, 0x0001, UsbConstants.USB_CLASS_PRINTER, null), false);
    usb.addOrUpdateUsbDevice(aparato(3, 0x046D, 0xC077, UsbConstants.USB_CLASS_HID, "Mouse"), false);

    JSONObject d = Pagina.datos(new Pagina().llamar("buscar", new JSONObject().put("esperaMs", 100)));

    StringBuilder usbs = new StringBuilder();
    for (JSONObject o : Pagina.integradas(d, "usb")) {
      usbs.append(o.getString("llave")).append('=').append(o.getString("detalle")).append(';');
    }
    String lista = usbs.toString();
    // Two entries mean the HID mouse was kept out of the list, though its ids still appear in
    // usbVistos.
    assertEquals(2, lista.split(";").length);
    assertTrue(lista, lista.contains("usb:0fe6:811e=Termica 58;"));
    assertTrue(lista, lista.contains("usb:1234:0001=USB;"));
    assertTrue(d.getJSONObject("aparato").getString("usbVistos").contains("046d:c077"));
  }

  @Test
  public void enviarPidePermisoYMandaATrozos() throws Exception {
    UsbDevice termica = aparato(1, 0x0FE6, 0x811E, 255, "Termica 58");
    usb.addOrUpdateUsbDevice(termica, false);
    // 150 bytes over 64-byte packets split into 64, 64 and 22, so there are three chunks and the
    // first is full.
    byte[] papel = new byte[150];
    for (int i = 0; i < papel.length; i++) papel[i] = (byte) i;

    JSONObject d = Pagina.datos(new Pagina().llamar("enviar", new JSONObject()
        .put("destino", "usb:0fe6:811e")
        .put("datosBase64", Base64.getEncoder().encodeToString(papel)),
        contestarPermiso(termica, true)));

    assertEquals(papel.length, d.getInt("bytes"));
    assertEquals(3, ShadowConexionUsb.trozos.size());
    assertEquals(64, ShadowConexionUsb.trozos.get(0).length);
    ByteArrayOutputStream salio = new ByteArrayOutputStream();
    for (byte[] t : ShadowConexionUsb.trozos) salio.write(t);
    assertArrayEquals(papel, salio.toByteArray());
  }

  @Test
  public void enviarSinImpresoraOSinPermisoSeRechaza() throws Exception {
    UsbDevice termica = aparato(1, 0x0FE6, 0x811E, 255, "Termica 58");
    usb.addOrUpdateUsbDevice(termica, false);
    Pagina pagina = new Pagina();
    // The same papel object is reused, and put replaces destino, so the second call sends the same
    // data to the connected device.
    JSONObject papel = new JSONObject().put("datosBase64", "G0A=");

    assertEquals("La impresora USB no está conectada", Pagina.error(
        pagina.llamar("enviar", papel.put("destino", "usb:0fe6:9999"))));
    assertEquals("Falta dar permiso a la impresora: vuelve a intentar y toca Aceptar", Pagina.error(
        pagina.llamar("enviar", papel.put("destino", "usb:0fe6:811e"), contestarPermiso(termica, false))));
    // Neither rejection may write any chunk.
    assertEquals(0, ShadowConexionUsb.trozos.size());
  }
}
