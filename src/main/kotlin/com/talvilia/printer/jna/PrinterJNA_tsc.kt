/*
 * Queries a printer's status with TSC commands: getTscPrinterState writes TscCmd.status(), and the
 * file-private readStatus polls ReadData into a 16-byte buffer, returning the last byte received
 * or -1 when retries run out.
 */
package com.talvilia.printer.jna

import com.talvilia.logging.fsLogger
import com.talvilia.printer.TscCmd
import com.talvilia.printer.facade.Retry
import com.sun.jna.ptr.IntByReference

fun PrinterJNA.XyPrintDLL.getTscPrinterState(intPtr: IntByReference): Int {
    val wBuff = TscCmd.status()
    val wLen: Int = WriteData(intPtr, wBuff, wBuff.size)

    fsLogger.debug("wBuff = ${wBuff.contentToString()}")
    fsLogger.debug("wLen = $wLen")

    val rRetry = Retry.Duration(500, 100)
    return readStatus(intPtr, rRetry)
}

private fun PrinterJNA.XyPrintDLL.readStatus(instance: IntByReference, retry: Retry): Int {
    retry.init()

    while (retry.shouldTry()) {
        val rBuff = ByteArray(16)
        val rLen: Int = ReadData(instance, rBuff, rBuff.size)
        fsLogger.debug("rLen = $rLen")
        fsLogger.debug("rBuff = ${rBuff.contentToString()}")

        if (rLen > 0) {
            // Only the last byte read is kept: with rLen 3 the result is rBuff[2], sign-extended
            // to Int.
            return rBuff[rLen - 1].toInt()
        }

        Thread.sleep(retry.intervalMills)
    }
    return -1
}
