/*
 * Adds POS-command helpers to XyPrintDLL that build byte commands through PosCmd and send them
 * with WriteData. getPosPrinterState writes a status request, then polls ReadData for a one-byte
 * reply under a Retry, returning that byte or -1 once retries run out. The image and QR helpers
 * write a raster command, while the barcode helper runs the type's check before calling the native
 * PrintBarCode.
 */
package com.talvilia.printer.jna

import com.talvilia.logging.fsLogger
import com.talvilia.printer.BitImage
import com.talvilia.printer.PosBarcode
import com.talvilia.printer.PosCmd
import com.talvilia.printer.QrCodeBitImage
import com.talvilia.printer.facade.Retry
import com.sun.jna.ptr.IntByReference

fun PrinterJNA.XyPrintDLL.getPosPrinterState(intPtr: IntByReference, status: Int): Int {
    val wBuff = PosCmd.status(status.toByte())
    val wLen: Int = WriteData(intPtr, wBuff, wBuff.size)

    fsLogger.debug("[checkPrinterStatus] wBuff = ${wBuff.contentToString()}")
    fsLogger.debug("[checkPrinterStatus] wLen = $wLen")

    val rRetry = Retry.Duration(1_000, 100)
    return readStatus(intPtr, rRetry)
}

/**
 * retry.init() must run before shouldTry; empty reads sleep retry.intervalMills, and the reply
 * byte is sign-extended, so 0x80 comes back as -128.
 */
private fun PrinterJNA.XyPrintDLL.readStatus(instance: IntByReference, retry: Retry): Int {
    retry.init()

    while (retry.shouldTry()) {
        val rBuff = ByteArray(1)
        val rLen: Int = ReadData(instance, rBuff, rBuff.size)

        if (rLen > 0) {
            return rBuff[0].toInt()
        }

        Thread.sleep(retry.intervalMills)
    }
    return -1
}

fun PrinterJNA.XyPrintDLL.PrintImage(
    intPtr: IntByReference, image: BitImage,
    mode: Int,
) {
    // mode is narrowed to a byte, so only its low eight bits reach the command.
    val bytes = PosCmd.rasterBitImage(mode.toByte(), image.widthBytes, image.heightPixels, image.rasterFormat())
    WriteData(intPtr, bytes, bytes.size)
}

fun PrinterJNA.XyPrintDLL.PrintQrCode(
    intPtr: IntByReference, qrcode: String, size: Int = 200,
    xPixels: Int
) {
    // The QR code is printed as a raster image with mode 0.
    PrintImage(intPtr, QrCodeBitImage(qrcode, size, xPixels), 0)
}

fun PrinterJNA.XyPrintDLL.PrintBarCode2(
    intPtr: IntByReference, code: String, type: PosBarcode, width: Int = 2, height: Int = 70,
    alignment: Int = 1, hriPosition: Int = 0
) {
    // type.check(code) runs before the native call, and the type's code byte is widened to Int for
    // it.
    type.check(code)
    PrintBarCode(intPtr, type.code.toInt(), code, width, height, alignment, hriPosition)
}
