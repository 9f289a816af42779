/*
 * Receives the status of a print request along with its builder.
 */
package com.talvilia.printer.common.output

import com.talvilia.printer.migration.PrintBuilder

interface IPrinterOutputResult {
    fun onResult(message: PrintBuilder, status: OutputStatus)
}
