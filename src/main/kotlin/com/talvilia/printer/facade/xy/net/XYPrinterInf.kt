/*
 * Holds a printer's network settings as raw byte arrays plus a MAC string, and turns the stored IP
 * bytes into dotted text through the companion's bytesToIp.
 */
package com.talvilia.printer.facade.xy.net

import java.io.Serializable

class XYPrinterInf : Serializable {
    var macStr: String? = null
    var macByte: ByteArray? = null
    var ipByte: ByteArray? = null
    var ymByte: ByteArray? = null
    var maskByte: ByteArray? = null
    var dHCPByet: ByteArray? = null

    val ipString: String
        get() = bytesToIp(ipByte)

    companion object {
        // Returns empty text for null or empty input, otherwise reads the first four bytes only,
        // masking each with 0xFF: {-64, -88, 1, 10} gives 192.168.1.10.
        fun bytesToIp(src: ByteArray?): String {
            if (src == null || src.isEmpty()) {
                return ""
            }
            val buf = StringBuilder()
            val v1 = (src[0].toInt() and 0xFF)
            val v2 = (src[1].toInt() and 0xFF)
            val v3 = (src[2].toInt() and 0xFF)
            val v4 = (src[3].toInt() and 0xFF)
            buf.append(v1).append('.').append(v2).append('.').append(v3)
                .append('.').append(v4)
            return buf.toString()
        }
    }
}
