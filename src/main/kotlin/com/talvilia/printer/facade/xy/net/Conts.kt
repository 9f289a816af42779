/*
 * Holds the port, broadcast address and message texts shared by the XY network search. LISTEN_PORT
 * is both the port the socket binds and the port the query is sent to.
 */
package com.talvilia.printer.facade.xy.net

object Conts {
    const val LISTEN_PORT: Int = 9000
    /**
     * Can be overridden with the printer.broadcast.ip system property.
     */
    val BROADCAST_IP: String = System.getProperty("printer.broadcast.ip", "255.255.255.255")
    const val UDP_FIND: String = "XP0001FIND"
    const val UDP_BROADCAST: String = "udpReceiver"
    const val UDP_FOUND: String = "XP0001FOUND"
    const val UDP_SAVE: String = "XP0001SAVE"

    var DISCONNECT: String = "com.posconsend.net.disconnetct"

    const val ENABLE_BLUETOOTH: Int = 0x001
}
