// Reemplazo del SDK de impresión de Sunmi (ningún registro lo sirve): se enlaza de verdad con el
// servicio de impresión del kiosko (bindService del Context) y se lo pasa a quien lo pidió.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class InnerPrinterManager {

  /** El servicio de impresión del kiosko (en este reemplazo, ServicioImpresoraKiosko). */
  public static final ComponentName SERVICIO = new ComponentName(
      "com.sunmi.peripheral.printer", "com.sunmi.peripheral.printer.ServicioImpresoraKiosko");

  private static final InnerPrinterManager INSTANCIA = new InnerPrinterManager();

  private InnerPrinterManager() {}

  public static InnerPrinterManager getInstance() {
    return INSTANCIA;
  }

  /** Pide el enlace; false si el sistema lo niega. onConnected llega cuando se arma. */
  public boolean bindService(Context ctx, final InnerPrinterCallback callback) {
    ServiceConnection conexion = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName nombre, IBinder binder) {
        if (binder instanceof SunmiPrinterService) {
          callback.onConnected((SunmiPrinterService) binder);
        }
      }
      @Override public void onServiceDisconnected(ComponentName nombre) {
        callback.onDisconnected();
      }
    };
    return ctx.bindService(new Intent().setComponent(SERVICIO), conexion,
        Context.BIND_AUTO_CREATE);
  }

  /** Le pregunta al servicio si el kiosko tiene impresora (505 = no la detecta). */
  public boolean hasPrinter(SunmiPrinterService servicio) throws RemoteException {
    return servicio.updatePrinterState() != 505;
  }
}
