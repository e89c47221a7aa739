/*
 * Represents one image's transfer progress, parsed from a JSON payload into a stage, chunk counts
 * and a percentage.
 */
package com.quadevel.mvp.network

import org.json.JSONObject

data class ImageSendProgress(
    val imageId: String = "",
    val stage: String = "receiving",
    val receivedChunks: Int = 0,
    val totalChunks: Int = 0,
    val percent: Int = 0
) {
    companion object {
        /**
         * percent is taken as sent and not computed from receivedChunks and totalChunks, so the
         * three may disagree. Missing keys give stage "receiving" and zeros.
         */
        fun fromPayload(payload: JSONObject): ImageSendProgress {
            return ImageSendProgress(
                imageId = payload.optString("imageId", ""),
                stage = payload.optString("stage", "receiving"),
                receivedChunks = payload.optInt("receivedChunks", 0),
                totalChunks = payload.optInt("totalChunks", 0),
                percent = payload.optInt("percent", 0)
            )
        }
    }
}
