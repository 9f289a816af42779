package com.talvilia.printer.common.manager.searcher

import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.DeviceInfoBean

/**
 * 基于Usb的打印机查找器扩展
 */
interface ISearcherWithUsb : ISearcherBase {
    /**
     * 查找
     * @param usbDevice usb设备
     * @return 打印支持此usb 返回 Printer, 否则返回null
     */
    fun onSearch(usbDevice: DeviceInfoBean): Printer?

    /**
     * 查找
     * @param usbDevices [DeviceInfoBean]
     * @return 打印支持此usb, 返回 Printer[], 否则空集合
     */
    @Deprecated(message = "该方法无法确认那个usb设备一倍消费，出现多个ISearcherWithUsb处理同一usb设备，导致添加一个设备出现多台打印机")
    fun onSearch(usbDevices: Collection<DeviceInfoBean>): List<Printer>? {
        // The default returns an empty list rather than null, so callers that ignore the
        // deprecation get no printers unless an implementation overrides it.
        return emptyList()
    }

}
