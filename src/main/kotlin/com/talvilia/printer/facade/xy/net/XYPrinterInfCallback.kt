/*
 * Declares a callback that receives a possibly null XYPrinterInf and does nothing by default.
 */
package com.talvilia.printer.facade.xy.net

interface XYPrinterInfCallback {
    fun onXYPrinterInf(printer: XYPrinterInf?) {

    }
}
