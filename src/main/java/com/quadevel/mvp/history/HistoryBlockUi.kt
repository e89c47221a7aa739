/*
 * A history block is either text or an image, and the sealed interface makes when-matching
 * exhaustive.
 */
package com.quadevel.mvp.history

sealed interface HistoryBlockUi {
    data class TextBlockUi(val text: String) : HistoryBlockUi

    data class ImageBlockUi(
        val uri: String,
        val name: String,
        val mime: String,
        val sizeBytes: Long
    ) : HistoryBlockUi
}
