/*
 * Connects a USB receipt printer. It takes the port from the device ID, creates the device for
 * that port once and reuses it, and reports success when the device is already open or a test open
 * returns 0.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.connector.ConnectStatus
import com.talvilia.printer.common.manager.connector.IConnectCallback
import com.talvilia.printer.common.manager.connector.IConnectorWithUsb
import com.talvilia.printer.migration.print.DeviceInfoBean

class PosUsbConnector : PosConnector(), IConnectorWithUsb {
  override fun doConnect(usbDevice : DeviceInfoBean?, callback : IConnectCallback) {
    fsLogger.debug("usbDevice = $usbDevice")
    val splitList = usbDevice?.deviceId?.split("&")
    // A null device or device ID gives a null list and fails at once. split never returns an empty
    // list, so any non-null ID reaches the port step.
    if (splitList.isNullOrEmpty()) {
      callback.callback(ConnectStatus.CONNECT_FAILED)
      return
    }
    // 设备 ID 中最后一个 & 之后的部分作为 USB 端口
    val usbPort = splitList[splitList.size - 1]
    // The device is created only once per connector and is reused by every later connect.
    if (null == printer) printer = PosUsbPrinterDevice(usbPort)
    if (printer?.isOpened() == true) {
      fsLogger.debug("already open.")
      callback.callback(ConnectStatus.CONNECT_SUCCESS)
    } else {
      // Opened only to test the connection; printing opens it again in the output's pre-check.
      val result = printer?.open()
      val result2 = printer?.close()
      fsLogger.debug("usbPort = $usbPort open = $result, close = $result2")
      // Success depends only on open returning 0; the close result is only logged.
      callback.callback(if (result == 0) ConnectStatus.CONNECT_SUCCESS else ConnectStatus.CONNECT_FAILED)
    }
  }
}
