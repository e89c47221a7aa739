/*
 * Carries a host, port and desktop identity together as one immutable value.
 */
package com.quadevel.mvp.network

data class DiscoveryResult(
    val host: String,
    val wsPort: Int,
    val desktopId: String,
    val desktopName: String
)
