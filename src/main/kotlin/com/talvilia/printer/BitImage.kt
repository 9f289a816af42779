/*
 * Packs a monochrome picture into raster bytes, one bit per pixel with the leftmost pixel in the
 * high bit, padding each row to whole bytes; subclasses decide pixel colours through isPixelBlack.
 */
package com.talvilia.printer

abstract class BitImage(private val widthPixels: Int, val heightPixels: Int) {
  /**
   * Rounds up to whole bytes, so 10 pixels need 2 bytes.
   */
  val widthBytes: Int = (widthPixels + 7) / 8

  /**
   * Build a picture in raster format
   */
  fun rasterFormat(): ByteArray {
    val width = widthBytes * 8
    val height = heightPixels

    val bytes = ByteArray(widthBytes * height)
    for(y in 0..(height - 1)) {
      for(x in 0..(width - 1)) {
        val pixelIndex = y * width + x
        val byteIndex = pixelIndex / 8
        // Padding columns at or past widthPixels stay 0 and isPixelBlack is not called for them.
        val bit = (if(x < widthPixels && isPixelBlack(x, y)) 1 else 0).shl(7 - x % 8)
        bytes[byteIndex] = bit.or(bytes[byteIndex].toInt()).toByte()
      }
    }
    return bytes
  }

  abstract fun isPixelBlack(x: Int, y: Int): Boolean
}
