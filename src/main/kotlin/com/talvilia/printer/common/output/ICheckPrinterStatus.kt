/*
 * Callback through which a status check reports success or a failure status.
 */
package com.talvilia.printer.common.output

interface ICheckPrinterStatus {

    fun onSuccess()

    fun onFailure(errorStatus:OutputStatus)
}
