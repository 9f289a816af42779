/*
 * Holds a printer's network settings as raw byte arrays and formats the stored address bytes as a
 * dotted IPv4 string.
 */
package com.talvilia.printer.facade.mht.net

import java.io.Serializable

class XYPrinterInf : Serializable {
    var macStr: String? = null

    var macByte: ByteArray? = null
    var ipByte: ByteArray? = null
    var ymByte: ByteArray? = null
    var maskByte: ByteArray? = null
    var dHCPByet: ByteArray? = null

    fun getIpString(): String {
        return bytesToIp(this.ipByte)
    }

    companion object {

        fun bytesToIp(src: ByteArray?): String {
            if (src != null && src.isNotEmpty()) {
                // Masking with 0xFF maps signed bytes to 0–255, so byte -64 prints as 192.
                return "${(src[0].toInt() and 0xFF)}.${(src[1].toInt() and 0xFF)}.${(src[2].toInt() and 0xFF)}.${(src[3].toInt() and 0xFF)}"
            }

            return ""
        }
    }
}
