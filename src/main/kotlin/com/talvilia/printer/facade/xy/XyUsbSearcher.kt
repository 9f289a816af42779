/*
 * Turns a USB device handed over by the search framework into an XY Printer record. It does this
 * for every device it receives, with no check on the device itself.
 */
package com.talvilia.printer.facade.xy

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.searcher.ISearcherWithUsb
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.google.gson.Gson

class XyUsbSearcher: ISearcherWithUsb {
    override fun onSearch(device: DeviceInfoBean): Printer? {
        fsLogger.debug("........onSearch:" + Gson().toJson(device))
        // Copies deviceId and hardwareId into the record and sets the XY brand key, the DISCONNECT
        // status key and the USB interface value.
        return Printer(null, device.deviceId, "", device.hardwareId, null, PrinterBrand.XY.key, null, null,
            PrinterStatus.DISCONNECT.key, PrinterInterfaceType.USB.value, "")
    }

    /**
     * This overload is marked deprecated and only defers to the interface's default
     * implementation.
     */
    @Deprecated(message = "该方法无法确认那个usb设备一倍消费，出现多个ISearcherWithUsb处理同一usb设备，导致添加一个设备出现多台打印机")
    override fun onSearch(usbDevices: Collection<DeviceInfoBean>): List<Printer>? {
        return super.onSearch(usbDevices)
    }
}
