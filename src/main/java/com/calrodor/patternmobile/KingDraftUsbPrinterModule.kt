/*
 * Exposes USB printers to React Native: it finds printer-class devices, asks the user for access,
 * reads each printer's IEEE-1284 device ID and streams raw printer-language bytes to it over a
 * bulk OUT endpoint. Discovery and I/O choose the interface through the same endpoint() rule and
 * look devices up again by ID on every call, so a stale ID fails rather than reaching the wrong
 * device. Permission requests run on the main looper, and at most one request is pending at a
 * time. Device-ID reads and print jobs run one after another on a single worker thread. The busy
 * flag allows only one transmission at a time, and the stopped flag set by invalidate makes every
 * entry point reject.
 */
package com.calrodor.patternmobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class KingDraftUsbPrinterModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * A single thread serializes device-ID reads and transmissions, so USB I/O stays off the
     * bridge thread and two jobs never claim an interface at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by transmitRaw through compareAndSet and cleared when its worker task ends or fails to
     * be scheduled; device-ID reads do not check it.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Set once by invalidate; checked at each entry point, inside device() and before every bulk
     * chunk.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * The random UUID makes the action unique to this module instance, so permission broadcasts
     * meant for another instance do not match the receiver's filter.
     */
    private val permissionAction = "${context.packageName}.USB_PERMISSION.${UUID.randomUUID()}"
    /**
     * A non-null promise means a request is pending; finishPermission resets this field together
     * with the intent, the device and the receiver flag.
     */
    private var permissionPromise: Promise? = null
    private var permissionIntent: PendingIntent? = null
    private var permissionDevice: UsbDevice? = null
    private var receiverRegistered = false
    /**
     * Recipient bits of the control request type, selecting an interface as the target.
     */
    private val usbRecipientInterface = 0x01
    /**
     * Posted 60 s after a request starts; it rejects the request if no broadcast has arrived by
     * then.
     */
    private val permissionTimeout = Runnable { finishPermission(null, "USB permission request timed out.") }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != permissionAction) return
            // The result is read from hasPermission rather than from the intent extras; a
            // broadcast with no pending device is ignored.
            val device = permissionDevice ?: return
            finishPermission(manager.hasPermission(device), null)
        }
    }

    override fun getName(): String = "KingDraftUsbPrinter"
    /**
     * Looked up again on each access instead of being cached.
     */
    private val manager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Returns the first printer-class interface at alternate setting 0 that has a bulk OUT
     * endpoint, paired with that endpoint. For example, with HID interface 0 and printer interface
     * 1 holding bulk IN then bulk OUT, it returns interface 1 and its second endpoint. Null means
     * the device cannot be printed to, and callers use that to filter or reject it.
     */
    private fun endpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER || usbInterface.alternateSetting != 0) continue
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return Pair(usbInterface, endpoint)
                }
            }
        }
        return null
    }

    private fun device(id: Double): UsbDevice {
        // JS passes numbers as Double, so NaN, infinity, negatives, values above Int.MAX_VALUE and
        // fractions such as 3.5 (3.5 != 3.0) are all rejected before the lookup.
        if (!id.isFinite() || id < 0 || id > Int.MAX_VALUE || id != id.toInt().toDouble()) throw IllegalArgumentException("Invalid USB device ID.")
        if (stopped.get()) throw IllegalStateException("Printer module has been invalidated.")
        // The ID is matched against the current device list, so if a device is unplugged and its
        // ID disappears, calls with the old ID fail until printers are enumerated again.
        return manager.deviceList.values.firstOrNull { it.deviceId == id.toInt() }
            ?: throw IllegalArgumentException("USB device is no longer attached. Enumerate printers again.")
    }

    @ReactMethod
    fun listPrinters(promise: Promise) {
        try {
            if (stopped.get()) throw IllegalStateException("Printer module has been invalidated.")
            val result = Arguments.createArray()
            // Sorting by deviceId gives a stable order, and devices without a printer bulk OUT
            // endpoint are left out.
            manager.deviceList.values.sortedBy { it.deviceId }.forEach { device ->
                val selected = endpoint(device) ?: return@forEach
                val usbInterface = selected.first
                val endpoint = selected.second
                val item = Arguments.createMap().apply {
                    putInt("deviceId", device.deviceId)
                    putInt("vendorId", device.vendorId)
                    putInt("productId", device.productId)
                    putString("deviceName", device.deviceName)
                    putInt("interfaceId", usbInterface.id)
                    putInt("interfaceProtocol", usbInterface.interfaceProtocol)
                    putInt("endpointAddress", endpoint.address)
                    // Reported for each device so JS can decide whether requestPermission is
                    // needed before printing.
                    putBoolean("hasPermission", manager.hasPermission(device))
                }
                result.pushMap(item)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("E_USB_DISCOVERY", e.message, e)
        }
    }

    @ReactMethod
    fun getDiscoveryDiagnostic(promise: Promise) {
        try {
            if (stopped.get()) throw IllegalStateException("Printer module has been invalidated.")
            // Unlike listPrinters, every attached device is reported here, with each interface, to
            // show why a device was or was not counted as printable.
            val devices = manager.deviceList.values.sortedBy { it.deviceId }
            val deviceItems = Arguments.createArray()
            var printerClassCount = 0
            var printableCount = 0
            devices.forEach { device ->
                val interfaces = Arguments.createArray()
                var hasPrinterClass = false
                var hasPrinterBulkOut = false
                for (interfaceIndex in 0 until device.interfaceCount) {
                    val usbInterface = device.getInterface(interfaceIndex)
                    val isPrinterClass = usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
                    if (isPrinterClass) hasPrinterClass = true
                    var interfaceHasBulkOut = false
                    for (endpointIndex in 0 until usbInterface.endpointCount) {
                        val endpoint = usbInterface.getEndpoint(endpointIndex)
                        // bulkOutPresent for an interface counts a bulk OUT endpoint in any class
                        // or alternate setting.
                        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            interfaceHasBulkOut = true
                            // The device-level flag uses the same rule as endpoint(): printer
                            // class and alternate setting 0.
                            if (isPrinterClass && usbInterface.alternateSetting == 0) hasPrinterBulkOut = true
                        }
                    }
                    val item = Arguments.createMap().apply {
                        putInt("id", usbInterface.id)
                        putInt("classCode", usbInterface.interfaceClass)
                        putInt("subclass", usbInterface.interfaceSubclass)
                        putInt("protocol", usbInterface.interfaceProtocol)
                        putInt("alternateSetting", usbInterface.alternateSetting)
                        putBoolean("bulkOutPresent", interfaceHasBulkOut)
                    }
                    interfaces.pushMap(item)
                }
                if (hasPrinterClass) printerClassCount += 1
                // Counted through endpoint(), so this total agrees with what listPrinters would
                // return.
                if (endpoint(device) != null) printableCount += 1
                deviceItems.pushMap(Arguments.createMap().apply {
                    putInt("deviceId", device.deviceId)
                    putString("deviceName", device.deviceName)
                    putInt("vendorId", device.vendorId)
                    putInt("productId", device.productId)
                    putBoolean("hasPermission", manager.hasPermission(device))
                    putBoolean("printerClassPresent", hasPrinterClass)
                    putBoolean("bulkOutPresent", hasPrinterBulkOut)
                    putArray("interfaces", interfaces)
                })
            }
            promise.resolve(Arguments.createMap().apply {
                putInt("androidUsbDeviceCount", devices.size)
                putInt("printerClassDeviceCount", printerClassCount)
                putInt("kingDraftPrintableDeviceCount", printableCount)
                putArray("devices", deviceItems)
            })
        } catch (e: Exception) {
            promise.reject("E_USB_DISCOVERY_DIAGNOSTIC", e.message, e)
        }
    }

    @ReactMethod
    fun requestPermission(deviceId: Double, promise: Promise) {
        // Posting to the main looper keeps every read and write of the permission fields on the
        // thread where the receiver and the timeout also run.
        main.post {
            // A second caller is rejected while the first request stays pending.
            if (permissionPromise != null) { promise.reject("E_USB_PERMISSION_BUSY", "Another USB permission request is pending."); return@post }
            try {
                val device = device(deviceId)
                if (endpoint(device) == null) throw IllegalArgumentException("Device has no supported printer-class bulk OUT interface.")
                // If access is already granted, the promise resolves true at once without
                // registering a receiver.
                if (manager.hasPermission(device)) { promise.resolve(true); return@post }
                permissionPromise = promise
                permissionDevice = device
                // From Android 13 a dynamically registered receiver must declare whether it is
                // exported; here it is not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, IntentFilter(permissionAction), Context.RECEIVER_NOT_EXPORTED)
                else context.registerReceiver(receiver, IntentFilter(permissionAction))
                receiverRegistered = true
                // FLAG_CANCEL_CURRENT replaces any earlier intent that has the same request code
                // (the device ID).
                val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // setPackage makes the broadcast explicit to this app.
                val pending = PendingIntent.getBroadcast(context, device.deviceId, Intent(permissionAction).setPackage(context.packageName), flags)
                permissionIntent = pending
                // The timeout is posted before the system call, so a throw from requestPermission
                // is cleaned up through finishPermission in the catch.
                main.postDelayed(permissionTimeout, 60_000)
                manager.requestPermission(device, pending)
            } catch (e: Exception) {
                // Once the promise is stored, failures go through finishPermission so the
                // receiver, intent and timeout are released; earlier failures reject directly.
                if (permissionPromise != null) finishPermission(null, e.message ?: "USB permission failed.") else promise.reject("E_USB_PERMISSION", e.message, e)
            }
        }
    }

    /**
     * Returns at once when nothing is pending, so a late broadcast after a timeout, or invalidate
     * after completion, has no effect. A null granted resolves as false.
     */
    private fun finishPermission(granted: Boolean?, error: String?) {
        val promise = permissionPromise ?: return
        permissionPromise = null
        permissionDevice = null
        // Removing the timeout stops it from rejecting a later request.
        main.removeCallbacks(permissionTimeout)
        permissionIntent?.cancel()
        permissionIntent = null
        if (receiverRegistered) {
            context.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        if (error != null) promise.reject("E_USB_PERMISSION", error) else promise.resolve(granted == true)
    }

    @ReactMethod
    fun getDeviceId(deviceId: Double, promise: Promise) {
        try {
            if (stopped.get()) throw IllegalStateException("Printer module has been invalidated.")
            // After worker.shutdown, execute throws RejectedExecutionException, which the outer
            // catch turns into a rejection.
            worker.execute {
                try {
                    val device = device(deviceId)
                    val selected = endpoint(device) ?: throw IllegalArgumentException("No printer-class bulk OUT endpoint.")
                    val usbInterface = selected.first
                    if (!manager.hasPermission(device)) throw IllegalStateException("USB permission is required before reading printer capabilities.")
                    val connection = manager.openDevice(device) ?: throw IllegalStateException("Unable to open USB printer.")
                    var claimed = false
                    try {
                        // Passing force=true detaches any kernel driver bound to the interface.
                        claimed = connection.claimInterface(usbInterface, true)
                        if (!claimed) throw IllegalStateException("Unable to claim USB printer interface.")
                        val buffer = ByteArray(2048)
                        // This is a class-specific, interface-recipient, device-to-host request 0
                        // addressed to the claimed interface (its number in the index's high byte,
                        // its alternate setting in the low byte), with a 3 s timeout.
                        val bytes = connection.controlTransfer(UsbConstants.USB_TYPE_CLASS or usbRecipientInterface or UsbConstants.USB_DIR_IN, 0x00, 0, (usbInterface.id shl 8) or usbInterface.alternateSetting, buffer, buffer.size, 3000)
                        // A failed transfer returns -1, so that case is also rejected here.
                        if (bytes < 2) throw IllegalStateException("Printer did not return an IEEE-1284 device ID.")
                        // The first two bytes hold the big-endian length, which counts the prefix itself.
                        val declaredLength = ((buffer[0].toInt() and 0xff) shl 8) or (buffer[1].toInt() and 0xff)
                        // A declared length below 2 cannot include its own prefix, so the received
                        // count is used instead.
                        val candidateLength = if (declaredLength < 2) bytes else declaredLength
                        // Example: 40 bytes received with 0x0026 declared gives min(40,38,2048)-2
                        // = 36 characters; if 0x1000 is declared, the 40 received bytes cap it at
                        // 38.
                        val valueLength = max(0, minOf(bytes, candidateLength, buffer.size) - 2)
                        val value = String(buffer, 2, valueLength, StandardCharsets.US_ASCII).trim('\u0000', '\r', '\n', ' ')
                        if (value.isEmpty()) throw IllegalStateException("Printer returned an empty IEEE-1284 device ID.")
                        promise.resolve(value)
                    } finally {
                        // If the interface was claimed it is released and the connection is closed
                        // even when the release throws; otherwise the connection is only closed.
                        if (claimed) try { connection.releaseInterface(usbInterface) } finally { connection.close() } else connection.close()
                    }
                } catch (e: Exception) {
                    promise.reject("E_USB_DEVICE_ID", e.message, e)
                }
            }
        } catch (e: Exception) {
            promise.reject("E_USB_DEVICE_ID", e.message, e)
        }
    }

    /**
     * Both exported names send the payload unchanged through the same path.
     */
    @ReactMethod fun printPcl(deviceId: Double, base64: String, promise: Promise) = transmitRaw(deviceId, base64, promise)
    @ReactMethod fun printRaw(deviceId: Double, base64: String, promise: Promise) = transmitRaw(deviceId, base64, promise)

    private fun transmitRaw(deviceId: Double, base64: String, promise: Promise) {
        if (!busy.compareAndSet(false, true)) {
            promise.reject("E_USB_BUSY", "A USB print transmission is already in progress.")
            return
        }
        try {
            if (stopped.get()) throw IllegalStateException("Printer module has been invalidated.")
            // 11,184,812 is the padded Base64 length of 8 MiB, 4 × ceil(8,388,608 / 3), which
            // allows a cheap rejection before decoding. Base64.DEFAULT accepts line breaks, so the
            // byte limit is checked again after decoding.
            if (base64.isEmpty() || base64.length > 11_184_812) throw IllegalArgumentException("Printer-language payload exceeds the 8 MiB limit or is empty.")
            worker.execute {
                // Declared outside the try so the failure message can report how many bytes the
                // device acknowledged.
                var sent = 0
                try {
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) throw IllegalArgumentException("Invalid printer-language payload size.")
                    val device = device(deviceId)
                    val selected = endpoint(device) ?: throw IllegalArgumentException("No printer-class bulk OUT endpoint.")
                    val usbInterface = selected.first
                    val endpoint = selected.second
                    if (!manager.hasPermission(device)) throw IllegalStateException("USB permission is required before printing.")
                    val connection = manager.openDevice(device) ?: throw IllegalStateException("Unable to open USB printer.")
                    var claimed = false
                    try {
                        claimed = connection.claimInterface(usbInterface, true)
                        if (!claimed) throw IllegalStateException("Unable to claim USB printer interface.")
                        // The 120 s budget starts after the claim and is checked only before each
                        // chunk, so a final 5 s transfer can run past it.
                        val deadline = SystemClock.elapsedRealtime() + 120_000
                        var offset = 0
                        while (offset < bytes.size) {
                            if (stopped.get()) throw IllegalStateException("Printer module was invalidated during transmission.")
                            if (SystemClock.elapsedRealtime() >= deadline) throw IllegalStateException("USB transmission deadline exceeded.")
                            // Chunks are at most 16 KiB; 40,000 bytes go out as 16,384, 16,384 and
                            // 7,232 when each chunk is fully accepted.
                            val size = minOf(16 * 1024, bytes.size - offset)
                            val result = connection.bulkTransfer(endpoint, bytes, offset, size, 5_000)
                            // A short write is allowed, and the next chunk starts at the new
                            // offset; zero, negative or oversized results abort the job.
                            if (result <= 0 || result > size) throw IllegalStateException("USB transfer failed or timed out. Device may have disconnected.")
                            offset += result
                            sent = offset
                        }
                    } finally {
                        // The connection is closed even if releasing the interface throws.
                        try {
                            if (claimed) connection.releaseInterface(usbInterface)
                        } finally { connection.close() }
                    }
                    // Resolved only after the interface is released and the connection closed.
                    promise.resolve(Arguments.createMap().apply { putInt("bytesTransferred", sent) })
                } catch (e: Exception) {
                    // Part of the data may already have reached the printer, so the error carries
                    // the acknowledged count.
                    promise.reject("E_USB_TRANSMISSION", "${e.message} Bytes acknowledged: $sent. Print completion is unknown; do not automatically retry.", e)
                } finally {
                    // Cleared in finally so a later print can start after both success and
                    // failure.
                    busy.set(false)
                }
            }
        } catch (e: Exception) {
            // Reached when validation fails or the worker refuses the task after shutdown, where
            // no worker task will clear the flag.
            busy.set(false)
            promise.reject("E_USB_TRANSMISSION", e.message, e)
        }
    }

    /**
     * Setting stopped first makes a running transmission stop at its next chunk. Tasks still
     * queued after shutdown fail in device(), and a pending permission request is rejected on the
     * main looper.
     */
    override fun invalidate() {
        stopped.set(true)
        main.post { finishPermission(null, "Printer module was invalidated.") }
        worker.shutdown()
        super.invalidate()
    }
}
