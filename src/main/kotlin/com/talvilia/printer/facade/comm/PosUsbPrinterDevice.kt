/*
 * Holds an SDK handle made by InitPrinter for one USB port. It opens the handle through PortOpen
 * with a USB port string and tracks the open state itself.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.jna.PrinterJNA

class PosUsbPrinterDevice(private val usbPort : String) : PosPrinterDevice(PrinterJNA.XyPrintDLL.INSTANCE.InitPrinter(usbPort)) {
  private var opened = false
  override fun open() : Int {
    val result = PrinterJNA.XyPrintDLL.INSTANCE.PortOpen(intPtr, "USB,$usbPort")
    fsLogger.debug("usbPort = $usbPort, result = $result - $this")
    // Only a result of 0 counts as open. close clears the flag before the handle is closed.
    opened = (0 == result)
    return result
  }
  
  override fun close() : Int {
    opened = false
    return super.close()
  }
  
  override fun isOpened() : Boolean {
    return opened
  }
}
