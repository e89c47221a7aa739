/*
 * Lists the connection lifecycle states; no transitions between them are defined here.
 */
package com.quadevel.mvp.network

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    PAIRED,
    ACTIVE,
    RECONNECTING
}
