package com.talvilia.printer.common.manager.searcher

import com.talvilia.logging.fsLogger
import com.talvilia.printer.jna.PrinterJNA
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.talvilia.printer.migration.print.PrinterInterfaceType
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import javax.print.PrintService
import javax.print.PrintServiceLookup

/**
 * 打印机查找管理器
 *
 * 整合打印机查找功能
 *
 * 支持usb、网络
 */
class SearcherManager private constructor() {
    companion object {
        private var mInstance: SearcherManager? = null

        /**
         * 初始化
         */
        fun init() {
            if (mInstance == null) {
                mInstance = SearcherManager()
            } else {
                fsLogger.debug("[init] already init.")
            }
        }

        /**
         * 获取实例
         */
        fun getInstance(): SearcherManager {
            // getInstance never creates the instance; calling it before init() throws instead of
            // returning null.
            return mInstance ?: throw IllegalArgumentException("call init() first.")
        }
    }

    private val localUsbDevice: ArrayList<Printer> by lazy {
        ArrayList(4)
    }
    private val localNetDevice: ArrayList<Printer> by lazy {
        ArrayList(4)
    }

    /**
     * 更新本地已存打印机数据
     */
    fun updateLocalPrinterInfo(printers: List<Printer>?) {
        // Both caches are rebuilt from scratch, so passing null or an empty list makes every later
        // search treat all devices as new.
        localUsbDevice.clear()
        localNetDevice.clear()
        printers?.forEach {
            if (it != null) {
                // A printer flagged both USB and network is cached in both lists.
                if (it.isUsbPrinter) {
                    localUsbDevice.add(it)
                }
                if (it.isNetPrinter) {
                    localNetDevice.add(it)
                }
            }
        }
    }

    /**
     * 活动的usb查找器
     */
    private val usbSearchers: LinkedList<Class<out ISearcherWithUsb>> by lazy {
        LinkedList<Class<out ISearcherWithUsb>>()
    }

    /**
     * 活动的网络查找器
     */
    private val netSearchers: LinkedList<Class<out ISearcherWithNetwork>> by lazy {
        LinkedList<Class<out ISearcherWithNetwork>>()
    }


    /**
     * 注册Usb查找器
     */
    fun registerUsbSearcher(searcher: Class<out ISearcherWithUsb>): SearcherManager {
        this.usbSearchers.add(searcher)
        return this
    }

    /**
     * 注册网络查找器
     */
    fun registerNetSearcher(searcher: Class<out ISearcherWithNetwork>): SearcherManager {
        this.netSearchers.add(searcher)
        return this
    }

    /**
     * 进行USB查找
     */
    fun doSearchByUsb(): MutableList<Printer> {
        fsLogger.debug("[doSearchByUsb]")
        val searchResult = ArrayList<Printer>(4)
        if (this.usbSearchers.isNullOrEmpty()) {//未注册查找器
            return searchResult
        }
        // 可使用的USB
        val usbDeviceAvailable = HashMap<String/* deviceId*/, DeviceInfoBean>(8)
        val usbDevices = PrinterJNA.searchUsbPort()
        for (device in usbDevices) {
            val isContains = localUsbDevice.any {
                // A connected port is skipped only when both its deviceId and hardwareId match a
                // saved printer; a match on deviceId alone still counts as new.
                it.deviceId == device.deviceId && it.productName == device.hardwareId
            }
            if (!isContains) {
                // Keyed by deviceId, so two ports reporting the same deviceId collapse into one,
                // keeping the last.
                usbDeviceAvailable[device.deviceId] = device
            }
        }
        if (usbDeviceAvailable.isNullOrEmpty()) {//没有可添加usb
            return searchResult
        }
        // start search
        for (usbDevice in usbDeviceAvailable.values) {
            val printer = doSearch(usbDevice)
            // Inner USB printers are dropped after detection, so they never appear in results.
            if (printer != null && !printer.isInnerUsbPrinter) {
                searchResult.add(printer)
            }
        }
        return searchResult
    }

    /**
     * 依次使用已注册的usb查找器查找, 返回第一个结果
     */
    private fun doSearch(usbDevice: DeviceInfoBean): Printer? {
        usbSearchers.forEach {
            val searchResultT = try {
                // A fresh searcher instance is created per device via its no-arg constructor; a
                // failing searcher is skipped and the next one is tried, so registration order
                // decides which searcher claims a device.
                it.newInstance().onSearch(usbDevice)
            } catch (err: Exception) {
                err.printStackTrace()
                null
            }
            if (searchResultT != null) {
                return searchResultT
            }
        }
        return null
    }

    /**
     * 网络搜索
     */
    fun doSearchByNetwork(scope: CoroutineScope? = null, onResult: (MutableList<Printer>) -> Unit) {
        val searchResult = ArrayList<Printer>(4)
        if (this.netSearchers.isNullOrEmpty()) {
            onResult(ArrayList())
        } else {
            // onResult fires once per searcher, each time with the shared accumulated list, so the
            // last call holds the combined result.
            this.netSearchers.forEach {
                it.newInstance().onSearch(scope) { results ->
                    fsLogger.debug("搜索结果:${results}")
                    results?.forEach { searched ->
                        val isContains = localNetDevice.any {
                            it.deviceId == searched.deviceId && it.productName == searched.productName
                        }
                        if (!isContains) {
                            searchResult.add(searched)
                        }
                    }
                    onResult(searchResult)
                }
            }
        }
    }

    /**
     * 驱动程序搜索
     */
    fun doSearchByDriver(scope: CoroutineScope? = null, onResult: (MutableList<Printer>) -> Unit) {
        val searchResult = ArrayList<Printer>(4)
        val printServices: Array<PrintService> =
            PrintServiceLookup.lookupPrintServices(null, null)
        if (printServices.isEmpty()) onResult(searchResult)
        for (service in printServices) {
            println("Name: " + service.name)
            searchResult.add(
                Printer(
                    111L,
                    service.name, "",
                    null, 0, null, null, null, 0,
                    PrinterInterfaceType.DRIVER.value,
                    null
                )
            )
            // Called inside the loop, so onResult runs once per print service with the growing
            // list; with no services it is called once, above, with the empty list.
            onResult(searchResult)
            println("--------------------")
        }
    }

}
