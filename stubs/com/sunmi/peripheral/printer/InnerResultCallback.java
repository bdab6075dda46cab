// Reemplazo del SDK de impresión de Sunmi (ningún registro lo sirve): la respuesta del
// servicio a cada orden.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
  public abstract void onRunResult(boolean ok);

  public abstract void onReturnString(String result);

  public abstract void onRaiseException(int codigo, String msg);

  public abstract void onPrintResult(int codigo, String msg);
}
