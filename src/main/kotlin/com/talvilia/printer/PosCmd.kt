/*
 * Holds control-character constants and builds printer command byte arrays. Each function returns
 * a new array made of a command prefix, its parameter bytes and any payload, so callers can
 * concatenate the results in the order they are to be sent.
 */
package com.talvilia.printer

object PosCmd {
  const val NUL:Byte = 0X0.toByte()

  const val EOT: Byte = 0X04

  const val HT: Byte = 0X09

  const val LF: Byte = 0X0A  //print and wrap

  const val CR: Byte = 0X0D

  const val FF: Byte = 0X0C  //print and back to stand mode

  const val DLE: Byte = 0X10

  const val ESC: Byte = 0X1B

  const val GS: Byte = 0X1D

  const val SP: Byte = 0X20

  const val CAN: Byte = 0X18

  fun status(n: Byte) = byteArrayOf(DLE, EOT, n)

  fun align(n: Byte) = byteArrayOf(ESC, 'a'.toByte(), n)

  fun setBarcodeHeight(height: Byte) = byteArrayOf(GS, 'h'.toByte(), height)

  fun setBarcodeWidth(width: Byte) = byteArrayOf(GS, 'w'.toByte(), width)

  /**
   * Ends the content with a NUL terminator and sends no length byte.
   */
  fun barcode(type: Byte, contentByte: ByteArray): ByteArray {
    return byteArrayOf(GS, 'k'.toByte(), type) + contentByte + NUL
  }

  /**
   * Puts the length byte before the content and adds no terminator.
   */
  fun barcode(type: Byte, contentLen: Byte, contentByte: ByteArray): ByteArray {
    return byteArrayOf(GS, 'k'.toByte(), type, contentLen) + contentByte
  }

  /**
   * nL and nH are passed through already split, and data follows unchanged.
   */
  fun printBitImage(m: Byte, nL: Byte, nH: Byte, data: ByteArray): ByteArray {
    val head = byteArrayOf(ESC, '*'.toByte(), m, nL, nH)
    return head + data
  }

  /**
   * Splits each Int into a low byte and then a high byte, so 300 becomes 44 followed by 1.
   */
  fun rasterBitImage(m: Byte, nL: Int, nH: Int, data: ByteArray): ByteArray {
    val xL: Byte = nL.and(0xff).toByte()
    val xH: Byte = nL.shr(8).and(0xff).toByte()

    val yL: Byte = nH.and(0xff).toByte()
    val yH: Byte = nH.shr(8).and(0xff).toByte()

    return rasterBitImage(m, xL, xH, yL, yH, data)
  }

  private fun rasterBitImage(m: Byte, xL: Byte, xH: Byte, yL: Byte, yH: Byte, data: ByteArray): ByteArray {
    val head = byteArrayOf(GS, 'v'.toByte(), '0'.toByte(), m, xL, xH, yL, yH)
    return head + data
  }
}
