/*
 * Turns a USB device found during a scan into a SPRT printer record on the USB interface, starting
 * in the disconnected state.
 */
package com.talvilia.printer.facade.sprt

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.searcher.ISearcherWithUsb
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.google.gson.Gson

class SprtUsbSearcher : ISearcherWithUsb {
    override fun onSearch(device: DeviceInfoBean): Printer? {
        // Serializes the whole device to JSON for the debug log on every call.
        fsLogger.debug("........onSearch:${Gson().toJson(device)}")
        // Never returns null: every device passed in yields a printer that carries its deviceId
        // and hardwareId.
        return Printer(null, device.deviceId, "", device.hardwareId, null, PrinterBrand.SPRT.key, null, null,
            PrinterStatus.DISCONNECT.key, PrinterInterfaceType.USB.value, "")
    }

    @Deprecated("该方法无法确认那个usb设备一倍消费，出现多个ISearcherWithUsb处理同一usb设备，导致添加一个设备出现多台打印机")
    override fun onSearch(usbDevices: Collection<DeviceInfoBean>): List<Printer>? {
        return super<ISearcherWithUsb>.onSearch(usbDevices)
    }
}
