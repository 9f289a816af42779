/*
 * Binds the abstract device to a USB port. The native handle comes from InitPrinter with the port
 * name, and open passes "USB,<port>" to PortOpen. A local flag records whether the last open
 * returned 0 until close clears it.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.jna.PrinterJNA

class TsplUsbPrinterDevice(private val usbPort: String) : TsplPrinterDevice(
    intPtr = PrinterJNA.XyPrintDLL.INSTANCE.InitPrinter(usbPort)
) {

    private var opened: Boolean = false

    override fun open(): Int {
        return PrinterJNA.XyPrintDLL.INSTANCE.PortOpen(intPtr, "USB,$usbPort").also {
            fsLogger.debug("usbPort = $usbPort, result = $it - $this")
            opened = it == 0
        }
    }

    override fun close(): Int {
        opened = false
        return super.close()
    }

    override fun isOpened(): Boolean = opened

}
