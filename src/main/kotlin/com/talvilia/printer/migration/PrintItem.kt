/*
 * Describes one element of a printed receipt or label as an immutable value whose type selects
 * which payload field is filled. Items are built only through the companion's factory functions,
 * which route to private constructors that fill the other fields with nulls and defaults. Line,
 * empty-line and cut items are shared, lazily created instances.
 */
package com.talvilia.printer.migration

import java.io.File
import java.util.LinkedList
import org.jetbrains.skia.Bitmap

/**
 * Each factory sets only the payload field matching its type and leaves the rest null; the private
 * constructor forces callers through those factories.
 */
data class PrintItem private constructor(
  val type: PrintType,
  val text: String? = null,
  val table: List<Array<String>>? = null,
  val align: Align? = null,
  val fontSize: Fontsize? = null,
  val bold: Bold? = null,
  @Deprecated("建议使用bitmapFile自行创建bitmap") val bitmap: Bitmap? = null,
  val bitmapFile: File? = null,
  val isLogo: Boolean = false,
  val barcode: String? = null,
  val onecode: String? = null
) {

  enum class PrintType {
    LINE,

    EMPTY_LINE,

    TEXT,

    TABLE,

    BITMAP,

    QRCODE,

    CUT,

    BARCODE
  }

  /**
   * Leaves every payload null and isLogo false, which is all that LINE, EMPTY_LINE and CUT items
   * carry.
   */
  private constructor(type: PrintType) :
    this(type, null, null, null, null, null, null, null, false, null, null)

  private constructor(
    type: PrintType,
    text: String?,
    align: Align? = Align.left,
    fontSize: Fontsize? = Fontsize.normal,
    bold: Bold? = Bold.normal
  ) : this(type, text, null, align, fontSize, bold, null, null, false, null, null)

  private constructor(
    type: PrintType,
    table: List<Array<String>>,
    fontSize: Fontsize? = Fontsize.normal
  ) : this(type, null, table, null, fontSize, null, null, null, false, null, null)

  private constructor(
    type: PrintType,
    table: List<Array<String>>
  ) : this(type, null, table, null, null, null, null, null, false, null, null)

  companion object {

    // Created once on first use; line(), emptyLine() and cut() return this same instance on every
    // call.
    private val defaultTypeLine: PrintItem by lazy {
      PrintItem(PrintType.LINE)
    }

    private val defaultTypeEmptyLine: PrintItem by lazy {
      PrintItem(PrintType.EMPTY_LINE)
    }

    private val defaultCut: PrintItem by lazy {
      PrintItem(PrintType.CUT)
    }

    private val customLinePool: LinkedList<PrintItem> by lazy {
      LinkedList<PrintItem>()
    }

    fun text(
      text: String?,
      align: Align? = Align.left,
      fontSize: Fontsize? = Fontsize.normal,
      bold: Bold? = Bold.normal
    ): PrintItem = PrintItem(PrintType.TEXT, text, align, fontSize, bold)

    // Stores both the decoded bitmap and the optional file, with isLogo defaulting to false.
    fun bitmap(
      bitmap: Bitmap,
      bitmapFile: File?,
      isLogo: Boolean = false
    ): PrintItem = PrintItem(
      PrintType.BITMAP,
      null,
      null,
      null,
      null,
      null,
      bitmap,
      bitmapFile,
      isLogo,
      null,
      null
    )

    /**
     * Prints "key:value", or an empty text item when the value is null, empty or "null".
     */
    fun keyValue(
      key: String?,
      value: String?,
      align: Align? = Align.left,
      fontSize: Fontsize? = Fontsize.normal,
      bold: Bold? = Bold.normal
    ): PrintItem = when {
      // Only the value is checked, so key "Total" with value "12" gives "Total:12", while a null
      // key is interpolated as "null:12".
      value != null && value != "" && value != "null" -> text(
        "$key:$value",
        align,
        fontSize,
        bold
      )
      else -> text(
        null,
        align,
        fontSize,
        bold
      )
    }

    // Leaves align and bold null; only fontSize is stored alongside the rows.
    fun table(
      table: List<Array<String>>,
      fontSize: Fontsize? = Fontsize.normal
    ): PrintItem =
      PrintItem(PrintType.TABLE, table, fontSize)

    fun line(): PrintItem = defaultTypeLine

    fun emptyLine(): PrintItem = defaultTypeEmptyLine

    /**
     * Creates a QR code item.
     */
    fun barcode(content: String): PrintItem =
      PrintItem(PrintType.QRCODE, null, null, null, null, null, null, null, false, content, null)

    /**
     * Creates a one-dimensional barcode item.
     */
    fun onecode(content: String): PrintItem =
      PrintItem(PrintType.BARCODE, null, null, null, null, null, null, null, false, null, content)

    fun cut(): PrintItem = defaultCut
  }
}
