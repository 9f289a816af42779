/*
 * Holds a label's size and the ordered list of items printed on it.
 */
package com.talvilia.printer.migration

import java.util.LinkedList

class PrintTag {
  var tagWidth = 40.0
  var tagHeight = 30.0
  val printItems: LinkedList<PrintItem> by lazy {
    LinkedList<PrintItem>()
  }

  fun forEach(block: (PrintItem) -> Unit) {
    printItems.forEach(block)
  }
}
