/*
 * Pairs an entry's id and creation time in milliseconds with its list of blocks.
 */
package com.quadevel.mvp.history

data class HistoryItemUi(
    val id: String,
    val createdAtMs: Long,
    val blocks: List<HistoryBlockUi>
)
