// Stand-in for the system's USB permission dialog: requestPermission answers as the input's
// "permissionDialog" says ("allow" grants and sends the PendingIntent, "deny" sends it without
// granting, "none" never answers). Devices and permissions are Robolectric's ShadowUsbManager's.
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPrinterUsbManager extends ShadowUsbManager {
  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
    String answer = UsbPrinters.permissionDialog;
    if (answer.equals("none")) return;
    boolean granted = answer.equals("allow");
    if (granted) grantPermission(device);
    Intent result = new Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
  }
}
