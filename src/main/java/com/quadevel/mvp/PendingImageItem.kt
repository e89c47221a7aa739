/*
 * A value holding an image's id, uri string, display name, size in bytes and MIME type.
 */
package com.quadevel.mvp

data class PendingImageItem(
    val id: String,
    val uri: String,
    val name: String,
    val sizeBytes: Long,
    val mime: String
)
