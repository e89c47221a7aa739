/*
 * Looks up a desktop on the local network by pairing code and, when one is found, adopts its
 * secure WebSocket address as the server URL. The billing URL is re-derived from that address
 * unless it was set by hand. The new URL is then written to UI state, the connection repository
 * and persistent storage.
 */
package com.quadevel.mvp

import com.quadevel.mvp.network.LanDiscovery
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.prefillServerUrlFromLan(code: String) {
    // When discovery finds nothing, the function returns and leaves all state unchanged.
    val discovered = LanDiscovery.discoverDesktop(code) ?: return
    val next = "wss://${discovered.host}:${discovered.wsPort}"
    val derivedBilling = if (billingUrlManuallyConfigured) _uiState.value.billingApiUrl else deriveBillingUrlFromServer(next)
    _uiState.update {
        it.copy(
            serverUrl = next,
            billingApiUrl = derivedBilling
        )
    }
    connectionRepository.updateServerUrl(next)
    persistServerUrl(next)
}
