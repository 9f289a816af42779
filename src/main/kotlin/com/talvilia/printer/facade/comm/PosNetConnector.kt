/*
 * Checks that a network printer can be reached by opening a TCP socket to port 9100 with a 2000 ms
 * timeout, then reports success or failure through the callback. The probe socket is closed in
 * every case, and the device is created but not opened here.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.connector.ConnectStatus
import com.talvilia.printer.common.manager.connector.IConnectCallback
import com.talvilia.printer.common.manager.connector.IConnectorWithNetwork
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class PosNetConnector : PosConnector(), IConnectorWithNetwork {
  override fun doConnect(ip : String, callback : IConnectCallback) {
    // A device that already exists is kept, even when ip differs from the address it was built
    // with.
    if (null == printer) printer = PosNetPrinterDevice(ip)
    fsLogger.debug("ip = $ip, printer = ${printer}  $this")
    val socket = Socket()
    try {
      val socketAddress = InetSocketAddress(ip, 9100)
      socket.connect(socketAddress, 2000)
      callback.callback(ConnectStatus.CONNECT_SUCCESS)
    } catch (err : IOException) {
      fsLogger.debug("ip = $ip connect failed. $err, $this")
      callback.callback(ConnectStatus.CONNECT_FAILED)
    } finally {
      socket.close()
    }
  }
}
