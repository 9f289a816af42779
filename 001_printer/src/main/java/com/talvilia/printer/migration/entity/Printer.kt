package com.talvilia.printer.migration.entity

import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType

/**
 * 打印机
 */
data class Printer(
    var id: Long?,
    val deviceId: String?,
    var deviceName: String?,
    var productName: String?,
    var typeCode: Int?,//打印类型： 1小票/2标签
    var brandName: String?,//厂商品牌
    var paperWidth: String?,
    var stallId: String?,
    var statusCode: Int?,//打印机状态：1-已连接/0-已断开/2-已停用
    val interface_Type: Int?,//端口类型：0-USB/1-网卡/2-打印驱动
    var selectModelName: String? //选择型号名
) {

    /**
     * 是否特定的标签机类型
     */
    fun isSprt21Label() = "SP-TL21" == selectModelName

    /**
     * 是否USB打印机（未设置端口类型时视为USB）
     */
    fun isUsbPrinter() = interface_Type == null || interface_Type == PrinterInterfaceType.USB.value

    /**
     * 是否网卡打印机
     */
    fun isNetPrinter() =
        interface_Type != null && interface_Type == PrinterInterfaceType.NET.value

    /**
     * 是否系统打印驱动
     */
    fun isDriverPrinter() =
        interface_Type != null && interface_Type == PrinterInterfaceType.DRIVER.value

    /**
     * 是否小票打印类型
     */
    fun isSmallTicket() = PrinterType.SMALL_TICKET.getKey() == typeCode

    /**
     * 是否标签打印类型
     */
    fun isLabel() = PrinterType.LABEL.getKey() == typeCode

    /**
     * 是否启用
     */
    fun isEnable() = statusCode == null || statusCode != PrinterStatus.DISABLE.getKey()

    /**
     * 是否58mm打印机
     */
    fun isPaperWidth58() = paperWidth == PaperWidth.W58.getKey()

    /**
     * 是否80mm打印机
     */
    fun isPaperWidth80() = paperWidth == PaperWidth.W80.getKey()

    /**
     * 是否40*30mm打印机
     */
    fun isPaperWidth4030() = paperWidth == PaperWidth.W40_30.getKey()

    /**
     * 打印机是否处于未连接状态
     */
    fun isDisconnectStatus() =
        statusCode != null && statusCode == PrinterStatus.DISCONNECT.getKey()

    /**
     * 打印机是否处于已连接状态
     */
    fun isConnectStatus() = statusCode != null && statusCode == PrinterStatus.CONNECT.getKey()

    /**
     * 是否禁用状态
     */
    fun isDisableStatus() =
        statusCode != null && statusCode == PrinterStatus.DISABLE.getKey()

    /**
     * 是否芯烨打印机品牌
     */
    fun isXyPrinter() = brandName == PrinterBrand.XY.getKey()

    /**
     * 是否佳博品牌打印机
     */
    fun isGbPrinter() = brandName == PrinterBrand.GB.getKey()

    /**
     * 是否系统自带USB打印机
     */
    fun isInnerUsbPrinter(): Boolean = brandName == PrinterBrand.BUILTIN.getKey()
}
