/*
 * Draws a rounded body with a drop shadow behind its children, inset by per-side margins that also
 * become the view's padding. The constructor reads all sizes and colours from the ShadowView
 * attributes once. On each pass onDraw rebuilds the path from the current size and paints the
 * body, then the pressed overlay, before the children draw on top. Pressing and setShadowColor
 * both trigger a redraw.
 */
package com.valtavo.esgard.util.shadow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.valtavo.esgard.R

/**
 * A frame (the connect button) that paints a rounded body under its children, with a shadow in
 * its shadow colour around it. The body takes the view's backgroundTintList when one is set, else
 * backgroundColor; foregroundColor covers it while pressed. Children sit inside the shadow margins.
 */
class ShadowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Holds four corners in the order top-left, top-right, bottom-right, bottom-left, each as an x
     * and a y radius, which is the layout addRoundRect expects.
     */
    private val radii = FloatArray(8)
    /**
     * Left, top, right and bottom insets of the body, which leave room for the shadow to spread
     * into.
     */
    private val margins = FloatArray(4)
    private var shadowColor: Int
    private val shadowRadius: Float
    private val shadowDx: Float
    private val shadowDy: Float
    private val bodyColor: Int
    private val pressedColor: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShadowView)
        shadowColor = a.getColor(R.styleable.ShadowView_shadowColor, ContextCompat.getColor(context, R.color.shadow_view_default_shadow_color))
        shadowRadius = a.getDimension(R.styleable.ShadowView_shadowRadius, 0f)
        shadowDx = a.getDimension(R.styleable.ShadowView_shadowDx, 0f)
        shadowDy = a.getDimension(R.styleable.ShadowView_shadowDy, 0f)
        val margin = a.getDimension(R.styleable.ShadowView_shadowMargin, 0f)
        // Each side falls back to shadowMargin, so shadowMargin 8dp with shadowMarginTop 4dp gives
        // 8, 4, 8, 8.
        intArrayOf(R.styleable.ShadowView_shadowMarginLeft, R.styleable.ShadowView_shadowMarginTop,
            R.styleable.ShadowView_shadowMarginRight, R.styleable.ShadowView_shadowMarginBottom)
            .forEachIndexed { i, index -> margins[i] = a.getDimension(index, margin) }
        val corner = a.getDimension(R.styleable.ShadowView_cornerRadius, 0f)
        // Both radii of a corner get the same value, so corners are circular; corners that are not
        // set take cornerRadius.
        intArrayOf(R.styleable.ShadowView_cornerRadiusTL, R.styleable.ShadowView_cornerRadiusTR,
            R.styleable.ShadowView_cornerRadiusBR, R.styleable.ShadowView_cornerRadiusBL)
            .forEachIndexed { i, index -> radii[2 * i] = a.getDimension(index, corner); radii[2 * i + 1] = radii[2 * i] }
        bodyColor = a.getColor(R.styleable.ShadowView_backgroundColor, Color.WHITE)
        pressedColor = a.getColor(R.styleable.ShadowView_foregroundColor, Color.TRANSPARENT)
        a.recycle()
        // Padding equal to the margins keeps the children inside the body.
        setPadding(margins[0].toInt(), margins[1].toInt(), margins[2].toInt(), margins[3].toInt())
        // A FrameLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false)
        // The shadow layer of a path is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    /** Children take their gravity from app:layout_gravity. */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = super.generateLayoutParams(attrs).also {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShadowView_Layout)
        // Keeps the gravity that default parsing found when app:layout_gravity is absent.
        it.gravity = a.getInt(R.styleable.ShadowView_Layout_layout_gravity, it.gravity)
        a.recycle()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Redraws when the pressed state changes, which shows or removes the overlay.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(RectF(margins[0], margins[1], width - margins[2], height - margins[3]), radii, Path.Direction.CW)
        // Only the tint's default colour is used, so state-specific tint colours do not apply.
        paint.color = backgroundTintList?.defaultColor ?: bodyColor
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
        canvas.drawPath(path, paint)
        if (isPressed) {
            // The overlay is drawn without a shadow, so it covers only the body area.
            paint.clearShadowLayer()
            paint.color = pressedColor
            canvas.drawPath(path, paint)
        }
        super.onDraw(canvas)
    }
}
