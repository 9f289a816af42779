/*
 * Text size options passed optionally to the builder's text, keyValue and table calls.
 */
package com.talvilia.printer.migration

enum class Fontsize {
    normal,large,middle
}
