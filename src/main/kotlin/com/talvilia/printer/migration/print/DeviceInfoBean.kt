package com.talvilia.printer.migration.print

/**
 * 设备信息
 */
data class DeviceInfoBean(
    val deviceId: String,//设备ID
    val hardwareId: String//硬件ID
)
