package com.talvilia.logging

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Records named events with the time they happened; the app sets [instance] when it measures.
 */
class Measurement {
    data class Event(val category: String, val event: String, val timeMillis: Long)

    val events = ConcurrentLinkedQueue<Event>()

    fun addEvent(category: String, event: String) {
        events.add(Event(category, event, System.currentTimeMillis()))
    }

    companion object {
        @Volatile
        var instance: Measurement? = null
    }
}
