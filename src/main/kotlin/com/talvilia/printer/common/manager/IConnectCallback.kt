/*
 * Callback that reports a possibly null Printer with a ConnectType; ConnectorManager implements
 * the connector package's own IConnectCallback, not this one.
 */
package com.talvilia.printer.common.manager

import com.talvilia.printer.migration.entity.Printer

interface IConnectCallback {//连接回调

    fun callback(mPrinter: Printer?,connectType:ConnectType)//回调
}
