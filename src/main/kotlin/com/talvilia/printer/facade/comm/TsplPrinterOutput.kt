/*
 * Prints label tags on a TSPL printer through three overridden hooks: preCheckPrinterStatus opens
 * the port with retries and reads the status, doPrint renders every tag, and
 * afterCheckPrinterStatus closes the port. For each tag, convertRowPositionArray rebuilds the
 * instance-wide rowPositionArray of y positions from the item font sizes. printItem then sends one
 * text command per line, taking y values from that array in order. Alignment offsets are computed
 * from a fixed line width and a fixed character width.
 */
package com.talvilia.printer.facade.comm

import com.talvilia.logging.fsLogger
import com.talvilia.printer.StrUtil
import com.talvilia.printer.common.output.BasePrinterOutput
import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.Retry
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import com.talvilia.printer.migration.PrintTag
import java.util.LinkedList

/**
 * 标牌打印
 */
open class TsplPrinterOutput : BasePrinterOutput<TsplPrinterDevice>() {

    /**
     * Printable line width in dots, used only to offset centred and right-aligned lines.
     */
    private val widthInLine = 310
    /**
     * Y positions in dots; convertRowPositionArray overwrites it for each tag with one entry per
     * item plus one, and printItem stops drawing once currentRow reaches its size.
     */
    private val rowPositionArray = arrayListOf(5, 45, 85, 125, 165, 205)

    override fun preCheckPrinterStatus(printer: TsplPrinterDevice?,
                                       onCheck: ICheckPrinterStatus) {
        fsLogger.debug("printer = $printer, $this")

        if (printer == null) {
            onCheck.onFailure(OutputStatus.ERROR_NO_INSTANCE)
            return
        }

        // Opening is retried for up to 5 seconds, 200 ms apart; the status check afterwards gets 3
        // tries, 100 ms apart.
        val openRetry: Retry = Retry.Duration(5 * 1000 /*ms*/, 200 /*ms*/)
        val isOpened = openPort(printer, openRetry)

        if (isOpened) {
            val checkStatusRetry = Retry.Times(3, 100 /*ms*/)
            val status: Int = checkPrinterStatus(printer, checkStatusRetry)
            // Status 0 leaves the port open for doPrint; 4, 64 and 32 map to paper empty, cover
            // open and busy, and any other code, including -1 when no read happened, maps to a
            // generic error. Every failure closes the port first.
            when (status) {
                0 -> {
                    onCheck.onSuccess()
                }
                4 -> {
                    printer.close()
                    onCheck.onFailure(OutputStatus.ERROR_PAPER_EMPTY)
                }
                64 -> {
                    printer.close()
                    onCheck.onFailure(OutputStatus.ERROR_COVER_OPEN)
                }
                32 -> {
                    printer.close()
                    onCheck.onFailure(OutputStatus.ERROR_BUSY)
                }
                else -> {
                    printer.close()
                    onCheck.onFailure(OutputStatus.ERROR)
                }
            }
        } else {
            // The port is closed even though opening failed.
            printer.close()
            onCheck.onFailure(OutputStatus.ERROR_NOT_CONNECT)
        }
    }

    /**
     * Returns true on the first open() result of 0; otherwise it sleeps one interval between
     * attempts until the Retry allows no more tries.
     */
    protected fun openPort(printer: TsplPrinterDevice, retry: Retry): Boolean {
        retry.init()
        while (retry.shouldTry()) {
            val result: Int = printer.open()
            fsLogger.debug("open = $result, $this")
            if (result == 0) return true
            Thread.sleep(retry.intervalMills)
        }
        return false
    }

    /**
     * Polls until a read returns 0, otherwise returns the last code read, so a lasting fault such
     * as 4 is reported instead of a generic error.
     */
    private fun checkPrinterStatus(printer: TsplPrinterDevice, retry: Retry): Int {
        fsLogger.debug("retry = $retry, $this")
        retry.init()

        var status = -1
        while (retry.shouldTry()) {
            status = printer.getStatus()
            fsLogger.debug("status = $status, $this")
            if (status == 0) {
                return 0
            }
            Thread.sleep(retry.intervalMills)
        }

        return status
    }

    override fun afterCheckPrinterStatus(printer: TsplPrinterDevice?,
                                         onCheck: ICheckPrinterStatus) {
        fsLogger.debug("printer = $printer, $this")

        // 不管成功或失败，都关闭端口
        printer?.close()

        // close has already been attempted above, so a null printer only changes the reported
        // result.
        if (printer == null) {
            onCheck.onFailure(OutputStatus.ERROR_NO_INSTANCE)
            return
        }

        onCheck.onSuccess()
    }

    override fun doPrint(printBuilder: PrintBuilder) {
        val printer = printerInstance
        fsLogger.debug("printer = $printer, $this, ${Thread.currentThread()}")

        if (printer != null) {
            printer.setup(4, 8, 40, 30, 1, 2, 0) //设置打印机参数，包括不限于标签尺寸

            val printTagList = printBuilder.printTagList

            // The buffer is cleared before and after each tag, so no text from one label carries
            // into the next; each tag gets its own print command.
            printTagList.forEach {
                printer.clearBuffer()
                printer.direction(1, 0)
                printLabelItem(printer, it)
                printer.print(1, 1)
                printer.clearBuffer()
            }
        }
    }

    private fun printLabelItem(printer: TsplPrinterDevice, printTag: PrintTag) {
        // A tag with no items is skipped entirely and leaves rowPositionArray as the previous tag
        // set it.
        if (printTag.printItems.isEmpty()) return
        convertRowPositionArray(printTag.printItems)

        printItem(printer, printTag.printItems)
    }

    private fun printItem(printer: TsplPrinterDevice, printItems: LinkedList<PrintItem>) {
        var currentRow = 0
        // currentRow counts printed lines across the whole tag rather than items, so a multi-line
        // item uses several row positions; items with empty text use none.
        printItems.forEach eachItem@ { printItem ->
            val content = printItem.text
            if (StrUtil.isNullOrEmpty(content)) return@eachItem

            val align = printItem.align
            val fontSize = printItem.fontSize

            try {
                // 对齐
                val pAlign = when (align) {
                    Align.center -> {
                        2
                    }
                    Align.right -> {
                        3
                    }
                    else -> {
                        1
                    }
                }

                // 字体大小
                val fontsizeX = if (fontSize == Fontsize.large) 2 else 1
                // Large text doubles both width and height, while middle text doubles only height.
                val fontsizeY = if (fontSize == Fontsize.large || fontSize == Fontsize.middle) 2 else 1

                // Each string in the returned list is printed on its own row.
                val strList = StrUtil.getStrLinesArray(fontSize, content!!)
                for (str in strList) {
                    // Lines beyond the last row position are skipped; they are not moved onto
                    // another label.
                    if (currentRow >= rowPositionArray.size) continue

                    var pX = 0
                    if (pAlign == 2) {
                        val charWidth = obtainCharWidthByFont("TSS24.BF2")
                        // Offsets use the length of the wrapped line str, so each line is
                        // aligned on its own.
                        val contentChars = str.stringCharacterLen() * fontsizeX
                        // Example: 10 narrow characters give 10 * 12 = 120 dots, so pX = (310 -
                        // 120) / 2 = 95.
                        pX = (widthInLine - contentChars * charWidth) /2
                    } else if (pAlign == 3) {
                        val charWidth = obtainCharWidthByFont("TSS24.BF2")
                        val contentChars = str.stringCharacterLen() * fontsizeX
                        // Example: 5 single-width characters give 5 * 12 = 60 dots, so pX = 310 -
                        // 60 = 250.
                        pX = (widthInLine - contentChars * charWidth)
                    }

                    // Large text is always placed at x 0, whatever the alignment offset.
                    printer.text(if (fontsizeX==2) 0 else pX,
                                 rowPositionArray[currentRow], "TSS24.BF2", str, 0,
                                 fontsizeX, fontsizeY, -1)
                    currentRow ++
                }
            } catch (ex: Exception) {
                // A failure on one item is printed and the loop moves on to the next item; rows
                // already used stay counted.
                ex.printStackTrace()
            }
        }
    }

    /**
     * Characters above U+0100 count as two units and all others as one. For example, two Latin
     * letters followed by two CJK characters give 1 + 1 + 2 + 2 = 6.
     */
    private fun String.stringCharacterLen(): Int {
        var len = 0
        var i = 0
        val length = this.length
        while (i < length) {
            val charAtI = this[i]
            if (charAtI > '\u0100') {
                len += 2
            } else {
                len++
            }
            i++
        }
        return len
    }

    /**
     * Returns 12 dots for any font name.
     */
    private fun obtainCharWidthByFont(fnt: String): Int {
        return 12
    }

    /**
     * Starts at y 5 and adds one height per item: 50 for large or middle, 48 for the item right
     * after one of those, 30 for a small first item, and 35 otherwise. Example: small, large,
     * small gives 5, 35, 85, 133.
     */
    private fun convertRowPositionArray(printItems: LinkedList<PrintItem>) {
        var curHeight = 5
        var lastOneIsLarge = false
        var idx = 1
        // Clearing first makes the array size equal to the item count plus one, which can be more
        // or fewer than six.
        rowPositionArray.clear()
        rowPositionArray.add(curHeight)
        for (item in printItems) {
            val fontSize = item.fontSize
            val height = when {
                fontSize == Fontsize.large || fontSize == Fontsize.middle -> {
                    lastOneIsLarge = true
                    50
                }
                lastOneIsLarge -> {
                    lastOneIsLarge = false
                    48
                }
                idx == 1 -> {
                    30
                }
                else -> {
                    35
                }
            }
            idx ++
            curHeight += height
            rowPositionArray.add(curHeight)
        }
    }

}
