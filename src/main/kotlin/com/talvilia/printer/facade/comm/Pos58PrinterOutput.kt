/*
 * Passes 58, 384 and a dashed separator line ending in CRLF to PosPrinterOutput.
 */
package com.talvilia.printer.facade.comm

class Pos58PrinterOutput : PosPrinterOutput(58, 384, "--------------------------------\r\n")
