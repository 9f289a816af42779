/*
 * Each constant pairs a printer barcode type code with its allowed content lengths and a content
 * pattern. check tests the length first and then the pattern, and throws IllegalArgumentException
 * describing the expected form when either fails.
 */
package com.talvilia.printer

enum class PosBarcode(val code: Byte, private val ranges: List<IntRange>, private val regex: Regex) {
  UPCA(65, listOf(11..12), "^[0-9]{11,12}$".toRegex()),
  UPCE(66, listOf(6..8, 11..12), "^([0-9]{6,8}|[0-9]{11,12})$".toRegex()),
  JAN13(67, listOf(12..13), "^[0-9]{12,13}$".toRegex()),   //EAN13
  JAN8(68, listOf(7..8), "^[0-9]{7,8}$".toRegex()),        //EAN8
  CODE39(69, listOf(1..255), "^([0-9A-Z \\$\\%\\+\\-\\.\\/]+|\\*[0-9A-Z \\$\\%\\+\\-\\.\\/]+\\*)$".toRegex()),
  ITF(70, listOf(2..255), "^([0-9]{2})+$".toRegex()),
  CODABAR(71, listOf(1..255), "^[A-Da-d][0-9\\-\\:\\/\\.\\+\\$]+[A-Da-d]$".toRegex()), //NW-7
  CODE93(72, listOf(1..255), "^[\\x00-\\x7F]+$".toRegex()),
  /**
   * Content must start with "{" and then A, B or C, followed by ASCII characters.
   */
  CODE128(73, listOf(1..255), "^\\{[A-C][\\x00-\\x7F]+$".toRegex());

  fun check(content: String) {
    checkLength(content)
    checkContent(content)
  }

  private fun checkLength(content: String) {
    val len = content.length
    // firstOrNull only tests membership; the run block executes just when no range holds the
    // length.
    ranges.firstOrNull { it.contains(len) } ?: run {
      val rangeStr = StringBuilder("range ")
      ranges.withIndex().forEach { (index, range) ->
        rangeStr.append(range.first).append('-').append(range.last)
        // Puts " or " before the last range and ", " after every other range, so UPCE yields
        // "range 6-8 or 11-12, " and UPCA yields "range 11-12, ".
        if (index == ranges.size - 2) {
          rangeStr.append(" or ")
        } else {
          rangeStr.append(", ")
        }
      }
      throw IllegalArgumentException("$this barcode content length must be in $rangeStr, but $len was given.")
    }
  }

  private fun checkContent(content: String) {
    if (!regex.matches(content)) {
      val s = "$this barcode content is invalid. It should match regex '$regex', but '$content' was given."
      throw IllegalArgumentException(s)
    }
  }
}
