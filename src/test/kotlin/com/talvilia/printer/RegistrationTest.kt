/*
 * Checks how OutputManager picks and caches an output class from a printer's brand, interface and
 * paper width, using a fake connector so no device is needed. Each lookup goes through
 * getOutputInstance keyed by the printer name. deleteCache drops that entry, so the next lookup
 * builds a new output while the old one fails its prints.
 */
package com.talvilia.printer

import com.talvilia.printer.common.manager.connector.IConnectorBase
import com.talvilia.printer.common.manager.connector.PrinterConnectorCache
import com.talvilia.printer.common.output.OutputManager
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.comm.Pos58PrinterOutput
import com.talvilia.printer.facade.comm.Pos80PrinterOutput
import com.talvilia.printer.facade.comm.TsplPrinterOutput
import com.talvilia.printer.facade.mht.output.MhtTsplPrintOutput
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class RegistrationTest {
    /**
     * Referencing Library first runs its init block, so every brand is registered before the
     * manager is used.
     */
    private val outputs = Library.let { OutputManager.getInstance() }

    /**
     * Fake connection that hands back the given instance and does nothing on disconnect.
     */
    private class Connected(private val instance: Any?) : IConnectorBase {
        override fun disconnect() {}
        override fun getPrinterInstance() = instance
    }

    /**
     * Library.printer needs a width, so a null width is built as W58 and then cleared. The default
     * instance is non-null, so only an explicit null argument tests a missing instance.
     */
    private fun output(name: String, brand: PrinterBrand, width: PaperWidth?, usb: Boolean, instance: Any? = Any()) =
        Library.printer(name, brand, PrinterType.SMALL_TICKET, width ?: PaperWidth.W58, usb, "id")
            .apply { if (width == null) paperWidth = null }
            .let { outputs.getOutputInstance(name, PrinterConnectorCache(it, Connected(instance))) }

    @Test
    fun outputsAreFoundFromThePrintersBrandInterfaceAndPaperWidth() {
        assertEquals(MhtTsplPrintOutput::class.java, output("r-mht", PrinterBrand.MHT, PaperWidth.W40_30, true)!!.javaClass)
        assertEquals(TsplPrinterOutput::class.java, output("r-sprt", PrinterBrand.SPRT, PaperWidth.W40_30, true)!!.javaClass)
        assertEquals(Pos58PrinterOutput::class.java, output("r-xy58", PrinterBrand.XY, PaperWidth.W58, true)!!.javaClass)
        assertEquals(Pos80PrinterOutput::class.java, output("r-xy80", PrinterBrand.XY, PaperWidth.W80, false)!!.javaClass)
        // Combinations with no registered output give null rather than an exception: SPRT at 58 mm
        // over network, the GB brand, no width, and a connector without an instance.
        assertNull(output("r-sprt58", PrinterBrand.SPRT, PaperWidth.W58, false))
        assertNull(output("r-gb", PrinterBrand.GB, PaperWidth.W80, true))
        assertNull(output("r-nowidth", PrinterBrand.XY, null, true))
        assertNull(output("r-noinstance", PrinterBrand.XY, PaperWidth.W80, true, null))
    }

    @Test
    fun aDeletedOutputIsBuiltAgainAndItsPendingPrintsFail() {
        val first = output("r-del", PrinterBrand.XY, PaperWidth.W80, true)!!
        // A second lookup under the same name returns the cached object.
        assertSame(first, output("r-del", PrinterBrand.XY, PaperWidth.W80, true))
        // A newly built Printer with the same fields is enough to remove the entry.
        outputs.deleteCache(Library.printer("r-del", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W80, true, "id"))
        val result = CompletableFuture<OutputStatus>()
        first.print("t", PrintBuilder.newInstance("m").text("x"), Library.callback(result))
        // The removed output still accepts print but answers ERROR_NO_INSTANCE through the
        // callback.
        assertEquals(OutputStatus.ERROR_NO_INSTANCE, result.get(5, TimeUnit.SECONDS))
        assertNotSame(first, output("r-del", PrinterBrand.XY, PaperWidth.W80, true))
    }
}
