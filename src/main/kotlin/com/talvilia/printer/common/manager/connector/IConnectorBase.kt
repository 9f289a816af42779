/*
 * Contract that every class registered with ConnectorManager implements;
 * ConnectorManager.disconnect calls its disconnect.
 */
package com.talvilia.printer.common.manager.connector

interface IConnectorBase {//连接器
    fun disconnect()
    fun getPrinterInstance(): Any?
}
