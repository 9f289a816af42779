/*
 * Holds the ports and message strings for UDP discovery of SPRT printers.
 */
package com.talvilia.printer.facade.sprt.net

object Conts {
    /**
     * Can be overridden through the printer.broadcast.ip system property, which is read once when
     * Conts is first initialized.
     */
    val BROADCAST_IP: String = System.getProperty("printer.broadcast.ip", "255.255.255.255")

    /** 发送广播查询打印机指令  */
    const val UDP_FIND = "XP0001FIND"

    /** 广播端口  */
    const val SEND_LISTEN_PORT = 3289

    /** 接受端口  */
    const val LISTEN_PORT = 4567

    /** 接收广播  */
    const val UDP_BROADCAST = "udpReceiver"

    const val UDP_FOUND = "XP0001FOUND"
    const val UDP_SAVE = "XP0001SAVE"
    const val ENABLE_BLUETOOTH = 0x01
    var DISCONNECT = "com.posconsend.net.disconnetct"
}
