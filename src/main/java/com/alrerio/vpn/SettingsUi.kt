/*
 * Builds settings screens in code from the app palette. show assembles a header bar with a back
 * button and title, a one-pixel border line and a scrolling body, then hands that body to a
 * content callback. Inside the callback, caption, card, row, switchRow and divider produce the
 * pieces the caller adds to the body or to cards. dp converts every size to pixels, and all colors
 * come from a palette read once when the instance is created.
 */
package com.alrerio.vpn

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

internal class SettingsUi(val activity: LocalizedActivity) {
    /**
     * These are vals, so the colors stay fixed for this instance's lifetime even if the appearance
     * changes later.
     */
    val palette = AppAppearance.palette(activity)
    val textColor = palette.text
    val muted = palette.textMuted
    val accent = palette.accent
    val border = palette.border

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 16 at density 2.625
     * gives 42.0, so 42 px, and 1 gives 2.625, so 2 px.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    fun label(
        value: String,
        textSize: Int = 16,
        bold: Boolean = false,
        color: Int = textColor
    ): TextView = TextView(activity).apply {
        text = value
        this.textSize = textSize.toFloat()
        setTextColor(color)
        // Passing the current typeface keeps its font family and switches only the style.
        setTypeface(typeface, if (bold) Typeface.BOLD else Typeface.NORMAL)
        // Drops the extra ascent and descent padding so stacked title and subtitle labels sit
        // close together.
        includeFontPadding = false
    }

    /**
     * Builds a rounded rectangle with a 1dp stroke in the border color. radius is in dp.
     */
    fun cardBackground(fill: Int = palette.surface, radius: Int = 12) = GradientDrawable().apply {
        setColor(fill)
        setStroke(dp(1), border)
        cornerRadius = dp(radius).toFloat()
    }

    fun card(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = cardBackground()
        // Clips child views, such as row backgrounds and dividers, to the rounded outline of the
        // background.
        clipToOutline = true
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, both here and throughout.
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /**
     * title is a string resource id, and content receives the scrolling body layout.
     */
    fun show(title: Int, content: (LinearLayout) -> Unit) {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.background)
        }
        root.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), 0, dp(16), 0)
                setBackgroundColor(palette.surface)
                addView(
                    ImageButton(activity).apply {
                        setImageResource(R.drawable.ic_back)
                        setColorFilter(textColor)
                        // A transparent background removes the default button frame and leaves
                        // only the tinted icon.
                        setBackgroundColor(0)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setPadding(dp(12), dp(12), dp(12), dp(12))
                        contentDescription = activity.getString(R.string.back)
                        setOnClickListener { activity.finish() }
                    },
                    LinearLayout.LayoutParams(dp(48), dp(48))
                )
                addView(
                    label(activity.getString(title), 22, true),
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }
                )
            },
            LinearLayout.LayoutParams(-1, dp(64))
        )
        // Draws a 1dp border line between the 64dp header and the scrolling area.
        root.addView(View(activity).apply { setBackgroundColor(border) }, LinearLayout.LayoutParams(-1, dp(1)))
        // Stretches the body to the full viewport height when the content is shorter than the
        // screen.
        val scroll = ScrollView(activity).apply { isFillViewport = true }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(24))
            // content gets the body, so its addView calls land in the scrolling body.
            content(this)
        }
        scroll.addView(body)
        // A height of 0 with weight 1 gives the scroll view all the height left below the header
        // and the line.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        activity.setContentView(root)
        applyTransparentStatusBarInset(activity, root)
    }

    fun caption(body: LinearLayout, title: Int) {
        body.addView(
            label(activity.getString(title).uppercase(activity.resources.configuration.locales[0]), 12, color = palette.textMuted).apply {
                setPadding(dp(4), 0, 0, 0)
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(20)
                bottomMargin = dp(8)
            }
        )
    }

    /**
     * The default inset of 60 equals row padding 16 plus icon frame 28 plus text margin 16. This
     * lines the divider up with the text column of a row.
     */
    fun divider(card: LinearLayout, inset: Int = 60) {
        card.addView(
            View(activity).apply { setBackgroundColor(palette.border) },
            LinearLayout.LayoutParams(-1, dp(1)).apply { marginStart = dp(inset) }
        )
    }

    /**
     * Unlike switchRow, this takes the title and subtitle as strings, and the whole row is the
     * click target.
     */
    fun row(
        icon: Int,
        title: String,
        subtitle: String,
        height: Int = 68,
        action: () -> Unit
    ): View = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
        layoutParams = LinearLayout.LayoutParams(-1, dp(height))
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
        addView(
            FrameLayout(activity).apply {
                addView(
                    ImageView(activity).apply {
                        setImageResource(icon)
                        setColorFilter(accent)
                    },
                    FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)
                )
            },
            LinearLayout.LayoutParams(dp(28), dp(28))
        )
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 16, true))
                addView(label(subtitle, 13, color = muted).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = dp(16)
                marginEnd = dp(8)
            }
        )
        addView(
            ImageView(activity).apply {
                setImageResource(R.drawable.ic_chevron_right)
                setColorFilter(palette.textMuted)
            },
            LinearLayout.LayoutParams(dp(18), dp(18))
        )
    }

    /**
     * Takes string resource ids. Only the switch reacts to touches, because the 72dp row sets no
     * click listener.
     */
    fun switchRow(title: Int, subtitle: Int, checked: Boolean, change: (Boolean) -> Unit): View =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
            layoutParams = LinearLayout.LayoutParams(-1, dp(72))
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(activity.getString(title), 16, true))
                    addView(
                        label(activity.getString(subtitle), 13, color = muted),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) }
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            addView(
                Switch(activity).apply {
                    // Uses the title as the accessibility label, since the switch has no text of
                    // its own.
                    contentDescription = activity.getString(title)
                    isChecked = checked
                    // State lists match in order. The checked set comes first and the empty set
                    // matches every other state, so swapping them would always pick the second
                    // color.
                    thumbTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(accent, palette.switchUncheckedThumb)
                    )
                    trackTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(palette.switchCheckedTrack, palette.switchUncheckedTrack)
                    )
                    // The listener is attached after isChecked is set, so the initial value does
                    // not trigger change.
                    setOnCheckedChangeListener { _, isChecked -> change(isChecked) }
                },
                LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }
            )
        }
}
