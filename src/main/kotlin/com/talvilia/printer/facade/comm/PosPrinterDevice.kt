/*
 * A thin wrapper that sends each printer operation to the native XyPrintDLL through JNA, using the
 * handle given at construction. Most methods return the library's integer result unchanged, while
 * printQrCode and printBarCode discard it. Subclasses supply open and isOpened. The shared close
 * shuts only the port, so the device can be opened again. release frees the handle itself, after
 * which the device should not be used.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.PosBarcode
import com.talvilia.printer.jna.PrinterJNA
import com.talvilia.printer.jna.PrintBarCode2
import com.talvilia.printer.jna.PrintQrCode
import com.talvilia.printer.jna.getPosPrinterState
import com.sun.jna.ptr.IntByReference

abstract class PosPrinterDevice(protected val intPtr : IntByReference) {
  fun release() : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.ReleasePrinter(intPtr)
  }
  
  abstract fun open() : Int
  open fun close() : Int {
    val result = PrinterJNA.XyPrintDLL.INSTANCE.ClosePort(intPtr)
    fsLogger.debug("result = $result - $this")
    return result
  }
  
  abstract fun isOpened() : Boolean
  fun status() : Int {
    // The state is queried with a fixed second argument of 2, and the value is logged before it is
    // returned.
    return PrinterJNA.XyPrintDLL.INSTANCE.getPosPrinterState(intPtr, 2).apply {
      fsLogger.debug("status = $this, $this@PosPrinterDevice")
    }
  }
  
  fun openCashDrawer(pinMode : Int) : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.OpenCashDrawer(intPtr, pinMode)
  }
  
  fun printText(str : String, alignment : Int, textSize : Int) : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.PrintText(intPtr, str, alignment, textSize)
  }
  
  fun setAlign(align : Int) : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.SetAlign(intPtr, align)
  }
  
  /**
   * scaleMode defaults to 0 when the caller omits it.
   */
  fun printImage(file : String, scaleMode : Int = 0) : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.PrintImage(intPtr, file, scaleMode)
  }
  
  fun printQrCode(qrcode : String, xPixels : Int) {
    // Only xPixels is passed by name; the other parameters of PrintQrCode keep their defaults.
    PrinterJNA.XyPrintDLL.INSTANCE.PrintQrCode(intPtr, qrcode, xPixels = xPixels)
  }
  
  fun printBarCode(code : String, type : PosBarcode) {
    PrinterJNA.XyPrintDLL.INSTANCE.PrintBarCode2(intPtr, code, type)
  }
  
  fun cutPaperWithDistance(distance : Int) : Int {
    return PrinterJNA.XyPrintDLL.INSTANCE.CutPaperWithDistance(intPtr, distance)
  }
}
