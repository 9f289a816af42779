/*
 * Registers MHT output classes with the shared OutputManager, keyed by brand, interface type and
 * paper width. Over USB, 58 mm paper gets Pos58PrinterOutput, 40x30 labels get MhtTsplPrintOutput,
 * and 80 mm paper gets Pos80PrinterOutput. Over the network, only 80 mm is registered, also with
 * Pos80PrinterOutput.
 */
package com.talvilia.printer.facade.mht

import com.talvilia.printer.common.output.OutputManager
import com.talvilia.printer.facade.comm.Pos58PrinterOutput
import com.talvilia.printer.facade.comm.Pos80PrinterOutput
import com.talvilia.printer.facade.mht.output.MhtTsplPrintOutput
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType

object MhtOutput {

    /**
     * 注册输出器
     */
    fun register() {
        with(OutputManager.getInstance()) {
            // The USB widths here are W58, W40_30 and W80, the same three that
            // MhtUsbSearcher.getUsbPaperWidth can return.
            registerOutput(
                    PrinterBrand.MHT,
                    PrinterInterfaceType.USB,
                    PaperWidth.W58,
                    Pos58PrinterOutput::class.java)
                    .registerOutput(
                            PrinterBrand.MHT,
                            PrinterInterfaceType.USB,
                            PaperWidth.W40_30,
                            MhtTsplPrintOutput::class.java)

                    .registerOutput(
                            PrinterBrand.MHT,
                            PrinterInterfaceType.NET,
                            PaperWidth.W80,
                            Pos80PrinterOutput::class.java)

                    .registerOutput(
                            PrinterBrand.MHT,
                            PrinterInterfaceType.USB,
                            PaperWidth.W80,
                            Pos80PrinterOutput::class.java)
        }
    }
}
