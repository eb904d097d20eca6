/*
 * Builds and shows a themed two-button dialog entirely in code, with a bold title, a muted message
 * and full-width buttons. show reads the current palette from AppAppearance, lays out a rounded
 * card and hands each button to showAction. showAction closes the dialog before running the
 * caller's callback. The window is made transparent and sized after show() so that the card's own
 * shape and width are what appear.
 */
package com.alrerio.vpn

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object BrandedDialog {
    fun show(
        activity: LocalizedActivity,
        title: String,
        message: String,
        positive: String,
        negative: String,
        onPositive: () -> Unit,
        onNegative: () -> Unit = {}
    ): Dialog {
        val palette = AppAppearance.palette(activity)
        // Converts dp to pixels by multiplying by screen density and truncating, e.g. 20 at
        // density 2.75 gives 55.
        fun Int.dp() = (this * activity.resources.displayMetrics.density).toInt()

        val dialog = Dialog(activity)
        // Drops the default title bar so only the custom title view is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 20.dp(), 20.dp(), 20.dp())
            // With the window background cleared below, this drawable is the visible card: surface
            // fill, 18dp corners and a 1dp border.
            background = GradientDrawable().apply {
                setColor(palette.surface)
                cornerRadius = 18.dp().toFloat()
                setStroke(1.dp(), palette.border)
            }
        }

        root.addView(TextView(activity).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(palette.text)
        })
        root.addView(TextView(activity).apply {
            text = message
            textSize = 15f
            setTextColor(palette.textMuted)
            setPadding(0, 12.dp(), 0, 10.dp())
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // The primary action is stacked first and drawn filled; the negative one follows 8dp below
        // it.
        root.addView(showAction(activity, { it.dp() }, palette, dialog, positive, true, onPositive), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 12.dp() })

        root.addView(showAction(activity, { it.dp() }, palette, dialog, negative, false, onNegative), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 8.dp() })

        dialog.setContentView(root)
        // A transparent window lets the card's rounded corners show instead of the default window
        // frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.setCancelable(true)
        dialog.show()
        // Width is the screen width minus 40dp, but never under 280dp, e.g. a 360dp screen gives
        // 320dp.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels - 40.dp()).coerceAtLeast(280.dp()),
            WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    /**
     * Primary buttons are filled with the accent colour; secondary ones use the surface colour
     * with an accent outline and accent text.
     */
    private fun showAction(
        activity: LocalizedActivity,
        dp: (Int) -> Int,
        palette: AppPalette,
        dialog: Dialog,
        label: String,
        primary: Boolean,
        onClick: () -> Unit
    ): Button = Button(activity).apply {
        text = label
        isAllCaps = false
        minHeight = dp(52)
        setPadding(dp(12), dp(9), dp(12), dp(9))
        // Clearing the theme tint and press animator keeps the GradientDrawable and the flat look
        // from being overridden.
        backgroundTintList = null
        stateListAnimator = null
        background = GradientDrawable().apply {
            setColor(if (primary) palette.accent else palette.surface)
            setStroke(dp(1), palette.accent)
            cornerRadius = dp(12).toFloat()
        }
        setTextColor(if (primary) {
            // Primary text is white in light mode and a fixed colour in the other modes.
            if (AppAppearance.mode(activity) == AppThemeMode.LIGHT) Color.WHITE else Color.parseColor("#073C2B")
        } else palette.accent)
        elevation = 0f
        // Dismissing first means the callback runs with the dialog already closed, for instance if
        // it opens another dialog.
        setOnClickListener {
            dialog.dismiss()
            onClick()
        }
    }
}
