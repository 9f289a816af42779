/*
 * Registers the connector classes that the shared ConnectorManager uses for XY printers, keyed by
 * interface and printer type. USB small-ticket and USB label printers each get a connector, and so
 * do network small-ticket printers. No network label entry is registered.
 */
package com.talvilia.printer.facade.xy

import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.facade.comm.PosNetConnector
import com.talvilia.printer.facade.comm.PosUsbConnector
import com.talvilia.printer.facade.comm.TsplUsbConnector
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterType

object XyConnector {
    fun register() {
        // The three calls chain on what registerConnector returns, and each one passes a class
        // rather than an instance.
        ConnectorManager.getInstance()
            .registerConnector(
                PrinterBrand.XY,
                PrinterInterfaceType.USB,
                PrinterType.SMALL_TICKET,
                PosUsbConnector::class.java
            )
            .registerConnector(
                PrinterBrand.XY,
                PrinterInterfaceType.USB,
                PrinterType.LABEL,
                TsplUsbConnector::class.java
            )
            .registerConnector(
                PrinterBrand.XY,
                PrinterInterfaceType.NET,
                PrinterType.SMALL_TICKET,
                PosNetConnector::class.java
            )
    }
}
