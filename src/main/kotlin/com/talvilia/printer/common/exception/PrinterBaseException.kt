/*
 * Exception built from an IErrorCallback argument; the base Exception gets no message or cause.
 */
package com.talvilia.printer.common.exception

class PrinterBaseException(callback: IErrorCallback):Exception() {//异常回调


}
