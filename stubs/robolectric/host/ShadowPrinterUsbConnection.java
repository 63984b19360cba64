// Stand-in for the printer end of a UsbDeviceConnection. The class request GET_DEVICE_ID, addressed
// to a printer-class interface (its number in the index's high byte, its alternate setting in the
// low byte), answers the input's "deviceIdString"; any other request stalls; bulk OUT on a raw
// interface is kept as the printer's received job, one file per connection under target/usb-jobs;
// bulk IN there times out as an idle printer's.
// On an IPP-over-USB interface (protocol 4) the bytes go to and come from the device's
// ippeveprinter over a loopback socket.
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection {
  private static final int GET_DEVICE_ID_REQUEST_TYPE = 0xA1;

  @RealObject private UsbDeviceConnection realConnection;
  private File jobFile;
  private FileOutputStream job;
  private long jobBytes;
  private Socket ipp;

  private UsbDevice device() {
    return ReflectionHelpers.getField(realConnection, "mDevice");
  }

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return true;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return true;
  }

  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    String deviceId = UsbPrinters.deviceIdString(device());
    if (requestType != GET_DEVICE_ID_REQUEST_TYPE || request != 0 || deviceId == null || !printerInterface(index)) return -1;
    byte[] text = deviceId.getBytes(StandardCharsets.US_ASCII);
    byte[] answer = new byte[text.length + 2];
    answer[0] = (byte) (answer.length >> 8);
    answer[1] = (byte) answer.length;
    System.arraycopy(text, 0, answer, 2, text.length);
    int size = Math.min(answer.length, length);
    System.arraycopy(answer, 0, buffer, 0, size);
    return size;
  }

  private boolean printerInterface(int index) {
    for (int i = 0; i < device().getInterfaceCount(); i++) {
      UsbInterface usbInterface = device().getInterface(i);
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
          && usbInterface.getId() == index >> 8 && usbInterface.getAlternateSetting() == (index & 0xff)) return true;
    }
    return false;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) throws IOException {
    boolean out = (endpoint.getAddress() & 0x80) == 0;
    if (UsbPrinters.isIpp(device(), endpoint)) {
      if (out) {
        if (ipp == null) ipp = new Socket(InetAddress.getLoopbackAddress(), UsbPrinters.ippPort(device()));
        ipp.getOutputStream().write(buffer, offset, length);
        return length;
      }
      if (ipp == null) return -1;
      ipp.setSoTimeout(Math.max(timeout, 1));
      try {
        return ipp.getInputStream().read(buffer, offset, length);
      } catch (SocketTimeoutException timedOut) {
        return -1;
      }
    }
    if (!out) return -1;
    if (job == null) {
      jobFile = UsbPrinters.newJobFile(device());
      job = new FileOutputStream(jobFile);
    }
    job.write(buffer, offset, length);
    jobBytes += length;
    return length;
  }

  @Implementation
  protected void close() throws IOException {
    if (ipp != null) ipp.close();
    ipp = null;
    if (job != null) {
      job.close();
      System.out.println("USB printer " + device().getDeviceName() + " received " + jobBytes + " bytes: " + jobFile);
    }
    job = null;
  }
}
