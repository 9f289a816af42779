/*
 * Routes print jobs to per-printer output objects, each chosen by brand, interface type and paper
 * width. Output classes are registered under a composite key. On the first lookup for a printer
 * name, an instance is created, bound to the printer and its live connection, cached by that name
 * and given a FIFO task queue. Each print call appends a task to that queue and at once dispatches
 * the task at the head; a busy result puts the task back at the tail and retries after a delay.
 * For one device family, dispatch first blocks the calling thread until the previous job's
 * estimated print time has passed, using timing state shared across the whole singleton.
 */
package com.talvilia.printer.common.output

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.connector.PrinterConnectorCache
import com.talvilia.printer.common.thread.printerScope
import com.talvilia.printer.common.thread.runInMainThread
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.getBindKey
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.views.toast.ToastManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 打印输出指令管理
 */
class OutputManager private constructor() {

    /**
     * 打印消息标记延迟时间（打印机忙碌时暂停住队列，延迟发送打印消息）
     */
    private val printMessageDelay = 1000L

    companion object {

        /**
         * One queued job: the printer name it is queued under, the content to print, and an
         * optional listener that receives the final status.
         */
        data class PrinterBuildTask(
            val printerName: String,
            val printBuilder: PrintBuilder,
            val callback: IPrinterOutputResult? = null,
        )

        /**
         * Created on the first getInstance call; the synchronized lazy mode makes concurrent first
         * calls receive the same object.
         */
        private val mInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            OutputManager()
        }

        fun getInstance() = mInstance
    }

    /**
     * Fixed gap in milliseconds, read only by handleP81PrinterInterval.
     */
    private val P81_PRINTING_INTERVAL = 4000
    /**
     * Time of the last throttled dispatch; a single value shared by every matching printer, not
     * one per printer.
     */
    private var lastP81PrintTime = 0L
    /**
     * Counts callers currently inside a throttle wait: incremented before sleeping, decremented in
     * finally.
     */
    private var p81PrinterTaskNumber = AtomicInteger(0)
    /**
     * Estimated duration in ms of the latest throttled job, set by calculateTaskTime and compared
     * with the time elapsed since lastP81PrintTime.
     */
    private var p81PrinterLastTaskEstimateTime = AtomicLong(0)

    /**
     * 外设输出  [BasePrinterOutput] 类型管理 key = brand.key_interfaceType.value_paperWidth.key, value = BasePrinterOutput::class.java
     */
    private val printerOutputClassMap by lazy {
        hashMapOf<String, Class<out BasePrinterOutput<*>>>()
    }

    /**
     * 外设输出 [BasePrinterOutput] 管理 key = 打印机printerName, value = BasePrinterOutput
     */
    private val printerOutputInstanceMap by lazy {
        hashMapOf<String, BasePrinterOutput<*>>()
    }

    /**
     * key = 打印机printerName, value = 打印数据消息
     * 按先进先出原则
     */
    private val printTaskListMap by lazy {
        ConcurrentHashMap<String, LinkedBlockingDeque<PrinterBuildTask>>()
    }

    /**
     * 注册外设输出指令类
     */
    fun registerOutput(
        brand: PrinterBrand,
        interfaceType: PrinterInterfaceType,
        paperWidth: PaperWidth,
        output: Class<out BasePrinterOutput<*>>
    ): OutputManager {
        // This key must equal the string the String-based getOutputKey builds from the Printer
        // fields, or the later lookup misses and no output is created; registering the same
        // combination again replaces the earlier class.
        printerOutputClassMap[getOutputKey(brand, interfaceType, paperWidth)] = output
        // Returns this so several registrations can be chained.
        return this
    }

    /**
     * 获取外设输出指令类实例
     * @param printerName 打印机名称
     * @param brandName 外设品牌名称
     * @param interfaceType 外设接口类型 [PrinterInterfaceType]
     * @param paperWidth 打印纸宽 [PaperWidth]
     * @param printer 打印机对象
     * @param instance 连接时获取到的打印机实例
     */
    private fun getOutputInstance(
        printerName: String,
        brandName: String,
        interfaceType: Int,
        paperWidth: String,
        printer: Printer,
        instance: Any
    ): BasePrinterOutput<*>? {
        val outputKey = getOutputKey(brandName, interfaceType, paperWidth)
        fsLogger.debug("outputKey = $outputKey")
        val outputClazz = printerOutputClassMap[outputKey]
        fsLogger.debug("outputClazz = $outputClazz")
        outputClazz ?: return null
        var output: BasePrinterOutput<*>
        try {
            // newInstance needs an accessible no-argument constructor; if it throws, the catch
            // below returns null and nothing is cached.
            output = outputClazz.newInstance()
            output.injectionPrinterInstance(printer)
            output.setupPrinterInstance(instance)
            // Replaces any output already cached under this name without destroying it.
            printerOutputInstanceMap[printerName] = output

            // The queue is created only here, so print() for a name that never got an instance
            // finds no queue and drops the task without calling its callback; an existing queue,
            // with its pending tasks, is kept.
            if (!printTaskListMap.containsKey(printerName)) {
                printTaskListMap[printerName] = LinkedBlockingDeque()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return output
    }

    /**
     * A cached output is reused but re-bound to the connector's current printer instance on every
     * call. Otherwise an output is built only when the connector has an instance and the printer
     * has interface type, brand name and paper width; any missing piece yields null.
     */
    fun getOutputInstance(printerName: String, cache: PrinterConnectorCache): BasePrinterOutput<*>? {
        return printerOutputInstanceMap[printerName]?.apply {
            setupPrinterInstance(cache.connector.getPrinterInstance())
        } ?: let {
            val connector = cache.connector
            connector.getPrinterInstance()?.let { connection ->
                val printerInfo = cache.printer
                printerInfo.run {
                    if (interface_Type == null || brandName == null || paperWidth == null) {
                        return null
                    }
                    getOutputInstance(
                        printerName,
                        brandName!!,
                        interface_Type!!,
                        paperWidth!!,
                        cache.printer,
                        connection
                    )
                }
            } ?: let {
                return null
            }
        }
    }

    private fun getOutputKey(
        brandName: String,
        interfaceType: Int,
        paperWidth: String
    ): String {
        // Brand key, interface value and paper-width key joined by underscores, the same shape
        // registerOutput stores.
        return "${brandName}_${interfaceType}_${paperWidth}"
    }

    private fun getOutputKey(
        brand: PrinterBrand,
        interfaceType: PrinterInterfaceType,
        paperWidth: PaperWidth
    ): String {
        return "${brand.key}_${interfaceType.value}_${paperWidth.key}"
    }

    /**
     * 打印调度，此方法是所有的打印任务调度的入口，真正的外设输出在 [printerOutputInstanceMap] 中
     */
    internal fun print(
        printerName: String,
        printerBrandName: String?,
        printerDeviceId: String?,
        printBuilder: PrintBuilder,
        callback: IPrinterOutputResult? = null
    ) {
        val task = PrinterBuildTask(printerName, printBuilder, callback)
        printTaskListMap[printerName]?.run {
            // With a backlog, the dispatch that follows takes the head of the queue, so this call
            // may send an older task rather than the one just added.
            offerLast(task)    //打印消息进入队列
            sendStartPrintMessage(printerName, printerBrandName, printerDeviceId)
        }
    }

    /**
     * 给自己发送开始打印的消息
     */
    private fun sendStartPrintMessage(
        objectKey: String,
        printerBrandName: String?,
        printerDeviceId: String?
    ) {
        //看队列是否包含打印任务
        dispatchPrintTask(objectKey, printerBrandName, printerDeviceId)
    }

    /**
     * 发送打印请求给真正的分发器
     */
    private fun dispatchPrintTask(
        printerName: String,
        printerBrandName: String?,
        printerDeviceId: String?
    ) {
        // Handles exactly one task per call; a missing or empty queue just returns.
        val taskBean = printTaskListMap[printerName]?.pollFirst() ?: return
        val basePrinterOutput = printerOutputInstanceMap[printerName]
        basePrinterOutput ?: let {
            fsLogger.debug("Printer output error,object key $printerName not registered!")
            // The task is already removed from the queue, so it is reported as ERROR_NO_INSTANCE
            // and not retried.
            taskBean.callback?.onResult(taskBean.printBuilder, OutputStatus.ERROR_NO_INSTANCE)
            return
        }
        // May block the calling thread with Thread.sleep before the job reaches the output.
        handleP81PrinterIntervalByLastTaskTime(printerName, printerBrandName, printerDeviceId, taskBean)
        basePrinterOutput.dispatchPrintTask(taskBean.printBuilder,
            object : IPrinterOutputCallback {
                override fun onResult(status: OutputStatus) {
                    fsLogger.debug("dispatchPrintTask.onResult:  ${basePrinterOutput}  $status")
                    // The busy task goes to the tail, behind any newer tasks, and a coroutine
                    // dispatches again after printMessageDelay (1000 ms); that retry takes
                    // whatever task is then at the head.
                    if (status == OutputStatus.ERROR_BUSY) {
                        //如果打印机忙碌 就延迟发送打印消息
                        printTaskListMap[printerName]?.offerLast(taskBean)
                        printerScope.launch {
                            delay(printMessageDelay)
                            sendStartPrintMessage(printerName, printerBrandName, printerDeviceId)
                        }
                    } else if (status == OutputStatus.ERROR_QUERY_PRINTER_STATE) {
                        try {
                            taskBean.callback?.onResult(taskBean.printBuilder, status)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            fsLogger.debug("OutputManager 异常了:${e.message}")
                        }
                    } else {
                        try {
                            // A failure with no listener becomes a toast on the main thread;
                            // otherwise any status, SUCCESS included, goes to the listener, and a
                            // success with no listener does nothing.
                            if (taskBean.callback == null && status != OutputStatus.SUCCESS) {
                                runInMainThread {
                                    ToastManager.showToast("失败原因：${status.message}")
                                }
                            } else {
                                taskBean.callback?.onResult(taskBean.printBuilder, status)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            fsLogger.debug("OutputManager 异常了:${e.message}")
                        }
                    }
                }
            }
        )
    }

    /**
     * 特殊处理 p81 打印机间隔打印
     */
    private fun handleP81PrinterInterval(
        printerName: String,
        printerBrandName: String?,
        printerDeviceId: String?,
        task: PrinterBuildTask
    ) {
        // Applies only when the brand name contains one fixed brand string and the device id
        // contains both "P81" and "USBPRINT", all ignoring case.
        if (printerBrandName?.contains("美恒通", true) == true) {
            if (printerDeviceId?.contains("P81", true) == true && printerDeviceId.contains("USBPRINT", true)) {
                // After more than 4000 ms only the timestamp is updated; otherwise, for example,
                // with the last print 1500 ms ago and no other waiters the sleep is 1500 ms, and
                // with one waiter it is 5500 ms.
                if (System.currentTimeMillis() - lastP81PrintTime > P81_PRINTING_INTERVAL) {
                    lastP81PrintTime = System.currentTimeMillis()
                } else {
                    try {
                        // 设置最小打印间隔
                        val sleepTime = System.currentTimeMillis() - lastP81PrintTime + p81PrinterTaskNumber.get() * P81_PRINTING_INTERVAL
                        p81PrinterTaskNumber.getAndIncrement()
                        Thread.sleep(sleepTime)
                    } catch (e: InterruptedException) {
                        return
                    } finally {
                        // 重置延迟时间
                        lastP81PrintTime = System.currentTimeMillis()
                        p81PrinterTaskNumber.getAndDecrement()
                    }
                }
            }
        }
    }

    /**
     * 特殊处理 p81 打印机间隔打印
     */
    private fun handleP81PrinterIntervalByLastTaskTime(
        printerName: String,
        printerBrandName: String?,
        printerDeviceId: String?,
        task: PrinterBuildTask
    ) {
        if (printerBrandName?.contains("美恒通", true) == true) {
            if (printerDeviceId?.contains("P81", true) == true && printerDeviceId.contains("USBPRINT", true)) {
                // There is no wait once the time since the last throttled dispatch exceeds the
                // previous job's estimate; this job's estimate then becomes the bar for the next
                // one.
                if (System.currentTimeMillis() - lastP81PrintTime > p81PrinterLastTaskEstimateTime.get()) {
                    lastP81PrintTime = System.currentTimeMillis()
                    calculateTaskTime(task)
                } else {
                    // 设置最小打印间隔
                    val sleepTime = p81PrinterLastTaskEstimateTime.get() - (System.currentTimeMillis() - lastP81PrintTime)
                    p81PrinterTaskNumber.getAndIncrement()
                    calculateTaskTime(task)
                    try {
                        // In this branch the elapsed time is at most the estimate, so sleepTime is
                        // never negative; exactly zero skips the sleep.
                        if (sleepTime > 0)
                            Thread.sleep(sleepTime)
                    } catch (e: InterruptedException) {
                        return
                    } finally {
                        // 重置延迟时间
                        lastP81PrintTime = System.currentTimeMillis()
                        p81PrinterTaskNumber.getAndDecrement()
                    }
                }
            }
        }
    }

    /**
     * 计算打印任务的大致完成时间
     */
    private fun calculateTaskTime(task: PrinterBuildTask?) {
        val printBuilder = task?.printBuilder
        // A null task clears the estimate, so the next matching job is not held back.
        if (printBuilder == null) {
            p81PrinterLastTaskEstimateTime.set(0L)
        } else{
            // Each tag and each item counts as one line at 100 ms: 8 tags plus 4 items give 1200
            // ms.
            val taskLineNumner = printBuilder.printTagList.size + printBuilder.printItemList.size
            // 根据task的大小来计算预估时间，设100ms一行作为预估返回值
            p81PrinterLastTaskEstimateTime.set(taskLineNumner * 100L)
            if (p81PrinterLastTaskEstimateTime.get() < 0) {
                p81PrinterLastTaskEstimateTime.set(0)
            }
        }
    }

    /**
     * 删除缓存
     */
    fun deleteCache(printer: Printer) {
        // The bind key is used as the printer-name key of printerOutputInstanceMap; a null key
        // makes this a no-op.
        printer.getBindKey()?.run {
            val output = printerOutputInstanceMap[this]
            // The cached output is destroyed and dropped, so the next getOutputInstance builds a
            // new one; the task queue for this name is left in place.
            output?.destroy()
            printerOutputInstanceMap.remove(this)
            printerOutputClassMap.remove(this)
        }
    }
}
