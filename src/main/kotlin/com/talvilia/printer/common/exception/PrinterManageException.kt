/*
 * Exception built from a ManageError argument; the base Exception gets no message or cause.
 */
package com.talvilia.printer.common.exception

class PrinterManageException(error: ManageError): Exception() {//错误类型


}
