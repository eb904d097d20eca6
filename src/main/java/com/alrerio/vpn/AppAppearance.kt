package com.alrerio.vpn

import android.content.Context
import android.graphics.Color

object AppAppearance {
    private const val PREFS = "alrerio_appearance"
    private const val KEY = "theme_mode"

    /**
     * An unknown or renamed stored name makes valueOf throw, and runCatching turns that into
     * LIGHT. A missing key also gives LIGHT.
     */
    fun mode(context: Context): AppThemeMode = runCatching {
        AppThemeMode.valueOf(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, AppThemeMode.LIGHT.name) ?: AppThemeMode.LIGHT.name
        )
    }.getOrDefault(AppThemeMode.LIGHT)

    /**
     * Only the enum name is stored, so renaming a constant resets users to LIGHT. apply() writes
     * to disk in the background, but a later mode() call already sees the new value.
     */
    fun setMode(context: Context, mode: AppThemeMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode.name).apply()
    }

    /**
     * This when must cover every AppThemeMode with no else branch, so a new mode will not compile
     * until it has a branch here and in palette().
     */
    fun styleRes(context: Context): Int = when (mode(context)) {
        AppThemeMode.LIGHT -> R.style.AppTheme
        AppThemeMode.DARK -> R.style.AppThemeDark
        AppThemeMode.ALRERIO_GREEN -> R.style.AppThemeAlreRioGreen
    }

    fun palette(context: Context): AppPalette = when (mode(context)) {
        AppThemeMode.LIGHT -> light
        AppThemeMode.DARK -> dark
        AppThemeMode.ALRERIO_GREEN -> green
    }

    /**
     * These palettes are parsed once, when the object is first used. A malformed hex string would
     * make parseColor throw and break every caller of this object.
     */
    private val light = AppPalette(
        background = Color.parseColor("#F7F9F8"), card = Color.WHITE,
        inactiveDot = Color.parseColor("#F0F3F2"), text = Color.parseColor("#1E2528"),
        muted = Color.parseColor("#687377"), accent = Color.parseColor("#138A62"),
        accentSoft = Color.parseColor("#E1F5ED"), divider = Color.parseColor("#DEE4E2"),
        red = Color.parseColor("#BE3F3F"), green = Color.parseColor("#8BCC3D"),
        timerRed = Color.parseColor("#DE3F38"), timerGreen = Color.parseColor("#E0A926"),
        inactive = Color.parseColor("#AEB8BC"), purpleSoft = Color.parseColor("#EFE6FF"),
        purpleText = Color.parseColor("#5A2A9A"), greenSoft = Color.parseColor("#E2F5DF"),
        greenText = Color.parseColor("#247221"), blueSoft = Color.parseColor("#E0EEFF"),
        blueText = Color.parseColor("#115DAE"), neutralText = Color.parseColor("#808080"),
        neutralSoft = Color.parseColor("#D3D3D3"), progressTrack = Color.parseColor("#9BD4C1"),
        redSoft = Color.parseColor("#FFE7E7")
    )

    private val dark = AppPalette(
        background = Color.parseColor("#151918"), card = Color.parseColor("#1D2321"),
        inactiveDot = Color.parseColor("#252C29"), text = Color.parseColor("#F2F5F4"),
        muted = Color.parseColor("#9FAAA6"), accent = Color.parseColor("#16B886"),
        accentSoft = Color.parseColor("#173C31"), divider = Color.parseColor("#313A36"),
        red = Color.parseColor("#FF6B6B"), green = Color.parseColor("#66E06F"),
        timerRed = Color.parseColor("#FF6B63"), timerGreen = Color.parseColor("#E0A926"),
        inactive = Color.parseColor("#6F7B76"), purpleSoft = Color.parseColor("#30243B"),
        purpleText = Color.parseColor("#D6A8FF"), greenSoft = Color.parseColor("#1E3B2B"),
        greenText = Color.parseColor("#77E69A"), blueSoft = Color.parseColor("#1E3040"),
        blueText = Color.parseColor("#8FC8FF"), neutralText = Color.parseColor("#77827D"),
        neutralSoft = Color.parseColor("#3C4642"), progressTrack = Color.parseColor("#286B55"),
        redSoft = Color.parseColor("#472626"))

    private val green = AppPalette(
        background = Color.parseColor("#0D1713"), card = Color.parseColor("#13231C"),
        inactiveDot = Color.parseColor("#193027"), text = Color.parseColor("#F1F7F4"),
        muted = Color.parseColor("#9CB5AA"), accent = Color.parseColor("#20D995"),
        accentSoft = Color.parseColor("#164C38"), divider = Color.parseColor("#27483A"),
        red = Color.parseColor("#FF625F"), green = Color.parseColor("#37E269"),
        timerRed = Color.parseColor("#FF625F"), timerGreen = Color.parseColor("#E0A926"),
        inactive = Color.parseColor("#61776D"), purpleSoft = Color.parseColor("#32233E"),
        purpleText = Color.parseColor("#D7A9FF"), greenSoft = Color.parseColor("#173D29"),
        greenText = Color.parseColor("#70E99B"), blueSoft = Color.parseColor("#173449"),
        blueText = Color.parseColor("#83C8FF"), neutralText = Color.parseColor("#71867C"),
        neutralSoft = Color.parseColor("#294238"), progressTrack = Color.parseColor("#27765A"),
        redSoft = Color.parseColor("#472321"))
}
