/*
 * Lists the selectable app languages. Each carries a persisted key, a language tag for AppCompat,
 * a label resource and an optional native-script name. The companion maps stored strings and
 * locales back to entries.
 */
package ai.zalberia.app.core.locale

import ai.zalberia.app.R
import androidx.annotation.StringRes
import androidx.core.os.LocaleListCompat
import java.util.Locale

enum class AppLanguage(
    val storageValue: String,
    val languageTag: String?,
    @StringRes val labelRes: Int,
    val autonym: String? = null,
) {
    SYSTEM(
        storageValue = "system",
        languageTag = null,
        labelRes = R.string.language_option_system,
    ),
    ZH_HANS(
        storageValue = "zhHans",
        languageTag = "zh-Hans",
        labelRes = R.string.language_option_zh_hans,
        autonym = "简体中文",
    ),
    EN(
        storageValue = "en",
        languageTag = "en",
        labelRes = R.string.language_option_en,
        autonym = "English",
    ),
    JA(
        storageValue = "ja",
        languageTag = "ja",
        labelRes = R.string.language_option_ja,
        autonym = "日本語",
    ),
    ES(
        storageValue = "es",
        languageTag = "es",
        labelRes = R.string.language_option_es,
        autonym = "Español",
    );

    companion object {
        /**
         * An unknown or null stored value resolves to SYSTEM.
         */
        fun fromStorage(value: String?): AppLanguage {
            return values().firstOrNull { it.storageValue == value } ?: SYSTEM
        }

        fun fromLocaleListCompat(locales: LocaleListCompat): AppLanguage {
            if (locales.isEmpty) return SYSTEM
            // Only the first locale counts, and a null first entry also gives SYSTEM.
            return fromLocale(locales[0] ?: return SYSTEM)
        }

        fun fromLocale(locale: Locale): AppLanguage {
            // Matching uses only the language subtag, so zh-TW maps to ZH_HANS. Unlisted languages
            // map to EN, never to SYSTEM.
            return when (locale.language.lowercase(Locale.US)) {
                "zh" -> ZH_HANS
                "en" -> EN
                "ja" -> JA
                "es" -> ES
                else -> EN
            }
        }

        fun resolveSystemLanguage(): AppLanguage {
            return fromLocale(Locale.getDefault())
        }
    }

    fun toLocaleListCompat(): LocaleListCompat {
        val tag = languageTag
        // SYSTEM has no tag, so it yields an empty list, which AppCompat treats as following the
        // system locale.
        return if (tag.isNullOrBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(tag)
        }
    }

    val summaryLanguageCode: String
        get() = when (this) {
            ZH_HANS -> "zh-CN"
            EN -> "en-US"
            JA -> "ja-JP"
            ES -> "es-ES"
            // This recursion ends after one step because fromLocale never returns SYSTEM.
            SYSTEM -> resolveSystemLanguage().summaryLanguageCode
        }
}
