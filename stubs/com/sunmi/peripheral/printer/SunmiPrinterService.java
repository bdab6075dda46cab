// Reemplazo del SDK de impresión de Sunmi (ningún registro lo sirve): solo lo que llama
// ImpresoraSunmi. El servicio de impresión del kiosko, visto desde la app.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {

  /** Estado de la impresora: 1 lista; 3 a 7, 505 y 507 son errores. */
  int updatePrinterState() throws RemoteException;

  String getPrinterModal() throws RemoteException;

  /** Ancho del papel: 1 = 58mm, 2 = 80mm. */
  int getPrinterPaper() throws RemoteException;

  void printerInit(InnerResultCallback callback) throws RemoteException;

  void sendRAWData(byte[] datos, InnerResultCallback callback) throws RemoteException;

  void lineWrap(int lineas, InnerResultCallback callback) throws RemoteException;

  void cutPaper(InnerResultCallback callback) throws RemoteException;

  void printText(String texto, InnerResultCallback callback) throws RemoteException;
}
