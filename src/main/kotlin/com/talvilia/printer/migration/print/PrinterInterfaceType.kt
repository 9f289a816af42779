/*
 * Interface types give the int stored in Printer.interface_Type; Printer treats null as USB.
 */
package com.talvilia.printer.migration.print

/**
 * 打印端口类型
 */
enum class PrinterInterfaceType(key: Int) {
    USB(0),//USB口打印机

    NET(1),//网口打印机

    DRIVER(2);//系统打印驱动

    private val type: Int

    init {
        type = key
    }

    val value: Int
        get() = type
}
