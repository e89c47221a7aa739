/*
 * Defines the schema version and the message type strings exchanged over the desktop WebSocket.
 */
package com.quadevel.mvp.network

/**
 * Sent as schemaVersion in the LAN discovery request.
 */
const val SCHEMA_VERSION = 1

/**
 * Envelope types on the desktop's WebSocket, both ways.
 */
object MessageType {
    const val PAIR_REQUEST = "pair_request"
    const val PAIR_RESULT = "pair_result"
    const val DEVICE_SLOT = "device_slot"
    const val FOCUS_STATE = "focus_state"
    const val HEARTBEAT = "heartbeat"
    const val HEARTBEAT_ACK = "heartbeat_ack"
    const val SUBMIT_TEXT = "submit_text"
    const val SUBMIT_ACK = "submit_ack"
    const val CLIPBOARD_SYNC = "clipboard_sync"
    const val IMAGE_START = "image_start"
    const val IMAGE_CHUNK = "image_chunk"
    const val IMAGE_COMMIT = "image_commit"
    const val IMAGE_CANCEL = "image_cancel"
    const val IMAGE_PROGRESS = "image_progress"
    const val IMAGE_ACK = "image_ack"
    const val ERROR = "error"
}
