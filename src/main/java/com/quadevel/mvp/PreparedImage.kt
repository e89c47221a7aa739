/*
 * The result of preparing an image: its id, MIME type, dimensions, original byte count, compressed
 * bytes and SHA-256 string.
 */
package com.quadevel.mvp

internal data class PreparedImage(
    val imageId: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val originalBytes: Int,
    val compressed: ByteArray,
    val sha256: String
)
