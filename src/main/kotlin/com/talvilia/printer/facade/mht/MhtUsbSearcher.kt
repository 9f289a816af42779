/*
 * Turns a USB device handed over by the search framework into an MHT Printer record. Private
 * helpers map a USB product id to a printer type and paper width, and test a device name against a
 * fixed list.
 */
package com.talvilia.printer.facade.mht

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.searcher.ISearcherWithUsb
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType
import com.google.gson.Gson

class MhtUsbSearcher : ISearcherWithUsb {
    private val MHT_P58D = "MHT-P58D"
    private val MHT_L58G = "MHT-L58G"
    private val MHT_P80H = "MHT-P80H"
    private val MHT_P81A = "P81A"

    /**
     * Never returns null. It accepts any device, copies deviceId and hardwareId, sets brand MHT,
     * the USB interface and DISCONNECT status, and leaves type and width unset.
     */
    override fun onSearch(device: DeviceInfoBean): Printer? {
        fsLogger.debug("........onSearch:" + Gson().toJson(device))
        return Printer(
                null,
                device.deviceId,
                "",
                device.hardwareId,
                null,
                PrinterBrand.MHT.key,
                null,
                null,
                PrinterStatus.DISCONNECT.key,
                PrinterInterfaceType.USB.value,
                "")
    }

    private fun isXprinter(name: String?, productId: String?, vId: String?): Boolean {
        when (name) {
            "Xprinter" -> return true
            "Printer " -> return true
            "Printer-58" -> return true
            "Printer\u0000" -> {
                if ("8214" == productId) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * For example, "22339" gives LABEL's key and "8214" gives SMALL_TICKET's key. Unknown or null
     * ids give null.
     */
    private fun getPrinterType(productId: String?): Int? {
        when (productId) {
            "1803" -> return PrinterType.SMALL_TICKET.key
            "5743" -> return PrinterType.LABEL.key
            "8214" -> return PrinterType.SMALL_TICKET.key
            "22339" -> return PrinterType.LABEL.key
            else -> return null
        }
    }


    /**
     * Uses the same ids as getPrinterType, so label ids pair with W40_30, and ticket ids with W58
     * or W80. For example, "8214" gives W80.
     */
    private fun getUsbPaperWidth(productId: String?): String? {
        when (productId) {
            "1803" -> return PaperWidth.W58.key
            "5743" -> return PaperWidth.W40_30.key
            "8214" -> return PaperWidth.W80.key
            "22339" -> return PaperWidth.W40_30.key
            else -> return null
        }
    }
}
