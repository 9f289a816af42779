/*
 * Drives whole print jobs through the library into printer_device.py processes and checks the
 * bytes each one records. Each test starts a StubPrinter with the same hardware id and port, or
 * IP, that its Printer carries. It then gets a connected output from Library.output, prints, and
 * polls the stub's output file until an expected final byte sequence arrives before asserting on
 * the contents. The cases cover every builder item on a 58 mm USB printer, paper-out and
 * silent-printer statuses, a network test page followed by a cash-drawer pulse, and the pause an
 * MHT P81 USB output puts between jobs.
 */
package com.talvilia.printer

import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterType
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ReceiptPrintTest {
    /**
     * Builds an XY 58 mm small-ticket USB printer whose device id comes from hardware id XP58 and
     * the given port, so it points at the stub started with those same two values.
     */
    private fun usbReceipt(name: String, port: String) = Library.printer(
        name, PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W58, true, Library.usbDeviceId("XP58", port))

    @Test
    fun everyKindOfItemReachesTheUsbReceiptPrinter() {
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "XP58", "--port", "USB101").use { device ->
            val bmp = File.createTempFile("logo", ".bmp").apply { deleteOnExit() }
            ImageIO.write(BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB), "bmp", bmp)
            val builder = PrintBuilder.newInstance("m1")
                .text("Hello", Align.center, Fontsize.large)
                .line()
                .table(listOf(arrayOf<String?>("Tea", "2", "9.00")))
                .qrCode("https://example.com/q")
                .oneCode("TEST-1")
                .bitmap(Bitmap().apply { allocN32Pixels(16, 2) }, bmp)
                .end()
            val output = Library.output(usbReceipt("receipt-usb", "USB101"))
            assertEquals(OutputStatus.SUCCESS, Library.print(output, builder))
            // Waits for the bytes that end this job, which are asserted again at the end, so every
            // earlier item has arrived before the checks run.
            val bytes = device.bytes { String(it, Charsets.UTF_8).endsWith("\u001dVB\n") }
            val text = String(bytes, Charsets.UTF_8)
            assertTrue(text.contains("\u001ba\u0001\u001d!\u0011Hello\n"))
            assertTrue(text.contains("--------------------------------\r\n"))
            // The table row is padded to 32 characters (3 + 20 + 1 + 4 + 4), the same width as the
            // 32-dash rule checked above.
            assertTrue(text.contains("Tea" + " ".repeat(20) + "2" + " ".repeat(4) + "9.00\n"))
            // The byte before the data is 6, the length of TEST-1.
            assertTrue(text.contains("\u001dk\u0048\u0006TEST-1"))
            // QR raster: 384 dots = 48 bytes wide, 200 rows; then the 16x2 black bitmap
            assertTrue(bytes.indexOfSeq(byteArrayOf(0x1d, 'v'.code.toByte(), '0'.code.toByte(), 0, 48, 0, 200.toByte(), 0)) >= 0)
            // 16 dots at 8 dots a byte gives 2 bytes a row, and there are 2 rows, so the 4 data
            // bytes of 0xFF set every dot.
            assertTrue(bytes.indexOfSeq(byteArrayOf(0x1d, 'v'.code.toByte(), '0'.code.toByte(), 0, 2, 0, 2, 0, -1, -1, -1, -1)) >= 0)
            assertTrue(text.endsWith("\u001dVB\n"))
        }
    }

    @Test
    fun printerFaultsReachTheCallback() {
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "XP58", "--port", "USB102", "--paper-out").use { device ->
            val output = Library.output(usbReceipt("receipt-paper", "USB102"))
            assertEquals(OutputStatus.ERROR_PAPER_EMPTY, Library.print(output, PrintBuilder.newInstance("m2").text("x")))
            // The wait stops once 3 bytes are there; getting exactly 3 means no print data
            // followed the status query.
            assertEquals(3, device.bytes { it.size >= 3 }.size) // only the status query
            val toast = "[toast] 失败原因：打印机缺纸"
            // The two-argument print takes no callback, yet the fault is still reported, as a
            // toast line on stderr that logOf captures until it appears.
            assertTrue(logOf({ it.contains(toast) }) { output.print("t", PrintBuilder.newInstance("m4").text("x")) }.contains(toast))
        }
        // A stub started with --no-answer leads print to ERROR_QUERY_PRINTER_STATE instead of a
        // paper status.
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "XP58", "--port", "USB103", "--no-answer").use {
            val output = Library.output(usbReceipt("receipt-silent", "USB103"))
            assertEquals(OutputStatus.ERROR_QUERY_PRINTER_STATE, Library.print(output, PrintBuilder.newInstance("m3").text("x")))
        }
    }

    @Test
    fun theTestPageAndThenTheCashDrawerReachTheNetworkPrinter() {
        StubPrinter("--net", "127.0.0.4").use { device ->
            val printer = Library.printer("receipt-net", PrinterBrand.MHT, PrinterType.SMALL_TICKET, PaperWidth.W80,
                false, "mac", "127.0.0.4")
            val output = Library.output(printer)
            val result = CompletableFuture<OutputStatus>()
            output.printTest(Library.callback(result))
            // Called right after printTest returns, before its result is known; the assertion at
            // the end shows the pulse still lands after the whole page.
            output.openCashBox()
            assertEquals(OutputStatus.SUCCESS, result.get(30, TimeUnit.SECONDS))
            val pulse = byteArrayOf(0x1b, 'p'.code.toByte(), 0, 20, -1)
            // Polls until the 5-byte pulse sequence appears anywhere in the received bytes.
            val bytes = device.bytes { it.indexOfSeq(pulse) >= 0 }
            val text = String(bytes, Charsets.UTF_8)
            assertTrue(text.contains("\u001d!\u0011打印机测试\n"))
            assertTrue(text.contains("打印机类型:网口\n"))
            assertTrue(text.contains("\u001dk\u0048\u0004test"))
            // The pulse fills exactly the last 5 bytes, so no part of the test page came after it.
            assertEquals(bytes.size - pulse.size, bytes.indexOfSeq(pulse)) // after the page
        }
    }

    @Test
    fun mhtP81UsbJobsAreSpacedByTheLastJobsEstimate() {
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "P81A", "--port", "USB104").use {
            val output = Library.output(Library.printer("receipt-p81", PrinterBrand.MHT, PrinterType.SMALL_TICKET,
                PaperWidth.W80, true, Library.usbDeviceId("P81A", "USB104")))
            val job = { PrintBuilder.newInstance("p81").apply { repeat(10) { text("line $it") } } }
            output.print("1", job())
            val start = System.currentTimeMillis()
            output.print("2", job())
            // The second print call returns only after at least 800 ms of the 1000 ms that 10
            // lines at 100 ms give for the first job, so the wait happens inside print, on the
            // calling thread.
            assertTrue(System.currentTimeMillis() - start >= 800) // 10 lines at 100 ms
        }
    }

}

/**
 * Does a plain search for seq, trying each start from 0 to size - seq.size and returning the first
 * full match, or -1 if none. A seq longer than the array gives an empty range and -1, and an empty
 * seq gives 0. Example: [1, 2, 3] searched for [2, 3] matches at 1.
 */
fun ByteArray.indexOfSeq(seq: ByteArray): Int =
    (0..size - seq.size).firstOrNull { i -> seq.indices.all { this[i + it] == seq[it] } } ?: -1
