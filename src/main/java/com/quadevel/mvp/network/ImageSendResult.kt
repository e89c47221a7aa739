/*
 * Holds the reply to one image send, built from a JSON payload; missing keys fall back to the
 * defaults, and reason stays null when absent or JSON null.
 */
package com.quadevel.mvp.network

import org.json.JSONObject

data class ImageSendResult(
    val imageId: String = "",
    val ok: Boolean = false,
    val reason: String? = null,
    val delivery: String = "none",
) {
    companion object {
        fun fromPayload(payload: JSONObject): ImageSendResult = ImageSendResult(
            imageId = payload.optString("imageId", ""),
            ok = payload.optBoolean("ok", false),
            reason = payload.optString("reason").takeIf { payload.has("reason") && !payload.isNull("reason") },
            delivery = payload.optString("delivery", "none"),
        )
    }
}
