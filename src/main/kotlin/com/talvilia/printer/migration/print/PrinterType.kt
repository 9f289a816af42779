/*
 * Printer types pair the int key held in Printer.typeCode with a display label; the beep-count
 * setting requires SMALL_TICKET.
 */
package com.talvilia.printer.migration.print

import java.io.Serializable

/**
 * 打印类型
 */
enum class PrinterType(key: Int, value: String) : Serializable {
    SMALL_TICKET(key = 1, value = "小票"), LABEL(key = 2, value = "标签");

    val key: Int
    private val value: String

    init {
        this.key = key
        this.value = value
    }

    fun getValue(): String {
        return value
    }
}
