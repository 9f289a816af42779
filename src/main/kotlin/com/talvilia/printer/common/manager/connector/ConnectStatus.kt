/*
 * Status codes passed to connector callbacks, each with a fixed English message. ConnectorManager
 * itself only produces ERROR, ERROR_PRINTER_INFO, ERROR_NOT_FOUND_USB_DEVICE and NOT_SUPPORT_BT;
 * callers see the other values only when a connector reports them.
 */
package com.talvilia.printer.common.manager.connector

enum class ConnectStatus(val msg: String) {//连接状态
    CONNECT_SUCCESS("Success connected"),
    CONNECT_FAILED("Connect failed"),
    ERROR_PRINTER_INFO("Error printer info"),
    ERROR_NO_CACHED_DATA("No cached data was retrieved"),
    ERROR_INSTANCE_IS_NULL("The printer connection instance is null"),
    ERROR_NOT_FOUND_USB_DEVICE("Not found usb device"),
    ERROR_CONNECT_TIME_OUT("Time out"),
    ERROR("Exception"),
    NOT_SUPPORT_BT("Currently, Bluetooth connection is not supported"),
}
