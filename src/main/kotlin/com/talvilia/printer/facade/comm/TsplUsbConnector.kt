/*
 * Connects to a USB TSPL printer described by a DeviceInfoBean. The port name is taken from the
 * device ID, and one TsplUsbPrinterDevice per connector is kept and reused. A trial open followed
 * by a close decides the callback result. getPrinterInstance hands that device to the output, and
 * disconnect releases the native handle and drops it, so the next doConnect builds a fresh device.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.connector.ConnectStatus
import com.talvilia.printer.common.manager.connector.IConnectCallback
import com.talvilia.printer.common.manager.connector.IConnectorWithUsb
import com.talvilia.printer.migration.print.DeviceInfoBean

class TsplUsbConnector : IConnectorWithUsb {

    private var printer: TsplPrinterDevice? = null

    override fun doConnect(usbDevice: DeviceInfoBean?, callback: IConnectCallback) {
        fsLogger.debug("usbDevice = $usbDevice")

        // A null bean or ID gives a null list and fails; for example, an ID of "A&B&C" yields port
        // "C", and an ID without & is used whole.
        val splitList = usbDevice?.deviceId?.split("&")
        if (splitList.isNullOrEmpty()) {
            callback.callback(ConnectStatus.CONNECT_FAILED)
            return
        }

        // 设备 ID 中最后一个 & 之后的部分作为 USB 端口
        val usbPort = splitList[splitList.size - 1]

        // An existing device is kept even if a later call supplies a different port.
        if (printer == null) {
            printer = TsplUsbPrinterDevice(usbPort)
        }

        if (printer?.isOpened()==true) {
            fsLogger.debug("already open.")
            callback.callback(ConnectStatus.CONNECT_SUCCESS)
        } else {
            // The probe port is closed again at once, and preCheckPrinterStatus reopens it before
            // printing; only an open result of 0 counts as success.
            val result = printer?.open()
            val result2 = printer?.close()
            fsLogger.debug("usbPort = $usbPort open = $result, close = $result2")
            if (result == null || result != 0) {
                callback.callback(ConnectStatus.CONNECT_FAILED)
            } else {
                callback.callback(ConnectStatus.CONNECT_SUCCESS)
            }
        }
    }

    override fun getPrinterInstance(): TsplPrinterDevice? {
        fsLogger.debug("printer = $printer  $this")
        return printer
    }

    override fun disconnect() {
        fsLogger.debug("printer = $printer $this")

        printer?.release()
        printer = null
    }

}
