/*
 * Wraps a typed, sequenced message with its session and payload. It converts to and from JSON text
 * whose keys match the property names.
 */
package com.quadevel.mvp.network

import org.json.JSONObject

data class Envelope(
    val schemaVersion: Int = 1,
    val type: String,
    val sessionId: String,
    val seq: Long,
    val ts: Long = System.currentTimeMillis(),
    val payload: JSONObject = JSONObject()
) {
    /**
     * The payload is nested as a JSON object rather than a string, so fromJson can read it back
     * with optJSONObject.
     */
    fun toJsonText(): String {
        return JSONObject().apply {
            put("schemaVersion", schemaVersion)
            put("type", type)
            put("sessionId", sessionId)
            put("seq", seq)
            put("ts", ts)
            put("payload", payload)
        }.toString()
    }

    companion object {
        /**
         * Only type is required: getString throws JSONException when it is absent, and malformed
         * text throws too. Other keys default, so a missing ts becomes 0 rather than the current
         * time.
         */
        fun fromJson(text: String): Envelope {
            val obj = JSONObject(text)
            return Envelope(
                schemaVersion = obj.optInt("schemaVersion", 1),
                type = obj.getString("type"),
                sessionId = obj.optString("sessionId", ""),
                seq = obj.optLong("seq", 0),
                ts = obj.optLong("ts", 0),
                payload = obj.optJSONObject("payload") ?: JSONObject()
            )
        }
    }
}
