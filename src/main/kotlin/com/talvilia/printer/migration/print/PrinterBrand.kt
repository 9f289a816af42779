/*
 * Brands pair the display-name key that Printer.brandName is compared against with an int value
 * read only through getValue.
 */
package com.talvilia.printer.migration.print

/**
 * 打印机品牌
 */
enum class PrinterBrand(key: String, value: Int) {
    MHT(key = "美恒通", value = 1),
    SPRT(key = "思普瑞特", value = 2),
    XY(key = "芯烨", value = 3),
    RD(key = "容大", value = 4),
    GB(key = "佳博", value = 5),
    XBY(key = "新北洋", value = 7),
    ZJ(key = "资江", value = 8),
    AIBAO(key = "爱宝", value = 9),
    HY(key = "汉印", value = 10),
    FUKUN(key = "复坤", value = 13),
    HS(key = "浩顺", value = 14),
    AoJia(key = "奥家", value = 15),
    /**
     * Value 6 sits out of order, so values are unique but not ascending by declaration, and
     * ordinal never equals value.
     */
    BUILTIN(key = "内置打印机", value = 6),//内置USB打印机
    DeLi(key = "得力", value = 11),
    ZQ(key = "中崎", value = 12);


    val key: String
    private val value: Int

    init {
        this.key = key
        this.value = value
    }

    fun getValue(): Int {
        return value
    }
}
