/*
 * Tests label printing from a PrintBuilder tag list to the TSPL text a stub USB printer receives.
 * The expected text has set-up lines, then one text block and one print per tag. The tests also
 * cover retries while the printer is busy, status faults that stop the job, and the MHT test page.
 * Each test starts a stub on its own port and prints through Library.print or Library.callback. It
 * reads what the device got through device.text with a condition on that text.
 */
package com.talvilia.printer

import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import com.talvilia.printer.migration.PrintTag
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class LabelPrintTest {
    private fun label(name: String, brand: PrinterBrand, port: String) = Library.output(Library.printer(
        name, brand, PrinterType.LABEL, PaperWidth.W40_30, true, Library.usbDeviceId("LBL", port)))

    /**
     * This is the end of the second tag, so matching it shows that the whole job has arrived.
     */
    private val lastTagEnd = "\"#2\"\r\nPRINT 1,1\r\nCLS\r\n"

    private fun tags() = PrintBuilder.newInstance("tags").blockTagList {
        listOf(PrintTag().apply {
            printItems.add(PrintItem.text("Milk tea", Align.center, Fontsize.large))
            printItems.add(PrintItem.text("No sugar, less ice, 500 ml", Align.right))
        }, PrintTag().apply { printItems.add(PrintItem.text("#2")) })
    }

    @Test
    fun theTsplLinesOfEachTagReachTheLabelPrinter() {
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "LBL", "--port", "USB301").use { device ->
            assertEquals(OutputStatus.SUCCESS, Library.print(label("label-xy", PrinterBrand.XY, "USB301"), tags()))
            // The removed bytes are the same as TscCmd.status(), so the checks below see only TSPL
            // lines.
            val text = device.text { it.endsWith(lastTagEnd) }.replace("\u001b!?", "")
            assertTrue(text.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nSPEED 4\r\nDENSITY 8\r\n"), text)
            // Large text is scaled 2,2 and normal text 1,1. The long right-aligned item wraps, and
            // each wrapped line is placed by its own length, so the short line ml starts at x 286
            // and the first line at x 22.
            assertTrue(text.contains("CLS\r\nDIRECTION 1,0\r\n" +
                "TEXT 0,5,\"TSS24.BF2\",0,2,2,\"Milk tea\"\r\n" +
                "TEXT 22,55,\"TSS24.BF2\",0,1,1,\"No sugar, less ice, 500 \"\r\n" + // each wrapped line aligned on its own
                "TEXT 286,103,\"TSS24.BF2\",0,1,1,\"ml\"\r\nPRINT 1,1\r\nCLS\r\n"), text)
            assertTrue(text.endsWith("CLS\r\nDIRECTION 1,0\r\nTEXT 0,5,\"TSS24.BF2\",0,1,1,\"#2\"\r\nPRINT 1,1\r\nCLS\r\n"), text)
        }
    }

    @Test
    fun aBusyLabelPrintersJobIsRetriedUntilItIsReady() {
        // The stub stays busy at first, yet the job succeeds. Two PRINT lines show each tag
        // arrived once, not once per retry.
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "LBL", "--port", "USB302", "--busy-for", "1.5").use { device ->
            assertEquals(OutputStatus.SUCCESS, Library.print(label("label-busy", PrinterBrand.SPRT, "USB302"), tags()))
            assertEquals(2, Regex("PRINT 1,1").findAll(device.text { it.endsWith(lastTagEnd) }).count())
        }
    }

    @Test
    fun labelStatusFaultsReachTheCallback() {
        // Paper out and cover open each come back as their own status.
        for ((option, status) in listOf("--paper-out" to OutputStatus.ERROR_PAPER_EMPTY,
            "--cover-open" to OutputStatus.ERROR_COVER_OPEN)) {
            StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "LBL", "--port", "USB303", option).use { device ->
                assertEquals(status, Library.print(label("label$option", PrinterBrand.XY, "USB303"), tags()))
                // The text is read as soon as it holds the status query, and no PRINT may be in
                // it, so the fault stops the job before any tag is sent.
                assertTrue(!device.text { it.contains("\u001b!?") }.contains("PRINT"))
            }
        }
    }

    @Test
    fun theLabelTestPageReachesTheMhtLabelPrinter() {
        // The stub reports paper out, yet the result must be SUCCESS and the test page's TEXT and
        // PRINT lines must arrive.
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "LBL", "--port", "USB304", "--paper-out").use { device ->
            val result = CompletableFuture<OutputStatus>()
            label("label-mht", PrinterBrand.MHT, "USB304").printTest(Library.callback(result))
            assertEquals(OutputStatus.SUCCESS, result.get(30, TimeUnit.SECONDS)) // MHT checks only the port
            val page = "TEXT 0,5,\"TSS24.BF2\",0,1,1,\"标签打印机测试\"\r\nPRINT 1,1\r\n"
            assertTrue(device.text { it.contains(page) }.contains(page))
        }
    }
}
