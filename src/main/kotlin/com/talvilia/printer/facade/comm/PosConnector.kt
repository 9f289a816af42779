/*
 * Holds at most one device. Subclasses create it, and disconnect releases its native handle and
 * clears the field, so a later connect builds a new device.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.connector.IConnectorBase

abstract class PosConnector : IConnectorBase {
  protected var printer : PosPrinterDevice? = null
  
  override fun getPrinterInstance() : PosPrinterDevice? {
    fsLogger.debug("printer = $printer, $this")
    return printer
  }
  
  override fun disconnect() {
    fsLogger.debug("printer = $printer, $this")
    printer?.release()
    printer = null
  }
}
