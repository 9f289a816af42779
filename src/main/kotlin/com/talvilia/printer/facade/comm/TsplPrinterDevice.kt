/*
 * Wraps a native printer handle held in intPtr and forwards each operation, with that handle, to
 * the JNA-bound print library, returning the library's integer result unchanged. Subclasses decide
 * how the port is opened and how open state is tracked, while closing, status reads and TSPL
 * commands are shared. Callers open the port before sending commands, fill the buffer with setup,
 * direction and text calls, then print and clear it; release frees the handle and comes last.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.jna.PrinterJNA
import com.talvilia.printer.jna.getTscPrinterState
import com.sun.jna.ptr.IntByReference

abstract class TsplPrinterDevice(
    val intPtr: IntByReference
) {

    /**
     * Frees the native handle; TsplUsbConnector calls this on disconnect and then drops the
     * device, so it must not be used afterwards.
     */
    fun release(): Int = PrinterJNA.XyPrintDLL.INSTANCE.ReleasePrinter(intPtr)

    abstract fun open(): Int

    open fun close(): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.ClosePort(intPtr).also {
            fsLogger.debug("result = $it - $this")
        }
    }

    abstract fun isOpened(): Boolean

    /**
     * The raw code is passed through; TsplPrinterOutput treats 0 as ready and maps 4, 32 and 64 to
     * specific failures.
     */
    fun getStatus(): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.getTscPrinterState(intPtr).also {
            fsLogger.debug("status = $it - $this")
        }
    }

    fun setup(printSpeed: Int, printDensity: Int, labelWidth: Int, labelHeight: Int,
              labelType: Int, gapHeight: Int, offset: Int): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.TSPL_Setup(intPtr, printSpeed, printDensity,
                                labelWidth, labelHeight, labelType, gapHeight, offset)
    }

    fun direction(directio: Int, mirror: Int): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.TSPL_Direction(intPtr, directio, mirror)
    }

    fun text(x: Int, y: Int, fontName: String, content: String,
             rotation: Int = 1, xMultiplication: Int = 1, yMultiplication: Int = 1,
             alignment: Int = 0): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.TSPL_Text(intPtr, x, y, fontName,
                               content, rotation, xMultiplication, yMultiplication, alignment)
    }

    fun print(num: Int, copy: Int): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.TSPL_Print(intPtr, num, copy).also {
            fsLogger.debug("result = $it - $this")
        }
    }

    fun clearBuffer(): Int = PrinterJNA.XyPrintDLL.INSTANCE.TSPL_ClearBuffer(intPtr)

}
