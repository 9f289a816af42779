/*
 * Tests the two network polling tasks. Each searches for the saved network printers and calls back
 * with every printer it reports. XY printers are announced on UDP 9000, and SPRT printers are
 * answered by a discover stub on UDP 4567. The callback collects device names in a synchronized
 * list. awaitSearchEnd waits for the search socket to be bound and then released, so each search
 * has ended before the next step.
 */
package com.talvilia.printer

import com.talvilia.printer.common.polling.IPollingCallback
import com.talvilia.printer.common.polling.PollingTaskXyImpl
import com.talvilia.printer.common.polling.SprtNetPollingTask
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Collections

class PollingTest {
    private val reported = Collections.synchronizedList(mutableListOf<String>())
    private val callback = object : IPollingCallback {
        override fun onResult(printer: Printer) {
            reported.add(printer.deviceName!!)
        }
    }

    private fun net(name: String, brand: PrinterBrand, mac: String, ip: String, status: PrinterStatus) =
        Library.printer(name, brand, PrinterType.SMALL_TICKET, PaperWidth.W80, false, mac, ip)
            .apply { statusCode = status.key }

    private fun awaitSearchEnd(port: Int) {
        awaitUdpBound(port)
        // Fails the test if the port is still bound when waitUntil gives up.
        check(waitUntil { !udpBound(port) }) { "the search on UDP $port did not end" }
    }

    @Test
    fun xyPollingReportsMovedAndDisconnectedPrinters() {
        // Device IDs hold the MAC spaced with a trailing space, while announcements use colons, so
        // the matching must work across both forms.
        val moved = net("moved", PrinterBrand.XY, "00 1a 2b 3c 4d 01 ", "127.0.0.20", PrinterStatus.CONNECT)
        val down = net("down", PrinterBrand.XY, "00 1a 2b 3c 4d 02 ", "127.0.0.22", PrinterStatus.DISCONNECT)
        val disabled = net("disabled", PrinterBrand.XY, "00 1a 2b 3c 4d 03 ", "127.0.0.23", PrinterStatus.DISABLE)
        val gone = net("gone", PrinterBrand.XY, "00 1a 2b 3c 4d 04 ", "127.0.0.24", PrinterStatus.CONNECT)
        val printers = listOf(moved, down, disabled, gone)
        val task = PollingTaskXyImpl()
        task.doPolling(printers, callback)
        announce("xy", 9000, "--mac", "00:1a:2b:3c:4d:01", "--ip", "127.0.0.21")
        announce("xy", 9000, "--mac", "00:1a:2b:3c:4d:02", "--ip", "127.0.0.22")
        announce("xy", 9000, "--mac", "00:1a:2b:3c:4d:03", "--ip", "127.0.0.33")
        awaitSearchEnd(9000)
        // moved is reported, with its new address stored in productName. down is found though
        // saved as disconnected, so it is reported. disabled is found at a new address but
        // skipped. gone is not reported by the first search.
        assertEquals(setOf("moved", "down"), reported.toSet())
        assertEquals("127.0.0.21", moved.productName)

        reported.clear()
        // The report arrives during doPolling itself, before this search ends.
        task.doPolling(printers, callback) // seen within three minutes: only the connected one not found
        assertEquals(listOf("gone"), reported.toList())
        awaitSearchEnd(9000)
    }

    @Test
    fun sprtPollingReportsTheSavedSprtPrinterThatMoved() {
        StubPrinter("--discover", "sprt", "--mac", "0a:0b:0c:0d:0e:01").use {
            val sprt = net("sprt", PrinterBrand.SPRT, "0a 0b 0c 0d 0e 01 ", "127.0.0.30", PrinterStatus.CONNECT)
            val xy = net("xy", PrinterBrand.XY, "0a 0b 0c 0d 0e 01 ", "127.0.0.30", PrinterStatus.CONNECT)
            val task = SprtNetPollingTask()
            task.doPolling(listOf(sprt, xy), callback)
            awaitSearchEnd(4567)
            // Only the SPRT printer is reported and updated. The XY printer with the same MAC and
            // address is left as it was.
            assertEquals(listOf("sprt"), reported.toList())
            assertEquals("127.0.0.1", sprt.productName)
            assertEquals("127.0.0.30", xy.productName)

            reported.clear()
            // A second poll right after the first reports nothing.
            task.doPolling(listOf(sprt, xy), callback)
            assertEquals(emptyList<String>(), reported.toList())
            awaitSearchEnd(4567)
        }
    }
}
