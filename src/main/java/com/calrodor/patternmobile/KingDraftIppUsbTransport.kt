/*
 * Prints a document on a USB printer by wrapping IPP requests in HTTP/1.1 POSTs and sending them
 * over the bulk endpoints of a printer-class, protocol-4 interface. printJob finds that interface
 * and checks permission. It then runs Get-Printer-Attributes to check the document format and
 * choose a printer URI, sends Print-Job, and polls Get-Job-Attributes to catch jobs that stop or
 * abort after being accepted. Each exchange opens the device, claims the interface, writes the
 * whole request, reads until the response looks complete, then releases the interface and closes.
 * The only shared state is the atomic request-id counter, so concurrent requests get distinct ids.
 */
package com.calrodor.patternmobile

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

object KingDraftIppUsbTransport {
  private const val DEFAULT_PRINTER_URI = "ipp://localhost/ipp/print"
  /**
   * Caps the read loop in readHttpResponse at 262,144 bytes. The last transfer can overshoot this
   * by up to one 16,384-byte chunk, and whatever has arrived is then parsed as is.
   */
  private const val MAX_RESPONSE_BYTES = 256 * 1024
  /**
   * beginRequest takes one id per request with getAndIncrement, and coerceAtLeast(1) keeps the
   * written id at 1 or more after the counter wraps past Int.MAX_VALUE.
   */
  private val requestIds = AtomicInteger(1)

  /**
   * Built only by target() and passed unchanged to every exchange, so all requests use the same
   * interface and endpoint pair.
   */
  private data class Target(
    val intf: UsbInterface,
    val out: UsbEndpoint,
    val input: UsbEndpoint,
  )

  /**
   * attributes keeps names in order of first appearance and merges values from every attribute
   * group. Callers treat any statusCode of 0x0400 or above as a failure.
   */
  private data class IppResponse(
    val statusCode: Int,
    val attributes: Map<String, List<String>>,
  )

  /**
   * Requested in Get-Printer-Attributes and echoed into error text when the document format is
   * application/PCLm.
   */
  private val PCLM_CAPABILITY_ATTRIBUTES = listOf(
    "pclm-source-resolution-supported",
    "pclm-source-resolution-default",
    "pclm-strip-height-supported",
    "pclm-strip-height-preferred",
    "pclm-compression-method-preferred",
  )

  /**
   * Requested in Get-Printer-Attributes and echoed into error text when the document format is
   * image/pwg-raster.
   */
  private val PWG_CAPABILITY_ATTRIBUTES = listOf(
    "pwg-raster-document-type-supported",
    "pwg-raster-document-resolution-supported",
    "pwg-raster-document-sheet-back",
  )

  // Finds a printer-class interface using protocol 4 (IPP over USB) with a bulk OUT and bulk IN endpoint.
  private fun target(device: UsbDevice): Target? {
    for (index in 0 until device.interfaceCount) {
      val intf = device.getInterface(index)
      if (intf.interfaceClass != UsbConstants.USB_CLASS_PRINTER || intf.interfaceProtocol != 4) continue
      var outBulk: UsbEndpoint? = null
      var inBulk: UsbEndpoint? = null
      for (endpointIndex in 0 until intf.endpointCount) {
        val endpoint = intf.getEndpoint(endpointIndex)
        if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
        // If an interface has several bulk endpoints in one direction, the last one listed wins.
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) outBulk = endpoint
        if (endpoint.direction == UsbConstants.USB_DIR_IN) inBulk = endpoint
      }
      // An interface with only one bulk direction is skipped, and the first interface that
      // qualifies is returned.
      if (outBulk != null && inBulk != null) return Target(intf, outBulk, inBulk)
    }
    return null
  }

  /**
   * Reads only the device descriptors, so it needs no USB permission and opens nothing.
   */
  fun isAvailable(device: UsbDevice): Boolean = target(device) != null

  /**
   * Both helpers write big-endian, so writeU16(0x000b) emits 0x00 then 0x0b.
   */
  private fun ByteArrayOutputStream.writeU16(value: Int) { write((value ushr 8) and 0xff); write(value and 0xff) }
  private fun ByteArrayOutputStream.writeU32(value: Int) { write((value ushr 24) and 0xff); write((value ushr 16) and 0xff); write((value ushr 8) and 0xff); write(value and 0xff) }

  private fun ByteArrayOutputStream.attribute(tag: Int, name: String, value: String) {
    val nameBytes = name.toByteArray(Charsets.US_ASCII)
    val valueBytes = value.toByteArray(Charsets.UTF_8)
    // Writes the tag, a two-byte name length, the name, a two-byte value length, then the value.
    // For example, attribute(0x47, "attributes-charset", "utf-8") writes 0x47, 0x00 0x12, 18 name
    // bytes, 0x00 0x05 and 5 value bytes.
    write(tag); writeU16(nameBytes.size); write(nameBytes); writeU16(valueBytes.size); write(valueBytes)
  }

  // Extra value for the preceding attribute (empty name).
  private fun ByteArrayOutputStream.additionalValue(tag: Int, value: String) {
    val valueBytes = value.toByteArray(Charsets.UTF_8)
    write(tag); writeU16(0); writeU16(valueBytes.size); write(valueBytes)
  }

  // IPP 1.1 header followed by the operation-attributes group.
  private fun beginRequest(operationId: Int): ByteArrayOutputStream = ByteArrayOutputStream().apply {
    // Writes version bytes 1.1, the operation id, the request id and then tag 0x01, which opens
    // the operation-attributes group. Charset and natural language are written first, ahead of
    // every other operation attribute.
    write(1); write(1); writeU16(operationId); writeU32(requestIds.getAndIncrement().coerceAtLeast(1)); write(0x01)
    attribute(0x47, "attributes-charset", "utf-8")
    attribute(0x48, "attributes-natural-language", "en")
  }

  /**
   * Operation 0x000b is Get-Printer-Attributes. The names after the first are written with
   * additionalValue, so the printer sees one multi-valued requested-attributes keyword list, and
   * 0x03 ends the attributes.
   */
  private fun getPrinterAttributesRequest(printerUri: String): ByteArray = beginRequest(0x000b).run {
    attribute(0x45, "printer-uri", printerUri)
    attribute(0x44, "requested-attributes", "document-format-supported")
    additionalValue(0x44, "printer-uri-supported")
    additionalValue(0x44, "operations-supported")
    PCLM_CAPABILITY_ATTRIBUTES.forEach { additionalValue(0x44, it) }
    PWG_CAPABILITY_ATTRIBUTES.forEach { additionalValue(0x44, it) }
    write(0x03)
    toByteArray()
  }

  /**
   * Operation 0x0002 is Print-Job. The document bytes go directly after the 0x03 end tag, so the
   * HTTP body is the IPP header followed by the raw document data.
   */
  private fun printJobRequest(document: ByteArray, documentFormat: String, printerUri: String): ByteArray {
    require(document.isNotEmpty()) { "IPP document is empty." }
    require(documentFormat.isNotBlank() && documentFormat.length <= 96) { "Invalid IPP document format." }
    return beginRequest(0x0002).run {
      attribute(0x45, "printer-uri", printerUri)
      attribute(0x42, "requesting-user-name", "KingDraft")
      attribute(0x49, "document-format", documentFormat)
      write(0x03)
      write(document)
      toByteArray()
    }
  }

  /**
   * Operation 0x0009 is Get-Job-Attributes. It addresses the job by the job-uri returned from
   * Print-Job rather than by a printer-uri.
   */
  private fun getJobAttributesRequest(jobUri: String): ByteArray = beginRequest(0x0009).run {
    attribute(0x45, "job-uri", jobUri)
    attribute(0x44, "requested-attributes", "job-state")
    additionalValue(0x44, "job-state-reasons")
    additionalValue(0x44, "job-state-message")
    write(0x03)
    toByteArray()
  }

  private fun httpPath(printerUri: String): String =
    try {
      val path = URI(printerUri).rawPath
      if (path.isNullOrBlank()) "/ipp/print" else path
    } catch (_: Exception) { "/ipp/print" }

  private fun httpRequest(body: ByteArray, printerUri: String): ByteArray {
    // Host is always localhost whatever the URI says. Content-Length covers the whole IPP body,
    // including any document data, so the request is never sent chunked.
    val header =
      "POST ${httpPath(printerUri)} HTTP/1.1\r\n" +
        "Host: localhost\r\n" +
        "Content-Type: application/ipp\r\n" +
        "Content-Length: ${body.size}\r\n" +
        "Connection: close\r\n\r\n"
    return header.toByteArray(Charsets.US_ASCII) + body
  }

  // Returns the offset just past the first CRLFCRLF, or -1.
  private fun headerEnd(bytes: ByteArray): Int {
    val marker = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
    // For inputs shorter than four bytes the range is empty and the method returns -1.
    for (index in 0..(bytes.size - marker.size)) {
      if (bytes[index] == marker[0] && bytes[index + 1] == marker[1] && bytes[index + 2] == marker[2] && bytes[index + 3] == marker[3]) {
        return index + marker.size
      }
    }
    return -1
  }

  private fun readHttpResponse(connection: UsbDeviceConnection, input: UsbEndpoint): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(16_384)
    // Reading is bounded by a 15-second overall deadline, and each bulk read waits up to 3
    // seconds.
    val deadline = SystemClock.elapsedRealtime() + 15_000
    var expectedEnd = -1
    var chunked = false
    while (SystemClock.elapsedRealtime() < deadline && output.size() < MAX_RESPONSE_BYTES) {
      val read = connection.bulkTransfer(input, chunk, chunk.size, 3_000)
      // Empty reads keep waiting only until the first data arrives. After that, an empty read is
      // taken as the end of the response.
      if (read <= 0) { if (output.size() > 0) break else continue }
      output.write(chunk, 0, read)
      // The whole buffer is copied on every transfer so that a CRLFCRLF or chunk terminator split
      // across two transfers is still found.
      val bytes = output.toByteArray()
      val headerEnd = headerEnd(bytes)
      // The header is parsed only once, when it first completes. For example, a header ending at
      // offset 120 with Content-Length 300 sets expectedEnd to 420, and the loop stops when 420
      // bytes are buffered.
      if (headerEnd > 0 && expectedEnd < 0) {
        val header = bytes.copyOfRange(0, headerEnd).toString(Charsets.ISO_8859_1)
        val contentLength = Regex("(?im)^Content-Length:\\s*(\\d+)\\s*$").find(header)?.groupValues?.get(1)?.toIntOrNull()
        chunked = Regex("(?im)^Transfer-Encoding:\\s*chunked\\s*$").containsMatchIn(header)
        contentLength?.let { expectedEnd = headerEnd + it }
      }
      // Stop once the declared body length or the final zero-size chunk has arrived.
      if (expectedEnd >= 0 && bytes.size >= expectedEnd || chunked && String(bytes, Charsets.ISO_8859_1).contains("\r\n0\r\n\r\n")) break
    }
    // Only total silence is reported here. A truncated response is passed on, and httpBody or
    // parseIpp then raise the error.
    if (output.size() <= 0) error("Printer did not acknowledge the IPP-over-USB request.")
    return output.toByteArray()
  }

  /**
   * Each chunk is a hex size line, with any ";extension" ignored, then CRLF, the data and CRLF.
   * For example, "5\r\nhello\r\n0\r\n\r\n" decodes to "hello", and anything after the zero-size
   * chunk is discarded.
   */
  private fun decodeChunked(body: ByteArray): ByteArray {
    val decoded = ByteArrayOutputStream()
    var index = 0
    while (index < body.size) {
      // The scan stops one byte early so that it + 1 stays in bounds.
      val lineEnd = (index until body.size - 1).firstOrNull { body[it] == '\r'.code.toByte() && body[it + 1] == '\n'.code.toByte() }
        ?: error("Invalid chunked HTTP response from printer.")
      val size = String(body, index, lineEnd - index, Charsets.US_ASCII).substringBefore(';').trim().toIntOrNull(16)
        ?: error("Invalid chunk size in printer response.")
      index = lineEnd + 2
      if (size == 0) break
      if (index + size > body.size) error("Incomplete chunked HTTP response from printer.")
      decoded.write(body, index, size)
      index += size
      if (index + 1 >= body.size || body[index] != '\r'.code.toByte() || body[index + 1] != '\n'.code.toByte()) error("Invalid chunk terminator in printer response.")
      index += 2
    }
    return decoded.toByteArray()
  }

  private fun httpBody(response: ByteArray): ByteArray {
    val contentStart = headerEnd(response)
    if (contentStart <= 0) error("Printer returned an invalid HTTP response.")
    val header = response.copyOfRange(0, contentStart).toString(Charsets.ISO_8859_1)
    val statusLine = header.lineSequence().firstOrNull().orEmpty()
    // Only a 200 status under HTTP/1.1 or HTTP/1.0 is accepted, and any other status line becomes
    // the error message.
    if (!statusLine.startsWith("HTTP/1.1 200") && !statusLine.startsWith("HTTP/1.0 200")) {
      error("Printer rejected the HTTP request: ${statusLine.ifBlank { "unknown HTTP status" }}")
    }
    // Content-Length is not used to trim the body here, but parseIpp stops at the IPP end tag
    // anyway.
    val body = response.copyOfRange(contentStart, response.size)
    return if (Regex("(?im)^Transfer-Encoding:\\s*chunked\\s*$").containsMatchIn(header)) decodeChunked(body) else body
  }

  private fun readU16(bytes: ByteArray, offset: Int): Int {
    if (offset + 1 >= bytes.size) error("Incomplete IPP response.")
    return ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
  }

  private fun readI32(bytes: ByteArray, offset: Int): Int {
    if (offset + 3 >= bytes.size) error("Incomplete IPP integer value.")
    return ((bytes[offset].toInt() and 0xff) shl 24) or
      ((bytes[offset + 1].toInt() and 0xff) shl 16) or
      ((bytes[offset + 2].toInt() and 0xff) shl 8) or
      (bytes[offset + 3].toInt() and 0xff)
  }

  private fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

  // Integer/enum values as numbers, resolutions as "XxY unit", everything else as UTF-8 text.
  private fun ippValue(tag: Int, valueBytes: ByteArray): String = when (tag) {
    // Tags 0x21 (integer) and 0x23 (enum) are decoded as signed 32-bit values, so a job-state enum
    // becomes text such as "9".
    0x21, 0x23 -> if (valueBytes.size == 4) readI32(valueBytes, 0).toString() else hex(valueBytes)
    // A resolution is two 4-byte integers plus a unit byte. For example, 00 00 01 2c 00 00 01 2c
    // 03 gives "300x300 dpi".
    0x32 -> if (valueBytes.size == 9) {
      val unit = when (valueBytes[8].toInt() and 0xff) {
        3 -> "dpi"
        4 -> "dpcm"
        else -> "unit-${valueBytes[8].toInt() and 0xff}"
      }
      "${readI32(valueBytes, 0)}x${readI32(valueBytes, 4)} $unit"
    } else hex(valueBytes)
    else -> valueBytes.toString(Charsets.UTF_8)
  }

  private fun parseIpp(response: ByteArray): IppResponse {
    if (response.size < 8) error("Printer returned an incomplete IPP response.")
    // Bytes 0–1 (version) and 4–7 (request id) are skipped, and only the status code in bytes 2–3
    // is kept.
    val statusCode = readU16(response, 2)
    val attributes = linkedMapOf<String, MutableList<String>>()
    var offset = 8
    var lastName: String? = null
    // Parsing ends at the 0x03 tag or at the end of the data, whichever comes first.
    while (offset < response.size) {
      val tag = response[offset++].toInt() and 0xff
      if (tag == 0x03) break
      // Group-delimiter tags reset lastName, so a value with an empty name that directly follows a
      // group start is dropped instead of being attached to the previous group's attribute.
      if (tag <= 0x0f) { lastName = null; continue }
      if (offset + 1 >= response.size) error("Incomplete IPP attribute name.")
      val nameLength = readU16(response, offset); offset += 2
      if (offset + nameLength > response.size) error("Incomplete IPP attribute name.")
      // An empty name adds another value to the previous attribute.
      val name = if (nameLength > 0) response.copyOfRange(offset, offset + nameLength).toString(Charsets.UTF_8).also { lastName = it } else lastName.orEmpty()
      offset += nameLength
      if (offset + 1 >= response.size) error("Incomplete IPP attribute value.")
      val valueLength = readU16(response, offset); offset += 2
      if (offset + valueLength > response.size) error("Incomplete IPP attribute value.")
      // Out-of-band values with zero length are stored as empty strings.
      if (name.isNotEmpty()) attributes.getOrPut(name) { mutableListOf() }.add(ippValue(tag, response.copyOfRange(offset, offset + valueLength)))
      offset += valueLength
    }
    return IppResponse(statusCode, attributes.mapValues { it.value.toList() })
  }

  /**
   * For example, status 0x40b is shown as "0x040b".
   */
  private fun ippStatusLabel(statusCode: Int): String = "0x${statusCode.toString(16).padStart(4, '0')}"

  private fun capabilitySummary(
    label: String,
    names: List<String>,
    attributes: Map<String, List<String>>,
  ): String {
    val entries = names.map { name ->
      val values = attributes[name].orEmpty()
      "$name=${if (values.isEmpty()) "not reported" else values.joinToString(",")}" }
    // The leading space lets this string be appended straight after an error sentence. Missing
    // attributes are shown as "not reported", for example "pclm-strip-height-supported=16,32;
    // pclm-compression-method-preferred=not reported".
    return " $label capabilities: ${entries.joinToString("; ")}."
  }

  private fun pclmCapabilitySummary(attributes: Map<String, List<String>>): String =
    capabilitySummary("PCLm", PCLM_CAPABILITY_ATTRIBUTES, attributes)

  private fun pwgCapabilitySummary(attributes: Map<String, List<String>>): String =
    capabilitySummary("PWG", PWG_CAPABILITY_ATTRIBUTES, attributes)

  private fun diagnosticDetail(
    documentFormat: String,
    attributes: Map<String, List<String>>,
  ): String = when {
    // Formats are matched without regard to case, and any other format adds no detail.
    documentFormat.equals("application/PCLm", ignoreCase = true) -> pclmCapabilitySummary(attributes)
    documentFormat.equals("image/pwg-raster", ignoreCase = true) -> pwgCapabilitySummary(attributes)
    else -> ""
  }

  private fun jobFailureSummary(response: IppResponse): String {
    val state = response.attributes["job-state"]?.firstOrNull() ?: "unknown"
    // Multiple reasons are joined with commas, and a missing or blank list becomes "not reported".
    val reasons = response.attributes["job-state-reasons"]?.joinToString(",").orEmpty().ifBlank { "not reported" }
    val message = response.attributes["job-state-message"]?.joinToString(" ").orEmpty().ifBlank { "not reported" }
    return "job-state=$state; job-state-reasons=$reasons; job-state-message=$message"
  }

  private fun exchange(manager: UsbManager, device: UsbDevice, target: Target, ippBody: ByteArray, printerUri: String): IppResponse {
    // Every exchange opens its own connection and closes it before returning, so calls follow one
    // another and each needs the interface to be free.
    val connection = manager.openDevice(device) ?: error("Unable to open USB printer for IPP.")
    var claimed = false
    try {
      // force = true lets the claim take the interface away from a kernel driver bound to it.
      claimed = connection.claimInterface(target.intf, true)
      if (!claimed) error("Unable to claim the printer IPP-over-USB interface.")
      val http = httpRequest(ippBody, printerUri)
      val writeUntil = SystemClock.elapsedRealtime() + 120_000
      var offset = 0
      while (offset < http.size) {
        if (SystemClock.elapsedRealtime() >= writeUntil) error("IPP-over-USB transmission deadline exceeded.")
        // The request is sent in pieces of at most 16,384 bytes, each with a 5-second timeout,
        // under a 120-second overall deadline. A partial write only advances offset by the number
        // of bytes written.
        val size = minOf(16_384, http.size - offset)
        val written = connection.bulkTransfer(target.out, http, offset, size, 5_000)
        if (written <= 0 || written > size) error("IPP-over-USB write failed or timed out.")
        offset += written
      }
      // The response is read while the interface is still claimed. It is then de-chunked if needed
      // and parsed.
      return parseIpp(httpBody(readHttpResponse(connection, target.input)))
    } finally {
      // The interface is released only if it was claimed, and the nested finally closes the
      // connection even if the release throws.
      if (claimed) {
        try {
          connection.releaseInterface(target.intf)
        } finally {
          connection.close()
        }
      } else {
        connection.close()
      }
    }
  }

  // Polls the job state a few times; IPP job states: 6 processing-stopped, 7 canceled, 8 aborted, 9 completed.
  private fun verifyAcceptedJob(
    manager: UsbManager,
    device: UsbDevice,
    target: Target,
    printResponse: IppResponse,
    printerUri: String,
    detail: String,
  ) {
    // A Print-Job response without a job-uri skips verification silently.
    val jobUri = printResponse.attributes["job-uri"]?.firstOrNull() ?: return
    // The three waits add up to 2.5 seconds of sleeping, plus the time taken by each exchange.
    val waits = longArrayOf(250, 750, 1_500)
    var finalResponse: IppResponse? = null
    for (wait in waits) {
      Thread.sleep(wait)
      val response = try {
        exchange(manager, device, target, getJobAttributesRequest(jobUri), printerUri)
      } catch (_: Exception) {
        return
      }
      finalResponse = response
      // An IPP error status on the query also ends verification quietly.
      if (response.statusCode >= 0x0400) return
      val state = response.attributes["job-state"]?.firstOrNull()?.toIntOrNull()
      if (state == 7 || state == 8) {
        error("Printer accepted the Print-Job but later rejected/aborted it: ${jobFailureSummary(response)}$detail")
      }
      // A completed job ends polling at once, while canceled or aborted jobs throw.
      if (state == 9) return
    }
    // After the last poll, only processing-stopped is treated as an error. Any other state, such
    // as still processing, returns normally.
    val state = finalResponse?.attributes?.get("job-state")?.firstOrNull()?.toIntOrNull()
    if (state == 6) {
      // finalResponse cannot be null here, because state is non-null only when a response was
      // stored.
      error("Printer accepted the Print-Job but processing stopped: ${jobFailureSummary(finalResponse!!)}$detail")
    }
  }

  /**
   * Returns the number of document bytes handed over, not an IPP job id. The interface check comes
   * before the permission check, and the document and format are only validated after the
   * bootstrap exchange.
   */
  fun printJob(manager: UsbManager, device: UsbDevice, document: ByteArray, documentFormat: String): Int {
    val target = target(device) ?: throw IllegalArgumentException("Printer does not expose an IPP-over-USB protocol-4 interface.")
    if (!manager.hasPermission(device)) error("USB permission is required before IPP printing.")
    // The printer's own URI is not known yet, so the bootstrap request uses the default one.
    val bootstrapResponse = exchange(manager, device, target, getPrinterAttributesRequest(DEFAULT_PRINTER_URI), DEFAULT_PRINTER_URI)
    if (bootstrapResponse.statusCode >= 0x0400) error("Get-Printer-Attributes failed with IPP status ${ippStatusLabel(bootstrapResponse.statusCode)}.")
    val supportedFormats = bootstrapResponse.attributes["document-format-supported"].orEmpty()
    // An empty format list is not treated as a rejection.
    val formatAccepted = supportedFormats.isEmpty() || supportedFormats.any { it.equals(documentFormat, ignoreCase = true) }
    if (!formatAccepted) error("Printer does not advertise $documentFormat over IPP. Supported formats: ${supportedFormats.joinToString(", ")}.")
    val printerUri = bootstrapResponse.attributes["printer-uri-supported"]
      ?.firstOrNull { it.startsWith("ipp://", ignoreCase = true) }
      ?: DEFAULT_PRINTER_URI
    // Built from the bootstrap attributes so that later Print-Job and job-state errors can show
    // the printer's reported capabilities.
    val diagnostic = diagnosticDetail(documentFormat, bootstrapResponse.attributes)
    val printResponse = exchange(manager, device, target, printJobRequest(document, documentFormat, printerUri), printerUri)
    if (printResponse.statusCode >= 0x0400) {
      error("Printer rejected the Print-Job with IPP status ${ippStatusLabel(printResponse.statusCode)}.$diagnostic")
    }
    verifyAcceptedJob(manager, device, target, printResponse, printerUri, diagnostic)
    return document.size
  }
}
