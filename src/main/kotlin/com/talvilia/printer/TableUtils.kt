/*
 * Lays out table rows as plain strings of text, spaces and newlines, measuring width in printer
 * columns through getBytesLength, where characters above U+0100 count as two. The two-, three- and
 * four-column builders each pick a line width and per-column areas from widthType and isLarge.
 * They then pad so that every column after the first ends flush with the right edge of its area.
 * Later columns that overflow are cut into chunks and spread over extra lines, while the first
 * column is appended whole. Callers reach the builders through the lazily created shared instance
 * from getInstance.
 */
package com.talvilia.printer

class TableUtils private constructor() {
    /**
     * Breaks content into chunks of areaLength - 1 characters, each followed by a newline, as long
     * as the remainder is wider than areaLength columns, then appends the rest unchanged. Chunks
     * are cut by character count while the loop tests column width, so a chunk of two-column
     * characters can be wider than the area. For example, abcdefghij with areaLength 4 gives abc,
     * def and ghij on three lines; ghij is exactly 4 columns and is not split.
     */
    private fun getStrMaybeNextLine(content: String, areaLength: Int): String {
        var tempStr = content
        val resultString = StringBuilder()

        while (getBytesLength(tempStr) > areaLength) {
            val subStr = tempStr.take(areaLength - 1)
            resultString.append(subStr)
            resultString.append("\n")
            tempStr = tempStr.drop(areaLength - 1)
        }

        resultString.append(tempStr)
        return resultString.toString()
    }

    /**
     * Appends leftText, then enough spaces that rightText ends at the line width chosen by
     * widthType and isLarge. For WIDTH_TYPE_58 without isLarge the width is 32, so "Total" and
     * "12.50" (5 columns each) get 22 spaces between them. If the two texts together are wider
     * than the line, the space count is negative, the loop appends nothing and rightText follows
     * leftText directly.
     */
    fun printTwoColum(widthType: Int, leftText: String, rightText: String, isLarge: Boolean, brandName: String?): String {
        val sb = StringBuilder()
        var leftTextLength = getBytesLength(leftText)
        val rightTextLength = getBytesLength(rightText)
        // Keeps this value only for a widthType other than WIDTH_TYPE_58 or WIDTH_TYPE_80, in
        // which case 32 spaces separate the texts.
        var marginBetweenMiddleAndRight = 32

        sb.append(leftText)

        val margin: Int
        when (widthType) {
            WIDTH_TYPE_58 -> {
                margin = if (isLarge) {
                    LINE_BYTE_SIZE_58 / 2
                } else {
                    LINE_BYTE_SIZE_58
                }
                // Only the length of the last printed line of the left text matters
                while (leftTextLength > margin) {
                    leftTextLength -= margin
                }
                // Example: a 40-column left text at width 32 reduces to 8, so with a 5-column
                // right text 19 spaces follow. A left text of exactly 64 columns reduces to 32,
                // not 0, so no spaces are added.
                marginBetweenMiddleAndRight = margin - leftTextLength - rightTextLength
            }
            WIDTH_TYPE_80 -> {
                margin = if (isLarge) {
                    // When isLarge the line width is halved, as for the 58 type: 24 is half of
                    // LINE_BYTE_SIZE_80.
                    24
                } else {
                    LINE_BYTE_SIZE_80
                }
                while (leftTextLength > margin) {
                    leftTextLength -= margin
                }
                marginBetweenMiddleAndRight = margin - leftTextLength - rightTextLength
            }
            else -> {
            }
        }

        for (i in 0 until marginBetweenMiddleAndRight) {
            sb.append(" ")
        }
        sb.append(rightText)
        return sb.toString()
    }

    /**
     * Builds a row whose second and third columns are right-aligned within fixed areas following
     * the first column's area. The first column is printed whole; when it is too wide, the width
     * of its last wrapped line decides whether the second column can still share that line or must
     * start on a new one. Any second or third text wider than its area is emitted in chunks on
     * extra lines, and the final line carries whatever is left.
     */
    fun printThreeColum(widthType: Int, firstColumText: String, secondColumText: String, thirdColumText: String, isLarge: Boolean): String {
        var secondText = secondColumText
        var thirdText = thirdColumText
        val sb = StringBuilder()
        var firstTextLength = getBytesLength(firstColumText)
        val secondTextLength = getBytesLength(secondText)
        // These stay 0 when widthType matches neither constant.
        var firstAreaLength = 0
        var secondAreaLength = 0
        var thirdAreaLength = 0
        var lineByteSize = 0
        var isNeedWrap = false
        when (widthType) {
            WIDTH_TYPE_58 -> {
                if (isLarge) {
                    lineByteSize = LINE_BYTE_SIZE_58 / 2
                    // In every branch the three areas add up to lineByteSize, e.g. 8 + 4 + 4 = 16
                    // here and 17 + 7 + 8 = 32 below, so a row with no overflow fills exactly one
                    // printer line.
                    firstAreaLength = 8
                    secondAreaLength = 4
                    thirdAreaLength = 4
                } else {
                    lineByteSize = LINE_BYTE_SIZE_58
                    firstAreaLength = 17
                    secondAreaLength = 7
                    thirdAreaLength = 8
                }
            }

            WIDTH_TYPE_80 -> {
                if (isLarge) {
                    lineByteSize = 24
                    firstAreaLength = 14
                    secondAreaLength = 4
                    thirdAreaLength = 6
                } else {
                    lineByteSize = LINE_BYTE_SIZE_80
                    firstAreaLength = 28
                    secondAreaLength = 8
                    thirdAreaLength = 12
                }
            }
        }

        // A first text that fits its area never forces a break. Otherwise firstTextLength becomes
        // the width of its last line after wrapping at lineByteSize. A break is needed if the
        // second column overflows while that last line is still wider than the first area, or if
        // the second column fits but the last line and second text together exceed the first two
        // areas. Example at width 32: a 40-column first text leaves an 8-column last line, and a
        // 5-column second text gives 17 + 7 - 8 - 5 = 11, so no break.
        if (firstTextLength > firstAreaLength) {
            firstTextLength = getSubLengthForWidth(firstColumText, lineByteSize)
            if (secondTextLength > secondAreaLength) {
                if (firstTextLength > firstAreaLength) {
                    isNeedWrap = true
                }
            } else if (firstAreaLength + secondAreaLength - firstTextLength - secondTextLength < 0) {
                isNeedWrap = true
            }
        }

        val marginFirst: Int
        // With a break the second column starts on a fresh line, so only the second text's width
        // is subtracted from the combined first and second areas.
        if (isNeedWrap) {
            sb.append(firstColumText)
            sb.append("\n")
            if (secondTextLength > secondAreaLength) {
                // An overflowing second text is measured by the first chunk the loop below will
                // print, secondAreaLength - 1 characters.
                val subStr = secondText.take(secondAreaLength - 1)
                marginFirst = firstAreaLength + secondAreaLength - getBytesLength(subStr)
            } else {
                marginFirst = firstAreaLength + secondAreaLength - secondTextLength
            }
        } else {
            sb.append(firstColumText)
            if (secondTextLength > secondAreaLength) {
                val subStr = secondText.take(secondAreaLength - 1)
                marginFirst = firstAreaLength - firstTextLength + secondAreaLength - getBytesLength(subStr)
            } else {
                marginFirst = firstAreaLength + secondAreaLength - firstTextLength - secondTextLength
            }
        }

        // A negative margin appends nothing, so an over-wide first text runs straight into the
        // second column.
        for (i in 0 until marginFirst) {
            sb.append(" ")
        }

        // firstWhile marks that the padding for the first loop row was already written above;
        // isWhile records that the loop ran, so the closing row needs its own padding.
        var firstWhile = true
        var isWhile = false
        // Columns that do not fit are wrapped piece by piece onto following lines
        while (getBytesLength(secondText) > secondAreaLength || getBytesLength(thirdText) > thirdAreaLength) {
            isWhile = true

            // Later rows start at column 0, so they pad until the second chunk ends at the right
            // edge of the second area.
            if (!firstWhile) {
                val margin: Int
                if (getBytesLength(secondText) > secondAreaLength) {
                    val subStr = secondText.take(secondAreaLength - 1)
                    margin = firstAreaLength + secondAreaLength - getBytesLength(subStr)
                } else {
                    margin = firstAreaLength + secondAreaLength - getBytesLength(secondText)
                }

                for (i in 0 until margin) {
                    sb.append(" ")
                }
            }

            // Each overflowing column yields one chunk of areaLength - 1 characters per row; a
            // column that fits is printed once and emptied, so later rows show only padding for
            // it.
            if (getBytesLength(secondText) > secondAreaLength) {
                val subStr = secondText.take(secondAreaLength - 1)
                sb.append(subStr)
                secondText = secondText.drop(secondAreaLength - 1)
            } else {
                sb.append(secondText)
                secondText = ""
            }

            if (getBytesLength(thirdText) > thirdAreaLength) {
                val subStr = thirdText.take(thirdAreaLength - 1)
                // The third chunk is right-aligned in its area; with one-column characters that is
                // a single leading space.
                val marginSecond = thirdAreaLength - getBytesLength(subStr)

                for (i in 0 until marginSecond) {
                    sb.append(" ")
                }

                sb.append(subStr)
                thirdText = thirdText.drop(thirdAreaLength - 1)
            } else {
                val marginSecond = thirdAreaLength - getBytesLength(thirdText)

                for (i in 0 until marginSecond) {
                    sb.append(" ")
                }

                sb.append(thirdText)
                thirdText = ""
            }

            firstWhile = false
            sb.append("\n")
        }

        // Example at width 32: second "ABCDEFGHIJ" and third "12.00" print "ABCDEF" and the padded
        // price on one row, leaving "GHIJ"; the closing row then gets 17 + 7 - 4 = 20 spaces,
        // "GHIJ", and 8 spaces for the emptied third column.
        if (isWhile) {
            val margin = firstAreaLength + secondAreaLength - getBytesLength(secondText)

            for (i in 0 until margin) {
                sb.append(" ")
            }
        }

        sb.append(secondText)
        // Right-aligns whatever remains of the third text, or pads an empty area when the loop
        // already printed it.
        val marginSecond = thirdAreaLength - getBytesLength(thirdText)

        for (i in 0 until marginSecond) {
            sb.append(" ")
        }

        sb.append(thirdText)
        return sb.toString()
    }

    /**
     * Same layout as printThreeColum with a fourth right-aligned column: the break decision and
     * leading padding depend only on the first two columns, while the loop runs until the second,
     * third and fourth texts all fit their areas.
     */
    fun printFourColum(widthType: Int, firstColumText: String, secondColumText: String, thirdColumText: String, fourthColumText: String, isLarge: Boolean): String {
        var secondText = secondColumText
        var thirdText = thirdColumText
        var fourthText = fourthColumText
        val sb = StringBuilder()
        var firstTextLength = getBytesLength(firstColumText)
        val secondTextLength = getBytesLength(secondText)
        var firstAreaLength = 0
        var secondAreaLength = 0
        var thirdAreaLength = 0
        var fourAreaLength = 0
        var lineByteSize = 0
        var isNeedWrap = false
        when (widthType) {
            WIDTH_TYPE_58 -> if (isLarge) {
                lineByteSize = LINE_BYTE_SIZE_58 / 2
                // Areas again sum to lineByteSize: 6 + 3 + 3 + 4 = 16, 14 + 5 + 6 + 7 = 32, 12 + 3
                // + 4 + 5 = 24 and 24 + 7 + 8 + 9 = 48.
                firstAreaLength = 6
                secondAreaLength = 3
                thirdAreaLength = 3
                fourAreaLength = 4
            } else {
                lineByteSize = LINE_BYTE_SIZE_58
                firstAreaLength = 14
                secondAreaLength = 5
                thirdAreaLength = 6
                fourAreaLength = 7
            }

            WIDTH_TYPE_80 -> if (isLarge) {
                lineByteSize = 24
                firstAreaLength = 12
                secondAreaLength = 3
                thirdAreaLength = 4
                fourAreaLength = 5
            } else {
                lineByteSize = LINE_BYTE_SIZE_80
                firstAreaLength = 24
                secondAreaLength = 7
                thirdAreaLength = 8
                fourAreaLength = 9
            }
        }

        // Same break rule as in printThreeColum; the third and fourth columns play no part in it.
        if (firstTextLength > firstAreaLength) {
            firstTextLength = getSubLengthForWidth(firstColumText, lineByteSize)
            if (secondTextLength > secondAreaLength) {
                if (firstTextLength > firstAreaLength) {
                    isNeedWrap = true
                }
            } else if (firstAreaLength + secondAreaLength - firstTextLength - secondTextLength < 0) {
                isNeedWrap = true
            }
        }

        val marginFirst: Int
        if (isNeedWrap) {
            sb.append(firstColumText)
            sb.append("\n")
            if (secondTextLength > secondAreaLength) {
                val subStr = secondText.take(secondAreaLength - 1)
                marginFirst = firstAreaLength + secondAreaLength - getBytesLength(subStr)
            } else {
                marginFirst = firstAreaLength + secondAreaLength - secondTextLength
            }
        } else {
            sb.append(firstColumText)
            if (secondTextLength > secondAreaLength) {
                val subStr = secondText.take(secondAreaLength - 1)
                marginFirst = firstAreaLength - firstTextLength + secondAreaLength - getBytesLength(subStr)
            } else {
                marginFirst = firstAreaLength + secondAreaLength - firstTextLength - secondTextLength
            }
        }

        for (i in 0 until marginFirst) {
            sb.append(" ")
        }

        var firstWhile = true
        var isWhile = false
        // Columns that do not fit are wrapped piece by piece onto following lines
        while (getBytesLength(secondText) > secondAreaLength || getBytesLength(thirdText) > thirdAreaLength || getBytesLength(fourthText) > fourAreaLength) {
            isWhile = true

            if (!firstWhile) {
                val margin: Int
                if (getBytesLength(secondText) > secondAreaLength) {
                    val subStr = secondText.take(secondAreaLength - 1)
                    margin = firstAreaLength + secondAreaLength - getBytesLength(subStr)
                } else {
                    margin = firstAreaLength + secondAreaLength - getBytesLength(secondText)
                }

                for (i in 0 until margin) {
                    sb.append(" ")
                }
            }

            if (getBytesLength(secondText) > secondAreaLength) {
                val subStr = secondText.take(secondAreaLength - 1)
                sb.append(subStr)
                secondText = secondText.drop(secondAreaLength - 1)
            } else {
                sb.append(secondText)
                secondText = ""
            }

            if (getBytesLength(thirdText) > thirdAreaLength) {
                val subStr = thirdText.take(thirdAreaLength - 1)
                val marginSecond = thirdAreaLength - getBytesLength(subStr)

                for (i in 0 until marginSecond) {
                    sb.append(" ")
                }

                sb.append(subStr)
                thirdText = thirdText.drop(thirdAreaLength - 1)
            } else {
                val marginSecond = thirdAreaLength - getBytesLength(thirdText)

                for (i in 0 until marginSecond) {
                    sb.append(" ")
                }

                sb.append(thirdText)
                thirdText = ""
            }

            // The fourth column is chunked and right-aligned exactly like the third, keeping its
            // own remainder between rows.
            if (getBytesLength(fourthText) > fourAreaLength) {
                val subStr = fourthText.take(fourAreaLength - 1)
                val marginThird = fourAreaLength - getBytesLength(subStr)

                for (i in 0 until marginThird) {
                    sb.append(" ")
                }

                sb.append(subStr)
                fourthText = fourthText.drop(fourAreaLength - 1)
            } else {
                val marginThird = fourAreaLength - getBytesLength(fourthText)

                for (i in 0 until marginThird) {
                    sb.append(" ")
                }

                sb.append(fourthText)
                fourthText = ""
            }

            firstWhile = false
            sb.append("\n")
        }

        // Pads the closing row as in printThreeColum; columns emptied in the loop get padding
        // only.
        if (isWhile) {
            val margin = firstAreaLength + secondAreaLength - getBytesLength(secondText)

            for (i in 0 until margin) {
                sb.append(" ")
            }
        }

        sb.append(secondText)
        val marginSecond = thirdAreaLength - getBytesLength(thirdText)

        for (i in 0 until marginSecond) {
            sb.append(" ")
        }

        sb.append(thirdText)
        val marginThird = fourAreaLength - getBytesLength(fourthText)

        for (i in 0 until marginThird) {
            sb.append(" ")
        }

        sb.append(fourthText)
        return sb.toString()
    }

    companion object {
        /**
         * The WIDTH_TYPE values are the widthType selectors the builders accept; the
         * LINE_BYTE_SIZE values are the matching line widths in columns.
         */
        const val WIDTH_TYPE_80 = 80
        const val WIDTH_TYPE_58 = 58
        private const val LINE_BYTE_SIZE_80 = 48
        private const val LINE_BYTE_SIZE_58 = 32
        private const val LEFT_LENGTH = 30
        private const val RIGHT_LENGTH = 18
        private const val LEFT_TEXT_MAX_LENGTH = 5
        /**
         * Volatile, so a thread that reads a non-null INSTANCE also sees the fully constructed
         * object; it is written only inside the synchronized block of getInstance.
         */
        @Volatile
        private var INSTANCE: TableUtils? = null

        /**
         * Double-checked locking: the unlocked check skips the lock once the instance exists, and
         * the check inside the lock keeps two racing threads from each constructing one. Every
         * call after the first returns the same object.
         */
        fun getInstance(): TableUtils? {
            if (INSTANCE == null) {
                synchronized(TableUtils::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = TableUtils()
                    }
                }
            }
            return INSTANCE
        }

        // Characters above U+0100 take two columns on the printer
        private fun getBytesLength(msg: String): Int {
            // Example: "A中" measures 1 + 2 = 3. The comparison is strict, so U+0100 itself counts
            // as one, and each half of a surrogate pair counts as two.
            var len = 0
            val length = msg.length
            for (i in 0 until length) {
                val element: Char = msg[i]
                if (element > '\u0100') {
                    len += 2
                } else {
                    ++len
                }
            }
            return len
        }

        // Returns the width of the last line when the text is wrapped at the given width
        private fun getSubLengthForWidth(msg: String, width: Int): Int {
            // Strips one line at a time until the rest fits in width. While scanning a line,
            // reaching exactly width cuts after the current character; overshooting, when a
            // two-column character straddles the edge, cuts before it so it begins the next line.
            // Example at width 4: "abcdefghij" becomes "efghij", then "ij", returning 2; "abc中d"
            // becomes "中d", returning 3.
            var remaining = msg
            while (getBytesLength(remaining) > width) {
                var len = 0
                val length = remaining.length
                for (i in 0 until length) {
                    if (remaining[i] > '\u0100') {
                        len += 2
                    } else {
                        ++len
                    }
                    if (len > width) {
                        remaining = remaining.substring(i)
                        break
                    }
                    if (len == width) {
                        remaining = remaining.substring(i + 1)
                        break
                    }
                }
            }
            return getBytesLength(remaining)
        }
    }
}
