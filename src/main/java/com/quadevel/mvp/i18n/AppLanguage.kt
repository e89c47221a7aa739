/*
 * Maps a stored language code to a language and falls back to the device locale when the code is
 * missing or unknown.
 */
package com.quadevel.mvp.i18n

import java.util.Locale

enum class AppLanguage(val code: String) {
    ZH("zh"),
    EN("en");

    companion object {
        fun fromCode(raw: String?): AppLanguage {
            // Matching ignores case; null or codes such as "fr" use the locale.
            return when (raw?.lowercase(Locale.ROOT)) {
                EN.code -> EN
                ZH.code -> ZH
                else -> detectSystemLanguage()
            }
        }

        fun detectSystemLanguage(): AppLanguage {
            return if (Locale.getDefault().language.lowercase(Locale.ROOT).startsWith("zh")) ZH else EN
        }
    }
}
