/*
 * Turns a raw status code into a short description and reports the outcome twice, first through
 * callback and then through onCheck. The checks run in a fixed order, so the first match wins. For
 * example, a status with both the cover flag and the paper flag set is reported only as cover
 * opened. A status of exactly 18 is ready. A pressed feed button also counts as success. Any code
 * that matches nothing is a generic error.
 */
package com.talvilia.printer.facade

import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.comm.PosStatus

object XyCommon {
  fun parseStatus(status : Int, onCheck : ICheckPrinterStatus, callback : (Boolean) -> Unit) : String {
    return when {
      (18 == status) -> { // 0x12
        callback(true)
        onCheck.onSuccess()
        "Ready"
      }
      ((status and PosStatus.Offline.FLAG_COVER_OPEN) > 0) -> { // Cover opened:0x04
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR_COVER_OPEN)
        "Cover opened"
      }
      ((status and PosStatus.Offline.FLAG_FEEDING) > 0) -> { // Feed button has been pressed
        callback(true)
        onCheck.onSuccess()
        "Feed button has been pressed"
      }
      ((status and PosStatus.Offline.FLAG_PAPER_EMPTY) > 0) -> { // Printer is out of paper:0x20
        callback(false)
        onCheck.onFailure(OutputStatus.ERROR_PAPER_EMPTY)
        "Printer is out of paper"
      }
      ((status and PosStatus.Offline.FLAG_ERROR_OCCURS) > 0) -> { //Error condition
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
