/*
 * Screen helpers for the SDK's screens: orientation and phone-size checks, dp-to-pixel conversion,
 * dimen lookup by name, and immersive full-screen mode. The two system UI methods share the
 * IMMERSIVE flags. setSystemUiVisibility applies them once, and the listener applies them again
 * each time the bars return.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.TypedValue
import android.view.View

object Util {
    /**
     * Any orientation other than landscape counts as portrait, including an undefined one.
     */
    fun isPortrait(activity: Activity) =
        activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /** A phone rather than a tablet: the smallest screen side under 600dp. */
    fun isMobile(context: Context) = context.resources.configuration.smallestScreenWidthDp < 600

    /**
     * The dp value is scaled by the display density, so 24dp at a density of 3.0 gives 72f px.
     */
    fun convertDpToPx(context: Context, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)

    fun getScreenSize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getSize(it) }

    /** The float value of the dimen resource named resName; 0 when there is none. */
    fun getFloat(context: Context, resName: String): Float {
        val id = context.resources.getIdentifier(resName, "dimen", context.packageName)
        // getIdentifier returns 0 for an unknown name, which is passed on instead of reaching
        // getValue.
        if (id == 0) return 0f
        return TypedValue().also { context.resources.getValue(id, it, true) }.float
    }

    /** Hides the system bars again whenever they come back. */
    fun setOnSystemUiVisibilityChangeListener(decorView: View) {
        // The bars count as back when FULLSCREEN is clear in the new visibility. All IMMERSIVE
        // flags are then set again.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) decorView.systemUiVisibility = IMMERSIVE
        }
    }

    fun setSystemUiVisibility(decorView: View) {
        decorView.systemUiVisibility = IMMERSIVE
    }

    /**
     * The layout flags keep content laid out behind the bars. The hide flags and IMMERSIVE_STICKY
     * keep the bars hidden.
     */
    private const val IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}
