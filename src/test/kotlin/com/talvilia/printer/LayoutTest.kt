/*
 * Tests text layout for receipts. TableUtils pads two, three and four columns to a line width set
 * by paper width and a flag, and wraps columns that are too long. StrUtil measures strings, with
 * each Chinese character counting two, and splits them into lines. Expected strings are built with
 * sp, so each gap is a plain count of spaces.
 */
package com.talvilia.printer

import com.talvilia.printer.migration.Fontsize
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutTest {
    private val table = TableUtils.getInstance()!!
    private fun sp(n: Int) = " ".repeat(n)

    @Test
    fun columnsArePaddedToThePaperWidth() {
        // Each Chinese character counts two, so 菜品 is 4 wide. At 58 without the flag the line is 4
        // + 24 + 4 = 32, and with the flag 4 + 8 + 4 = 16. At 80 with the flag it is 4 + 16 + 4 =
        // 24.
        assertEquals("菜品" + sp(24) + "金额", table.printTwoColum(58, "菜品", "金额", false, null))
        assertEquals("菜品" + sp(8) + "金额", table.printTwoColum(58, "菜品", "金额", true, null))
        assertEquals("菜品" + sp(16) + "金额", table.printTwoColum(80, "菜品", "金额", true, null))
        // 58 without the flag: 10 + 13 + 1 + 8 = 32, where the five Chinese characters count 10.
        assertEquals("西红柿鸡蛋" + sp(13) + "2" + "99999.99", table.printThreeColum(58, "西红柿鸡蛋", "2", "99999.99", false))
        assertEquals("Tea" + sp(14) + "2" + sp(2) + "9.00", table.printThreeColum(80, "Tea", "2", "9.00", true))
        // 80 without the flag: 1 + 29 + 1 + 7 + 1 + 8 + 1 = 48. The 58 line with the flag below
        // comes to 16.
        assertEquals("A" + sp(29) + "1" + sp(7) + "2" + sp(8) + "3", table.printFourColum(80, "A", "1", "2", "3", false))
        assertEquals("A" + sp(7) + "1" + sp(2) + "2" + sp(3) + "3", table.printFourColum(58, "A", "1", "2", "3", true))
    }

    @Test
    fun overlongColumnsWrap() {
        // the left text's last line decides the gap
        assertEquals("L".repeat(40) + sp(20) + "R".repeat(4), table.printTwoColum(58, "L".repeat(40), "RRRR", false, null))
        // a long second column is cut at its area less one and goes on on the next line
        assertEquals("Tea" + sp(15) + "ABCDEF" + sp(4) + "1.00\n" + sp(20) + "GHIJ" + sp(8),
            table.printThreeColum(58, "Tea", "ABCDEFGHIJ", "1.00", false))
        // a first column that leaves no room takes its own line
        assertEquals("F".repeat(24) + "\n" + sp(23) + "2" + sp(4) + "9.00",
            table.printThreeColum(58, "F".repeat(24), "2", "9.00", false))
        assertEquals("F".repeat(20) + "\n" + sp(18) + "2" + sp(5) + "3" + sp(6) + "4",
            table.printFourColum(58, "F".repeat(20), "2", "3", "4", false))
        // a column wider than its area in fewer chars than the cut is taken whole
        assertEquals("Tea" + sp(13) + "中文中文" + sp(4) + "1.00\n" + sp(32),
            table.printThreeColum(58, "Tea", "中文中文", "1.00", false))
        assertEquals("A" + sp(17) + "1中文中文" + sp(6) + "2\n" + sp(32),
            table.printFourColum(58, "A", "1", "中文中文", "2", false))
    }

    @Test
    fun stringsAreMeasuredAndSplitByColumns() {
        // The text NULL counts as empty, but nil does not.
        assertTrue(StrUtil.isNullOrEmpty(null) && StrUtil.isNullOrEmpty("") && StrUtil.isNullOrEmpty("NULL"))
        assertFalse(StrUtil.isNullOrEmpty("nil"))
        // ab counts 2 and each Chinese character counts 2, giving 6. haveChineseNum counts the
        // characters themselves, giving 2.
        assertEquals(6, StrUtil.getCharNumByStr("ab中文"))
        assertEquals(2, StrUtil.haveChineseNum("ab中文!"))
        // Normal size breaks after 24 ASCII characters, and large size fits six Chinese characters
        // per line.
        assertEquals(listOf("a".repeat(24), "b"), StrUtil.getStrLinesArray(Fontsize.normal, "a".repeat(24) + "b"))
        assertEquals(listOf("中".repeat(6), "中"), StrUtil.getStrLinesArray(Fontsize.large, "中".repeat(7)))
        assertEquals("abc\nd", StrUtil.getStrLines("abcd", 3))
        // With the same input of width 3, getStrLinesNew keeps abcd whole and adds a newline.
        assertEquals("abcd\n", StrUtil.getStrLinesNew("abcd", 3))
        assertEquals(listOf("ab", "c"), StrUtil.getStrArrayLines("abc", 2))
    }
}
