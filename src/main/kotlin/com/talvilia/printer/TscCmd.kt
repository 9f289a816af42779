/*
 * Returns a new three-byte command on each call: PosCmd.ESC, then 33 and 63.
 */
package com.talvilia.printer

object TscCmd {
    fun status(): ByteArray {
        val output = ByteArray(3)
        output[0] = PosCmd.ESC
        output[1] = 33
        output[2] = 63
        return output
    }
}
