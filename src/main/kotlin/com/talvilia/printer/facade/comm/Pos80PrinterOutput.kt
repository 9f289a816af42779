/*
 * Passes 80, 572 and a longer dashed separator line ending in CRLF to PosPrinterOutput.
 */
package com.talvilia.printer.facade.comm

class Pos80PrinterOutput : PosPrinterOutput(80, 572, "------------------------------------------------\r\n")
