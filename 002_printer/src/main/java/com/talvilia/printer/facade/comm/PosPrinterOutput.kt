package com.talvilia.printer.facade.comm

import com.talvilia.logging.getFsLogger
import com.talvilia.printer.common.output.IPrinterOutputCallback
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.migration.PrintBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 管理 POS 打印任务队列和调度
 */
internal class PosPrinterOutput(
    private val connectionFactory: () -> PosPrinterDevice?,
    private val taskExecutor: suspend (PosPrinterDevice, PrintBuilder) -> OutputStatus,
    private val scope: CoroutineScope
) {
    private val TAG = "PosPrinterOutput"

    // 打印机实例（由连接工厂提供）
    private val printerInstance: PosPrinterDevice?
        get() = connectionFactory()

    /**
     * 按提交顺序依次执行任务
     */
    inner class SequentialTaskQueue {
        // 任务队列
        private val tasks = mutableListOf<Pair<suspend () -> Unit, Any>>()

        // task notification
        private val taskChannel = Channel<Unit>(Channel.CONFLATED)

        init {
            scope.launch {
                while (isActive) {
                    // 等待下一个任务
                    taskChannel.receive()
                    // Take the whole batch under the lock and clear it, so tasks submitted
                    // meanwhile land in a fresh list and the lock is never held while a task runs.
                    val tasksToExecute = synchronized(tasks) {
                        tasks.toList().also { tasks.clear() }
                    }
                    // The tag is kept with each task but never read while executing.
                    for ((task, _) in tasksToExecute) {
                        if (!isActive) break
                        // A failing task is logged and skipped; without this catch one exception
                        // would end the loop and strand every later task.
                        try {
                            task.invoke()
                        } catch (e: Exception) {
                            getFsLogger().error(TAG, "Task execution failed", e)
                        }
                    }
                }
            }
        }

        fun submit(task: suspend () -> Unit, tag: Any) {
            synchronized(tasks) {
                tasks.add(Pair(task, tag))
            }
            // The channel is conflated, so several sends before the worker wakes collapse into one
            // signal; the batch drain above still picks up every queued task.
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
                // The device is fetched from the factory at run time, not at submit time, so each
                // task sees the connection current when it actually prints.
                val connection = printerInstance
                if (connection == null) {
                    // A missing device still reports back through the callback, so every submitted
                    // task produces exactly one result.
                    callback.onResult(OutputStatus.ERROR_NO_INSTANCE)
                } else {
                    val result = executePrintTask(connection, printBuilder)
                    callback.onResult(result)
                }
            }
        }

        suspend fun executePrintTask(connection: PosPrinterDevice, printBuilder: PrintBuilder): OutputStatus {
            val result = tryToPrint(connection, printBuilder)
            return result
        }

        suspend fun tryToPrint(connection: PosPrinterDevice, printBuilder: PrintBuilder): OutputStatus {
            return taskExecutor(connection, printBuilder)
        }
    }
}
