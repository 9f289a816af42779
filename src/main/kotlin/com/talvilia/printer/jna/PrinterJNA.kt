/*
 * Binds three native printer libraries through JNA and adds a few helpers that call them. Each
 * binding is an interface whose companion loads its DLL from a libs folder under the directory in
 * the compose.application.resources.dir system property, so that property must be set before a
 * binding is first used. searchUsbPort asks the port library for USB devices as JSON and parses
 * them into DeviceInfoBean entries. main walks a XyPrintDLL handle through its life: InitPrinter,
 * PortOpen, a status query, text prints, then ClosePort and ReleasePrinter.
 */
package com.talvilia.printer.jna

import com.talvilia.logging.fsLogger
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.io.File
import kotlin.jvm.JvmStatic

object PrinterJNA {

    //commport_lib.dll JNA库
    interface CommPort : Library {
        /**
         * 查找可用串口
         */
        fun findAvailablePort(): String?

        fun findAvailableUSB(mode: Int): String?

        /**
         * 初始化
         *
         * @param portName 串口或者网口路径
         * @param baudRate 波特率，串口必传
         */
        fun init(portName: String?, baudRate: Int): Int

        /**
         * 发送数据
         *
         * @param writeBuff 等待写入的数据
         * @return 写入的数据长度
         */
        fun sendData(writeBuff: ByteArray?): Int

        /**
         * 接受读取数据
         *
         * @param readBuff 等待读取的数据
         * @return 读取的数据长度
         */
        fun receiveData(readBuff: ByteArray?): Int

        /**
         * 关闭串口
         */
        fun close()

        /**
         * Kotlin compiles this property to a getter named isAppRunning, which JNA maps to a native
         * function of that name, so each read calls into the DLL.
         */
        val isAppRunning: Int

        fun getSystemVolume(): Float

        fun getLocalIPAddress(): String?

        companion object {
            // Native.load runs on the companion's first use and throws if the DLL can't be loaded;
            // if the property is unset, the path starts with the text null.
            val instance: CommPort = Native.load(
                "${System.getProperty("compose.application.resources.dir")}${File.separator}libs${File.separator}commport_lib.dll",
                CommPort::class.java
            )
        }
    }

    /**
     * 调用接口看打印机
     *
     *
     * 1、查询usb端口
     */
    fun searchUsbPort():  List<DeviceInfoBean> {
        // The native side returns the device list as a JSON string.
        val availablePortJsonStr = CommPort.instance.findAvailableUSB(0)
        fsLogger.debug("-=--==usb:" + availablePortJsonStr)
       // The anonymous TypeToken keeps the List<DeviceInfoBean> element type at runtime, so Gson
       // builds DeviceInfoBean objects rather than maps.
       return Gson().fromJson(availablePortJsonStr, object :TypeToken<List<DeviceInfoBean>>(){}.type)

    }

    /**
     * This and getLocalIPAddress only log what the DLL reports and return nothing; a null address
     * is logged as the text null.
     */
    @JvmStatic
    fun getVolumeM (){
        fsLogger.debug("-=-=-=================-=-=-=${CommPort.instance.getSystemVolume().toString()}")
    }
    @JvmStatic
    fun getLocalIPAddress (){
        fsLogger.debug("-=-=-=================-=-=-=${CommPort.instance.getLocalIPAddress().toString()}")
    }

    /**
     * Results of each native call are logged, not checked, so later steps run even if an earlier
     * one failed.
     */
    @JvmStatic
    fun main() {
        searchUsbPort()
        // The returned reference is an opaque handle that every later XyPrintDLL call takes as its
        // first argument.
        val xyPrint = XyPrintDLL.INSTANCE.InitPrinter("USB001")
        // TSPL_GetPrinterStatus writes the status through this reference; it still reads -3
        // afterwards if nothing was written.
        val callback = IntByReference(-3)

        fsLogger.debug("$xyPrint-=-=-=--PortOpen:${XyPrintDLL.INSTANCE.PortOpen(xyPrint, "USB,USB001")}")
        fsLogger.debug("$xyPrint-=-=-=--GetPrinterState:${XyPrintDLL.INSTANCE.TSPL_GetPrinterStatus(xyPrint,callback)}")
        fsLogger.debug("callback:${callback.value}")


        fsLogger.debug("$xyPrint-=-=-=--PrintText:${XyPrintDLL.INSTANCE.PrintText(xyPrint,"hahaha\n",0,0)}")
        fsLogger.debug("$xyPrint-=-=-=--PrintText:${XyPrintDLL.INSTANCE.PrintText(xyPrint,"hahaha\n",0,0)}")
        fsLogger.debug("$xyPrint-=-=-=--PrintText:${XyPrintDLL.INSTANCE.PrintText(xyPrint,"hahaha\n",0,0)}")
        fsLogger.debug("$xyPrint-=-=-=--PrintText:${XyPrintDLL.INSTANCE.PrintText(xyPrint,"hahaha\n",0,0)}")
        // The port is closed before the handle is released, reversing the open order.
        XyPrintDLL.INSTANCE.ClosePort(xyPrint)
        XyPrintDLL.INSTANCE.ReleasePrinter(xyPrint)


    }

    /**
     * Binding for POS_SDK.dll, whose calls take an integer printer id rather than a handle.
     */
    interface TestDLL : Library {
        fun POS_Control_ReSet(id: Int): Int

        fun POS_Port_OpenA(portName: String?, baudRate: Int, enable: Boolean, parameter: String?): Int

        fun POS_Output_PrintStringA(id: Int, text: String?): Int

        fun POS_Output_PrintBarcodeA(id: Int, type: Int, width: Int, height: Int, hri: Int, content: String?): Int

        fun POS_Output_PrintData(id: Int, data: ByteArray?, length: Int): Int

        fun POS_Input_ReadPrinter(id: Int, readStr: ByteArray?): Int

        fun POS_Port_Close(iPrinterID: Int): Int

        fun POS_Output_PrintFontStringA(
            iPrinterID: Int,
            iFont: Int,
            iThick: Int,
            iWidth: Int,
            iHeight: Int,
            iUnderLine: Int,
            lpString: String?
        ): Int

        fun POS_Output_PrintOneDimensionalBarcodeA(
            iPrinterID: Int,
            iType: Int,
            iWidth: Int,
            iHeight: Int,
            hri: Int,
            lpString: String?
        ): Int

        fun POS_Output_PrintTwoDimensionalBarcodeA(
            iPrinterID: Int,
            iType: Int,
            parameter1: Int,
            parameter2: Int,
            parameter3: Int,
            lpString: String?
        ): Int

        fun POS_Output_PrintBmpDirectA(iPrinterID: Int, lpString: String?): Int

        fun POS_Control_AlignType(iPrinterID: Int, align: Int): Int

        fun POS_Control_CutPaper(iPrinterID: Int, mode: Int, distance: Int): Int

        fun PageSetupTSPL(
            iPrinterID: Int,
            pageWidth: Int,
            pageHeight: Int
        ): Int

        fun ClearBuffTSPL(iPrinterID: Int): Int

        fun SetIs21(): Int

        /**
         * Kotlin fills in the default for set at the call site, so JNA always passes both
         * arguments to the native function.
         */
        fun PrintTSPL21(iPrinterID: Int, set: Int = 1): Int

        fun PrintTSPL51(iPrinterID: Int, set: Int = 1): Int

        fun DrawTextTSPL(
            iPrinterID: Int, startX: Int, startY: Int,
            isSimplifiedChinese: Boolean, xMultiplication: Int, yMultiplication: Int, rotate: Int, content: String
        ): Int

        companion object {
            val INSTANCE: TestDLL = Native.load(
                "${System.getProperty("compose.application.resources.dir")}${File.separator}libs${File.separator}POS_SDK.dll",
                TestDLL::class.java
            )
        }
    }

    /**
     * Binding for printer.sdk.dll; every call after InitPrinter takes the handle it returned.
     */
    interface XyPrintDLL : Library {
        fun InitPrinter(model: String): IntByReference
        fun ReleasePrinter(intPtr: IntByReference): Int
        fun OpenPort(intPtr: IntByReference,port: String): Int
        fun GetPrinterState(intPtr: IntByReference, printerStatus: IntByReference): Int
        fun PortOpen(intPtr: IntByReference, port: String): Int
        fun ClosePort(intPtr: IntByReference): Int
        fun TSPL_GetPrinterStatus(intPtr: IntByReference, printerStatus:  IntByReference): Int
        fun PrintText(intPtr: IntByReference, data: String,alignment: Int,textSize:Int): Int
        fun CutPaperWithDistance(intPtr: IntByReference,distance: Int): Int
        fun SetAlign( intPtr: IntByReference,align: Int):Int
        /**
         * WriteData and ReadData move raw bytes with an explicit size; the POS and TSC status
         * helpers build on them.
         */
        fun WriteData(intPtr: IntByReference,buffer: ByteArray,size: Int): Int
        fun ReadData(intPtr: IntByReference, buffer: ByteArray, size: Int): Int

        /**
         * The BitImage overload in the POS extension file has a different parameter type, so both
         * coexist and calls resolve by argument type.
         */
        fun  PrintImage (intPtr: IntByReference, file: String, scaleMode: Int): Int
        fun PrintBarCode(intPtr: IntByReference, bcType: Int, bcData: String, width: Int, height: Int, alignment: Int, hriPosition: Int): Int


        //TSPL
        fun TSPL_Text(intPtr: IntByReference, x: Int, y: Int, fontName: String, content: String, rotation: Int = 1, xMultiplication:Int= 1, yMultiplication:Int = 1,alignment: Int = 0): Int
        fun TSPL_Block(intPtr: IntByReference, x: Int, y: Int, width: Int, height: Int, fontName: String,content: String, rotation: Int = 1, xMultiplication:Int= 1, yMultiplication:Int = 1,alignment: Int = 0): Int

        fun TSPL_Setup(intPtr: IntByReference, printSpeed: Int, printDensity: Int, labelWidth: Int, labelHeight: Int, labelType: Int, gapHeight: Int, offset: Int): Int
        fun TSPL_Direction(intPtr: IntByReference, directio: Int, mirror: Int): Int
        fun TSPL_Print(intPtr: IntByReference, num: Int , copy:Int ): Int
        fun TSPL_ClearBuffer(intPtr: IntByReference): Int
        fun TSPL_SelfTest(intPtr: IntByReference): Int
        fun TSPL_FormFeed(intPtr: IntByReference): Int
        fun OpenCashDrawer(intPtr: IntByReference, pinMode: Int,onTime:Int = 20,offTime:Int = 255): Int

        companion object {
            val INSTANCE: XyPrintDLL = Native.load(
                "${System.getProperty("compose.application.resources.dir")}${File.separator}libs${File.separator}printer.sdk.dll",
                XyPrintDLL::class.java
            )
        }
    }

}
