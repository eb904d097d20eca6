/*
 * Draws a circular power button with a green glowing active look and a grey idle look, and shrinks
 * it slightly while pressed. setActive stores the state, updates the accessibility text and
 * invalidates; onDraw then paints the glow, the body and the symbol in that order, so later layers
 * cover earlier ones. All three draw steps share one Paint, so each step resets it first.
 */
package com.alrerio.vpn

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

class NeonPowerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var active: Boolean = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBounds = RectF()

    init {
        isClickable = true
        isFocusable = true
        // A software layer is used because hardware-accelerated drawing does not support the
        // BlurMaskFilter applied to the glow.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        contentDescription = "Подключить VPN"
    }

    fun setActive(value: Boolean) {
        active = value
        // The spoken label follows the state, so it announces the action a tap would take.
        contentDescription = if (value) "Отключить VPN" else "Подключить VPN"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f
        // The dp(15) margin leaves room for the halo outside the body. For example, a 200x160 px
        // view at density 2 gives a radius of 80 - 30 = 50 px, with the halo at 58 px.
        val radius = min(width, height) / 2f - dp(15)

        drawGlow(canvas, cx, cy, radius)
        drawButtonBody(canvas, cx, cy, radius)
        drawPowerSymbol(canvas, cx, cy, radius)
    }

    private fun drawGlow(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // The outer halo is a blurred stroke, with a 12 dp blur when active and 4 dp when idle.
        paint.strokeWidth = dp(if (active) 3 else 2).toFloat()
        paint.color = if (active) COLOR_NEON else COLOR_OFF_EDGE
        paint.maskFilter = BlurMaskFilter(
            dp(if (active) 12 else 4).toFloat(),
            BlurMaskFilter.Blur.NORMAL
        )
        canvas.drawCircle(cx, cy, radius + dp(4), paint)

        // The mask is cleared so the second ring draws as a sharp core line over the blur.
        paint.maskFilter = null
        paint.strokeWidth = dp(if (active) 2 else 1).toFloat()
        paint.color = if (active) COLOR_NEON_CORE else COLOR_OFF_HIGHLIGHT
        canvas.drawCircle(cx, cy, radius + dp(3), paint)
    }

    private fun drawButtonBody(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        paint.shader = LinearGradient(
            cx,
            cy - radius,
            cx,
            cy + radius,
            intArrayOf(
                if (active) COLOR_ACTIVE_TOP else COLOR_OFF_TOP,
                if (active) COLOR_ACTIVE_BOTTOM else COLOR_OFF_BOTTOM
            ),
            null,
            Shader.TileMode.CLAMP
        )
        // The 5 dp downward shadow is cast only by the full body circle. It is cleared before the
        // inner layers so they add no shadow.
        paint.setShadowLayer(dp(5).toFloat(), 0f, dp(5).toFloat(), 0x55000000)
        canvas.drawCircle(cx, cy, radius, paint)
        paint.clearShadowLayer()

        paint.shader = RadialGradient(
            cx - radius * 0.34f,
            cy - radius * 0.40f,
            radius * 1.28f,
            intArrayOf(
                if (active) COLOR_ACTIVE_INNER_TOP else COLOR_OFF_INNER_TOP,
                if (active) COLOR_ACTIVE_INNER_BOTTOM else COLOR_OFF_INNER_BOTTOM
            ),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius - dp(7), paint)

        // The first and last colors match, so the sweep shows no seam where it wraps at the three
        // o'clock angle.
        paint.shader = SweepGradient(
            cx,
            cy,
            intArrayOf(
                if (active) COLOR_NEON_CORE else COLOR_OFF_HIGHLIGHT,
                Color.WHITE,
                if (active) COLOR_NEON else COLOR_OFF_EDGE,
                if (active) COLOR_NEON_CORE else COLOR_OFF_HIGHLIGHT
            ),
            null
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        canvas.drawCircle(cx, cy, radius - dp(5), paint)
    }

    private fun drawPowerSymbol(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = dp(6).toFloat()
        paint.color = Color.WHITE
        if (active) {
            paint.setShadowLayer(dp(8).toFloat(), 0f, 0f, COLOR_NEON_CORE)
        }

        val symbolRadius = radius * 0.45f
        val lineTop = cy - symbolRadius
        arcBounds.set(
            cx - symbolRadius,
            lineTop + dp(4).toFloat(),
            cx + symbolRadius,
            cy + symbolRadius + dp(4).toFloat()
        )
        // The arc starts at -42 degrees and sweeps 264 degrees to end at 222, which leaves a
        // 96-degree gap centered on the top of the circle for the stem.
        canvas.drawArc(arcBounds, -42f, 264f, false, paint)
        // The stem starts 8 dp above lineTop and ends just below the center. Because the arc
        // bounds are shifted down 4 dp, it rises 12 dp above the arc's top.
        canvas.drawLine(cx, lineTop - dp(8).toFloat(), cx, cy + dp(1).toFloat(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for every event keeps the gesture coming to this view, so UP and CANCEL
        // arrive after DOWN.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> animate()
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(80)
                .start()

            MotionEvent.ACTION_UP -> {
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(110)
                    .start()
                // The click fires on release. CANCEL only restores the scale, so an aborted
                // gesture does not click.
                performClick()
            }

            MotionEvent.ACTION_CANCEL -> animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(110)
                .start()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Converts dp to pixels: for example, 15 dp at density 2.0 is 30 px.
     */
    private fun dp(value: Int): Float = value * resources.displayMetrics.density

    companion object {
        private val COLOR_NEON = Color.rgb(22, 235, 174)
        private val COLOR_NEON_CORE = Color.rgb(116, 255, 220)

        private val COLOR_ACTIVE_TOP = Color.rgb(19, 151, 113)
        private val COLOR_ACTIVE_BOTTOM = Color.rgb(4, 74, 63)
        private val COLOR_ACTIVE_INNER_TOP = Color.rgb(47, 179, 143)
        private val COLOR_ACTIVE_INNER_BOTTOM = Color.rgb(7, 79, 68)

        private val COLOR_OFF_TOP = Color.rgb(178, 187, 189)
        private val COLOR_OFF_BOTTOM = Color.rgb(83, 94, 98)
        private val COLOR_OFF_INNER_TOP = Color.rgb(198, 206, 208)
        private val COLOR_OFF_INNER_BOTTOM = Color.rgb(105, 117, 121)
        private val COLOR_OFF_EDGE = Color.rgb(127, 144, 148)
        private val COLOR_OFF_HIGHLIGHT = Color.rgb(223, 231, 232)
    }
}
