package com.evdafen.pos;

import android.content.Context;
import android.os.Build;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Imprime por la térmica integrada del kiosko Sunmi con el servicio de
 * impresión del propio aparato, no con bytes por el puerto 9100.
 */
final class ImpresoraSunmi {

  /** La llave con la que esta impresora aparece en la búsqueda. */
  static final String LLAVE = "sunmi:interna";

  /**
   * Volatile so the unlocked fast path sees what onConnected and onDisconnected write from other
   * threads.
   */
  private static volatile SunmiPrinterService servicio;
  private static volatile CountDownLatch conectando;

  private ImpresoraSunmi() {}

  /** ¿Estamos sobre un aparato Sunmi? (Revisión barata antes del bind.) */
  static boolean esSunmi() {
    return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * El servicio conectado, o null si no hay (no es Sunmi, el sistema no lo dejó
   * enlazarse o no contestó a tiempo). Intenta enlazarse la primera vez y espera
   * como mucho {@code esperaMs} a que onConnected dispare.
   */
  static SunmiPrinterService servicio(Context ctx, long esperaMs) {
    // This fast path takes no lock once the service is connected.
    SunmiPrinterService actual = servicio;
    if (actual != null) return actual;
    if (!esSunmi()) return null;

    CountDownLatch pendiente;
    synchronized (ImpresoraSunmi.class) {
      // Checked again under the lock, because another thread may have connected since the first
      // read.
      if (servicio != null) return servicio;
      // Only one bind is in flight at a time. Concurrent callers all wait on the same latch.
      if (conectando == null) {
        final CountDownLatch listo = new CountDownLatch(1);
        conectando = listo;
        try {
          boolean ok = InnerPrinterManager.getInstance().bindService(
              ctx.getApplicationContext(),
              new InnerPrinterCallback() {
                @Override protected void onConnected(SunmiPrinterService nuevo) {
                  servicio = nuevo;
                  // The latch is only released on connect. If the bind never connects, waiters
                  // wait out their esperaMs and get null.
                  listo.countDown();
                }
                @Override protected void onDisconnected() {
                  servicio = null;
                  // Both fields are cleared so the next call binds again from scratch.
                  conectando = null;
                }
              });
          if (!ok) {
            // A failed bind resets conectando so a later call can try again.
            conectando = null;
            return null;
          }
        } catch (Exception e) {
          conectando = null;
          return null;
        }
      }
      pendiente = conectando;
    }
    // The wait result is ignored. After a timeout or interrupt, whatever is in servicio is
    // returned, possibly null.
    try { pendiente.await(esperaMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ignore) {}
    return servicio;
  }

  /**
   * Traduce el estado de {@code updatePrinterState()} a una frase en español
   * para el diálogo de error.
   * <p>@return la frase o {@code null} si el estado no es un error conocido.</p>
   */
  static String problema(int estado) {
    // Any state not listed here returns null and printing goes ahead.
    switch (estado) {
      case 3: return "La impresora del kiosko no responde";
      case 4: return "Se acabó el papel de la impresora del kiosko";
      case 5: return "La impresora del kiosko está muy caliente: espera un momento";
      case 6: return "La tapa de la impresora del kiosko está abierta";
      case 7: return "El cortador de papel del kiosko está atorado";
      case 505: return "El kiosko no detecta su impresora";
      case 507: return "La impresora del kiosko no terminó de actualizarse";
      default: return null;
    }
  }

  /**
   * Qué ve el servicio desde el aparato, para el diagnóstico: el modelo de la
   * impresora y el estado crudo. Si no hay servicio lo dice en vez de tirar
   * exception.
   */
  static String diagnostico(Context ctx) {
    // Returns null on a non-Sunmi device, so no text is given for this entry.
    if (!esSunmi()) return null;
    SunmiPrinterService s = servicio(ctx, 2500);
    if (s == null) return "sin servicio de impresión";
    try {
      int estado = s.updatePrinterState();
      String modelo = s.getPrinterModal();
      return "impresora " + (modelo != null ? modelo : "?")
          + " estado " + estado;
    } catch (Exception e) {
      return "servicio sin respuesta";
    }
  }

  /**
   * Columnas del papel según el servicio (32 en 58mm, 48 en 80mm; 0 = no sé).
   */
  static int columnas(Context ctx) {
    SunmiPrinterService s = servicio(ctx, 2500);
    if (s == null) return 0;
    try {
      int ancho = s.getPrinterPaper();
      // Paper type 1 maps to 32 columns and 2 to 48. Any other value, or an exception, gives 0.
      if (ancho == 1) return 32;
      if (ancho == 2) return 48;
    } catch (Exception ignore) {}
    return 0;
  }

  /**
   * Nombre legible de la impresora ("Sunmi", más el modelo si lo reporta) o
   * {@code null} si no hay servicio o impresora.
   */
  static String detalle(Context ctx) {
    SunmiPrinterService s = servicio(ctx, 2500);
    if (s == null) return null;
    try {
      // Si el servicio responde que no hay impresora, no mostramos la integrada.
      if (!InnerPrinterManager.getInstance().hasPrinter(s)) return null;
    } catch (Exception ignore) {
      // Si no se pudo preguntar, seguimos: el error real saldrá al imprimir.
    }
    String modelo = null;
    try { modelo = s.getPrinterModal(); } catch (Exception ignore) {}
    return (modelo == null || modelo.isEmpty()) ? "Sunmi" : ("Sunmi " + modelo);
  }

  /**
   * Manda la comanda al servicio del aparato y espera a que confirme que salió.
   *
   * @param datos     bytes ESC/POS.
   * @param texto     texto plano; si viene, se imprime ese en vez de los bytes.
   * @param esperaMs  tope para que confirme; si se pasa, se sigue con el corte igual.
   * @throws Exception con un mensaje en español si el servicio no está, la
   *                   impresora reporta un error, o alguna llamada truena.
   */
  static void enviar(Context ctx, byte[] datos, String texto, int esperaMs) throws Exception {
    // This waits 3000 ms for the bind, a little longer than the 2500 ms used in the search.
    SunmiPrinterService s = servicio(ctx, 3000);
    if (s == null) {
      throw new Exception("No se pudo conectar con la impresora del kiosko");
    }

    // Primero el estado: mejor un error claro que mandar el papel a una
    // impresora que no puede imprimirlo.
    int estado = s.updatePrinterState();
    String problema = problema(estado);
    if (problema != null) {
      throw new Exception(problema);
    }

    // A failed init does not stop the print.
    try { s.printerInit(null); } catch (Throwable ignore) {}

    // Con texto plano se usa el motor de texto del servicio; si no, los bytes
    // ESC/POS tal cual.
    if (texto != null && !texto.isEmpty()) {
      enviarTexto(s, texto, esperaMs);
    } else {
      enviarRaw(s, datos, esperaMs);
    }
  }

  /** Los bytes ESC/POS tal cual, luego avance de 3 líneas y corte. */
  private static void enviarRaw(SunmiPrinterService s, byte[] datos, int esperaMs)
      throws Exception {
    CountDownLatch fin = new CountDownLatch(1);
    final String[] error = new String[] { null };

    InnerResultCallback cb = new InnerResultCallback() {
      @Override public void onRunResult(boolean ok) {
        if (!ok) error[0] = "La impresora del kiosko no aceptó el papel";
        fin.countDown();
      }
      @Override public void onRaiseException(int codigo, String msg) {
        error[0] = "La impresora del kiosko: "
            + (msg != null ? msg : ("error " + codigo));
        fin.countDown();
      }
      @Override public void onReturnString(String result) {}
      @Override public void onPrintResult(int codigo, String msg) {
        if (codigo != 0) {
          error[0] = "La impresora del kiosko: "
              + (msg != null ? msg : ("error " + codigo));
        }
        fin.countDown();
      }
    };

    s.sendRAWData(datos, cb);
    // If the wait runs out no error is set, so the feed and cut still run and the send counts as
    // printed.
    fin.await(esperaMs, TimeUnit.MILLISECONDS);
    // Feed and cut come after the wait so they follow the raw data. Failures in either are
    // ignored.
    try { s.lineWrap(3, null); } catch (Throwable ignore) {}
    try { s.cutPaper(null); } catch (Throwable ignore) {}

    if (error[0] != null) throw new Exception(error[0]);
  }

  /**
   * Texto plano: printText arma los caracteres, lineWrap avanza 3 líneas y
   * cutPaper corta. La confirmación se espera en el callback de lineWrap.
   */
  private static void enviarTexto(SunmiPrinterService s, String texto, int esperaMs)
      throws Exception {
    CountDownLatch fin = new CountDownLatch(1);
    final String[] error = new String[] { null };

    InnerResultCallback cb = new InnerResultCallback() {
      @Override public void onRunResult(boolean ok) {
        if (!ok) error[0] = "La impresora del kiosko no aceptó el papel";
        fin.countDown();
      }
      @Override public void onRaiseException(int codigo, String msg) {
        error[0] = "La impresora del kiosko: "
            + (msg != null ? msg : ("error " + codigo));
        fin.countDown();
      }
      @Override public void onReturnString(String result) {}
      @Override public void onPrintResult(int codigo, String msg) {
        if (codigo != 0) {
          error[0] = "La impresora del kiosko: "
              + (msg != null ? msg : ("error " + codigo));
        }
        fin.countDown();
      }
    };

    // printText gets no callback. Completion is detected through lineWrap, which is queued after
    // it.
    s.printText(texto, null);
    s.lineWrap(3, cb);
    fin.await(esperaMs, TimeUnit.MILLISECONDS);

    try { s.cutPaper(null); } catch (Throwable ignore) {}
    if (error[0] != null) throw new Exception(error[0]);
  }

}
