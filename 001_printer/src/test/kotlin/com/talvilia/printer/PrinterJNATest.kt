package com.talvilia.printer

import com.talvilia.printer.jna.PrinterJNA
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Inet4Address
import java.net.NetworkInterface

class PrinterJNATest {
    private fun logOf(block: () -> Unit): String {
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true, "UTF-8"))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return captured.toString("UTF-8")
    }

    @Test
    fun manualTestHelpersLogWhatTheSdkAndPortLibraryAnswer() {
        Library
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "MAIN", "--port", "USB001", "--tspl-status", "5").use { device ->
            val log = logOf { PrinterJNA.main() }
            assertTrue(log.contains("\"deviceId\":\"USBPRINT\\\\MAIN\\\\7&1&0&USB001\""), log)
            assertTrue(log.contains("-=-=-=--PortOpen:0") && log.contains("callback:5"), log)
            assertEquals("\u001b!?" + "\u001ba\u0000\u001d!\u0000hahaha\n\u001d!\u0000".repeat(4), device.text())
        }
        val ip = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        assertTrue(logOf { PrinterJNA.getLocalIPAddress() }.trim().endsWith("-=-=-=$ip"))
        assertTrue(logOf { PrinterJNA.getVolumeM() }.trim().endsWith("-=-=-=1.0"))
    }
}
