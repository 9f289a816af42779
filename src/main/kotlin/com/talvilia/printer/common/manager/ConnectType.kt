package com.talvilia.printer.common.manager

/**
 * Reported through IConnectCallback in this package, which differs from ConnectStatus used by the
 * connector layer.
 */
enum class ConnectType{//连接状态
    NOT_ACCEPT,
    CONNECT_SUCCESS,//已经连接
    CONNECT_FAILED,//连接失败
    USB_NOT_FIND,//未找到 usb 设备
    DISCONNECT,//发现设备，但是未连接
    ERROR,//异常
}
