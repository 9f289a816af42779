/*
 * Single-method status callback; ConnectorManager wraps caller lambdas in it, and the USB path
 * forwards only the first report.
 */
package com.talvilia.printer.common.manager.connector

interface IConnectCallback {

    fun callback(status: ConnectStatus)
}
