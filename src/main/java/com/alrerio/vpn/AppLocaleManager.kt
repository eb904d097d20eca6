/*
 * Keeps the user's chosen app language, either "en", "ru" or "" to follow the system. On API 33
 * and up the choice lives in the system LocaleManager; below that it lives in a private
 * SharedPreferences entry. selectedLanguage reads it, setLanguage writes it, and wrap applies it
 * to a Context only on older APIs, where the system does not.
 */
package com.alrerio.vpn

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object AppLocaleManager {
    private const val PREFS = "app_language"
    private const val KEY = "language"

    fun selectedLanguage(context: Context): String {
        return if (Build.VERSION.SDK_INT >= 33) {
            val tags = context.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()
            // Only the first supported tag counts; anything else means "follow the system".
            tags.substringBefore(',').takeIf { it == "en" || it == "ru" }.orEmpty()
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        }
    }

    fun setLanguage(context: Context, tag: String) {
        // Any tag other than "", "en" or "ru" throws IllegalArgumentException before anything is
        // stored.
        require(tag in listOf("", "en", "ru"))
        if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            // An empty tag removes the key, so a later read falls back to the "" default.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .apply { if (tag.isEmpty()) remove(KEY) else putString(KEY, tag) }
                .apply()
        }
    }

    fun wrap(context: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return context
        val tag = selectedLanguage(context)
        val config = Configuration(context.resources.configuration)
        // With no choice, the device's locales replace whatever the copied configuration held,
        // undoing an earlier override.
        if (tag.isEmpty()) config.setLocales(Resources.getSystem().configuration.locales)
        else config.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(config)
    }
}
