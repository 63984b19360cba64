/*
 * Bridges IPP-over-USB printing to React Native: isAvailable and printIpp check a JavaScript
 * numeric device ID, resolve it to an attached UsbDevice through resolveDevice, and pass it to
 * KingDraftIppUsbTransport. Each resolution records the device's vendor/product pair in
 * knownDevices so that the same ID can still find the printer after it reconnects under a new ID.
 * printIpp decodes and sends on one background thread, and the busy flag rejects a second print
 * while one is pending.
 */
package com.calrodor.patternmobile

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class KingDraftIppUsbPrinterModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    private data class DeviceFingerprint(
        val vendorId: Int,
        val productId: Int,
    )

    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set before validation and cleared on every exit, either by the worker's finally or by the
     * outer catch, so exactly one of them releases it.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Keyed by the ID the caller used; entries are only removed by invalidate.
     */
    private val knownDevices = ConcurrentHashMap<Int, DeviceFingerprint>()

    private val usbManager: UsbManager
        get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    override fun getName(): String = "KingDraftIppUsbPrinter"

    private fun UsbDevice.remember(): UsbDevice {
        knownDevices[deviceId] = DeviceFingerprint(vendorId, productId)
        return this
    }

    private fun resolveDevice(deviceId: Int): UsbDevice {
        usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }?.let { return it.remember() }

        // The device ID may have changed after a reconnect; fall back to a unique vendor/product match.
        val fingerprint = knownDevices[deviceId]
            ?: throw IllegalArgumentException("USB device is no longer attached.")
        val replacements = usbManager.deviceList.values.filter {
            it.vendorId == fingerprint.vendorId &&
                it.productId == fingerprint.productId &&
                KingDraftIppUsbTransport.isAvailable(it)
        }
        return when (replacements.size) {
            0 -> throw IllegalArgumentException("USB device is no longer attached.")
            // remember() files the fingerprint under the new ID, and the also block keeps it under
            // the caller's old one. For example, if 1002 was recorded and the printer returns as
            // 1005, a call with 1002 finds one match, and both IDs now map to it.
            1 -> replacements.single().remember().also {
                knownDevices[deviceId] = fingerprint
            }
            else -> throw IllegalStateException("Multiple matching USB printers are attached; reconnect only the printer used for this validation session.")
        }
    }

    @ReactMethod
    fun isAvailable(deviceId: Double, promise: Promise) {
        try {
            // JavaScript numbers arrive as Double, so NaN, infinities, negatives, out-of-range
            // values and fractions are refused; 3.5 fails because 3.5 != 3.0.
            if (!deviceId.isFinite() || deviceId < 0 || deviceId > Int.MAX_VALUE || deviceId != deviceId.toInt().toDouble()) {
                throw IllegalArgumentException("Invalid USB device ID.")
            }
            val device = resolveDevice(deviceId.toInt())
            promise.resolve(KingDraftIppUsbTransport.isAvailable(device))
        } catch (error: Exception) {
            promise.reject("E_IPP_USB_AVAILABILITY", error.message, error)
        }
    }

    @ReactMethod
    fun printIpp(deviceId: Double, base64: String, documentFormat: String, promise: Promise) {
        if (!busy.compareAndSet(false, true)) {
            promise.reject("E_IPP_USB_BUSY", "An IPP-over-USB transmission is already in progress.")
            return
        }
        try {
            if (!deviceId.isFinite() || deviceId < 0 || deviceId > Int.MAX_VALUE || deviceId != deviceId.toInt().toDouble()) {
                throw IllegalArgumentException("Invalid USB device ID.")
            }
            // 11,184,812 is the base64 length of 8 MiB: ceil(8,388,608 / 3) × 4 = 2,796,203 × 4.
            // This cheap check runs before any decoding.
            if (base64.isEmpty() || base64.length > 11_184_812) {
                throw IllegalArgumentException("Printer-language payload exceeds the 8 MiB limit or is empty.")
            }
            if (documentFormat.isBlank() || documentFormat.length > 96) {
                throw IllegalArgumentException("Invalid IPP document format.")
            }

            worker.execute {
                try {
                    val imageBytes = Base64.decode(base64, Base64.DEFAULT)
                    // The string limit only bounds the decoded size loosely, so the real byte
                    // count is checked here. Malformed base64 throws from decode and rejects
                    // through the catch below.
                    if (imageBytes.isEmpty() || imageBytes.size > 8_388_608) {
                        throw IllegalArgumentException("Invalid printer-language payload size.")
                    }
                    val device = resolveDevice(deviceId.toInt())
                    val bytesTransferred = KingDraftIppUsbTransport.printJob(
                        usbManager,
                        device,
                        imageBytes,
                        documentFormat,
                    )
                    promise.resolve(Arguments.createMap().apply {
                        putInt("bytesTransferred", bytesTransferred)
                    })
                } catch (error: Exception) {
                    promise.reject("E_IPP_USB_TRANSMISSION", error.message, error)
                } finally {
                    busy.set(false)
                }
            }
        } catch (error: Exception) {
            // Reached when validation throws or execute refuses the task, such as after invalidate
            // shut the worker down. No worker finally runs in that case, so the flag is released
            // here.
            busy.set(false)
            promise.reject("E_IPP_USB_TRANSMISSION", error.message, error)
        }
    }

    override fun invalidate() {
        knownDevices.clear()
        worker.shutdown()
        super.invalidate()
    }
}
