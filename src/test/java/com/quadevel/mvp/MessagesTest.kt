/*
 * Checks how the app translates its runtime messages and picks a language. With English chosen,
 * Chinese status messages become English, and messages that carry a value (a device name, a count
 * or an error code) keep that value in the English text. Chinese mode, blank text and unrecognised
 * messages come back unchanged. Language codes resolve to EN or ZH regardless of case, and a
 * missing or unknown code follows the device locale.
 */
package com.quadevel.mvp

import com.quadevel.mvp.i18n.AppI18n
import com.quadevel.mvp.i18n.AppLanguage
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class MessagesTest : AppTest() {
    @Test
    fun theAppsMessagesReadInEnglishWhenEnglishIsChosen() {
        val vm = startedAlone()
        vm.onLanguageChanged(AppLanguage.EN)
        vm.exitConnection()
        val state = vm.uiState.value
        assertEquals("Disconnected.", AppI18n.translateRuntimeMessage(state.language, state.infoMessage))
        assertEquals("English", AppI18n.text(state.language, "中文", "English"))
    }

    @Test
    fun patternsCarryTheirValuesAndChineseBlankOrUnknownPassThrough() {
        // The full-width parentheses form matches and is translated with 2/10 carried over, but
        // the same message with ASCII parentheses does not match and passes through untouched, as
        // does the blank string.
        val english = mapOf(
            "已发现 Desk 1" to "Discovered Desk 1",
            "网络恢复后重新发现：Desk" to "Rediscovered after network recovery: Desk",
            "发送失败：BUSY" to "Send failed: BUSY",
            "图片发送失败：X" to "Image send failed: X",
            "已加入 3 张，超出上限的 2 张未加入。" to "Added 3 image(s). 2 exceeded limit and were skipped.",
            "图片已加入待发送（2/10）" to "Image queued for sending (2/10).",
            "图片已加入待发送(2/10)" to "图片已加入待发送(2/10)",
            "  " to "  "
        )
        english.forEach { (message, expected) -> assertEquals(expected, AppI18n.translateRuntimeMessage(AppLanguage.EN, message)) }
        assertEquals("已断开连接", AppI18n.translateRuntimeMessage(AppLanguage.ZH, "已断开连接"))
        assertEquals("中文", AppI18n.text(AppLanguage.ZH, "中文", "English"))
    }

    @Test
    fun languageCodesIgnoreCaseAndOthersFollowTheDevice() {
        assertEquals(listOf(AppLanguage.EN, AppLanguage.ZH), listOf("EN", "zh").map(AppLanguage::fromCode))
        val before = Locale.getDefault()
        try {
            // Under the zh_TW default locale, both null and the unsupported code fr give ZH; under
            // a German locale, null gives EN.
            Locale.setDefault(Locale.TRADITIONAL_CHINESE)
            assertEquals(listOf(AppLanguage.ZH, AppLanguage.ZH), listOf(null, "fr").map(AppLanguage::fromCode))
            Locale.setDefault(Locale.GERMANY)
            assertEquals(AppLanguage.EN, AppLanguage.fromCode(null))
        } finally {
            // Locale.setDefault is JVM-wide, so the old locale is restored even if an assertion
            // fails, keeping later tests in the same JVM unaffected.
            Locale.setDefault(before)
        }
    }
}
