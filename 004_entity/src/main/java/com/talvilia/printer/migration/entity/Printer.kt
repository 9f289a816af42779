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

@Entity(tableName = "printer")
data class Printer(
    @PrimaryKey(autoGenerate = true)
    var id: Long?,
    @ColumnInfo(name = "device_id")
    val deviceId: String?,
    @ColumnInfo(name = "device_name")
    var deviceName: String?,
    /**
     * 型号名
     */
    @ColumnInfo(name = "product_name")
    var productName: String?,
    /**
     * 类型
     */
    @ColumnInfo(name = "type_code")
    var typeCode: Int?,
    /**
     * 品牌
     */
    @ColumnInfo(name = "brand_name")
    var brandName: String?,
    /**
     * 纸宽
     */
    @ColumnInfo(name = "paper_width")
    var paperWidth: String?,
    /**
     * 店ID
     */
    @ColumnInfo(name = "stall_id")
    var stallId: String?,
    /**
     * 打印机状态
     */
    @ColumnInfo(name = "status_code")
    var statusCode: Int?,
    /**
     * 连接方式
     */
    @ColumnInfo(name="interface_Type")
    val interface_Type:Int?,

    /**
     * 不存入数据库
     */
    @Transient
    var selectModelName:String?,

    @ColumnInfo(name="print_language",defaultValue = "0")
    var printLanguage:Int? = PrinterLanguage.CHINESE.key
){
    fun isSprt21Label():Boolean{
        return "SP-TL21"==selectModelName
    }


    /**
     * Null interface_Type counts as USB, so rows saved without a connection type stay USB
     * printers; the net and driver checks instead return false on null.
     */
    fun isUsbPrinter():Boolean{
        return if(interface_Type!=null){
            interface_Type== PrinterInterfaceType.USB.value
        }else{
            true
        }
    }
    fun isNetPrinter():Boolean{
        return interface_Type!=null&& interface_Type== PrinterInterfaceType.NET.value
    }

    fun isDriverPrinter():Boolean{
        return interface_Type!=null&& interface_Type ==PrinterInterfaceType.DRIVER.value
    }

    fun isSmallTicket():Boolean{
        return PrinterType.SMALL_TICKET.key==typeCode
    }

    fun isLabel():Boolean{
        return PrinterType.LABEL.key==typeCode
    }

    /**
     * Null status counts as enabled; only an explicit DISABLE code turns the printer off, unlike
     * isDisableStatus which is false on null.
     */
    fun isEnable(): Boolean {
        return statusCode == null || statusCode != PrinterStatus.DISABLE.key
    }
    /**
     * Paper width is stored as a string and compared by equality with the enum key, so any other
     * text matches none of the widths.
     */
    fun isPaperWidth58() = PaperWidth.W58.key==paperWidth

    fun isPaperWidth80() = PaperWidth.W80.key== paperWidth
    fun isPaperWidth4030()= PaperWidth.W40_30.key== paperWidth

    fun isDisconnectStatus(): Boolean {
        return statusCode!=null&& statusCode== PrinterStatus.DISCONNECT.key
    }

    fun isConnectStatus(): Boolean {
        return statusCode!=null&& statusCode== PrinterStatus.CONNECT.key
    }

    fun isDisableStatus(): Boolean {
        return statusCode!=null&& statusCode== PrinterStatus.DISABLE.key
    }

    fun isXyPrinter()= PrinterBrand.XY.key == brandName

    fun isGbPrinter()= PrinterBrand.GB.key== brandName

    fun isInnerUsbPrinter()= PrinterBrand.BUILTIN.key== brandName

}
