package com.talvilia.printer.facade.mht.net

/**
 * Every method has an empty default, so an implementer overrides only what it needs.
 */
interface XYPrinterInfCallback {
    /**
     * 当局域网中有XY打印机存在时，回调通知。
     * @param ipStr  局域网内打印机的IP地址
     * @param deviceId 打印机的唯一串号
     */
    fun onXYPrinterInf(ipStr: String?, deviceId: String?) {}
}
