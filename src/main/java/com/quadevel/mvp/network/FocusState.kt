/*
 * Describes a focus report read from a JSON payload: whether the target is editable, plus its app
 * name, window title and control type.
 */
package com.quadevel.mvp.network

import org.json.JSONObject

data class FocusState(
    val editable: Boolean = false,
    val appName: String = "",
    val windowTitle: String = "",
    val controlType: String = ""
) {
    companion object {
        /**
         * Missing keys give the defaults, so an empty payload reads as a non-editable target with
         * all strings empty.
         */
        fun fromPayload(payload: JSONObject): FocusState {
            return FocusState(
                editable = payload.optBoolean("editable", false),
                appName = payload.optString("appName", ""),
                windowTitle = payload.optString("windowTitle", ""),
                controlType = payload.optString("controlType", "")
            )
        }
    }
}
