package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.galvivo.ui.effect.setVisibleEffect

/**
 * An image button that fades while pressed; a click is reported to its OnClickedListener.
 */
class HiveAnimationButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    interface OnClickedListener {
        fun onClick()
    }

    fun setOnClickedListener(listener: OnClickedListener) = setVisibleEffect { listener.onClick() }
}
