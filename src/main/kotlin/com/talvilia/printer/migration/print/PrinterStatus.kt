/*
 * Statuses pair the int key held in Printer.statusCode with a display label; Printer reads any
 * code other than DISABLE, including null, as enabled.
 */
package com.talvilia.printer.migration.print

import java.io.Serializable

/**
 * 打印状态
 */
enum class PrinterStatus(key: Int, value: String) : Serializable {
    DISCONNECT(key = 0, value = "已断开"), CONNECT(key = 1, value = "已连接"), DISABLE(
        key = 2,
        value = "已停用"
    );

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
