package com.galvivo.ui.effect

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

private val DEFAULT_PRESSED_COLOR = Color.argb(77, 0, 0, 0)

/**
 * While pressed, the view is covered with colorOfOnAlpha; a click calls callback with the view.
 */
fun View.setTouchEffect(colorOfOnAlpha: Int = DEFAULT_PRESSED_COLOR, callback: (View) -> Unit) {
    setPressedEffect({ foreground = ColorDrawable(colorOfOnAlpha) }, { foreground = null })
    setOnClickListener { callback(it) }
}

/**
 * While pressed, the image is tinted with colorOfOnAlpha in mode; a click calls onClick with the view.
 */
fun ImageView.setTouchEffect(colorOfOnAlpha: Int, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP, onClick: (View) -> Unit) {
    setPressedEffect({ setColorFilter(colorOfOnAlpha, mode) }, { clearColorFilter() })
    setOnClickListener { onClick(it) }
}

/**
 * While pressed, the view fades from startValueOfOffAlpha to endValueOfOffAlpha; a click calls
 * callback with the view.
 */
fun View.setVisibleEffect(startValueOfOffAlpha: Float = 1f, endValueOfOffAlpha: Float = 0.5f, callback: (View) -> Unit) {
    setPressedEffect({ alpha = endValueOfOffAlpha }, { alpha = startValueOfOffAlpha })
    setOnClickListener { callback(it) }
}

private fun View.setPressedEffect(onPress: View.() -> Unit, onRelease: View.() -> Unit) {
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.onPress()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.onRelease()
        }
        // The view's own touch handling still runs, and turns a tap into a click.
        false
    }
}
