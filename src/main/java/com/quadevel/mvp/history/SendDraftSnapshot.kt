/*
 * Holds the text, the block order ids and the images of a sent draft.
 */
package com.quadevel.mvp.history

data class SendDraftSnapshot(
    val text: String,
    val compositionOrder: List<String>,
    val images: List<DraftSnapshotImage>
)
