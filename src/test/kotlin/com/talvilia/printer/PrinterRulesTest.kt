/*
 * Tests how Printer reads its stored fields as flags: the link, brand, paper width, status and
 * printer type. It also tests which printers show the beep count setting.
 */
package com.talvilia.printer

import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.PrinterBrand
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrinterRulesTest {
    private fun printer(type: Int?, brand: String?, width: String?, status: Int?, port: Int?, model: String? = null) =
        Printer(null, "id", "name", null, type, brand, width, null, status, port, model)

    @Test
    fun storedFieldsAreReadAsFlags() {
        // With every field null, the printer counts as USB and enabled, and no type, status, width
        // or label flag is set.
        val unset = printer(null, null, null, null, null)
        assertTrue(unset.isUsbPrinter && unset.isEnable)
        assertFalse(unset.isNetPrinter || unset.isDriverPrinter || unset.isSmallTicket || unset.isLabel)
        assertFalse(unset.isConnectStatus || unset.isDisconnectStatus || unset.isDisableStatus)
        assertFalse(unset.isPaperWidth58 || unset.isPaperWidth80 || unset.isPaperWidth4030 || unset.isSprt21Label)

        // Port 1 makes a network printer and status 2 disables it. isSprt21Label holds for this
        // MHT printer with model SP-TL21, so it does not need the SPRT brand.
        val net = printer(2, PrinterBrand.MHT.key, "40*30mm", 2, 1, "SP-TL21")
        assertTrue(net.isNetPrinter && net.isLabel && net.isPaperWidth4030 && net.isDisableStatus && net.isMhtPrinter)
        assertTrue(net.isSprt21Label)
        assertFalse(net.isUsbPrinter || net.isEnable)
        // Status 1 is connected and status 0 disconnected. Port 0 is USB and port 2 is a driver
        // printer.
        assertTrue(printer(1, PrinterBrand.BUILTIN.key, "58mm", 1, 0).run { isInnerUsbPrinter && isPaperWidth58 && isConnectStatus })
        assertTrue(printer(1, PrinterBrand.RD.key, "80mm", 0, 2).run { isRdPrinter && isPaperWidth80 && isDisconnectStatus && isDriverPrinter })
    }

    @Test
    fun onlyTicketPrintersOfTheListedBrandsOrDriversShowTheBeepCount() {
        // Type 1 printers of brand XY or GB show the beep count, as does a type 1 driver printer
        // with no brand. A type 2 printer, a SPRT printer and a printer with no type do not.
        assertTrue(printer(1, PrinterBrand.XY.key, null, null, 0).showBeepCountSetting())
        assertTrue(printer(1, PrinterBrand.GB.key, null, null, 0).showBeepCountSetting())
        assertTrue(printer(1, null, null, null, 2).showBeepCountSetting())
        assertFalse(printer(2, PrinterBrand.GB.key, null, null, 0).showBeepCountSetting())
        assertFalse(printer(1, PrinterBrand.SPRT.key, null, null, 0).showBeepCountSetting())
        assertFalse(printer(null, PrinterBrand.MHT.key, null, null, 0).showBeepCountSetting())
    }
}
