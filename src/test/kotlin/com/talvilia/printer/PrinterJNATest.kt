/*
 * Checks the manual helpers in PrinterJNA by capturing what they log with logOf. main must find
 * the stub USB device, open its port with result 0, read status 5 and send four text lines.
 * getLocalIPAddress must log a non-loopback IPv4 address of this machine, and getVolumeM must log
 * 1.0.
 */
package com.talvilia.printer

import com.talvilia.printer.jna.PrinterJNA
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.Inet4Address
import java.net.NetworkInterface

class PrinterJNATest {
    @Test
    fun manualTestHelpersLogWhatTheSdkAndPortLibraryAnswer() {
        // Referencing the object runs Library's initialisation before the stub starts.
        Library
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "MAIN", "--port", "USB001", "--tspl-status", "5").use { device ->
            val log = logOf { PrinterJNA.main() }
            assertTrue(log.contains("\"deviceId\":\"USBPRINT\\\\MAIN\\\\7&1&0&USB001\""), log)
            assertTrue(log.contains("-=-=-=--PortOpen:0") && log.contains("callback:5"), log)
            val sent = "\u001b!?" + "\u001ba\u0000\u001d!\u0000hahaha\n\u001d!\u0000".repeat(4)
            assertEquals(sent, device.text { it.length >= sent.length })
        }
        val ips = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
        // If the machine has no such address, the helper must log an empty value.
        assertTrue(logOf { PrinterJNA.getLocalIPAddress() }.trim().substringAfterLast("-=-=-=") in ips.ifEmpty { listOf("") })
        assertTrue(logOf { PrinterJNA.getVolumeM() }.trim().endsWith("-=-=-=1.0"))
    }
}
