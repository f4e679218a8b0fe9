/*
 * Provides a FrameLayout whose children are clipped to a rounded rectangle. All three constructors
 * funnel into init. It sets a 15dp default radius, which the round XML attribute can override. It
 * then installs a GradientDrawable background with that radius and clips the view to the
 * background's outline.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import com.galvivo.base.R

open class PromotionCustomViewRoundedCorner : FrameLayout {
    /**
     * Holds pixels, not dp, once init has run; subclasses can read it.
     */
    protected var cornerRadius = 0f
    private val CORNER_RADIUS = 15.0f

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val displayMetrics = context.resources.displayMetrics
        // Converts 15dp to pixels, e.g. 45px at density 3.0. This value is kept when no round
        // attribute is given.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, displayMetrics)
        // attrs is null from the one-argument constructor, and defStyle is not passed on, so only
        // explicit attributes apply.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PromotionViewRoundedCorner, 0, 0
        )
        try {
            cornerRadius = typedArray.getDimension(R.styleable.PromotionViewRoundedCorner_round, cornerRadius)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The TypedArray is recycled even when reading the attribute fails.
            typedArray.recycle()
        }
        // API 22 and below uses a software layer; newer versions use a hardware layer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = cornerRadius
        background = gradientDrawable
        // Clipping follows the background's outline, so the GradientDrawable's radius is what
        // rounds the children.
        clipToOutline = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
