/*
 * Horizontal alignment options for printed text: left, center or right.
 */
package com.talvilia.printer.migration

enum class Align {
    left,center,right
}
