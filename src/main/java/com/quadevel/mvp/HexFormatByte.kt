/*
 * Formats one byte as two lowercase hex digits, for example 10 as 0a.
 */
package com.quadevel.mvp

internal object HexFormatByte : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence {
            // Negative bytes are formatted as unsigned, so -1 gives ff.
            return String.format("%02x", b)
        }
}
