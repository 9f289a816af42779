/*
 * Registers with the OutputManager which output class handles SPRT printers for each interface
 * type and paper width. The calls are chained on the manager that registerOutput returns, so one
 * register call adds all four entries.
 */
package com.talvilia.printer.facade.sprt

import com.talvilia.printer.common.output.OutputManager
import com.talvilia.printer.facade.comm.Pos58PrinterOutput
import com.talvilia.printer.facade.comm.Pos80PrinterOutput
import com.talvilia.printer.facade.comm.TsplPrinterOutput
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType

object SprtOutput {
    fun register() {
        // W40_30 maps to TsplPrinterOutput for USB only, and NET has just a W80 entry, so NET with
        // W58 or W40_30 has no SPRT output registered here.
        OutputManager.getInstance()
            .registerOutput(
                PrinterBrand.SPRT,
                PrinterInterfaceType.USB,
                PaperWidth.W58,
                Pos58PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.SPRT,
                PrinterInterfaceType.USB,
                PaperWidth.W80,
                Pos80PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.SPRT,
                PrinterInterfaceType.NET,
                PaperWidth.W80,
                Pos80PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.SPRT,
                PrinterInterfaceType.USB,
                PaperWidth.W40_30,
                TsplPrinterOutput::class.java
            )
    }
}
