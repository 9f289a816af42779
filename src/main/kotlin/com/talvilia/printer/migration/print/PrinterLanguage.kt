/*
 * Enumerates printer languages, each pairing a numeric code with a display name.
 */
package com.talvilia.printer.migration.print

import java.io.Serializable

enum class PrinterLanguage(private val languageCode: Int, private val languageName: String) : Serializable {
    CHINESE(0, "中文（简体）"),
    UIGHUR(1, "维吾尔语");

    /**
     * Public read-only views of the private constructor values.
     */
    val key: Int
        get() = languageCode

    val value: String
        get() = languageName
}
