/*
 * Holds an image's local id, URI, name, MIME type and size.
 */
package com.quadevel.mvp.history

data class DraftSnapshotImage(
    val localId: String,
    val uri: String,
    val name: String,
    val mime: String,
    val sizeBytes: Long
)
