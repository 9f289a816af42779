/*
 * Holds the fields that convertData copies out of one search reply as raw byte arrays, plus macStr
 * as hex text; ipString formats ipByte as a dotted address.
 */
package com.talvilia.printer.facade.sprt.net

import java.io.Serializable

class XYPrinterInf : Serializable {
    var macByte: ByteArray? = null
    var ymByte: ByteArray? = null
    var dHCPByet: ByteArray? = null
    var maskByte: ByteArray? = null
    var ipByte: ByteArray? = null
    var macStr: String? = null


    companion object {
        /**
         * Returns an empty string for null or empty input; otherwise it reads indices 0 to 3, each
         * masked to 0..255, e.g. [-64, -88, 1, 10] gives 192.168.1.10.
         */
        fun bytesToIp(src: ByteArray?): String { //byte数组转IP字符串
            if (src == null || src.isEmpty()) {
                return ""
            }
            return (src[0].toInt() and 0xFF).toString() + "." +
                    (src[1].toInt() and 0xFF) + "." +
                    (src[2].toInt() and 0xFF) + "." +
                    (src[3].toInt() and 0xFF)
        }
    }

    val ipString: String
        get() =  bytesToIp(ipByte)
}
