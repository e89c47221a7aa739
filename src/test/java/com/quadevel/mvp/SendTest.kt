/*
 * Checks the path from the view model's send calls to the desktop's received list. A successful
 * text send arrives intact and clears the input and composition. A send without a connection, or
 * from a device demoted to standby, keeps the text and shows an error. Auto-enter sends the text
 * and then an Enter. A clipboard copy made while connected reaches the desktop as a clipboard
 * record.
 */
package com.quadevel.mvp

import android.content.ClipData
import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test

class SendTest : AppTest() {
    @Test
    fun sentTextReachesTheDesktopAndClearsTheInput() {
        val vm = connected()
        vm.onInputChanged("hello desktop")
        vm.submitText()
        vm.idle()
        assertEquals(listOf("hello desktop"), desktop.received)
        // After the send, the input and compositionOrder are both empty and the info message reads
        // 已发送.
        assertEquals(listOf("", emptyList<String>(), "已发送"), vm.uiState.value.let { listOf(it.inputText, it.compositionOrder, it.infoMessage) })
    }

    @Test
    fun sendIsRefusedWhenNotConnectedAndShowsTheDesktopsRefusal() {
        val vm = startedAlone()
        vm.onInputChanged("refused")
        vm.submitContent()
        assertEquals("尚未连接电脑。", vm.uiState.value.errorMessage)

        vm.onPairCodeChanged("123456")
        vm.connectOrDisconnect()
        // Polling for canSend makes sure pairing has finished before the standby case is set up.
        waitFor { vm.uiState.value.canSend }
        // The same device id paired again elsewhere takes this connection's slot on the desktop.
        otherDevice(vm.uiState.value.stableDeviceId)
        vm.submitContent()
        vm.idle()
        // The desktop's refusal shows as the standby error, while the unsent text stays in the
        // input and nothing is recorded on the desktop.
        assertEquals("当前设备处于待命状态，请等待主控设备断开或在电脑端切换。", vm.uiState.value.errorMessage)
        assertEquals("refused", vm.uiState.value.inputText)
        assertEquals(emptyList<String>(), desktop.received)
    }

    @Test
    fun sendWithEnterTypesTheTextThenEnter() {
        val vm = connected()
        vm.onInputChanged("run this")
        vm.submitContentAutoEnter()
        vm.idle()
        // The Enter is recorded as its own entry after the text, so the order of the two entries
        // is part of the check.
        assertEquals(listOf("run this", "[Enter]"), desktop.received)
        assertEquals("已自动回车执行", vm.uiState.value.infoMessage)
    }

    @Test
    fun textCopiedWhileConnectedReachesTheDesktopWithItsHash() {
        connected()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "copied 文字"))
        // The entry appears only once the desktop has checked the text against its SHA-256, so
        // finding it shows that text and hash arrived together.
        waitFor { desktop.received == listOf("clipboard: copied 文字") }
    }
}
