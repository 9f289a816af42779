/*
 * Maps a Printer to a connector and reports its connection status through a callback. Connector
 * classes are registered up front under a brand_interface_type key. The first status check for a
 * printer creates the matching class through reflection and caches it under the printer's bind
 * key, and later checks reuse that instance. The connector is then routed by the interface it
 * implements: USB, network or Bluetooth. One shared instance is reached through getInstance, and
 * both maps belong to it.
 */
package com.talvilia.printer.common.manager.connector

import com.talvilia.logging.getFsLogger
import com.talvilia.printer.common.manager.IPrinterInfoUpdate
import com.talvilia.printer.jna.PrinterJNA
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.getBindKey
import com.talvilia.printer.migration.print.DeviceInfoBean
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterType

class ConnectorManager private constructor() : IPrinterInfoUpdate {//连接器管理
    /**
     * Registered connector classes, keyed as brandKey_interfaceValue_printerTypeKey by
     * registerConnector. Lookups build the same shape from the printer's brandName, interface_Type
     * and typeCode, so those fields must render to the same text for a match.
     */
    private val connectorClassMap by lazy {//连接器适配类
        HashMap<String, Class<out IConnectorBase>>()
    }

    /**
     * Live connector instances keyed by the printer's bind key; deleteCache, disconnect and
     * getPrinterInstance all look up by that same key.
     */
    private val connectorInterfaceMap by lazy {//已缓存的连接器实例
        HashMap<String, PrinterConnectorCache>()
    }

    /**
     * Re-keys a cached connector when a printer's details change. It finds the entry whose printer
     * has the same deviceId, removes it under its old key, and stores the same cache object, now
     * holding the new Printer, under the new bind key. For example, a bind key that changes from A
     * to B moves the entry from A to B and keeps its connector. If no entry matches, nothing
     * changes.
     */
    override fun updatePrinterInfo(printer: Printer) {
        // 1. 找到 cache，2. 删除原来的缓存，3. 更新 cache 中的 Printer， 4. 缓存 cache 新的 key
        var needUpdateCache: PrinterConnectorCache? = null
        var needRemoveKey: String? = null
        // Scans every entry; if more than one shares the deviceId, only the last one visited is
        // moved.
        connectorInterfaceMap.forEach { (key, value) ->
            if (value.printer.deviceId == printer.deviceId) {
                needUpdateCache = value
                needRemoveKey = key
            }
        }
        // Removing before re-inserting means an entry whose key did not change still ends up
        // present.
        needRemoveKey?.let { removeKey ->
            connectorInterfaceMap.remove(removeKey)
        }
        needUpdateCache?.let { updateCache ->
            updateCache.updatePrinterInfo(printer)
            connectorInterfaceMap[printer.getBindKey().toString()] = updateCache
        }
    }

    /**
     * Returns this so registrations can be chained; a second class for the same key replaces the
     * first.
     */
    fun registerConnector(
        brand: PrinterBrand, type: PrinterInterfaceType, printerType: PrinterType,
        clazz: Class<out IConnectorBase>,
    ): ConnectorManager {//注册适配连接器
        connectorClassMap[getConnectorKey(brand, type, printerType)] = clazz
        return this
    }

    fun deleteCache(printer: Printer) {//删除已经缓存的打印机
        connectorInterfaceMap.remove(printer.getBindKey())
    }

    fun isConnected(printer: Printer, block: (ConnectStatus) -> Unit) {
        getPrinterConnectStatus(printer, object : IConnectCallback {
            override fun callback(status: ConnectStatus) {
                block(status)
            }
        })
    }

    fun disconnect(printer: Printer) {//请求打印机断开连接
        // Does nothing when no connector is cached for this printer.
        connectorInterfaceMap[printer.getBindKey()]?.connector?.disconnect()
    }

    fun getPrinterInstance(
        printerName: String
    ): Any? {//获取打印机实例 printerName  printer.getBindKey()
        // Returns the PrinterConnectorCache entry itself, not the connector's getPrinterInstance
        // result; returns null when nothing is cached under that key.
        return connectorInterfaceMap[printerName]
    }

    /**
     * Resolution order: a null bind key gives ERROR_PRINTER_INFO; a cached connector is reused;
     * otherwise the registered class for the printer's key is created with its no-arg constructor,
     * cached, then connected; no registered class gives ERROR. The instance is cached before the
     * connect attempt, so it stays cached even if connecting fails.
     */
    private fun getPrinterConnectStatus(printer: Printer, callback: IConnectCallback) {//获取打印机连接状态
        printer.getBindKey()?.let { printerName ->
            connectorInterfaceMap[printerName]?.let { connectorCache ->
                getFsLogger().debug("-=-------------=-=-connectorInterfaceMap已经被缓存")
                getPrinterConnectStatus(printer, connectorCache.connector, callback)
            } ?: run {
                getFsLogger().debug("-=-------------=-=-connectorInterfaceMap没有已经缓存的打印机实例")
                (connectorClassMap[getConnectorKey(printer)])?.let { connectClazz ->
                    connectClazz.newInstance()?.let { connectorImpl ->
                        connectorInterfaceMap[printerName] = PrinterConnectorCache(
                            printer, connectorImpl
                        )
                        getPrinterConnectStatus(printer, connectorImpl, callback)
                    }
                } ?: run {
                    callback.callback(ConnectStatus.ERROR)
                }
            }
        } ?: run {
            callback.callback(ConnectStatus.ERROR_PRINTER_INFO)
        }
    }

    companion object {
        private const val TAG = "ConnectorManager"
        /**
         * Built once on the first getInstance call; the synchronized mode makes concurrent first
         * calls share one instance.
         */
        private val mInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ConnectorManager()
        }

        fun getInstance(): ConnectorManager = mInstance
    }

    /**
     * Branches are tried in order, so a connector that implements both the USB and network
     * interfaces takes the USB path.
     */
    private fun getPrinterConnectStatus(printer: Printer, connector: IConnectorBase, callback: IConnectCallback) {
        when (connector) {
            is IConnectorWithUsb -> {
                getFsLogger().debug("-=-------------=-=-IConnectorWithUsb")
                doUsbConnect(printer, connector, callback)
            }

            is IConnectorWithNetwork -> {
                getFsLogger().debug("-=-------------=-=-IConnectorWithNetwork")
                doNetworkConnect(printer, connector, callback)
            }

            is IConnectorWithBluetooth -> {
                doBtConnect(printer, connector, callback)
            }

            else -> {}
        }
    }

    /**
     * A deviceId equal to the built-in literal goes to doConnectBuiltIn with no device. Any other
     * deviceId is matched against the USB ports found right now.
     */
    private fun doUsbConnect(printer: Printer, usbConnector: IConnectorWithUsb, callback: IConnectCallback) {
        when {
            "inner_printer_p1pro" == printer.deviceId -> {
                var firstConnect = true
                //内置打印机P1 pro
                usbConnector.doConnectBuiltIn(null, object : IConnectCallback {
                    override fun callback(status: ConnectStatus) {
                        // Forwards only the first status the connector reports; later reports,
                        // such as a failure after a success, are dropped.
                        if (firstConnect) {
                            callback.callback(status)
                            firstConnect = false
                        }
                    }
                })
            }

            else -> {
                //外置 usb 打印机
                val usbDevice = getUsbDevice(printer.deviceId)
                getFsLogger().debug("-=-------------=-=-usbDevice" + usbDevice)
                usbDevice?.let { usbDevice ->
                    var firstConnect = true
                    usbConnector.doConnect(usbDevice, object : IConnectCallback {
                        override fun callback(status: ConnectStatus) {
                            if (firstConnect) {
                                callback.callback(status)
                                firstConnect = false
                            }
                        }
                    })
                } ?: run {
                    // Also reached when deviceId is null, because getUsbDevice returns null in
                    // that case.
                    callback.callback(ConnectStatus.ERROR_NOT_FOUND_USB_DEVICE)
                }
            }
        }
    }

    private fun doNetworkConnect(printer: Printer, networkConnector: IConnectorWithNetwork, callback: IConnectCallback) {
        // productName is passed as the ip argument; unlike the USB path, every status the
        // connector reports is forwarded.
        printer.productName?.let { networkConnector.doConnect(it, callback) } ?: run {
            callback.callback(ConnectStatus.ERROR_PRINTER_INFO)
        }
    }

    private fun doBtConnect(printer: Printer, btConnector: IConnectorWithBluetooth, callback: IConnectCallback) {
        // The Bluetooth connector is never asked to connect; the result is always NOT_SUPPORT_BT.
        callback.callback(ConnectStatus.NOT_SUPPORT_BT)
    }

    private fun getUsbDevice(deviceId: String?): DeviceInfoBean? {
        return deviceId?.let {
            // Searches the ports again on each call and takes the first one whose deviceId
            // matches.
            PrinterJNA.searchUsbPort().firstOrNull { it.deviceId == deviceId }
        }
    }

    private fun getConnectorKey(printer: Printer): String = printer.run {
        "${brandName}_${interface_Type}_${typeCode}"
    }

    private fun getConnectorKey(brand: PrinterBrand, type: PrinterInterfaceType, printerType: PrinterType): String = "${brand.key}_${type.value}_${printerType.key}"
}
