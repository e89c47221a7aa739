/*
 * Plain record of an outgoing image's id, type, dimensions, byte counts and digest.
 */
package com.quadevel.mvp.network

data class OutboundImageMeta(
    val imageId: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val originalBytes: Int,
    val compressedBytes: Int,
    val sha256: String,
)
