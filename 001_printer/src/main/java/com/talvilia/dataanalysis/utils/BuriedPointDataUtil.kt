package com.talvilia.dataanalysis.utils

import com.talvilia.logging.fsLogger
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Records the app's analytics events (buried points), each with the time it was reported.
 */
object BuriedPointDataUtil {
    data class Event(val name: String, val value: String?, val timeMillis: Long)

    val events = ConcurrentLinkedQueue<Event>()

    fun reportPrintTaskCompleted(taskId: String?) {
        events.add(Event("print_task_completed", taskId, System.currentTimeMillis()))
        fsLogger.debug("[buried point] print_task_completed taskId = $taskId")
    }
}
