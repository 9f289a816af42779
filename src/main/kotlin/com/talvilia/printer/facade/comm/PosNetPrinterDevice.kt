/*
 * A device reached over the network. Its native handle comes from InitPrinter(ip), and open()
 * opens the port with a NET-prefixed address, keeping its own open flag in step.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.jna.PrinterJNA

class PosNetPrinterDevice(private val ip : String) : PosPrinterDevice(PrinterJNA.XyPrintDLL.INSTANCE.InitPrinter(ip)) {
  private var opened = false
  override fun open() : Int {
    val result = PrinterJNA.XyPrintDLL.INSTANCE.PortOpen(intPtr, "NET,$ip")
    fsLogger.debug("ip = $ip, result = $result - $this")
    // The open state reflects only the last open result, where 0 means success.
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
