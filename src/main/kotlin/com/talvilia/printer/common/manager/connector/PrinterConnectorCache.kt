/*
 * Pairs a printer with its connector instance; printer is mutable so ConnectorManager can swap it
 * in when it re-keys the entry.
 */
package com.talvilia.printer.common.manager.connector

import com.talvilia.printer.common.manager.IPrinterInfoUpdate
import com.talvilia.printer.migration.entity.Printer

data class PrinterConnectorCache(//连接后缓存的信息
    var printer: Printer,
    val connector: IConnectorBase,
) : IPrinterInfoUpdate {

    override fun updatePrinterInfo(printer: Printer) {
        this.printer = printer
    }
}
