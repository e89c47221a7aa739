package com.quadevel.mvp

import android.app.Notification
import android.net.ConnectivityManager
import com.quadevel.mvp.network.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.DesktopStandIn

class ConnectionTest : AppTest() {
    @Test
    fun connectByPairCodeStartsTheServiceAndPairsWithTheDesktop() {
        // connected() has already waited for ACTIVE and trialUsed, so this state is settled.
        val state = connected().uiState.value
        assertEquals("active", state.deviceSlotState)
        assertTrue(state.canSend)
        assertEquals("Desktop stand-in", state.focusState.appName)
        assertTrue(state.focusState.editable)
        assertTrue(state.isForegroundServiceRunning)
        assertEquals(1, notifications().size)
        assertEquals(1, desktop.pairedDevices)
    }

    @Test
    fun connectGivesItsMessageForEachFailure() {
        // startedAlone uses a pair code no desktop answers and no server URL, so discovery finds
        // nothing.
        val vm = startedAlone()
        assertEquals("未发现可用电脑，请确认在同一局域网并检查配对码。可在高级设置中手动填写地址。", vm.uiState.value.errorMessage)
        // A pair code of only spaces counts as empty.
        vm.onPairCodeChanged(" ")
        vm.connectOrDisconnect()
        waitFor { vm.uiState.value.errorMessage == "请输入配对码。" }

        vm.onPairCodeChanged("000000")
        // After discovery fails, the app falls back to the manual URL. The desktop then refuses
        // 000000 before pairing, so ConnectionRepository treats it as final: the reason becomes
        // the error and the state DISCONNECTED.
        vm.onServerUrlChanged("wss://127.0.0.1:${desktop.port}")
        vm.connectOrDisconnect()
        waitFor { vm.uiState.value.infoMessage == "自动发现失败，改用手动地址连接。" }
        waitFor { vm.uiState.value.errorMessage == "PAIR_CODE_MISMATCH" }
        assertEquals(ConnectionState.DISCONNECTED, vm.uiState.value.connectionState)
        // The notification goes away asynchronously, hence the wait.
        waitFor { notifications().isEmpty() }
    }

    @Test
    fun disconnectAndExitCloseTheSocketStopTheServiceAndResetTheState() {
        val vm = connected()
        // The state turns DISCONNECTED at once; the desktop and the notification follow later.
        vm.connectOrDisconnect()
        assertEquals(ConnectionState.DISCONNECTED, vm.uiState.value.connectionState)
        waitFor { desktop.pairedDevices == 0 && notifications().isEmpty() }

        // The same call connects again from DISCONNECTED.
        vm.connectOrDisconnect()
        waitFor { vm.uiState.value.connectionState == ConnectionState.ACTIVE }
        // Advanced settings are toggled first, so the exit check covers the page returning to
        // HOME.
        vm.toggleAdvancedSettings()
        vm.exitConnection()
        val state = vm.uiState.value
        assertEquals(listOf(ConnectionState.DISCONNECTED, AppPage.HOME, "standby", false, "已断开连接"),
            listOf(state.connectionState, state.currentPage, state.deviceSlotState, state.canSend, state.infoMessage))
        assertFalse(state.isForegroundServiceRunning)
        waitFor { desktop.pairedDevices == 0 && notifications().isEmpty() }
    }

    @Test
    fun theDesktopReportsTheSlotFocusAndHeartbeats() {
        // The other phone pairs first and holds the active slot, so this app pairs on standby:
        // PAIRED, not ACTIVE.
        val other = otherDevice("other-phone")
        val vm = start()
        waitFor { vm.uiState.value.standbyCount == 1 }
        var state = vm.uiState.value
        assertEquals(ConnectionState.PAIRED, state.connectionState)
        assertEquals(listOf("standby", false, "other-phone", "Other Phone"), listOf(state.deviceSlotState, state.canSend, state.activeDeviceId, state.activeDeviceName))
        vm.onInputChanged("not yet")
        vm.submitText()
        // On standby the send is refused with an error message.
        assertEquals("当前设备处于待命状态，暂不可发送。", vm.uiState.value.errorMessage)

        // Closing the other socket frees the slot. The desktop then reports it active, which
        // ConnectionRepository maps to ACTIVE.
        other.close(1000, null)
        waitFor { vm.uiState.value.connectionState == ConnectionState.ACTIVE }
        state = vm.uiState.value
        assertEquals(listOf(true, state.stableDeviceId, 0), listOf(state.canSend, state.activeDeviceId, state.standbyCount))
        // Heartbeats go out every 10 s after pairing; this waits for the first ack.
        waitFor { vm.uiState.value.lastHeartbeatAckAtMs > 0 }
    }

    @Test
    fun aLostDesktopIsRetriedWithNoticesAndRediscoveredWhenTheNetworkReturns() {
        val vm = connected()
        // The loss comes after pairing, so it is retried rather than failed. Attempt 3 begins
        // after the 500, 1000 and 2000 ms delays.
        desktop.close()
        waitFor { vm.uiState.value.reconnectAttempt == 3 }
        assertEquals(ConnectionState.RECONNECTING, vm.uiState.value.connectionState)
        assertTrue(vm.uiState.value.reconnectReason.isNotBlank())
        // Each notice replaces the last under one id, so the check searches the active ones for
        // attempt 3's title.
        waitFor { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Reconnecting to desktop (attempt 3)" } }

        desktop = DesktopStandIn(outputDir = folder.newFolder()).start()
        val network = ShadowNetwork.newInstance(1)
        // Calling every registered network callback's onAvailable stands for the network coming
        // back.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { vm.uiState.value.connectionState == ConnectionState.ACTIVE }
        assertEquals("wss://127.0.0.1:${desktop.port}", vm.uiState.value.serverUrl)
        assertEquals("网络恢复后重新发现：Desktop stand-in", vm.uiState.value.infoMessage)
        // The successful pairing reset the attempt counter.
        assertEquals(0, vm.uiState.value.reconnectAttempt)
    }

}
