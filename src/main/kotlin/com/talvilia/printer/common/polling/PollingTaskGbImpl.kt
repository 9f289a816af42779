/*
 * Gives an IPollingTask implementation whose doPolling receives the local printers and a callback.
 */
package com.talvilia.printer.common.polling

import com.talvilia.printer.migration.entity.Printer

/**
 * 佳博打印机轮询具体实现
 */
class PollingTaskGbImpl : IPollingTask {

    override fun doPolling(printers: List<Printer>, callback: IPollingCallback) {
        TODO("Not yet implemented")
    }
}
