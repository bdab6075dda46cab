// Reemplazo del SDK de impresión de Sunmi (ningún registro lo sirve): avisa cuando el enlace
// con el servicio de impresión del kiosko se arma o se cae.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
  protected abstract void onConnected(SunmiPrinterService servicio);

  protected abstract void onDisconnected();
}
