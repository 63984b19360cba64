// Stand-in for the USB host's device numbering: a device named /dev/bus/usb/BBB/DDD has the
// device ID BBB * 1000 + DDD, as Android derives it (Robolectric's native side answers 0).
package host;

import android.hardware.usb.UsbDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowPrinterUsbDevice {
  @Implementation
  protected static int native_get_device_id(String name) {
    String[] parts = name.split("/");
    return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
  }
}
