package com.talvilia.printer.migration.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterLanguage
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType

/**
 * Room entity for the "printer" table; id is null until Room assigns one on insert. Null columns
 * have fixed readings in the getters below: a null interface_Type counts as USB, and a null
 * statusCode counts as enabled while also being neither connected, disconnected nor disabled. A
 * null typeCode, paperWidth or brandName makes every matching type, width or brand check false.
 * selectModelName is marked transient, so Room keeps it out of the table; isSprt21Label reads only
 * this in-memory value, which must be set again after each load. The column default of "0" on
 * print_language and print_beep_count fills rows that existed before those columns were added
 * during migration. The Kotlin defaults apply only to objects built in code, so new objects get
 * PrinterLanguage.CHINESE.key and migrated rows get 0. The beep count setting needs both a
 * small-ticket typeCode and one of the listed brands or the driver interface; for example, a GB
 * label printer gets no setting.
 */
@Entity(tableName = "printer")
data class Printer(
    @PrimaryKey(autoGenerate = true)
    var id: Long?,

    @ColumnInfo(name = "device_id")
    val deviceId: String?,

    @ColumnInfo(name = "device_name")
    var deviceName: String?,

    @ColumnInfo(name = "product_name")
    var productName: String?,

    @ColumnInfo(name = "type_code")
    var typeCode: Int?,

    @ColumnInfo(name = "brand_name")
    var brandName: String?,

    @ColumnInfo(name = "paper_width")
    var paperWidth: String?,

    @ColumnInfo(name = "stall_id")
    var stallId: String?,

    @ColumnInfo(name = "status_code")
    var statusCode: Int?,

    @ColumnInfo(name = "interface_Type")
    val interface_Type: Int?,

    @Transient
    var selectModelName: String?,

    @ColumnInfo(
        name = "print_language",
        defaultValue = "0" //新增字段的默认值
    )
    var printLanguage: Int? = PrinterLanguage.CHINESE.key,

    @ColumnInfo(
        name = "print_beep_count",
        defaultValue = "0" //新增字段的默认值
    )
    var printBeepCount: Int = 0

) {
    /**
     * 是否 SP-TL21 型号标签打印机
     */
    val isSprt21Label: Boolean
        get() = "SP-TL21" == selectModelName

    /**
     * 是否usb 打印机(未设置接口类型时视为usb)
     */
    val isUsbPrinter: Boolean
        get() = interface_Type == null || interface_Type == PrinterInterfaceType.USB.value

    /**
     * 是否 NET型打印机
     */
    val isNetPrinter: Boolean
        get() = interface_Type != null && interface_Type == PrinterInterfaceType.NET.value

    /**
     * 是否 驱动打印机
     */
    val isDriverPrinter: Boolean
        get() = interface_Type != null && interface_Type == PrinterInterfaceType.DRIVER.value

    /**
     * 是否小票打印机
     */
    val isSmallTicket: Boolean
        get() = typeCode != null && PrinterType.SMALL_TICKET.key == typeCode

    /**
     * 是否标签打印机
     */
    val isLabel: Boolean
        get() = typeCode != null && PrinterType.LABEL.key == typeCode

    /**
     * 是否启用(未设置状态时视为启用)
     */
    val isEnable: Boolean
        get() = statusCode == null || statusCode != PrinterStatus.DISABLE.key

    /**
     * 是否58mm纸
     */
    val isPaperWidth58: Boolean
        get() = paperWidth == PaperWidth.W58.key

    /**
     * 是否 80mm纸
     */
    val isPaperWidth80: Boolean
        get() = paperWidth == PaperWidth.W80.key

    /**
     * 是否 40x30mm纸
     */
    val isPaperWidth4030: Boolean
        get() = paperWidth == PaperWidth.W40_30.key

    /**
     * 是否未连接 打印机
     */
    val isDisconnectStatus: Boolean
        get() = statusCode != null && statusCode == PrinterStatus.DISCONNECT.key

    /**
     * 是否已连接 打印机
     */
    val isConnectStatus: Boolean
        get() = statusCode != null && statusCode == PrinterStatus.CONNECT.key

    /**
     * 是否 禁用 打印机
     */
    val isDisableStatus: Boolean
        get() = statusCode != null && statusCode == PrinterStatus.DISABLE.key

    /**
     * 是否 XY 品牌打印机
     */
    val isXyPrinter: Boolean
        get() = brandName == PrinterBrand.XY.key

    /**
     * 是否 GB 品牌打印机
     */
    val isGbPrinter: Boolean
        get() = brandName == PrinterBrand.GB.key

    /**
     * 是否 MHT 品牌打印机
     */
    val isMhtPrinter: Boolean
        get() = brandName == PrinterBrand.MHT.key

    /**
     * 是否 RD 品牌打印机
     */
    val isRdPrinter: Boolean
        get() = brandName == PrinterBrand.RD.key

    /**
     * 是否内置usb打印机
     */
    val isInnerUsbPrinter: Boolean
        get() = brandName == PrinterBrand.BUILTIN.key

    /**
     * 是否显示 打印声 数量
     * 仅 GB、XY、MHT、RD 品牌或驱动打印机中的小票打印机才有打印声设置
     */
    fun showBeepCountSetting(): Boolean =
        (isGbPrinter || isXyPrinter || isMhtPrinter || isRdPrinter || isDriverPrinter) && typeCode != null && PrinterType.SMALL_TICKET.key == typeCode
}
