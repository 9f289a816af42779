/*
 * Registers the output classes that the shared OutputManager uses for XY printers, keyed by
 * interface and paper width. USB has W58, W80 and W40_30 entries, while NET has only W80, which is
 * the width XYNetworkSearcher gives every printer it finds. W80 maps to Pos80PrinterOutput on both
 * interfaces.
 */
package com.talvilia.printer.facade.xy

import com.talvilia.printer.common.output.OutputManager
import com.talvilia.printer.facade.comm.Pos58PrinterOutput
import com.talvilia.printer.facade.comm.Pos80PrinterOutput
import com.talvilia.printer.facade.comm.TsplPrinterOutput
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType

object XyOutput {
    fun register() {
        // Each call chains on what registerOutput returns, so a pairing left out here, such as NET
        // with W58, gets no output class from this registration.
        OutputManager.getInstance()
            .registerOutput(
                PrinterBrand.XY,
                PrinterInterfaceType.USB,
                PaperWidth.W58,
                Pos58PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.XY,
                PrinterInterfaceType.USB,
                PaperWidth.W80,
                Pos80PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.XY,
                PrinterInterfaceType.NET,
                PaperWidth.W80,
                Pos80PrinterOutput::class.java
            )
            .registerOutput(
                PrinterBrand.XY,
                PrinterInterfaceType.USB,
                PaperWidth.W40_30,
                TsplPrinterOutput::class.java
            )
    }
}
