/*
 * Holds a device slot's status as read from a JSON payload. Every field has a default, so a
 * payload with only some keys still gives a usable value.
 */
package com.quadevel.mvp.network

import org.json.JSONObject

data class DeviceSlotState(
    val slotState: String = "active",
    val activeDeviceId: String = "",
    val activeDeviceName: String = "",
    val standbyCount: Int = 0,
    val canSend: Boolean = true
) {
    companion object {
        /**
         * Keys that are missing or can't be converted fall back to the constructor defaults, so an
         * empty payload reads as slot "active" with canSend true.
         */
        fun fromPayload(payload: JSONObject): DeviceSlotState {
            return DeviceSlotState(
                slotState = payload.optString("slotState", "active"),
                activeDeviceId = payload.optString("activeDeviceId", ""),
                activeDeviceName = payload.optString("activeDeviceName", ""),
                standbyCount = payload.optInt("standbyCount", 0),
                canSend = payload.optBoolean("canSend", true)
            )
        }
    }
}
