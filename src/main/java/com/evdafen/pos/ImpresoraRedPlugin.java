package com.evdafen.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plugin nativo: manda el papel a la impresora térmica que se pida: la
 * integrada del aparato (Sunmi, USB o un puerto del kernel) o una de red por IP.
 */
@CapacitorPlugin(name = "ImpresoraRed")
public class ImpresoraRedPlugin extends Plugin {

  /** Acción del broadcast con la respuesta al permiso USB. */
  private static final String PERMISO_USB = "com.evdafen.pos.PERMISO_USB";

  /**
   * Fabricantes de impresoras térmicas (vendor id USB). No son exclusivas: el
   * descubrimiento por clase USB (7) agarra las que no estén en esta lista.
   */
  private static final int[] MARCAS_TERMICAS = {
      0x0FE6, 0x04B8, 0x1504, 0x0519, 0x28E9, 0x0483, 0x0416,
      0x067B, 0x0DD4, 0x154F
  };

  /**
   * Carpetas donde Android pone las impresoras que dependen del kernel; se
   * reconocen por el nombre del archivo.
   */
  private static final String[] PUERTOS = { "/dev/usb", "/dev" };

  /** Una cola sola: los papeles tienen que salir uno por uno, no mezclados. */
  private final ExecutorService envios = Executors.newSingleThreadExecutor();

  /**
   * Busca impresoras: por red (port scan) y las integradas del aparato (Sunmi,
   * USB y puertos). `esperaMs` (default 500, entre 100 y 2000) es la espera por
   * cada IP; el barrido entero dura a lo más 8 segundos.
   */
  @PluginMethod
  public void buscar(PluginCall call) {
    final int puerto = call.getInt("puerto", 9100);
    // Clamped to 100–2000 ms per address: 50 becomes 100 and 5000 becomes 2000.
    final int espera = Math.max(100, Math.min(call.getInt("esperaMs", 500), 2000));

    // This runs on its own thread because the sweep can take up to 8 s and each Sunmi query can
    // wait 2.5 s for the bind. The call is resolved or rejected from this thread.
    new Thread(() -> {
      try {
        String ipPropia = ipPropia();

        JSObject res = new JSObject();
        res.put("ipPropia", ipPropia);

        // Las de RED: necesitan una IP propia de donde caer barriendo. Sin ella
        // no podemos adivinar la subred, y regresa lista vacía (no es error).
        JSArray arr = new JSArray();
        if (ipPropia != null) {
          List<String> ips = escanear(ipPropia, puerto, espera);
          for (String ip : ips) {
            JSObject o = new JSObject();
            o.put("ip", ip);
            o.put("puerto", puerto);
            arr.put(o);
          }
        }
        res.put("impresoras", arr);

        // Las INTEGRADAS: cosas físicas del aparato, no dependen de una IP.
        // Cada una lleva una llave que pasarle después a `enviar`.
        JSArray integradas = new JSArray();

        // On a non-Sunmi device detalle returns null at once without binding. On a Sunmi device,
        // detalle, columnas and diagnostico can each wait up to 2500 ms the first time.
        String sunmi = ImpresoraSunmi.detalle(getContext());
        if (sunmi != null) {
          JSObject o = new JSObject();
          o.put("llave", ImpresoraSunmi.LLAVE);
          o.put("tipo", "sunmi");
          o.put("detalle", sunmi);
          // El ancho del papel (32 columnas = 58mm, 48 = 80mm); si el servicio
          // no contestó simplemente no viene.
          int col = ImpresoraSunmi.columnas(getContext());
          if (col > 0) {
            o.put("columnas", col);
            // columnas only returns 0, 32 or 48, so reaching here with anything but 32 means 48
            // columns, which is 80mm.
            o.put("detalle", sunmi + " · " + (col == 32 ? "58mm" : "80mm"));
          }
          integradas.put(o);
        }
        for (JSObject u : impresorasUsb()) integradas.put(u);
        for (JSObject d : impresorasDePuerto()) integradas.put(d);
        res.put("integradas", integradas);

        // Para el diagnóstico: qué aparato es y qué ve.
        JSObject ap = new JSObject();
        ap.put("fabricante", Build.MANUFACTURER);
        ap.put("modelo", Build.MODEL);
        ap.put("android", Build.VERSION.RELEASE);
        ap.put("usbVistos", usbVistos());
        ap.put("puertos", puertosVistos());
        ap.put("sunmi", ImpresoraSunmi.diagnostico(getContext()));
        res.put("aparato", ap);

        call.resolve(res);
      } catch (Exception e) {
        call.reject("No se pudo buscar: " + e.getMessage());
      }
    }, "impresora-buscar").start();
  }

  /**
   * Manda la comanda al destino guardado. Devuelve "ok" y cuántos bytes se mandaron.
   *
   * <p>@param destino llave guardada al configurar: "sunmi:interna", "usb:VVVV:PPPP",
   * "dev:ruta" o un IP ("IP" o "IP:puerto") para las de red.</p>
   * <p>@param datosBase64 el papel ya armado (ESC/POS), en base64.</p>
   */
  @PluginMethod
  public void enviar(PluginCall call) {
    // La llave viene en "destino"; si no, se arma con "ip" y "puerto".
    String destino = call.getString("destino");
    if (destino == null || destino.isEmpty()) {
      String ip = call.getString("ip");
      if (ip != null) destino = ip + ":" + call.getInt("puerto", 9100);
    }
    final String objetivo = destino;
    // Tope de espera, entre 1 y 15 segundos (default 4).
    final int espera = Math.max(1000, Math.min(call.getInt("esperaMs", 4000), 15000));
    final String datos = call.getString("datosBase64");
    // Texto crudo (opcional): para la térmica integrada Sunmi, que lo imprime
    // con su propio motor en vez de los bytes.
    final String texto = call.getString("textoPlano");

    if (objetivo == null || objetivo.isEmpty() || datos == null) {
      call.reject("Falta la impresora o el papel");
      return;
    }

    // One thread takes the jobs in order. A send that blocks delays every send behind it, and a
    // USB permission wait can hold it for up to 60 s.
    envios.execute(() -> {
      try {
        byte[] payload = Base64.decode(datos, Base64.DEFAULT);

        // Any key without a known prefix is treated as a network address.
        if (objetivo.startsWith("sunmi:")) {
          ImpresoraSunmi.enviar(getContext(), payload, texto, espera);
        } else if (objetivo.startsWith("usb:")) {
          enviarUsb(objetivo, payload, espera);
        } else if (objetivo.startsWith("dev:")) {
          enviarPuerto(objetivo.substring(4), payload);
        } else {
          enviarRed(objetivo, payload, espera);
        }

        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("bytes", payload.length);
        call.resolve(r);
      } catch (SocketTimeoutException e) {
        call.reject("La impresora no contestó. ¿Está prendida y en la misma red?");
      } catch (ConnectException e) {
        call.reject("La impresora no aceptó la conexión. ¿Está prendida?");
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "No salió el papel");
      }
    });
  }

  /** Manda el papel a una de RED (destino "IP" o "IP:puerto", 9100 por omisión). */
  private static void enviarRed(String objetivo, byte[] payload, int espera) throws Exception {
    String ip = objetivo;
    int puerto = 9100;
    int dos = objetivo.lastIndexOf(':');
    if (dos > 0) {
      ip = objetivo.substring(0, dos);
      try { puerto = Integer.parseInt(objetivo.substring(dos + 1)); } catch (Exception ignore) {}
    }
    Socket s = new Socket();
    try {
      // Un timeout para conectarse y otro para cada escritura: así una
      // impresora que se amarra no deja la caja esperando.
      s.connect(new InetSocketAddress(ip, puerto), espera);
      s.setSoTimeout(espera);
      OutputStream os = s.getOutputStream();
      os.write(payload);
      os.flush();
    } finally {
      // Closed even when connect failed, so no socket is left open.
      try { s.close(); } catch (Exception ignore) {}
    }
  }

  // ---------- Impresoras USB ----------

  /** Servicio USB del aparato. */
  private UsbManager usb() {
    return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
  }

  /** ¿El aparato es de los que imprimen? Por fabricante conocido o por clase USB. */
  private static boolean esTermica(UsbDevice d) {
    // Known vendors are checked first. An unlisted device still counts if any interface has class
    // 7.
    for (int vid : MARCAS_TERMICAS) if (d.getVendorId() == vid) return true;
    // Clase 7 = Printer: el descubrimiento genérico, para las que no están en la lista.
    for (int i = 0; i < d.getInterfaceCount(); i++)
      if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
    return false;
  }

  /** Llave de una USB: su fabricante y producto. */
  private static String llaveUsb(UsbDevice d) {
    // Lowercase 4-digit hex: vendor 0x0FE6 with product 0x811E gives "usb:0fe6:811e". Two
    // identical printers get the same key.
    return String.format(Locale.US, "usb:%04x:%04x", d.getVendorId(), d.getProductId());
  }

  /** Las impresoras USB que ve el aparato. */
  private List<JSObject> impresorasUsb() {
    List<JSObject> out = new ArrayList<>();
    UsbManager m = usb();
    if (m == null) return out;
    for (UsbDevice d : m.getDeviceList().values()) {
      if (!esTermica(d)) continue;
      JSObject o = new JSObject();
      o.put("llave", llaveUsb(d));
      o.put("tipo", "usb");
      String nombre = null;
      // If reading the name throws, or it is blank, "USB" is shown instead.
      try { nombre = d.getProductName(); } catch (Exception ignore) {}
      o.put("detalle", (nombre != null && !nombre.trim().isEmpty()) ? nombre.trim() : "USB");
      out.add(o);
    }
    return out;
  }

  /** Las USB que ve el aparato: si hay alguna, el host USB funciona. */
  private String usbVistos() {
    UsbManager m = usb();
    if (m == null) return "";
    StringBuilder sb = new StringBuilder();
    for (UsbDevice d : m.getDeviceList().values()) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(String.format(Locale.US, "%04x:%04x", d.getVendorId(), d.getProductId()));
    }
    return sb.toString();
  }

  /**
   * Las impresoras que Android tiene como archivos (lp*, printer*, usblp*): no
   * dependen de Sunmi ni de drivers: o hay un archivo, o no lo hay.
   */
  private static List<File> archivosDeImpresora() {
    List<File> out = new ArrayList<>();
    for (String base : PUERTOS) {
      File carpeta = new File(base);
      // listFiles gives null for a missing or unreadable folder, and that folder is skipped.
      File[] hijos = carpeta.listFiles();
      if (hijos == null) continue;
      for (File f : hijos) {
        String n = f.getName();
        if (n.startsWith("lp") || n.startsWith("printer") || n.startsWith("usblp")) out.add(f);
      }
    }
    return out;
  }

  private static List<JSObject> impresorasDePuerto() {
    List<JSObject> out = new ArrayList<>();
    for (File f : archivosDeImpresora()) {
      // Unwritable files are left out of the search, but puertosVistos still lists them with "·x".
      if (!f.canWrite()) continue; // lo vemos pero no se le puede escribir
      JSObject o = new JSObject();
      o.put("llave", "dev:" + f.getAbsolutePath());
      o.put("tipo", "puerto");
      o.put("detalle", f.getAbsolutePath());
      out.add(o);
    }
    return out;
  }

  /** Qué puertos vio, con su nombre — para el diagnóstico. "x" = sin permiso. */
  private static String puertosVistos() {
    StringBuilder sb = new StringBuilder();
    // archivosDeImpresora builds a new list each call, so adding serial ports here affects no
    // other caller.
    List<File> archivos = archivosDeImpresora();
    // También los puertos seriales.
    File dev = new File("/dev");
    File[] hijos = dev.listFiles();
    if (hijos != null) {
      for (File f : hijos) {
        String n = f.getName();
        // Serial ports such as "ttyS0" or "ttyUSB1" only appear in the diagnostic. They are never
        // offered as a "dev:" key.
        if (n.matches("ttyS\\d+|ttyUSB\\d+|ttyACM\\d+")) archivos.add(f);
      }
    }
    for (File f : archivos) {
      if (sb.length() > 0) sb.append(", ");
      // Example output: "lp0, ttyS1·x", where ttyS1 has no write permission.
      sb.append(f.getName()).append(f.canWrite() ? "" : "·x");
    }
    return sb.toString();
  }

  /** Mando los bytes a un archivo del kernel (/dev/lp0 y demás). */
  private static void enviarPuerto(String ruta, byte[] payload) throws Exception {
    // The path must exactly match a printer file found right now. Any other "dev:" path is
    // refused, and so is one unplugged since the search.
    if (!esPuertoDeImpresora(ruta)) {
      throw new Exception("La impresora del puerto no está conectada");
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(ruta);
      out.write(payload);
      out.flush();
    } finally {
      try { if (out != null) out.close(); } catch (Exception ignore) {}
    }
  }

  /** ¿La ruta es uno de los archivos de impresora que se ven en las carpetas de puertos? */
  private static boolean esPuertoDeImpresora(String ruta) {
    if (ruta == null || ruta.isEmpty()) return false;
    for (File f : archivosDeImpresora()) {
      if (f.getAbsolutePath().equals(ruta)) return true;
    }
    return false;
  }

  /** Busca la USB conectada por su llave. */
  private UsbDevice buscarUsb(String llave) {
    UsbManager m = usb();
    if (m == null) return null;
    for (UsbDevice d : m.getDeviceList().values()) {
      // The comparison ignores case, so a stored key in uppercase hex still matches. With two
      // identical printers the first one listed wins.
      if (llaveUsb(d).equalsIgnoreCase(llave)) return d;
    }
    return null;
  }

  /** Pide el permiso USB del sistema si no lo tiene y espera la respuesta
   *  hasta 60 segundos. */
  private boolean pedirPermiso(UsbManager m, UsbDevice d) throws InterruptedException {
    // If permission is already granted, no dialog is shown.
    if (m.hasPermission(d)) return true;

    final CountDownLatch respuesta = new CountDownLatch(1);
    final boolean[] dio = { false };
    BroadcastReceiver rx = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        if (PERMISO_USB.equals(i.getAction())) {
          dio[0] = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
          respuesta.countDown();
        }
      }
    };
    Context ctx = getContext();
    // The receiver is registered before requestPermission so the reply cannot arrive unheard.
    // NOT_EXPORTED plus setPackage keep the broadcast inside the app.
    ContextCompat.registerReceiver(ctx, rx, new IntentFilter(PERMISO_USB),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    try {
      Intent i = new Intent(PERMISO_USB).setPackage(ctx.getPackageName());
      PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i,
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      m.requestPermission(d, pi);
      // The await result is ignored. After 60 s without a reply, dio stays false and only
      // hasPermission decides.
      respuesta.await(60, TimeUnit.SECONDS);
    } finally {
      // The receiver is unregistered even after a timeout or interrupt, so none is left
      // registered.
      try { ctx.unregisterReceiver(rx); } catch (Exception ignore) {}
    }
    // Si el broadcast no avisó, se vuelve a revisar hasPermission.
    return dio[0] || m.hasPermission(d);
  }

  /**
   * Empuja los bytes a la USB por el primer endpoint de salida bulk que tenga;
   * si no tiene ninguno, se avisa.
   */
  private void enviarUsb(String llave, byte[] payload, int espera) throws Exception {
    UsbManager m = usb();
    UsbDevice d = buscarUsb(llave);
    if (m == null || d == null) {
      throw new Exception("La impresora USB no está conectada");
    }
    if (!pedirPermiso(m, d)) {
      throw new Exception(
          "Falta dar permiso a la impresora: vuelve a intentar y toca Aceptar");
    }

    // El canal de salida: la primera interfaz que tenga un endpoint bulk de salida.
    UsbInterface iface = null;
    UsbEndpoint salida = null;
    // The outer loop stops as soon as an endpoint is found, so the first matching interface wins.
    for (int i = 0; i < d.getInterfaceCount() && salida == null; i++) {
      UsbInterface cand = d.getInterface(i);
      for (int e = 0; e < cand.getEndpointCount(); e++) {
        UsbEndpoint ep = cand.getEndpoint(e);
        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
            && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
          iface = cand;
          salida = ep;
          break;
        }
      }
    }
    if (salida == null) {
      throw new Exception("La impresora USB no tiene por dónde recibir el papel");
    }

    UsbDeviceConnection conn = m.openDevice(d);
    if (conn == null) {
      throw new Exception("No se pudo abrir la impresora USB");
    }
    boolean tomada = false;
    try {
      // force = true detaches any kernel driver holding the interface.
      if (!conn.claimInterface(iface, true)) {
        throw new Exception("La impresora USB está ocupada");
      }
      // The interface is released in finally only if it was actually claimed.
      tomada = true;
      // A trozos del tamaño del paquete del canal (mínimo 64 bytes).
      int pieza = Math.max(64, salida.getMaxPacketSize());
      for (int pos = 0; pos < payload.length; pos += pieza) {
        int libre = Math.min(pieza, payload.length - pos);
        int sent = conn.bulkTransfer(salida, payload, pos, libre, espera);
        // Only a negative count is treated as a failure.
        if (sent < 0) {
          throw new Exception("La impresora USB no recibió el papel");
        }
      }
    } finally {
      if (tomada) {
        try { conn.releaseInterface(iface); } catch (Exception ignore) {}
      }
      try { conn.close(); } catch (Exception ignore) {}
    }
  }

  /**
   * El IP del WiFi o cable del aparato. Cae a otra interfaz con IP privada solo
   * como último recurso.
   */
  private static String ipPropia() throws Exception {
    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
    if (ifaces == null) return null;
    String respaldo = null;
    for (NetworkInterface ni : Collections.list(ifaces)) {
      if (!ni.isUp() || ni.isLoopback()) continue;
      String nombre = ni.getName() == null ? "" : ni.getName().toLowerCase();
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        // Only private IPv4 addresses count (10.x, 172.16–31.x, 192.168.x).
        if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
        String ip = a.getHostAddress();
        // WiFi o cable: esos sí traen la impresora de red al lado.
        if (nombre.startsWith("wlan") || nombre.startsWith("eth")) return ip;
        if (respaldo == null) respaldo = ip;
      }
    }
    return respaldo;
  }

  /** Barre la /24 y regresa los IPs que le abrieron el puerto. */
  private static List<String> escanear(String miIp, int puerto, int timeoutMs) throws Exception {
    int ultimoPunto = miIp.lastIndexOf('.');
    final String prefijo = miIp.substring(0, ultimoPunto + 1);
    // Synchronized because up to 64 threads add to it at once.
    final List<String> encontradas = Collections.synchronizedList(new ArrayList<>());

    // With 64 threads, 253 hosts need 4 rounds. At 2000 ms each that is 8 s, the cap below; at 500
    // ms it is about 2 s.
    ExecutorService pool = Executors.newFixedThreadPool(64);
    try {
      for (int i = 1; i <= 254; i++) {
        final String ip = prefijo + i;
        if (ip.equals(miIp)) continue; // no me busco a mí mismo
        pool.execute(() -> {
          Socket s = new Socket();
          try {
            s.connect(new InetSocketAddress(ip, puerto), timeoutMs);
            encontradas.add(ip);
          } catch (Exception ignore) {
            // No responde: no se cuenta.
          } finally {
            try { s.close(); } catch (Exception ignore) {}
          }
        });
      }
      pool.shutdown();
      // Hasta que termine o se acaben 8 segundos.
      pool.awaitTermination(8, TimeUnit.SECONDS);
    } finally {
      // This runs in finally so no scan thread is left queued if the wait is interrupted.
      pool.shutdownNow();
    }

    // Orden lógico: .5 antes que .200.
    List<String> ordenadas = new ArrayList<>(encontradas);
    // Sorted by the number in the last octet, because a string sort would put ".200" before ".5".
    // All addresses share the prefix, so this orders them fully.
    Collections.sort(ordenadas, (a, b) -> Integer.compare(ultimo(a), ultimo(b)));
    return ordenadas;
  }

  private static int ultimo(String ip) {
    // A last part that doesn't parse counts as 0 and sorts first.
    try { return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1)); }
    catch (Exception e) { return 0; }
  }
}
