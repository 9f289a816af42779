package com.talvilia.logging

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The app's logger: one line per call, with time, level and thread, on standard error.
 */
class FsLogger {
    /**
     * DateTimeFormatter is immutable, so one instance serves every thread.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    fun debug(message: String) = write("DEBUG", message)

    fun error(tag: String, message: String, throwable: Throwable?) {
        // A null throwable adds nothing; otherwise the stack trace follows on new lines.
        write("ERROR", "$tag: $message" + (throwable?.let { "\n" + it.stackTraceToString() } ?: ""))
    }

    private fun write(level: String, message: String) {
        System.err.println("${LocalDateTime.now().format(timeFormat)} $level [${Thread.currentThread().name}] $message")
    }
}

@JvmField
val fsLogger = FsLogger()

fun getFsLogger(): FsLogger = fsLogger
