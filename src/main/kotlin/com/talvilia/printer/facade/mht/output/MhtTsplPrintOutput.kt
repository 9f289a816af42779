/*
 * Checks a TSPL printer before printing by trying to open its port with a timed retry, then
 * reports the result through the callback, calling exactly one of onSuccess or onFailure per
 * check.
 */
package com.talvilia.printer.facade.mht.output

import com.talvilia.printer.common.output.ICheckPrinterStatus
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.Retry
import com.talvilia.printer.facade.comm.TsplPrinterDevice
import com.talvilia.printer.facade.comm.TsplPrinterOutput

class MhtTsplPrintOutput : TsplPrinterOutput() {
    override fun preCheckPrinterStatus(printer: TsplPrinterDevice?, onCheck: ICheckPrinterStatus) {
        if(printer == null){
            onCheck.onFailure(OutputStatus.ERROR_NO_INSTANCE)
            return
        }

        if(openPort(printer, Retry.Duration(duration = 5000, intervalMills = 200L))) {//等待5s，间隔200毫秒
            onCheck.onSuccess()
        }
        else{
            // On failure the device is closed before the callback runs.
            printer.close()
            onCheck.onFailure(OutputStatus.ERROR_NOT_CONNECT)
        }
    }
}
