package com.talvilia.printer.common.polling

import com.talvilia.printer.migration.entity.Printer

/**
 * 功能: 轮询回调
 *
 */
interface IPollingCallback {
    /**
     * 轮询回调
     * @param printer 轮询到的打印机
     *
     */
    fun onResult(printer: Printer)
}
