/*
 * Checks what a new start restores and how the app finds the desktop. A first model sends text,
 * then a second connected model shows the saved device name, language and history, the discovered
 * server URL, the default billing URL, and no entitlement-updated snackbar. Each setting changed
 * on one model is read back by a later start; the server URL is trimmed, and a blank billing URL
 * falls back to the default. A six-digit pair code with no server URL leads to discovery, which
 * fills in the URL but does not connect. Finally, the screen-state calls are checked against the
 * page, details and message fields they change.
 */
package com.quadevel.mvp

import com.quadevel.mvp.history.HistoryBlockUi
import com.quadevel.mvp.i18n.AppLanguage
import com.quadevel.mvp.network.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startRestoresSettingsAndHistoryConnectsAndRefreshesSilently() {
        // Stored with commit before the first start, so both models read these values.
        prefs.edit().putString("device_name", "Test Phone").putString(MainViewModel.PREF_LANGUAGE, "en").commit()
        val first = connected()
        first.onInputChanged("kept")
        first.submitText()
        first.idle()

        // A second model sees the first model's sent text as its single history entry, made of one
        // text block.
        val vm = connected()
        val state = vm.uiState.value
        assertEquals("Test Phone", state.deviceName)
        assertEquals(AppLanguage.EN, state.language)
        assertEquals(HistoryBlockUi.TextBlockUi("kept"), state.sendHistory.single().blocks.single())
        assertEquals("wss://127.0.0.1:${desktop.port}", state.serverUrl)
        assertEquals("http://127.0.0.1:8090", state.billingApiUrl)
        assertTrue(state.canSend)
        assertFalse(state.isPro)
        // isPro stays false, and the snackbar must not carry the entitlement-updated message.
        assertNotEquals("订阅权益已更新", state.snackbarMessage)
    }

    @Test
    fun eachSettingIsKeptAndComesBackOnTheNextStart() {
        val vm = connected()
        // The surrounding spaces are gone by the time the value is read back.
        vm.onServerUrlChanged(" wss://127.0.0.1:1 ")
        vm.onPairCodeChanged("654321")
        vm.onDeviceNameChanged("Desk Phone")
        vm.onLanguageChanged(AppLanguage.ZH)
        vm.onBillingApiUrlChanged("http://127.0.0.1:8091")
        // start() builds a fresh model, which reads every value that vm stored.
        val next = start().uiState.value
        assertEquals(
            listOf("wss://127.0.0.1:1", "654321", "Desk Phone", AppLanguage.ZH, "http://127.0.0.1:8091"),
            listOf(next.serverUrl, next.pairCode, next.deviceName, next.language, next.billingApiUrl)
        )

        vm.onBillingApiUrlChanged(" ")
        assertEquals("http://127.0.0.1:8090", vm.uiState.value.billingApiUrl)
        assertEquals("http://127.0.0.1:8090", start().uiState.value.billingApiUrl)
    }

    @Test
    fun aSixDigitPairCodeWithABlankServerUrlFindsTheDesktop() {
        val vm = startedAlone()
        assertEquals("", vm.uiState.value.serverUrl)
        vm.onPairCodeChanged("123456")
        waitFor { vm.uiState.value.serverUrl.isNotBlank() }
        assertEquals("wss://127.0.0.1:${desktop.port}", vm.uiState.value.serverUrl)
        assertEquals("http://127.0.0.1:8090", vm.uiState.value.billingApiUrl)
        // The name in the message is the one the desktop sent back during discovery, and discovery
        // alone leaves the connection DISCONNECTED.
        assertEquals("已发现 Desktop stand-in", vm.uiState.value.infoMessage)
        assertEquals(ConnectionState.DISCONNECTED, vm.uiState.value.connectionState)
    }

    @Test
    fun screenStateCallsChangeWhatTheyName() {
        val vm = start()
        // Each call flips the page between SETTINGS and HOME.
        vm.toggleAdvancedSettings()
        assertEquals(AppPage.SETTINGS, vm.uiState.value.currentPage)
        vm.toggleAdvancedSettings()
        assertEquals(AppPage.HOME, vm.uiState.value.currentPage)
        vm.toggleDesktopDetails()
        assertTrue(vm.uiState.value.showDesktopDetails)

        vm.showInfoMessage("info")
        // Info sets infoMessage and the snackbar, error sets errorMessage and the snackbar but
        // keeps the info, and consumeSnackbar clears all three.
        assertEquals(listOf("", "info", "info"), vm.uiState.value.let { listOf(it.errorMessage, it.infoMessage, it.snackbarMessage) })
        vm.showErrorMessage("error")
        assertEquals(listOf("error", "info", "error"), vm.uiState.value.let { listOf(it.errorMessage, it.infoMessage, it.snackbarMessage) })
        vm.consumeSnackbar()
        assertEquals(listOf("", "", ""), vm.uiState.value.let { listOf(it.errorMessage, it.infoMessage, it.snackbarMessage) })
    }
}
