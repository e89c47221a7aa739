/*
 * Chooses between Chinese and English UI text and turns Chinese runtime status messages into
 * English when English is selected. text picks one of two caller-supplied literals.
 * translateRuntimeMessage first looks up a fixed table of whole messages. It then tries a series
 * of regex templates for messages that carry a variable tail or counts. If nothing matches, it
 * returns the input unchanged. No state is kept: the table and the patterns are rebuilt on every
 * call.
 */
package com.quadevel.mvp.i18n

object AppI18n {
    /**
     * Every value other than ZH, which here means EN, gets the en argument.
     */
    fun text(language: AppLanguage, zh: String, en: String): String {
        return if (language == AppLanguage.ZH) zh else en
    }

    fun translateRuntimeMessage(language: AppLanguage, value: String): String {
        // Under ZH the input comes back unchanged, and so does blank input, so only non-blank text
        // under EN reaches the lookups.
        if (language == AppLanguage.ZH || value.isBlank()) return value

        // Keys must match the whole message exactly, including the final punctuation; a message
        // that differs by one character falls through to the patterns below.
        val exact = mapOf(
            "请输入配对码。" to "Please enter the pairing code.",
            "正在局域网中发现电脑..." to "Discovering desktop in local network...",
            "未发现可用电脑，请确认在同一局域网并检查配对码。可在高级设置中手动填写地址。" to
                "No desktop found. Please ensure both devices are on the same LAN and verify the pairing code. You can also enter server URL manually in Settings.",
            "自动发现失败，改用手动地址连接。" to "Auto discovery failed. Switching to manual server URL.",
            "尚未连接电脑。" to "Desktop is not connected yet.",
            "当前设备处于待命状态，暂不可发送。" to "This device is standby and cannot send now.",
            "图片发送中，暂不可添加。" to "Image is being sent. Please wait before adding more.",
            "最多可添加 10 张图片。" to "Up to 10 images can be added.",
            "已移除待发图片" to "Pending image removed.",
            "已取消图片发送" to "Image sending cancelled.",
            "已回填历史内容" to "History content restored.",
            "已断开连接" to "Disconnected.",
            "当前设备处于待命状态，请等待主控设备断开或在电脑端切换。" to
                "This device is standby. Wait for active device to disconnect or switch it on desktop.",
            "已发送文字，继续发送剩余内容..." to "Text sent. Sending remaining items...",
            "已发送" to "Sent.",
            "图片已粘贴到电脑。" to "Image pasted to desktop clipboard.",
            "图片已通过文件附件方式发送。" to "Image was sent as file attachment fallback.",
            "图片已发送。" to "Image sent.",
            "已发送图片，继续发送剩余内容..." to "Image sent. Sending remaining items...",
            "当前设备处于待命状态，暂不可发送图片。" to "This device is standby and cannot send images now.",
            "图片超过 10MB，请换一张或裁剪后重试。" to "Image exceeds 10MB. Please choose another or resize and retry.",
            "图片解析失败，请重试。" to "Image decode failed. Please retry.",
            "写入图片剪贴板失败。" to "Failed to write image to clipboard.",
            "目标窗口不支持图片粘贴或粘贴被拦截。" to
                "Target window does not support image paste or paste was blocked.",
            "图片降级为文件附件发送失败。" to "Failed to send image via file-attachment fallback.",
            "正在处理图片..." to "Processing image...",
            "图片处理失败或超过 10MB。" to "Image processing failed or image exceeds 10MB.",
            "正在发送图片..." to "Sending image...",
            "未授予相机权限，已切换到相册。" to "Camera permission denied. Switched to gallery.",
            "拍照不可用，已切换到相册。" to "Camera is unavailable. Switched to gallery.",
            "拍照和相册都不可用，请稍后重试。" to "Both camera and gallery are unavailable. Please retry later.",
            "已取消拍照。" to "Camera action cancelled.",
            "拍照未生成可用图片，已切换到相册。" to "No usable photo captured. Switched to gallery."
        )
        // An exact match wins before any pattern is tried.
        exact[value]?.let { return it }

        // The pattern needs at least one whitespace after the prefix, and the captured name is
        // kept verbatim: "已发现 Desk-1" becomes "Discovered Desk-1".
        Regex("^已发现\\s+(.+)$").find(value)?.let { match ->
            return "Discovered ${match.groupValues[1]}"
        }
        Regex("^网络恢复后重新发现：(.+)$").find(value)?.let { match ->
            return "Rediscovered after network recovery: ${match.groupValues[1]}"
        }
        // The reason after the full-width colon is inserted untranslated, so the result can mix
        // English and Chinese.
        Regex("^发送失败：(.+)$").find(value)?.let { match ->
            return "Send failed: ${match.groupValues[1]}"
        }
        Regex("^图片发送失败：(.+)$").find(value)?.let { match ->
            return "Image send failed: ${match.groupValues[1]}"
        }
        // For example, "已加入 3 张，超出上限的 2 张未加入。" becomes "Added 3 image(s). 2 exceeded limit and
        // were skipped."
        Regex("^已加入\\s+(\\d+)\\s+张，超出上限的\\s+(\\d+)\\s+张未加入。$").find(value)?.let { match ->
            val added = match.groupValues[1]
            val skipped = match.groupValues[2]
            return "Added $added image(s). $skipped exceeded limit and were skipped."
        }
        // The parentheses are full-width, so "图片已加入待发送（2/10）" becomes "Image queued for sending
        // (2/10)."
        Regex("^图片已加入待发送（(\\d+)/(\\d+)）$").find(value)?.let { match ->
            val current = match.groupValues[1]
            val total = match.groupValues[2]
            return "Image queued for sending ($current/$total)."
        }

        // A message matched by neither the table nor any pattern stays in Chinese.
        return value
    }
}
