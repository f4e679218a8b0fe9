package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView

/**
 * Fades a view's colour (a TextView's text, another view's background) from fromColor to toColor
 * and back. Each direction starts only when the colour is not already headed that way.
 */
class ColorAnimation(private val view: View, fromColor: Int, toColor: Int, durationMs: Long) {
    private var changed = false
    private val animator = ValueAnimator.ofArgb(fromColor, toColor).apply {
        duration = durationMs
        addUpdateListener {
            val color = it.animatedValue as Int
            if (view is TextView) view.setTextColor(color) else view.setBackgroundColor(color)
        }
    }

    fun startChangeAnimation() {
        if (changed) return
        changed = true
        animator.start()
    }

    fun startReverseAnimation() {
        if (!changed) return
        changed = false
        animator.reverse()
    }
}
