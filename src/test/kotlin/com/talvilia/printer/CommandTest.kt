/*
 * Unit tests for the command layer. They cover barcode content checks, the bytes of the status,
 * barcode and raster commands, and the bit packing of images and QR codes. They also cover status
 * bytes decoded through XyCommon.parseStatus and the TSPL status read through the SDK from a stub
 * printer. Each stub runs on its own port under Library.usbDir and is closed by use at the end of
 * its block.
 */
package com.talvilia.printer

import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.XyCommon
import com.talvilia.printer.facade.comm.PosStatus
import com.talvilia.printer.jna.PrinterJNA
import com.talvilia.printer.jna.getTscPrinterState
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandTest {
    @Test
    fun barcodeContentIsChecked() {
        // Valid content passes silently. Invalid content throws IllegalArgumentException, and for
        // UPCE the message names the accepted lengths.
        PosBarcode.UPCA.check("12345678901")
        PosBarcode.CODE128.check("{Babc")
        val length = assertThrows(IllegalArgumentException::class.java) { PosBarcode.UPCE.check("12345") }
        assertTrue(length.message!!.contains("range 6-8 or 11-12"))
        assertThrows(IllegalArgumentException::class.java) { PosBarcode.CODE39.check("abc") }
    }

    @Test
    fun commandBytes() {
        assertArrayEquals(byteArrayOf(0x10, 0x04, 2), PosCmd.status(2))
        // With one argument before the data, the barcode ends in a 0 byte. With two arguments, the
        // extra one is written before the data and no 0 follows.
        assertArrayEquals(byteArrayOf(0x1d, 'k'.code.toByte(), 69, 'A'.code.toByte(), 0), PosCmd.barcode(69, "A".toByteArray()))
        assertArrayEquals(byteArrayOf(0x1d, 'k'.code.toByte(), 73, 1, 'A'.code.toByte()), PosCmd.barcode(73, 1, "A".toByteArray()))
        // The first argument becomes one byte, and the next two become two bytes each, low byte
        // first. For example, 300 gives 44, 1 because 1 * 256 + 44 = 300, and 2 gives 2, 0. The
        // image bytes follow.
        assertArrayEquals(byteArrayOf(0x1d, 'v'.code.toByte(), '0'.code.toByte(), 0, 44, 1, 2, 0, 9),
            PosCmd.rasterBitImage(0, 300, 2, byteArrayOf(9)))
        assertArrayEquals(byteArrayOf(27, 33, 63), TscCmd.status())
    }

    @Test
    fun imagesAreRasterisedRowByRowLeftmostPixelHighestBit() {
        // A 10 by 2 image takes two bytes per row. x 0 sets 0x80 in the first byte of both rows,
        // and x 9 in row 1 sets 0x40 in that row's second byte, where x 8 would set 0x80.
        val image = object : BitImage(10, 2) {
            override fun isPixelBlack(x: Int, y: Int) = x == 0 || (y == 1 && x == 9)
        }
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0, 0x80.toByte(), 0x40), image.rasterFormat())
        val qr = QrCodeBitImage("test", 42, 100) // 21 modules of 2 px, centred at 29
        // (100 - 42) / 2 = 29, so pixels 29 to 70 hold the code, and 28 and 71 fall in the white
        // margin on either side.
        assertFalse(qr.isPixelBlack(28, 0))
        assertTrue(qr.isPixelBlack(29, 0)) // the finder pattern's corner
        assertFalse(qr.isPixelBlack(71, 0))
    }

    @Test
    fun statusBytesAreDecoded() {
        // A null entry means parseStatus must call onSuccess and pass true. Any other entry must
        // arrive through onFailure with false.
        val cases = mapOf(0x12 to null, 0x1a to null, 0x16 to OutputStatus.ERROR_COVER_OPEN,
            0x32 to OutputStatus.ERROR_PAPER_EMPTY, 0x52 to OutputStatus.ERROR, 0x02 to OutputStatus.ERROR)
        for ((status, failure) in cases) {
            // The result starts as SUCCESS, which no case expects, so a case fails if neither
            // callback runs.
            var result: OutputStatus? = OutputStatus.SUCCESS
            var usable: Boolean? = null
            XyCommon.parseStatus(status, object : ICheckPrinterStatus {
                override fun onSuccess() { result = null }
                override fun onFailure(errorStatus: OutputStatus) { result = errorStatus }
            }) { usable = it }
            assertEquals(failure, result, "status $status")
            assertEquals(failure == null, usable)
        }
        // One offline byte can carry both cover open and paper empty while the error flag stays
        // clear. 0x08 reads as offline in the printer table and as an auto cutter error in the
        // error table, so each table reads its own bits.
        assertTrue(PosStatus.Offline.isCoverOpen(0x24) && PosStatus.Offline.isPaperEmpty(0x24))
        assertFalse(PosStatus.Offline.isErrorOccurs(0x24))
        assertTrue(PosStatus.Printer.isOffLine(0x08) && PosStatus.Error.isAutoCutterErr(0x08))
    }

    @Test
    fun theTsplStatusIsReadAndIsMinusOneWithoutAnAnswer() {
        val sdk = PrinterJNA.XyPrintDLL.INSTANCE
        // --tspl-status sets the value the stub reports. With --no-answer the query gets no reply,
        // and getTscPrinterState returns -1.
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "CMD", "--port", "USB501", "--tspl-status", "7").use {
            val handle = sdk.InitPrinter("USB501")
            assertEquals(0, sdk.PortOpen(handle, "USB,USB501"))
            assertEquals(7, sdk.getTscPrinterState(handle))
            sdk.ReleasePrinter(handle)
        }
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "CMD", "--port", "USB502", "--no-answer").use {
            val handle = sdk.InitPrinter("USB502")
            assertEquals(0, sdk.PortOpen(handle, "USB,USB502"))
            assertEquals(-1, sdk.getTscPrinterState(handle))
            sdk.ReleasePrinter(handle)
        }
    }
}
