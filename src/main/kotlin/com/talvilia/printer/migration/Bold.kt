/*
 * Text weight options, normal or bold, passed optionally to the builder.
 */
package com.talvilia.printer.migration

enum class Bold {
    normal,bold
}
