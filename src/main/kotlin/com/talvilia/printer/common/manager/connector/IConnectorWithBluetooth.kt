/*
 * Marker for Bluetooth connectors; it does not extend IConnectorBase, and ConnectorManager answers
 * NOT_SUPPORT_BT for it.
 */
package com.talvilia.printer.common.manager.connector

interface IConnectorWithBluetooth {//基于蓝牙的连接器
}
