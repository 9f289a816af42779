package com.talvilia.logging

/**
 * Logs named events as they happen; the app sets [instance] when it measures.
 */
class Measurement {
    fun addEvent(category: String, event: String) {
        fsLogger.debug("[measurement] $category $event")
    }

    companion object {
        /**
         * Volatile so an instance set on one thread is seen by others.
         */
        @Volatile
        var instance: Measurement? = null
    }
}
