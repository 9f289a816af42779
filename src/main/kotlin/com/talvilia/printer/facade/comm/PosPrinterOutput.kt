/*
 * Queues print jobs and cash-drawer openings for a POS printer device and runs them one at a time
 * on a shared coroutine scope. dispatchPrintTask wraps each PrintBuilder in a task that reads the
 * current printerInstance only when it runs, then goes through taskExecutor into the base class's
 * dispatchPrintTaskInternal. The hooks here do the device work: preCheckPrinterStatus opens the
 * port with retries and queries the status, doPrint turns each PrintItem into device calls, and
 * afterCheckPrinterStatus closes the port. Alignment and font size are mapped to integer codes
 * before they reach the device.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.logging.getFsLogger
import com.talvilia.printer.PosBarcode
import com.talvilia.printer.TableUtils
import com.talvilia.printer.common.output.BasePrinterOutput
import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.IPrinterOutputCallback
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.common.thread.printerScope
import com.talvilia.printer.facade.Retry
import com.talvilia.printer.facade.XyCommon
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 管理 POS 打印任务队列和调度
 */
open class PosPrinterOutput(
    private val paperWidth: Int,
    private val dotsPerLine: Int,
    private val separatorLine: String
) : BasePrinterOutput<PosPrinterDevice>() {
    private val TAG = "PosPrinterOutput"

    /**
     * The worker loop and each submit signal are launched in this scope.
     */
    private val scope: CoroutineScope = printerScope

    // 执行一个打印任务：基类的检查、打印、检查，返回最终状态
    private val taskExecutor: suspend (PosPrinterDevice, PrintBuilder) -> OutputStatus = { _, printBuilder ->
        var result = OutputStatus.ERROR
        try {
            // result starts as ERROR, so the task reports ERROR unless the callback sets a status.
            // An exception thrown before the callback also leaves ERROR.
            dispatchPrintTaskInternal(printBuilder, object : IPrinterOutputCallback {
                override fun onResult(status: OutputStatus) {
                    result = status
                }
            })
        } catch (e: Exception) {
            // The exception is logged and not rethrown, so the queue worker keeps running.
            getFsLogger().error(TAG, "Print task failed", e)
        }
        result
    }

    /**
     * 按提交顺序依次执行任务
     */
    inner class SequentialTaskQueue {
        // 任务队列
        private val tasks = mutableListOf<Pair<suspend () -> Unit, Any>>()

        // task notification
        private val taskChannel = Channel<Unit>(Channel.CONFLATED)

        /**
         * This starts one worker coroutine when the queue is built. Because taskQueue is created
         * only once, every task of this output shares that worker.
         */
        init {
            scope.launch {
                while (isActive) {
                    // 等待下一个任务
                    taskChannel.receive()
                    // The list is copied and cleared under the lock so submit can keep adding
                    // during a batch. For example, three submits before the worker wakes send
                    // three signals, the conflated channel keeps one, and this snapshot drains all
                    // three tasks. Tasks added mid-batch leave a pending signal for the next pass.
                    val tasksToExecute = synchronized(tasks) {
                        tasks.toList().also { tasks.clear() }
                    }
                    // The tag is not used when a task runs.
                    for ((task, _) in tasksToExecute) {
                        // After cancellation, the rest of this snapshot is skipped; those tasks
                        // were already removed from the list.
                        if (!isActive) break
                        // A failing task is logged and the loop moves on to the next one.
                        try {
                            task.invoke()
                        } catch (e: Exception) {
                            getFsLogger().error(TAG, "Task execution failed", e)
                        }
                    }
                }
            }
        }

        /**
         * The task is added under the lock, then the signal is sent from a separate coroutine, so
         * submit itself never suspends. Tasks run in the order they were added.
         */
        fun submit(task: suspend () -> Unit, tag: Any) {
            synchronized(tasks) {
                tasks.add(Pair(task, tag))
            }
            scope.launch {
                taskChannel.send(Unit)
            }
        }
    }

    /**
     * 创建并执行打印任务
     */
    inner class TaskHolder {
        fun createPrintTask(callback: IPrinterOutputCallback, printBuilder: PrintBuilder): suspend () -> Unit {
            return {
                // The device is read from this output at run time, not at submit time, so each
                // task sees the connection current when it actually prints.
                val connection = printerInstance
                // A missing device is reported as ERROR_NO_INSTANCE without reaching the base
                // dispatch.
                if (connection == null) {
                    callback.onResult(OutputStatus.ERROR_NO_INSTANCE)
                } else {
                    val result = executePrintTask(connection, printBuilder)
                    callback.onResult(result)
                }
            }
        }

        suspend fun executePrintTask(connection: PosPrinterDevice, printBuilder: PrintBuilder): OutputStatus {
            return tryToPrint(connection, printBuilder)
        }

        /**
         * taskExecutor ignores its device argument, so the base class works from its own
         * printerInstance.
         */
        suspend fun tryToPrint(connection: PosPrinterDevice, printBuilder: PrintBuilder): OutputStatus {
            return taskExecutor(connection, printBuilder)
        }
    }

    /**
     * This must come after scope, because the queue's init launches in scope and property
     * initializers run in order.
     */
    private val taskQueue = SequentialTaskQueue()
    private val taskHolder = TaskHolder()

    /**
     * The builder's messageId is stored as the task tag.
     */
    override fun dispatchPrintTask(printBuilder: PrintBuilder, callback: IPrinterOutputCallback) {
        taskQueue.submit(taskHolder.createPrintTask(callback, printBuilder), printBuilder.messageId)
    }

    override fun preCheckPrinterStatus(instance: PosPrinterDevice?, onCheck: ICheckPrinterStatus) {
        fsLogger.debug("printer = $instance, $this")
        if (instance == null) {
            onCheck.onFailure(OutputStatus.ERROR_NO_INSTANCE)
            return
        }
        // Passes a 5000 ms duration and a 200 ms interval. If the port never opens, it is closed
        // and the check fails.
        if (!openPort(instance, Retry.Duration(5 * 1000 /*ms*/, 200 /*ms*/))) {
            instance.close()
            onCheck.onFailure(OutputStatus.ERROR_NOT_CONNECT)
            return
        }
        val status = instance.status()
        // A status of -1 means the query failed, so the port is closed before the failure is
        // reported.
        if (status == -1) {
            instance.close()
            onCheck.onFailure(OutputStatus.ERROR_QUERY_PRINTER_STATE)
            return
        }
        // 其余状态交给 XyCommon 解析，失败时关闭端口
        XyCommon.parseStatus(status, onCheck) { ready -> if (!ready) instance.close() }
    }

    /**
     * Calls open() until it returns 0 or retry.shouldTry() is false. Thread.sleep blocks the
     * calling thread between attempts.
     */
    private fun openPort(printer: PosPrinterDevice, retry: Retry): Boolean {
        retry.init()
        while (retry.shouldTry()) {
            val result: Int = printer.open()
            fsLogger.debug("open = $result, $this")
            if (result == 0) return true
            Thread.sleep(retry.intervalMills)
        }
        return false
    }

    /**
     * Without a device nothing is printed. Items with a null payload are skipped.
     */
    override fun doPrint(printBuilder: PrintBuilder) {
        val printer = printerInstance ?: return
        printBuilder.forEach { item ->
            when (item.type) {
                PrintItem.PrintType.TEXT -> item.text?.let {
                    printer.printText(it + "\n", alignOf(item.align), textSizeOf(item.fontSize))
                }
                // The separator is printed as given, with alignment 0 and size 0.
                PrintItem.PrintType.LINE -> printer.printText(separatorLine, 0, 0)
                PrintItem.PrintType.EMPTY_LINE -> printer.printText("\n", 0, 0)
                // Each table row is printed as its own line.
                PrintItem.PrintType.TABLE -> item.table?.forEach { row ->
                    printer.printText(tableRow(row, item.fontSize == Fontsize.large) + "\n", 0, textSizeOf(item.fontSize))
                }
                PrintItem.PrintType.QRCODE -> item.barcode?.let { printer.printQrCode(it, dotsPerLine) }
                PrintItem.PrintType.BARCODE -> item.onecode?.let { printer.printBarCode(it, PosBarcode.CODE93) }
                PrintItem.PrintType.BITMAP -> item.bitmapFile?.let { printer.printImage(it.path) }
                // Cuts the paper after feeding a distance of 10.
                PrintItem.PrintType.CUT -> printer.cutPaperWithDistance(10)
            }
        }
    }

    /**
     * Rows of 2 to 4 cells are laid out by TableUtils across paperWidth. Any other size is joined
     * with spaces, e.g. ["a","b","c","d","e"] becomes "a b c d e". Only the two-column layout also
     * gets mPrinter.brandName.
     */
    private fun tableRow(row: Array<String>, isLarge: Boolean): String {
        // The !! throws if TableUtils has no instance.
        val table = TableUtils.getInstance()!!
        return when (row.size) {
            2 -> table.printTwoColum(paperWidth, row[0], row[1], isLarge, mPrinter.brandName)
            3 -> table.printThreeColum(paperWidth, row[0], row[1], row[2], isLarge)
            4 -> table.printFourColum(paperWidth, row[0], row[1], row[2], row[3], isLarge)
            else -> row.joinToString(" ")
        }
    }

    /**
     * Maps center to 1, right to 2, and left or null to 0.
     */
    private fun alignOf(align: Align?) = when (align) {
        Align.center -> 1
        Align.right -> 2
        else -> 0
    }

    /**
     * Maps large to 1, middle to 2, and any other value or null to 0.
     */
    private fun textSizeOf(fontSize: Fontsize?) = when (fontSize) {
        Fontsize.large -> 1
        Fontsize.middle -> 2
        else -> 0
    }

    /**
     * The port is closed first, whether or not the print succeeded.
     */
    override fun afterCheckPrinterStatus(instance: PosPrinterDevice?, onCheck: ICheckPrinterStatus) {
        // 不管成功或失败，都关闭端口
        instance?.close()
        if (instance == null) {
            onCheck.onFailure(OutputStatus.ERROR_NO_INSTANCE)
            return
        }
        onCheck.onSuccess()
    }

    /**
     * 开钱箱：经同一任务队列，排在之前的打印任务之后
     */
    override fun openCashBoxReal() {
        // Goes through the same queue, so the drawer opens only after earlier print tasks. The
        // port is closed even if opening it failed, and no status is reported.
        taskQueue.submit({
            printerInstance?.let { printer ->
                if (openPort(printer, Retry.Duration(5 * 1000, 200))) printer.openCashDrawer(0)
                printer.close()
            }
        }, "openCashBox")
    }
}
