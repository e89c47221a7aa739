package com.quadevel.mvp

internal object HexFormatByteSecond : (Byte) -> CharSequence {

        override fun invoke(b: Byte): CharSequence {
            // Formats the same as HexFormatByte, so every byte yields exactly two characters.
            return String.format("%02x", b)
        }
}
