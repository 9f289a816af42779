/*
 * The default empty body lets implementers override onXYPrinterInf only if needed.
 */
package com.talvilia.printer.facade.sprt.net

interface XYPrinterInfCallback{
    fun onXYPrinterInf(
        ipStr: String?,
        deviceId: String?
    ) {
    }
}
