/*
 * A predicate that is true only for ids equal to TEXT_BLOCK_ID.
 */
package com.quadevel.mvp

internal object IsTextBlockId : (String) -> Boolean {

        override fun invoke(id: String): Boolean = id == TEXT_BLOCK_ID
}
