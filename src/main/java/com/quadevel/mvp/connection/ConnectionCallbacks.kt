package com.quadevel.mvp.connection

import com.quadevel.mvp.network.ConnectionState
import com.quadevel.mvp.network.DeviceSlotState
import com.quadevel.mvp.network.FocusState
import com.quadevel.mvp.network.ImageSendProgress
import com.quadevel.mvp.network.ImageSendResult

/**
 * What ConnectionRepository reports, on the main thread. Each callback defaults to doing nothing.
 */
class ConnectionCallbacks(
    val onConnectionState: (ConnectionState) -> Unit = {},
    val onFocusState: (FocusState) -> Unit = {},
    val onDeviceSlot: (DeviceSlotState) -> Unit = {},
    val onSubmitAck: (ok: Boolean, reason: String?) -> Unit = { _, _ -> },
    val onImageProgress: (ImageSendProgress) -> Unit = {},
    val onImageAck: (ImageSendResult) -> Unit = {},
    val onError: (message: String) -> Unit = {},
    val onHeartbeatAck: (ackAtMs: Long) -> Unit = {},
    val onReconnectAttempt: (attempt: Int, reason: String) -> Unit = { _, _ -> }
)
