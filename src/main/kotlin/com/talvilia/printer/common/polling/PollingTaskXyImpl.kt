/*
 * Reports network printers flagged isXyPrinter that need attention. Each doPolling call first
 * rechecks connected printers against the discovery times kept from the previous search. It then
 * clears that state and starts a new XYNetworkSearcher search. In the result lambda it records
 * each found device, copies any changed productName onto the local printer, and reports
 * disconnected or changed printers. The maps and hasSearch persist between calls.
 */
package com.talvilia.printer.common.polling

import com.talvilia.printer.facade.xy.net.XYNetworkSearcher
import com.talvilia.printer.migration.entity.Printer

/**
 * 芯烨打印机轮询具体实现
 */
class PollingTaskXyImpl : IPollingTask {

    private val TAG = "PollingTaskXyImpl"
    /**
     * Keyed by deviceId; each value is the productName reported for that device by the latest
     * search.
     */
    private val netPrinterIpSet = HashMap<String, String>() // 轮询到的网络打印机
    private val netPrinterTimeIpSet = HashMap<String, Long>() //保存对应的 发现时间
    /**
     * 180000 ms.
     */
    private val durationTime = 3 * 60 * 1000L // 发现结果的有效时间
    /**
     * Stays false until the first search starts, so the first call skips the recheck pass.
     */
    private var hasSearch = false

    /**
     * 执行轮询
     * @param printers 本地打印机集合
     * @param callback 轮询回调
     *
     */
    override fun doPolling(printers: List<Printer>, callback: IPollingCallback) {
        // 过滤非相同打印机时间内轮询的
        if (hasSearch) {
            for (printer in printers) {
                if (printer?.isXyPrinter == true
                    && printer.isNetPrinter
                    && printer.isConnectStatus
                ) {
                    val findTime = netPrinterTimeIpSet[printer.deviceId]
                    // A printer found 120000 ms ago is skipped. One found 200000 ms ago, or
                    // missing from the last search, is reported.
                    if (findTime != null && (System.currentTimeMillis() - findTime) <= durationTime) {
                        //在轮询的时间内，说明也去做过轮询操作了
                        continue
                    } else {
                        callback.onResult(printer)
                    }
                }
            }
        }

        // Cleared so that only devices returned by the search started below are counted.
        netPrinterIpSet.clear()
        netPrinterTimeIpSet.clear()
        hasSearch = true

        // 重新搜索网络打印机
        XYNetworkSearcher().onSearch { foundPrinters ->
            //发现的网络打印机
            foundPrinters?.forEach {
                if (it.deviceId != null && it.productName != null) {
                    netPrinterIpSet[it.deviceId] = it.productName!!
                    netPrinterTimeIpSet[it.deviceId] = System.currentTimeMillis()
                }
            }

            //继续查询IP是否有修改的，有则更新本地
            for (printer in printers) {
                if (printer == null
                    || !printer.isXyPrinter
                    || !printer.isNetPrinter
                    || !netPrinterIpSet.containsKey(printer.deviceId)
                ) {
                    continue
                }
                // This compares the local productName with the one the search found for the same
                // deviceId.
                val ipNotSame = printer.productName != netPrinterIpSet[printer.deviceId]
                if (ipNotSame) {
                    printer.productName = netPrinterIpSet[printer.deviceId]
                }
                // 断开的打印机，或IP有变化且未禁用的打印机
                if (printer.isDisconnectStatus || (!printer.isDisableStatus && ipNotSame)) {
                    callback.onResult(printer)
                }
            }
        }
    }
}
