/*
 * Closed set of three task kinds (text, image id, Enter), so a `when` over them needs no else
 * branch.
 */
package com.quadevel.mvp

sealed interface SendTask {
    data class Text(val value: String) : SendTask
    data class Image(val imageId: String) : SendTask
    object Enter : SendTask
}
