package com.talvilia.printer.common.manager

import com.talvilia.printer.migration.entity.Printer

interface IPrinterInfoUpdate {//打印机信息更新接口
    /**
     * Implementations receive the full replacement Printer rather than a partial update.
     */
    fun updatePrinterInfo(printer: Printer)//更新 printer 信息
}
