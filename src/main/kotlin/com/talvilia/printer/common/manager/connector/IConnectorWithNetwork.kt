/*
 * Network connector; ConnectorManager passes the printer's productName as ip and forwards every
 * status.
 */
package com.talvilia.printer.common.manager.connector

interface IConnectorWithNetwork : IConnectorBase {//基于网络的连接器

    fun doConnect(ip: String, callback: IConnectCallback)
}
