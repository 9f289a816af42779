/*
 * Text helpers for fixed-width printing. They treat any character with a code above 256 as two
 * width units and every other character as one, and split or wrap strings by that count. They also
 * include a test for null-like strings and a counter of characters in the U+4E00 to U+9FA5 range.
 */
package com.talvilia.printer

import com.talvilia.printer.migration.Fontsize
import java.util.regex.Pattern

object StrUtil {
  /**
   * Only codes strictly above this are counted as double width, so code 256 itself counts as one
   * unit.
   */
  private val CODE_SHORT_CHAR = 256
  /**
   * Also returns true for the literal text "null", "Null" or "NULL".
   */
  fun isNullOrEmpty(str: String?): Boolean {
    if (str != null) {
      return (str == "" ||
          str == "null" ||
          str == "Null" ||
          str == "NULL")
    } else
      return true
  }

  //计算中文个数
  fun haveChineseNum(value: String?): Int {
    var count = 0
    if (value != null) {
      val regEx = "[\\u4e00-\\u9fa5]"
      val p = Pattern.compile(regEx)
      val m = p.matcher(value)
      while (m.find()) {
        // The pattern has no groups, so groupCount is 0 and each match adds exactly one.
        for (i in 0..m.groupCount()) {
          count++
        }
      }
    }
    return count
  }

  fun getCharNumByStr(content: String): Int {
    var num = 0
    content.toCharArray().forEach {
      num += if(it.isChinese()) 2 else 1
    }
    return num
  }

  fun getStrLinesArray(fontSize: Fontsize?, content: String): ArrayList<String> {
    val array = ArrayList<String>()
    val stringBuilder = StringBuilder()
    var nonChineseCharNum = 0
    // A large font allows 12 width units per line; any other size, including null, allows 24.
    val singleLineMaxCharNum = if (fontSize == Fontsize.large) 0x0C else 0x18
    val length: Int = content.length
    for (index in 0 until length) {
      nonChineseCharNum += if (content[index].isChinese()) 2 else 1
      stringBuilder.append(content[index])

      // A wide character can push the count one past the limit: with limit 24, 23 units plus a
      // wide character give 25, and the line closes there.
      if (nonChineseCharNum >= singleLineMaxCharNum) {
        array.add(stringBuilder.toString())
        stringBuilder.clear()
        nonChineseCharNum = 0
      }
    }
    // Keeps the final partial line; empty content gives an empty list.
    if (nonChineseCharNum > 0) {
      array.add(stringBuilder.toString())
      stringBuilder.clear()
    }
    return array
  }

  /**
   * Inserts "\n" breaks instead of splitting, so the result ends with "\n" when the last character
   * exactly reaches the limit.
   */
  fun getStrLines(content: String, singleLineMaxCharNum: Int): String {
    val stringBuilder = StringBuilder()
    var nonChineseCharNum = 0
    val length: Int = content.length
    for (index in 0 until length) {
      nonChineseCharNum += if (content[index].isChinese()) 2 else 1
      stringBuilder.append(content[index])

      if (nonChineseCharNum >= singleLineMaxCharNum) {
        stringBuilder.append("\n")
        nonChineseCharNum = 0
      }
    }

    return stringBuilder.toString()
  }

  fun getStrLinesNew(content: String, singleLineMaxCharNum: Int): String {
    val stringBuilder = StringBuilder()
    var nonChineseCharNum = 0
    val length: Int = content.length
    for (index in 0 until length) {
      nonChineseCharNum += if (content[index].isChinese()) 2 else 1
      stringBuilder.append(content[index])

      // Uses > rather than >=, so with limit 24 and single-width characters the break comes after
      // the 25th character.
      if (nonChineseCharNum > singleLineMaxCharNum) {
        stringBuilder.append("\n")
        nonChineseCharNum = 0
      }
    }

    return stringBuilder.toString()
  }

  /**
   * Splits the same way as getStrLinesArray, but with a limit chosen by the caller.
   */
  fun getStrArrayLines(content: String, singleLineMaxCharNum: Int): ArrayList<String> {
    val array = ArrayList<String>()
    val stringBuilder = StringBuilder()
    var nonChineseCharNum = 0
    val length: Int = content.length
    for (index in 0 until length) {
      nonChineseCharNum += if (content[index].isChinese()) 2 else 1
      stringBuilder.append(content[index])

      if (nonChineseCharNum >= singleLineMaxCharNum) {
        array.add(stringBuilder.toString())
        stringBuilder.clear()
        nonChineseCharNum = 0
      }
    }
    if (nonChineseCharNum > 0) {
      array.add(stringBuilder.toString())
      stringBuilder.clear()
    }
    return array
  }

  fun Char.isChinese(): Boolean {
    return this.toInt() > CODE_SHORT_CHAR
  }

  /**
   * Returns the larger of the receiver and value, or the receiver when they are equal.
   */
  fun Int.getMax(value: Int): Int {
    return if (value > this) {
      value
    } else {
      this
    }
  }

  /**
   * True for characters in the General Punctuation, CJK Symbols and Punctuation, or Halfwidth and
   * Fullwidth Forms blocks.
   */
  private fun Char.isChinesePunctuation(): Boolean {
    val ub = Character.UnicodeBlock.of(this)
    return ub === Character.UnicodeBlock.GENERAL_PUNCTUATION
        || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
  }
}
