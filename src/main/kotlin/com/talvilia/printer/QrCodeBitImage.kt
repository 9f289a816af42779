/*
 * Encodes the text as a size-by-size QR code with ZXing, with a default margin of zero, and
 * centres it horizontally in rows xPixels wide; columns outside the code read as white.
 */
package com.talvilia.printer

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

class QrCodeBitImage(qrcode: String, private val size: Int, private val xPixels: Int,
                     hints: Map<EncodeHintType, *> = mapOf(Pair(EncodeHintType.MARGIN, 0)))
  : BitImage(xPixels, size) {
  private val bitMatrix: BitMatrix = MultiFormatWriter().encode(qrcode, BarcodeFormat.QR_CODE, size, size, hints)

  override fun isPixelBlack(x: Int, y: Int): Boolean {
    // With xPixels 384 and size 200, the offset is 92, so columns 92 to 291 read from the matrix.
    val xoffset = (xPixels - size) / 2
    return if (xoffset <= x && x < size + xoffset) {
      bitMatrix[x - xoffset, y]
    } else {
      false
    }
  }
}
