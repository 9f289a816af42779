package com.talvilia.printer.facade

import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.OutputStatus

object XyCommon {
  fun parseStatus(status : Int, onCheck : ICheckPrinterStatus, callback : (Boolean) -> Unit) : String {
    return when {
      (18 == status) -> { // 0x12
        callback(true)
        onCheck.onSuccess()
        "Ready"
      }
      ((status and /*0000 0100*/0x04) > 0) -> { // Cover opened:0x04
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR_COVER_OPEN)
        "Cover opened"
      }
      ((status and /*0000 1000*/0x08) > 0) -> { // Feed button has been pressed
        // Feed-button press still counts as usable, so callback gets true.
        callback(true)
        onCheck.onSuccess()
        "Feed button has been pressed"
      }
      ((status and /*0010 0000*/0x20) > 0) -> { // Printer is out of paper:0x20
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR_PAPER_EMPTY)
        "Printer is out of paper"
      }
      ((status and /*0100 0000*/0x40) > 0) -> { //Error condition
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR)
        "Error condition"
      }
      else -> { // 其他未知错误
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR)
        "Error"
      }
    }
  }
}
