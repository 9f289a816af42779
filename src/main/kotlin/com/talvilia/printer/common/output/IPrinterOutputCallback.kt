/*
 * Receives the final status of a dispatched print job.
 */
package com.talvilia.printer.common.output

interface IPrinterOutputCallback {
    fun onResult(status: OutputStatus)
}
