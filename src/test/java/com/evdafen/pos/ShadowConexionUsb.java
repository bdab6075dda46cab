/*
 * Replaces UsbDeviceConnection.bulkTransfer in Robolectric so USB tests can see each chunk the
 * plugin writes. The chunks go into a shared static list that UsbTest clears before each test.
 */
package com.evdafen.pos;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** La impresora USB de prueba: guarda cada trozo que le llega por un endpoint de salida. */
@Implements(UsbDeviceConnection.class)
public class ShadowConexionUsb extends ShadowUsbDeviceConnection {

  static final List<byte[]> trozos = Collections.synchronizedList(new ArrayList<>());

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int offset, int length, int timeout) {
    // A transfer to an IN endpoint returns -1, the failure result, and records nothing.
    if (ep.getDirection() != UsbConstants.USB_DIR_OUT) return -1;
    trozos.add(Arrays.copyOfRange(buffer, offset, offset + length));
    return length;
  }
}
