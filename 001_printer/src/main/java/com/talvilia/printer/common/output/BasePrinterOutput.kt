package com.talvilia.printer.common.output

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.IPrinterInfoUpdate
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Bold
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import com.talvilia.printer.migration.PrintTag
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.bindKey

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base for one printer output, parameterised by the type T of the underlying printer instance.
 * mPrinter must be set through injectionPrinterInstance or updatePrinterInfo before print or
 * printTest, or lateinit access throws.
 */
abstract class BasePrinterOutput<T> : IPrinterInfoUpdate {

    protected var printerInstance: T? = null
    protected lateinit var mPrinter: Printer

    /**
     * A single worker thread, so tasks dispatched to one output and cash-box openings run one at a
     * time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    protected var mTaskId: String? = null

    abstract fun doPrint(printBuilder: PrintBuilder)

    abstract fun preCheckPrinterStatus(instance: T?, onCheck: ICheckPrinterStatus)

    abstract fun afterCheckPrinterStatus(instance: T?, onCheck: ICheckPrinterStatus)

    fun print(
        taskId: String,
        printBuilder: PrintBuilder,
        callback: IPrinterOutputResult? = null
    ) {
        // mTaskId is overwritten on every call, so it holds the id of the most recent print, not
        // of the task currently running.
        this.mTaskId = taskId
        // Printing goes through OutputManager keyed by the printer's bindKey, brand and device id
        // rather than straight to doPrint on this output.
        OutputManager.instance.print(
            mPrinter.bindKey.toString(),
            mPrinter.brandName,
            mPrinter.deviceId,
            printBuilder,
            callback
        )
    }

    /**
     * 打印机测试
     *
     * @param callback 互调回调
     */
    fun printTest(callback: IPrinterOutputResult? = null, bitmapRes: Int? = null) {
        // Label printers get the tag test page; every other printer gets the ticket layout.
        if (mPrinter.isLabel) {
            printTagTest(callback = callback)
            return
        }
        printTicketTest(callback = callback, bitmapRes = bitmapRes)
    }

    private fun printTicketTest(callback: IPrinterOutputResult? = null, bitmapRes: Int? = null) {
        val table2 = ArrayList<Array<String>>()
        val headerData2 = arrayOf("菜品", "金额")
        val data2 = arrayOf("西红柿鸡蛋", "14973.99")
        table2.add(headerData2)
        table2.add(data2)

        val table3 = ArrayList<Array<String>>()
        val headerData1 = arrayOf("菜品", "数量", "金额")
        val data1 = arrayOf("西红柿鸡蛋", "2", "99999.99")
        table3.add(headerData1)
        table3.add(data1)

        val printBuilder = PrintBuilder.newInstance("testMessage", false)

        printBuilder
            .text("打印机测试", Align.center, Fontsize.large, Bold.bold)
            .line()
            .keyValue("打印机名称", mPrinter.deviceName ?: mPrinter.deviceId)
            .keyValue("打印机类型", getPrinterInterfaceType())
            .keyValue("打印机品牌", mPrinter.brandName.toString())
            .keyValue("纸张宽度", mPrinter.paperWidth.toString())
            .line()
            .oneCode("test")
            .end()

        // Test pages are submitted with task id "0".
        print("0", printBuilder, callback)
    }

    fun printTagTest(callback: IPrinterOutputResult? = null) {
        val printBuilder = PrintBuilder.newInstance("testMessage", false)
            .blockTagList {
                val list = mutableListOf<PrintTag>()
                val tagPrint = PrintTag().apply {
                    this.printItems.add(
                        PrintItem.text(
                            "标签打印机测试",
                            Align.left,
                            Fontsize.normal,
                            Bold.normal
                        )
                    )
                }

                list.add(tagPrint)
                list
            }

        print("0", printBuilder, callback)
    }

    private fun getPrinterInterfaceType(): String {
        if (mPrinter.isUsbPrinter) {
            return "USB"
        } else if (mPrinter.isNetPrinter) {
            return "网口"
        }
        return "未知"
    }

    override fun updatePrinterInfo(printer: Printer) {
        mPrinter = printer
    }

    /**
     * 注入打印机信息
     *
     * @param printerInfo 打印机信息，USB或网口
     */
    internal fun injectionPrinterInstance(printerInfo: Printer) {
        mPrinter = printerInfo
    }

    internal fun setupPrinterInstance(instance: Any?) {
        if (null != instance) {
            try {
                // The unchecked cast is erased at runtime, so a wrong type is not caught here; it
                // only fails later where T is used. A null instance leaves the previous one in
                // place.
                printerInstance = instance as T?
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dispatchPrintTask(printBuilder: PrintBuilder, callback: IPrinterOutputCallback) {
        // Any exception from the check-print-check chain is logged and reported as ERROR, so the
        // callback still receives a result.
        executor.execute {
            try {
                dispatchPrintTaskInternal(printBuilder, callback)
            } catch (e: Exception) {
                fsLogger.debug("[dispatchPrintTask2] ${e.stackTraceToString()}")
                callback.onResult(OutputStatus.ERROR)
            }
        }
    }
    /**
     * Synchronized on this output, so a direct call from a subclass cannot overlap the executor's
     * task.
     */
    @Synchronized
    protected open fun dispatchPrintTaskInternal(
        printBuilder: PrintBuilder,
        callback: IPrinterOutputCallback
    ) {
        // Order is pre-check, doPrint, then post-check. A pre-check failure skips printing.
        // SUCCESS is reported only after the post-check passes.
        preCheckPrinterStatus(printerInstance, object : ICheckPrinterStatus {
            override fun onSuccess() {
                doPrint(printBuilder)
                afterCheckPrinterStatus(printerInstance, object : ICheckPrinterStatus {
                    override fun onSuccess() {
                        callback.onResult(OutputStatus.SUCCESS)
                    }

                    override fun onFailure(errorStatus: OutputStatus) {
                        callback.onResult(errorStatus)
                    }

                })
            }

            override fun onFailure(errorStatus: OutputStatus) {
                callback.onResult(errorStatus)
            }

        })
    }

    fun destroy() {
        fsLogger.debug("[BasePrinterOutput-destroy] $this")
        try {
            // shutdown lets queued tasks finish but rejects new ones, so print dispatch or
            // openCashBox after destroy throws on execute. onDestroy runs even when shutdown
            // throws.
            executor.shutdown()
        }catch (err: SecurityException){
            err.printStackTrace()
            fsLogger.debug(err.stackTraceToString())
        }finally{
            onDestroy()
        }
    }

    open fun onDestroy() {
    }

    fun openCashBox() {
        executor.execute {
            openCashBoxReal()
        }
    }

    protected open fun openCashBoxReal() {

    }
}
