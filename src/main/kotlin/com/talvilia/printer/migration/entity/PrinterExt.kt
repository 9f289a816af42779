/*
 * A printer's binding key is its deviceName, which may be null.
 */
package com.talvilia.printer.migration.entity

/**
 * 获取打印机绑定key
 */
fun Printer.getBindKey(): String? {
    return this.deviceName
}
