/*
 * Adds the status bar height to a view's top padding, recomputed each time window insets are
 * dispatched. The original padding is captured once, so repeated dispatches never stack the inset.
 */
package com.alrerio.vpn

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets

internal fun applyTransparentStatusBarInset(activity: Activity, content: View) {
    // Read before the listener is installed so each dispatch starts from the original padding, not
    // the last result.
    val baseLeft = content.paddingLeft
    val baseTop = content.paddingTop
    val baseRight = content.paddingRight
    val baseBottom = content.paddingBottom

    content.setOnApplyWindowInsetsListener { view, insets ->
        val statusTop = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.statusBars()).top
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsetTop
        }
        // The status bar inset is skipped only when the bar is opaque, the layout is
        // not fullscreen and the system does not enforce edge-to-edge drawing.
        @Suppress("DEPRECATION")
        val keepCompatibilityColorInset =
            (activity.window.statusBarColor ushr 24) != 0 &&
                (activity.window.decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0
        // For example, a base top of 8px with a 24px status bar gives 32px; in the skipped case
        // the padding stays 8px.
        val appliedTopInset =
            if (keepCompatibilityColorInset && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                0
            } else {
                statusTop
            }
        view.setPadding(baseLeft, baseTop + appliedTopInset, baseRight, baseBottom)
        // The insets are passed on unconsumed.
        insets
    }
    // Forces a dispatch so the padding is applied even if insets were delivered earlier.
    content.requestApplyInsets()
}
