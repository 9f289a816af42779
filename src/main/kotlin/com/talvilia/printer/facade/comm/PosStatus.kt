/*
 * Decodes status bytes from a POS printer. Each subclass carries a byte n (1 to 4), returned by
 * getN, and tests bits of a reply byte through hasFlag. For example, Offline with 0x24 (36 = 32 +
 * 4) reports both paper empty and cover open.
 */
package com.talvilia.printer.facade.comm

sealed class PosStatus(private val n: Byte) {
    fun getN(): Byte {
        return this.n
    }

    /**
     * b is sign-extended by toInt, but every flag used lies in bits 2 to 6, so the sign never
     * affects the result.
     */
    protected fun hasFlag(b: Byte, flag: Int): Boolean {
        return (b.toInt() and flag) != 0
    }

    /**
     * Checks bit 2 (value 4) for the drawer signal and bit 3 (value 8) for offline.
     */
    object Printer : PosStatus(1.toByte()) {
        private val FLAG_DRAWER_SIGNAL_HIGH: Int = 1 shl 2
        private val FLAG_OFF_LINE: Int = 1 shl 3
        fun isDrawerSignalHigh(b: Byte): Boolean {
            return hasFlag(b, FLAG_DRAWER_SIGNAL_HIGH)
        }

        fun isOffLine(b: Byte): Boolean {
            return hasFlag(b, FLAG_OFF_LINE)
        }
    }

    /**
     * These flags are public constants, while the other subclasses keep theirs private.
     */
    object Offline : PosStatus(2.toByte()) {
        const val FLAG_COVER_OPEN: Int = 1 shl 2
        const val FLAG_FEEDING: Int = 1 shl 3
        const val FLAG_PAPER_EMPTY: Int = 1 shl 5
        const val FLAG_ERROR_OCCURS: Int = 1 shl 6
        fun isCoverOpen(b: Byte): Boolean {
            return hasFlag(b, FLAG_COVER_OPEN)
        }

        fun isFeeding(b: Byte): Boolean {
            return hasFlag(b, FLAG_FEEDING)
        }

        fun isPaperEmpty(b: Byte): Boolean {
            return hasFlag(b, FLAG_PAPER_EMPTY)
        }

        fun isErrorOccurs(b: Byte): Boolean {
            return hasFlag(b, FLAG_ERROR_OCCURS)
        }
    }

    /**
     * Checks bit 3 for the cutter, bit 5 for unrecoverable and bit 6 for auto-recoverable errors.
     */
    object Error : PosStatus(3.toByte()) {
        private val FLAG_AUTO_CUTTER_ERROR: Int = 1 shl 3
        private val FLAG_UNRECOVERABLE_ERROR: Int = 1 shl 5
        private val FLAG_AUTO_RECOVERABLE_ERROR: Int = 1 shl 6
        fun isUnrecoverableErr(b: Byte): Boolean {
            return hasFlag(b, FLAG_UNRECOVERABLE_ERROR)
        }

        fun isAutoRecoverableErr(b: Byte): Boolean {
            return hasFlag(b, FLAG_AUTO_RECOVERABLE_ERROR)
        }

        fun isAutoCutterErr(b: Byte): Boolean {
            return hasFlag(b, FLAG_AUTO_CUTTER_ERROR)
        }
    }

    /**
     * Has no flag helpers; it only supplies n = 4.
     */
    object ContinuousPaperSensor : PosStatus(4.toByte())
}
