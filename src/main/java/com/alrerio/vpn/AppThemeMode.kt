/*
 * Lists the three theme modes the app can choose between.
 */
package com.alrerio.vpn

enum class AppThemeMode {
    LIGHT,
    DARK,
    ALRERIO_GREEN,
}
