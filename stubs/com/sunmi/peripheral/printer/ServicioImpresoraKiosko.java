// Sustituto (stand-in) del servicio de impresión del kiosko Sunmi, que es parte del aparato:
// no es código de Sunmi. Es el binder al que se enlaza InnerPrinterManager; hace la parte de la
// impresora: tiene estado, modelo y ancho de papel, guarda lo que se le manda imprimir y
// contesta los callbacks como una impresora que imprimió.
package com.sunmi.peripheral.printer;

import android.os.Binder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ServicioImpresoraKiosko extends Binder implements SunmiPrinterService {

  private final String modelo;
  private final int papel;
  private volatile int estado = 1;
  /** Lo impreso, en orden: bytes crudos, texto, avances de línea (\n) y cortes (CORTE). */
  private final ByteArrayOutputStream impreso = new ByteArrayOutputStream();

  public static final String CORTE = "<corte>";

  /** @param papel 1 = 58mm, 2 = 80mm. */
  public ServicioImpresoraKiosko(String modelo, int papel) {
    this.modelo = modelo;
    this.papel = papel;
  }

  public void setEstado(int estado) {
    this.estado = estado;
  }

  /** Lo que ha salido en papel desde la última vez que se preguntó. */
  public synchronized byte[] sacarImpreso() {
    byte[] b = impreso.toByteArray();
    impreso.reset();
    return b;
  }

  @Override public int updatePrinterState() {
    return estado;
  }

  @Override public String getPrinterModal() {
    return modelo;
  }

  @Override public int getPrinterPaper() {
    return papel;
  }

  @Override public void printerInit(InnerResultCallback callback) {
    listo(callback);
  }

  @Override public void sendRAWData(byte[] datos, InnerResultCallback callback) {
    imprimir(datos, callback);
  }

  @Override public void lineWrap(int lineas, InnerResultCallback callback) {
    imprimir("\n".repeat(lineas).getBytes(StandardCharsets.US_ASCII), callback);
  }

  @Override public void cutPaper(InnerResultCallback callback) {
    imprimir(CORTE.getBytes(StandardCharsets.US_ASCII), callback);
  }

  @Override public void printText(String texto, InnerResultCallback callback) {
    imprimir(texto.getBytes(StandardCharsets.UTF_8), callback);
  }

  /** Lo deja en el papel y contesta como una impresora que imprimió. */
  private synchronized void imprimir(byte[] b, InnerResultCallback callback) {
    impreso.write(b, 0, b.length);
    listo(callback);
  }

  private static void listo(InnerResultCallback callback) {
    if (callback != null) callback.onRunResult(true);
  }
}
