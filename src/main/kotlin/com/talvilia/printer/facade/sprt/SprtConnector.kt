/*
 * Registers with the ConnectorManager which connector class to use for SPRT printers, keyed by
 * interface type and printer type. Each registerConnector call returns the manager, so the four
 * entries are chained and added together in one register call. Until register has run, the manager
 * holds none of these SPRT entries.
 */
package com.talvilia.printer.facade.sprt

import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.facade.comm.PosNetConnector
import com.talvilia.printer.facade.comm.PosUsbConnector
import com.talvilia.printer.facade.comm.TsplUsbConnector
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterType

object SprtConnector {
    fun register() {
        // Over USB, the small-ticket and label types get different connectors, while both NET
        // entries share PosNetConnector.
        ConnectorManager.getInstance()
            .registerConnector(
                PrinterBrand.SPRT,
                PrinterInterfaceType.USB,
                PrinterType.SMALL_TICKET,
                PosUsbConnector::class.java
            )
            .registerConnector(
                PrinterBrand.SPRT,
                PrinterInterfaceType.USB,
                PrinterType.LABEL,
                TsplUsbConnector::class.java
            )
            .registerConnector(
                PrinterBrand.SPRT,
                PrinterInterfaceType.NET,
                PrinterType.LABEL,
                PosNetConnector::class.java
            )
            .registerConnector(
                PrinterBrand.SPRT,
                PrinterInterfaceType.NET,
                PrinterType.SMALL_TICKET,
                PosNetConnector::class.java
            )
    }
}
