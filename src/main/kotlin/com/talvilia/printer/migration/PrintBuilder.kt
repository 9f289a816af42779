/*
 * Collects an ordered list of print items and a separate tag list through chained calls that each
 * return the same builder. Each built-in item call also adds a fixed or size-based weight to a
 * running total, which estimatePrintingTime exposes. Callers obtain a builder with newInstance,
 * append items in the order they should print, then walk the items with forEach. Items and tags
 * supplied by lambdas are appended without changing the estimate.
 */
package com.talvilia.printer.migration

import java.io.File
import java.util.LinkedList
import org.jetbrains.skia.Bitmap

class PrintBuilder private constructor(
    val messageId:String,
    val redo:Boolean = false
) {

    companion object{
        fun newInstance(msgId: String, redo: Boolean = false): PrintBuilder {
            return PrintBuilder(msgId,redo)
        }
    }

    /**
     * Every item call except block, blockList and blockTagList increases this total, and nothing
     * resets it, so a reused builder keeps adding to it.
     */
    private var estimateTime:Long = 0

    /**
     * The list is created on first access, and both addLast and addAll append at the tail, so
     * print order follows call order.
     */
    val printItemList by lazy { LinkedList<PrintItem>() }
    val printTagList by lazy { ArrayList<PrintTag>() }
    val estimatePrintingTime : Long get() = estimateTime

    /**
     * A null result from the lambda is ignored, and tags never affect the estimate.
     */
    fun blockTagList(block:()-> List<PrintTag>?):PrintBuilder{
        block()?.let {  printTagList.addAll(it) }
        return this
    }

    fun line():PrintBuilder{
        printItemList.addLast(PrintItem.line())
        estimateTime += 20
        return this
    }
    fun end():PrintBuilder{
        printItemList.addLast(PrintItem.cut())
        estimateTime += 20
        return this
    }
    fun emptyLine():PrintBuilder{
        printItemList.addLast(PrintItem.emptyLine())
        estimateTime += 10
        return this
    }
    fun barcode(content:String):PrintBuilder{
        printItemList.addLast(PrintItem.barcode(content))
        estimateTime += 200
        return this
    }
    //文字对齐方式 0 - left, 1 - center, 2 - right
    fun keyValue(key:String?, value:String?,align: Align ? = null,fontSize:Fontsize? = null,bold:Bold? = null):PrintBuilder{
        printItemList.addLast(PrintItem.keyValue(key, value,align, fontSize, bold))
        // The weight is four per value character, and the key is not counted: value "12.50" adds
        // 20, while a null value adds 0.
        estimateTime += ((value?.length?:0) * 4) .toLong()
        return this
    }
    //文字对齐方式 0 - left, 1 - center, 2 - right
    fun text(text:String?,align: Align ?= null,fontSize:Fontsize? = null,bold:Bold? = null):PrintBuilder{
        printItemList.addLast(PrintItem.text(text, align, fontSize, bold))
        estimateTime += ((text?.length?:0) * 4) .toLong()
        return this
    }
    fun block(block:()-> PrintItem?):PrintBuilder{
        block()?.let { printItemList.addLast(it) }
        return this
    }
    fun blockList(block:()-> List<PrintItem>?):PrintBuilder{
        block()?.let { printItemList.addAll(it) }
        return this
    }

    fun table(data:List<Array<String?>>,fontSize: Fontsize? = null):PrintBuilder{
        // Null cells become empty strings before the table item is built; the estimate counts four
        // per non-null character, so row ["Tea", null] adds 12.
        printItemList.addLast(PrintItem.table(data.map { row -> row.map { it ?: "" }.toTypedArray() },fontSize))
        data.forEach {
            it.forEach { s->
                estimateTime +=  ((s?.length ?: 0) * 4).toLong()
            }
        }
        return this
    }

    fun bitmap(bitmap:Bitmap,bitmapFile:File? = null,isLogo:Boolean = false):PrintBuilder{
        printItemList.addLast(PrintItem.bitmap(bitmap,bitmapFile,isLogo))
        // The weight is the pixel area, so a 200x100 bitmap adds 20000, far more than typical text
        // items.
        estimateTime += (bitmap.bounds.width * bitmap.bounds.height).toLong()
        return this
    }

    fun qrCode(code:String):PrintBuilder{
        printItemList.addLast(PrintItem.barcode(code))
        estimateTime += 100
        return this
    }

    fun oneCode(code:String):PrintBuilder{
        printItemList.addLast(PrintItem.onecode(code))
        // The weight is two per character, so a 12-digit code adds 24.
        estimateTime += (code.length * 2).toLong()
        return this
    }


    /**
     * Items are visited in the order they were appended.
     */
    fun forEach(block:(printItem:PrintItem)->Unit){
        printItemList.forEach(block)
    }
}
