/*
 * Provides the shared workflow for a printer output whose device handle has type T, and leaves the
 * device-specific printing and status checks to subclasses. The print method records the task id
 * and hands the job to OutputManager, keyed by the printer's bind key, brand and device id. The
 * dispatchPrintTask method runs each job on a single-thread executor, which also runs cash-drawer
 * opens, so the tasks run one at a time in the order they were submitted. Each job goes through
 * the pre-check, then doPrint, then the post-check, and the result goes to the callback. Call
 * injectionPrinterInstance or updatePrinterInfo first, because mPrinter must be set before
 * printing.
 */
package com.talvilia.printer.common.output

import com.talvilia.dataanalysis.dataAnalysisDbScope
import com.talvilia.dataanalysis.utils.BuriedPointDataUtil
import com.talvilia.logging.fsLogger
import com.talvilia.logging.Measurement
import com.talvilia.printer.common.manager.IPrinterInfoUpdate
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Bold
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import com.talvilia.printer.migration.PrintTag
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.getBindKey

import java.util.concurrent.Executors

import kotlinx.coroutines.launch

/**
 * 打印机抽象实现类
 * */
abstract class BasePrinterOutput<T> : IPrinterInfoUpdate {

    /**
     * Reading this before injectionPrinterInstance or updatePrinterInfo has assigned it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mPrinter: Printer
    /**
     * The device handle is passed to both status checks and may still be null when they run.
     */
    var printerInstance: T? = null
        protected set

    // 开关状态
    open var enable = true

    /**
     * This hook does nothing by default, and openCashBox runs it on the print executor.
     */
    protected open fun openCashBoxReal() {}

    // 单任务线程池: 保证消息执行的有序
    private val executor = Executors.newSingleThreadExecutor()

    // 记录当前传入的taskId
    protected var mTaskId: String? = null

    fun print(
        taskId: String,
        printBuilder: PrintBuilder,
        callback: IPrinterOutputResult? = null
    ) {
        Measurement.instance?.addEvent("Print", "BasePrinterOutput.print")
        // This is kept so the dispatch step can report the task, and a later print call overwrites
        // it.
        mTaskId = taskId
        OutputManager.getInstance()
            .print(
                mPrinter.getBindKey().toString(),
                mPrinter.brandName,
                mPrinter.deviceId,
                printBuilder,
                callback,
            )
    }

    fun printTest(
        callback: IPrinterOutputResult? = null,
        bitmapRes: Int? = null
    ) {
        // Label printers get the tag test, and every other printer gets the ticket test.
        if (mPrinter.isLabel) printTagTest(callback)
        else printTicketTest(callback, bitmapRes)
    }

    private fun printTicketTest(
        callback: IPrinterOutputResult? = null,
        bitmapRes: Int? = null
    ) {
        val waiterTables = arrayListOf<Array<String>>()
        val waiterTable = arrayOf("菜品", "金额")
        val waiterTable1 = arrayOf("西红柿鸡蛋", "14973.99")
        waiterTables.add(waiterTable)
        waiterTables.add(waiterTable1)

        val comboTables = arrayListOf<Array<String>>()
        val combo1 = arrayOf("菜品", "数量", "金额")
        val combo2 = arrayOf("西红柿鸡蛋", "2", "99999.99")
        comboTables.add(combo1)
        comboTables.add(combo2)

        val testBuilder = PrintBuilder.newInstance("testMessage", false)
        testBuilder
            .text("打印机测试", Align.center, Fontsize.large, Bold.bold).line()
            .keyValue("打印机名称", mPrinter.deviceName ?: mPrinter.deviceId)
            .keyValue("打印机类型", getPrinterInterfaceType())
            .keyValue("打印机品牌", mPrinter.brandName.toString())
            .keyValue("纸张宽度", mPrinter.paperWidth.toString()).line()
            .oneCode("test").end()
        // Test jobs always use the task id "0".
        print("0", testBuilder, callback)
    }

    fun printTagTest(
        callback: IPrinterOutputResult? = null
    ) {
        // This builds one tag that holds a single left-aligned text item in normal size.
        PrintBuilder
            .newInstance("testMessage", false)
            .blockTagList {
                arrayListOf<PrintTag>().also {
                    it.add(PrintTag().apply {
                        printItems.add(
                            PrintItem.text(
                                "标签打印机测试",
                                Align.left,
                                Fontsize.normal,
                                Bold.normal,
                            )
                        )
                    })
                }
            }
            .let { print("0", it, callback) }
    }

    /**
     * The USB flag is checked first, so a printer with both flags set reports "USB", and one with
     * neither reports "未知".
     */
    private fun getPrinterInterfaceType() = when {
        mPrinter.isUsbPrinter -> "USB"
        mPrinter.isNetPrinter -> "网口"
        else -> "未知"
    }

    // 更新Printer
    override fun updatePrinterInfo(printer: Printer) {
        mPrinter = printer
    }

    /**
     * This sets the same field as updatePrinterInfo, but only code in this module can call it.
     */
    internal fun injectionPrinterInstance(printerInfo: Printer) {
        mPrinter = printerInfo
    }

    internal fun setupPrinterInstance(instance: Any?) {
        // A null instance leaves the current printerInstance unchanged.
        instance?.let {
            try {
                printerInstance = it as T
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 执行打印机打印操作
     */
    open fun dispatchPrintTask(printBuilder: PrintBuilder, callback: IPrinterOutputCallback) {
        // The single-thread executor keeps jobs in order, and after destroy has shut it down,
        // execute throws RejectedExecutionException.
        executor.execute {
            try {
                dispatchPrintTaskInternal(printBuilder, callback)
            } catch (e: Exception) {
                fsLogger.debug("[dispatchPrintTask2] " + e.stackTraceToString())
                // Any exception from the internal dispatch, including one thrown by doPrint, is
                // reported as ERROR.
                callback.onResult(OutputStatus.ERROR)
            }
        }
    }

    /**
     * Locking on this instance also serialises subclass or direct calls that bypass the executor.
     */
    @Synchronized
    protected open fun dispatchPrintTaskInternal(
        printBuilder: PrintBuilder,
        callback: IPrinterOutputCallback
    ) {
        Measurement.instance?.addEvent("Print", "BasePrinterOutput.dispatchPrintTaskInternal")
        // 打印前预处理 如：状态检查
        Measurement.instance?.addEvent("Print", "BasePrinterOutput.preCheckPrinterStatus")
        // 埋点
        dataAnalysisDbScope.launch {
            BuriedPointDataUtil.reportPrintTaskCompleted(mTaskId)
        }
        // The callback fires only when a check reports back, so a check that never calls onSuccess
        // or onFailure leaves the job without a result.
        preCheckPrinterStatus(printerInstance, object : ICheckPrinterStatus {
            override fun onSuccess() {
                // 执行打印操作
                Measurement.instance?.addEvent("Print", "BasePrinterOutput.preCheckPrinterStatus.onSuccess()")
                // This runs only after the pre-check succeeds, and the post-check then decides
                // whether the job reports SUCCESS.
                doPrint(printBuilder)
                Measurement.instance?.addEvent("Print", "BasePrinterOutput.afterCheckPrinterStatus")
                // 打印后检查逻辑
                afterCheckPrinterStatus(
                    printerInstance,
                    object : ICheckPrinterStatus {
                        override fun onSuccess() {
                            callback.onResult(OutputStatus.SUCCESS)
                        }

                        override fun onFailure(errorStatus: OutputStatus) {
                            callback.onResult(errorStatus)
                        }
                    }
                )
            }

            override fun onFailure(errorStatus: OutputStatus) {
                // A pre-check failure skips doPrint entirely.
                callback.onResult(errorStatus)
            }
        })
    }

    /**
     * 打印具体实现
     */
    abstract fun doPrint(printBuilder: PrintBuilder)

    /**
     * 打印前状态检查
     */
    abstract fun preCheckPrinterStatus(instance: T?, onCheck: ICheckPrinterStatus)

    /**
     * 打印后状态检查
     */
    abstract fun afterCheckPrinterStatus(instance: T?, onCheck: ICheckPrinterStatus)

    /**
     * 释放打印机实例
     */
    open fun onDestroy() {

    }

    fun destroy() {
        fsLogger.debug("[BasePrinterOutput-destroy] $this")
        try {
            // Tasks already queued still run, but new submissions are refused.
            executor.shutdown()
        } catch (err: SecurityException) {
            err.printStackTrace()
            fsLogger.debug(err.stackTraceToString())
        } finally {
            // This runs in finally, so onDestroy is called even if shutdown throws.
            onDestroy()
        }
    }

    /**
     * 开钱箱
     * */
    fun openCashBox() {
        // This is queued behind any pending print jobs rather than running at once.
        executor.execute {
            openCashBoxReal()
        }
    }
}
