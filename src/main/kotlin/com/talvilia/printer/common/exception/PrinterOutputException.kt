/*
 * Exception subclass with no constructor arguments, so it carries no message or cause.
 */
package com.talvilia.printer.common.exception

class PrinterOutputException:Exception(){//打印输出异常


}
