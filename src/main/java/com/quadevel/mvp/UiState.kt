/*
 * Holds one snapshot of the app's screen state, covering pairing settings, connection and focus
 * status, text and image composition, send history, billing and plan status, and reconnect
 * tracking, with a default for every field so a fresh state needs no arguments.
 */
package com.quadevel.mvp

import com.quadevel.mvp.history.HistoryItemUi
import com.quadevel.mvp.i18n.AppLanguage
import com.quadevel.mvp.network.ConnectionState
import com.quadevel.mvp.network.FocusState

/**
 * Being a data class, a change is normally made with copy(), which keeps every field not named.
 * The language default calls detectSystemLanguage() only when a UiState is constructed without
 * that argument, not on copy(). Slot, clipboard-sync and image-transfer states are plain strings
 * starting at "standby", "off" and "idle".
 */
data class UiState(
    val serverUrl: String = "",
    val pairCode: String = "123456",
    val deviceName: String = "Android Phone",
    val language: AppLanguage = AppLanguage.detectSystemLanguage(),
    val currentPage: AppPage = AppPage.HOME,
    val showDesktopDetails: Boolean = false,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val focusState: FocusState = FocusState(),
    val inputText: String = "",
    val isSubmitting: Boolean = false,
    val deviceSlotState: String = "standby",
    val canSend: Boolean = false,
    val activeDeviceId: String = "",
    val activeDeviceName: String = "",
    val standbyCount: Int = 0,
    val sendHistory: List<HistoryItemUi> = emptyList(),
    val clipboardSyncMode: String = "off",
    val pendingImages: List<PendingImageItem> = emptyList(),
    val compositionOrder: List<String> = emptyList(),
    val imageTransferState: String = "idle",
    val imageProgressPercent: Int = 0,
    val imageInFlightId: String = "",
    val activeImageLocalId: String = "",
    val cancelRequestedImageId: String = "",
    val imageErrorMessage: String = "",
    val errorMessage: String = "",
    val infoMessage: String = "",
    val snackbarMessage: String = "",
    val billingApiUrl: String = "",
    val isBillingLoading: Boolean = false,
    val stableDeviceId: String = "",
    val isPro: Boolean = false,
    val trialUsed: Boolean = false,
    val plan: String = "",
    val expireAt: String = "",
    val gracePeriod: Boolean = false,
    val pendingCheckoutUrl: String = "",
    val showUpgradeSheet: Boolean = false,
    val lastHeartbeatAckAtMs: Long = 0,
    val reconnectAttempt: Int = 0,
    val reconnectReason: String = "",
    val isForegroundServiceRunning: Boolean = false
)
