/*
 * Re-runs LAN discovery with the current pairing code and switches to the found desktop's secure
 * WebSocket address. Unlike the prefill path, it updates the connection repository before UI
 * state. It puts the same notice in both infoMessage and snackbarMessage. The billing URL follows
 * the server unless it was set manually, and the URL is persisted last.
 */
package com.quadevel.mvp

import com.quadevel.mvp.network.LanDiscovery
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.rediscoverServer() {
    val code = _uiState.value.pairCode.trim()
    // A code that is empty or only whitespace skips discovery entirely.
    if (code.isBlank()) return

    // When nothing is found, the current server and state stay untouched.
    val discovered = LanDiscovery.discoverDesktop(code) ?: return
    val next = "wss://${discovered.host}:${discovered.wsPort}"

    connectionRepository.updateServerUrl(next)
    val derivedBilling = if (billingUrlManuallyConfigured) _uiState.value.billingApiUrl else deriveBillingUrlFromServer(next)
    _uiState.update {
        // The notice names the desktop, or its host when desktopName is blank.
        it.copy(
            serverUrl = next,
            infoMessage = "网络恢复后重新发现：${discovered.desktopName.ifBlank { discovered.host }}",
            snackbarMessage = "网络恢复后重新发现：${discovered.desktopName.ifBlank { discovered.host }}",
            billingApiUrl = derivedBilling
        )
    }
    persistServerUrl(next)
}
