/*
 * Holds one full set of Int color values for a theme, covering backgrounds, text, accents, status
 * states, protocol, transport and security labels, switches and delete actions, so views can read
 * colors from one object.
 */
package com.alrerio.vpn

data class AppPalette(
    val background: Int,
    val surface: Int,
    val surfaceMuted: Int,
    val text: Int,
    val textMuted: Int,
    val accent: Int,
    val accentSoft: Int,
    val border: Int,
    val delete: Int,
    val online: Int,
    val offline: Int,
    val slow: Int,
    val checking: Int,
    val protocolBackground: Int,
    val protocolText: Int,
    val transportBackground: Int,
    val transportText: Int,
    val securityBackground: Int,
    val securityText: Int,
    val switchUncheckedThumb: Int,
    val switchUncheckedTrack: Int,
    val switchCheckedTrack: Int,
    val deleteSoft: Int,
)
