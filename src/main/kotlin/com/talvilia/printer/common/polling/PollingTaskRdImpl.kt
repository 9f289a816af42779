/*
 * Gives an IPollingTask implementation whose doPolling takes the local printer list and a result
 * callback.
 */
package com.talvilia.printer.common.polling

import com.talvilia.printer.migration.entity.Printer

/**
 * 日达打印机轮询具体实现
 */
class PollingTaskRdImpl : IPollingTask {

    private val TAG = "PollingTaskRdImpl"

    override fun doPolling(printers: List<Printer>, callback: IPollingCallback) {
        TODO("Not yet implemented")
    }
}
