/*
 * Registers MHT connector classes with the shared ConnectorManager, keyed by brand, interface type
 * and printer type: USB label printers get TsplUsbConnector, while small-ticket printers get
 * PosNetConnector over the network and PosUsbConnector over USB. Nothing is registered until
 * register() is called.
 */
package com.talvilia.printer.facade.mht

import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.facade.comm.PosNetConnector
import com.talvilia.printer.facade.comm.PosUsbConnector
import com.talvilia.printer.facade.comm.TsplUsbConnector
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterType

object MhtConnector {

    /**
     * 注册连接器
     */
    fun register() {
        // Each registerConnector call is chained on the result of the previous one, so all three
        // entries go in one expression.
        with(ConnectorManager.getInstance()) {
            registerConnector(
                    PrinterBrand.MHT,
                    PrinterInterfaceType.USB,
                    PrinterType.LABEL,
                    TsplUsbConnector::class.java)
                    .registerConnector(
                            PrinterBrand.MHT,
                            PrinterInterfaceType.NET,
                            PrinterType.SMALL_TICKET,
                            PosNetConnector::class.java)
                    .registerConnector(
                            PrinterBrand.MHT,
                            PrinterInterfaceType.USB,
                            PrinterType.SMALL_TICKET,
                            PosUsbConnector::class.java)
        }
    }
}
