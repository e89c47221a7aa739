/*
 * Holds an image's name, byte size and MIME type, with no id or uri.
 */
package com.quadevel.mvp

internal data class PendingImageMeta(
    val name: String,
    val sizeBytes: Long,
    val mime: String
)
