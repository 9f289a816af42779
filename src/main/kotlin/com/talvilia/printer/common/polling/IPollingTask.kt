package com.talvilia.printer.common.polling

import com.talvilia.printer.migration.entity.Printer

/**
 * 功能: 打印机轮询任务基类
 *
 */
interface IPollingTask {
    /**
     * 执行轮询
     * @param printers 本地打印机集合
     * @param callback 轮询回调
     *
     */
    fun doPolling(printers: List<Printer>, callback: IPollingCallback)
}
