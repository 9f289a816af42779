/*
 * Defines the status codes and Chinese messages that describe a print result. Each constant pairs
 * a numeric code with a message that stays private and is read through message. isSuccess tests
 * the code against SUCCESS's code 200, and since every code in the list is distinct, only SUCCESS
 * yields true.
 */
package com.talvilia.printer.common.output

/**
 * 功能: 打印结果对应的状态码与消息
 *
 */
 enum class OutputStatus(val code: Int, private val msg: String) {
        /**
         * 成功
         */
        SUCCESS(200, "打印成功"),
        /**
         * 打印机连接异常
         */
        ERROR_CONNECT_DISABLE(100, "打印机连接状态不可用"),
        /**
         * 打印机缺纸
         */
        ERROR_PAPER_EMPTY(101, "打印机缺纸"),
        /**
         * 打印机上盖打开
         */
        ERROR_COVER_OPEN(102, "打印机上盖打开"),
        /**
         * 状态过热
         */
        ERROR_STATUS_OVERHEATED(103, "状态过热"),
        /**
         * 获取打印机实例错误
         */
        ERROR_404(404, "获取打印机实例失败"),

        /**
         * 找不到可用的打印机实例
         */
        ERROR_NO_INSTANCE(500, "没有找到可用的打印机实例"),
        /**
         * 打印繁忙
         */
        ERROR_BUSY(501, "打印繁忙"),
        /**
         * 打印失败
         */
        ERROR(999, "打印失败，未知原因"),
        /**
         * 打印后查询结果失败
         */
        ERROR_QUERY(1001, "打印后查询结果失败"),

        // 新增异常放这个下面
        /**
         * 打印机连接失败
         */
        ERROR_NOT_CONNECT(1000, "打印机连接失败"),

        /**
         * 读取打印机状态失败
         */
        ERROR_QUERY_PRINTER_STATE(1002, "读取打印机状态失败"),

        /**
         * 打印机切刀异常
         */
        ERROR_CUT_KNIFE(1003, "切刀异常，请检查打印纸是否放置正确！"),
        /**
         * Print timed out.
         */
        ERROR_TIMEOUT(1004, "打印超时"),
        /**
         * Printer is disabled.
         */
        ERROR_DISABLE(1005, "打印机停用"),
        /**
         * Codes in the 1100 range all report a driver problem: no driver found, driver error, or a
         * reprint being attempted.
         */
        ERROR_DRIVER_STATE(1101, "打印失败，未找到驱动"),
        ERROR_DRIVER_GEN_IMAGE(1102, "打印失败，驱动异常"),
        ERROR_DRIVER_RETRYING(1103, "打印失败，正在尝试补打...");
        /**
         * Read-only access to the private msg.
         */
        val message: String
            get() = msg

        /**
         * For example, ERROR_TIMEOUT has code 1004, which is not 200, so it gives false.
         */
        val isSuccess: Boolean
            get() = code == SUCCESS.code

}
