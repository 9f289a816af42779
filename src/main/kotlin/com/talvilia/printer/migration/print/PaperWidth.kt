/*
 * Paper widths pair the string key that Printer.paperWidth is compared against with an int value
 * read only through getValue.
 */
package com.talvilia.printer.migration.print

/**
 * 打印纸张宽度
 */
enum class PaperWidth(key: String, value: Int) {
    W58(key = "58mm", value = 1), W80(key = "80mm", value = 2), W40_30(
        key = "40*30mm",
        value = 3
    );

    val key: String
    private val value: Int

    init {
        this.key = key
        this.value = value
    }

    fun getValue(): Int {
        return value
    }
}
