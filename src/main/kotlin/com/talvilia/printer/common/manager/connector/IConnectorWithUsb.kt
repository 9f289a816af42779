/*
 * USB connector: doConnect receives a found port, while doConnectBuiltIn, empty by default, serves
 * the built-in printer with a null device.
 */
package com.talvilia.printer.common.manager.connector

import com.talvilia.printer.migration.print.DeviceInfoBean

interface IConnectorWithUsb : IConnectorBase {//基于usb的连接器

    fun doConnect(usbDevice: DeviceInfoBean?, callback: IConnectCallback)

    fun doConnectBuiltIn(usbDevice: DeviceInfoBean?, callback: IConnectCallback) {//内置打印机需要实现

    }
}
