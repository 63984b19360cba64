// Stand-in for the USB printers plugged into the device: builds each of the input's "usbDevices"
// (configuration, interfaces, endpoints) and attaches it through Robolectric's ShadowUsbManager
// with its "permission". A device with an IPP-over-USB interface (protocol 4) gets its own
// ippeveprinter on a free loopback port, kept for the life of the JVM.
package host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Lets a test plug in printers from a JSON input and then look them up by device name. plugIn
 * fills the per-name maps that the other static helpers read, so it has to run before them. A
 * later plugIn replaces the JSON entries but keeps the ippeveprinter ports and job files already
 * recorded, so a device that is plugged in again reuses its running printer.
 */
public final class UsbPrinters {
  static String permissionDialog = "allow";
  private static final Map<String, JSONObject> entries = new HashMap<>();
  private static final Map<String, Integer> ippPorts = new HashMap<>();
  private static final Map<String, File> lastJobs = new HashMap<>();
  private static int jobCount;

  private UsbPrinters() {}

  /** Attaches the input's USB devices and sets the permission dialog's answer. */
  public static void plugIn(JSONObject input) throws Exception {
    permissionDialog = input.optString("permissionDialog", "allow");
    entries.clear();
    JSONArray devices = input.optJSONArray("usbDevices");
    if (devices == null) return;
    UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    ShadowUsbManager usb = Shadow.extract(manager);
    for (int index = 0; index < devices.length(); index++) {
      JSONObject entry = devices.getJSONObject(index);
      UsbDevice device = build(entry);
      entries.put(device.getDeviceName(), entry);
      usb.addOrUpdateUsbDevice(device, entry.optBoolean("permission"));
      if (ippInterface(entry) && !ippPorts.containsKey(device.getDeviceName())) {
        ippPorts.put(device.getDeviceName(), startIppPrinter(device.getDeviceName(), entry.optString("productName", "IPP USB Printer")));
      }
    }
  }

  private static UsbDevice build(JSONObject entry) throws JSONException {
    JSONArray specs = entry.getJSONArray("interfaces");
    UsbInterface[] interfaces = new UsbInterface[specs.length()];
    for (int index = 0; index < specs.length(); index++) {
      JSONObject spec = specs.getJSONObject(index);
      interfaces[index] = new UsbInterface(index, spec.optInt("alternateSetting", 0), "printer",
          spec.optInt("class", UsbConstants.USB_CLASS_PRINTER), spec.optInt("subclass", 1), spec.optInt("protocol", 2));
      JSONArray kinds = spec.optJSONArray("endpoints");
      if (kinds == null) kinds = new JSONArray().put("bulk-out").put("bulk-in");
      UsbEndpoint[] endpoints = new UsbEndpoint[kinds.length()];
      for (int kind = 0; kind < kinds.length(); kind++) {
        // Endpoint numbers are unique on the device, so an endpoint tells its interface.
        int address = kinds.getString(kind).equals("bulk-in") ? 0x80 | (2 * index + 2) : 2 * index + 1;
        endpoints[kind] = new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
      }
      interfaces[index].setEndpoints(endpoints);
    }
    UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0xC0, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder(entry.getString("name"), entry.getInt("vendorId"), entry.getInt("productId"),
        0, 0, 0, "Stand-in", entry.optString("productName", "USB Printer"), "1.0",
        new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            // Gives the fixed serial "0001" to any package that asks. On Android 10 and later,
            // UsbDevice.getSerialNumber instead refuses an app that lacks permission to the
            // device.
            return "0001";
          }
        });
  }

  private static boolean ippInterface(JSONObject entry) throws JSONException {
    JSONArray specs = entry.getJSONArray("interfaces");
    for (int index = 0; index < specs.length(); index++) {
      if (specs.getJSONObject(index).optInt("protocol", 2) == 4) return true;
    }
    return false;
  }

  private static int startIppPrinter(String deviceName, String productName) throws IOException, InterruptedException {
    File spool = spoolFolder(deviceName);
    spool.mkdirs();
    int port;
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = probe.getLocalPort();
    }
    File log = new File(spool.getParentFile(), spool.getName() + ".log");
    Process printer = new ProcessBuilder("ippeveprinter", "-p", String.valueOf(port), "-n", "localhost", "-r", "off", "-k",
            "-d", spool.getPath(), "-f", "application/pdf,image/pwg-raster,application/PCLm", productName)
        .redirectErrorStream(true)
        .redirectOutput(log)
        .start();
    Runtime.getRuntime().addShutdownHook(new Thread(printer::destroy));
    for (int attempt = 0; attempt < 100 && printer.isAlive(); attempt++) {
      try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return port;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IOException("ippeveprinter did not start: " + Files.readString(log.toPath()).trim());
  }

  /** Where the device's ippeveprinter keeps the documents it receives. */
  public static File spoolFolder(String deviceName) {
    return new File("target/ipp-spool/" + deviceName.replaceAll("[^A-Za-z0-9]+", "-"));
  }

  /** The file holding the last job that the device received over a raw interface. */
  public static File lastJob(String deviceName) {
    return lastJobs.get(deviceName);
  }

  static File newJobFile(UsbDevice device) {
    File folder = new File("target/usb-jobs");
    folder.mkdirs();
    File file = new File(folder, device.getDeviceName().replaceAll("[^A-Za-z0-9]+", "-") + "-" + (++jobCount) + ".bin");
    lastJobs.put(device.getDeviceName(), file);
    return file;
  }

  static String deviceIdString(UsbDevice device) {
    JSONObject entry = entries.get(device.getDeviceName());
    return entry == null ? null : entry.optString("deviceIdString", null);
  }

  static int ippPort(UsbDevice device) {
    return ippPorts.get(device.getDeviceName());
  }

  static boolean isIpp(UsbDevice device, UsbEndpoint endpoint) {
    for (int index = 0; index < device.getInterfaceCount(); index++) {
      UsbInterface usbInterface = device.getInterface(index);
      for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
        if (usbInterface.getEndpoint(e).getAddress() == endpoint.getAddress()) return usbInterface.getInterfaceProtocol() == 4;
      }
    }
    return false;
  }
}
