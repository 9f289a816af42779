package com.talvilia.dataanalysis.utils

import com.talvilia.logging.fsLogger

/**
 * Reports the app's analytics events (buried points), each as a log line.
 */
object BuriedPointDataUtil {
    /**
     * A null taskId is logged as the text null.
     */
    fun reportPrintTaskCompleted(taskId: String?) {
        fsLogger.debug("[buried point] print_task_completed taskId = $taskId")
    }
}
