/*
 * Keeps the user's chosen theme mode in private shared preferences. It turns that mode into an
 * Android style resource and a matching color palette. `mode` reads the stored name and falls back
 * to LIGHT when no name is stored or the name matches no `AppThemeMode` constant. `setMode` writes
 * the name. `styleRes` and `palette` each call `mode` again, so both follow the latest saved
 * choice and agree with each other. The three palettes are built once, when the object is first
 * used, and are shared by every caller.
 */
package com.alrerio.vpn

import android.content.Context
import android.graphics.Color

object AppAppearance {
    private const val PREFS = "alrerio_appearance"
    private const val KEY = "theme_mode"

    /**
     * `valueOf` throws for an unknown name, for example one left behind by a removed mode;
     * `runCatching` turns that into LIGHT. The elvis covers a null result from `getString`.
     */
    fun mode(context: Context): AppThemeMode = runCatching {
        AppThemeMode.valueOf(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, AppThemeMode.LIGHT.name) ?: AppThemeMode.LIGHT.name
        )
    }.getOrDefault(AppThemeMode.LIGHT)

    /**
     * `apply` writes to disk in the background. `SharedPreferences` updates its in-memory copy at
     * once, so a following `mode` call in the same process already sees the new value.
     */
    fun setMode(context: Context, mode: AppThemeMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode.name).apply()
    }

    /**
     * The `when` has no else branch, so it must cover every `AppThemeMode` constant. Adding a mode
     * therefore needs a branch here and one in `palette`.
     */
    fun styleRes(context: Context): Int = when (mode(context)) {
        AppThemeMode.LIGHT -> R.style.AppTheme
        AppThemeMode.DARK -> R.style.AppThemeDark
        AppThemeMode.ALRERIO_GREEN -> R.style.AppThemeAlreRioGreen
    }

    /**
     * Returns one of the three shared instances, not a fresh palette, so repeated calls for the
     * same mode give the same object.
     */
    fun palette(context: Context): AppPalette = when (mode(context)) {
        AppThemeMode.LIGHT -> light
        AppThemeMode.DARK -> dark
        AppThemeMode.ALRERIO_GREEN -> green
    }

    /**
     * `parseColor` throws on a malformed string, so one bad literal in any palette makes the
     * object fail to initialize. The `slow` value is the same in all three palettes.
     */
    private val light = AppPalette(
        background = Color.parseColor("#F7F9F8"), surface = Color.WHITE,
        surfaceMuted = Color.parseColor("#F0F3F2"), text = Color.parseColor("#1E2528"),
        textMuted = Color.parseColor("#687377"), accent = Color.parseColor("#138A62"),
        accentSoft = Color.parseColor("#E1F5ED"), border = Color.parseColor("#DEE4E2"),
        delete = Color.parseColor("#BE3F3F"), online = Color.parseColor("#8BCC3D"),
        offline = Color.parseColor("#DE3F38"), slow = Color.parseColor("#E0A926"),
        checking = Color.parseColor("#AEB8BC"), protocolBackground = Color.parseColor("#EFE6FF"),
        protocolText = Color.parseColor("#5A2A9A"), transportBackground = Color.parseColor("#E2F5DF"),
        transportText = Color.parseColor("#247221"), securityBackground = Color.parseColor("#E0EEFF"),
        securityText = Color.parseColor("#115DAE"), switchUncheckedThumb = Color.parseColor("#808080"),
        switchUncheckedTrack = Color.parseColor("#D3D3D3"), switchCheckedTrack = Color.parseColor("#9BD4C1"),
        deleteSoft = Color.parseColor("#FFE7E7")
    )

    private val dark = AppPalette(
        background = Color.parseColor("#151918"), surface = Color.parseColor("#1D2321"),
        surfaceMuted = Color.parseColor("#252C29"), text = Color.parseColor("#F2F5F4"),
        textMuted = Color.parseColor("#9FAAA6"), accent = Color.parseColor("#16B886"),
        accentSoft = Color.parseColor("#173C31"), border = Color.parseColor("#313A36"),
        delete = Color.parseColor("#FF6B6B"), online = Color.parseColor("#66E06F"),
        offline = Color.parseColor("#FF6B63"), slow = Color.parseColor("#E0A926"),
        checking = Color.parseColor("#6F7B76"), protocolBackground = Color.parseColor("#30243B"),
        protocolText = Color.parseColor("#D6A8FF"), transportBackground = Color.parseColor("#1E3B2B"),
        transportText = Color.parseColor("#77E69A"), securityBackground = Color.parseColor("#1E3040"),
        securityText = Color.parseColor("#8FC8FF"), switchUncheckedThumb = Color.parseColor("#77827D"),
        switchUncheckedTrack = Color.parseColor("#3C4642"), switchCheckedTrack = Color.parseColor("#286B55"),
        deleteSoft = Color.parseColor("#472626"))

    /**
     * `delete` and `offline` use the same value in this palette.
     */
    private val green = AppPalette(
        background = Color.parseColor("#0D1713"), surface = Color.parseColor("#13231C"),
        surfaceMuted = Color.parseColor("#193027"), text = Color.parseColor("#F1F7F4"),
        textMuted = Color.parseColor("#9CB5AA"), accent = Color.parseColor("#20D995"),
        accentSoft = Color.parseColor("#164C38"), border = Color.parseColor("#27483A"),
        delete = Color.parseColor("#FF625F"), online = Color.parseColor("#37E269"),
        offline = Color.parseColor("#FF625F"), slow = Color.parseColor("#E0A926"),
        checking = Color.parseColor("#61776D"), protocolBackground = Color.parseColor("#32233E"),
        protocolText = Color.parseColor("#D7A9FF"), transportBackground = Color.parseColor("#173D29"),
        transportText = Color.parseColor("#70E99B"), securityBackground = Color.parseColor("#173449"),
        securityText = Color.parseColor("#83C8FF"), switchUncheckedThumb = Color.parseColor("#71867C"),
        switchUncheckedTrack = Color.parseColor("#294238"), switchCheckedTrack = Color.parseColor("#27765A"),
        deleteSoft = Color.parseColor("#472321"))
}
