/*
 * Holds constants for network search: UDP message strings, a listen port, and a broadcast address.
 * The system property printer.broadcast.ip can override the address, which defaults to
 * 255.255.255.255.
 */
package com.talvilia.printer.facade.mht.net

object Conts {

    public const val LISTEN_PORT = 5678
    public val BROADCAST_IP: String = System.getProperty("printer.broadcast.ip", "255.255.255.255")

    public const val UDP_FIND = "MHTFIND"
    public const val UDP_BROADCAST = "udpReceiver"
    public const val UDP_FOUND = "XP0001FOUND"
    public const val UDP_SAVE = "XP0001SAVE"
    var DISCONNECT = "com.posconsend.net.disconnetct"

    /**
     * 蓝牙请求码
     */

    public const val ENABLE_BLUETOOTH = 1

}
