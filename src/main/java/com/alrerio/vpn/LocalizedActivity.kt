/*
 * Base activity that applies the saved theme and locale, and recreates itself on resume if either
 * setting has since changed.
 */
package com.alrerio.vpn

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle

open class LocalizedActivity : Activity() {
    private var attachedLanguage: String = ""
    private var attachedTheme: AppThemeMode = AppThemeMode.LIGHT

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before setTheme so that onResume can compare it with the current mode.
        attachedTheme = AppAppearance.mode(this)
        setTheme(AppAppearance.styleRes(this))
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context) {
        attachedLanguage = AppLocaleManager.selectedLanguage(newBase)
        super.attachBaseContext(AppLocaleManager.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        if (attachedTheme != AppAppearance.mode(this)) {
            recreate()
            return
        }
        // On Android 13 and later this language comparison is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && attachedLanguage != AppLocaleManager.selectedLanguage(this)) {
            recreate()
        }
    }
}
