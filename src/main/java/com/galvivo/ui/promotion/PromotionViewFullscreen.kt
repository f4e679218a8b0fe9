/*
 * Full-screen promotion view that inflates its own layout, hosts a HiveWebView with a spinner and
 * a styled loading bar, and keeps its close button clear of the display cutout. onCreateView runs
 * its steps in order: inflate, showWebView, then drawCloseButton. drawCloseButton must assign
 * closeBtn before onAttachedToWindow reads it. The close button tracks its pressed state in
 * isOnClose, shows it with animated vector drawables and reports a completed tap to
 * buttonClickedListener.onClose.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource

import android.widget.ProgressBar

internal class PromotionViewFullscreen : PromotionView  {
    /**
     * Assigned in drawCloseButton; it is lateinit, so any access before onCreateView has run
     * throws.
     */
    private lateinit var closeBtn: AppCompatImageView
    /**
     * Top margin from the layout, read once so the insets listener can rebuild the margin from a
     * fixed base instead of adding to an already shifted value.
     */
    private var defaultCloseButtonMargin = 0
    /**
     * True while the button shows its pressed look; it keeps the on and off animations from
     * replaying on repeated events in the same state.
     */
    private var isOnClose = false

    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)
    constructor(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        drawCloseButton(mWebViewInfo.typeWebView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On API 28 and later, the cutout's safe top inset is added to the close button's current
        // top margin once the view is attached. With no root insets or no cutout, zero is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var cutoutTopMargin = 0
            val rootWindowInsets = mActivity.window.decorView.rootWindowInsets
            if (rootWindowInsets != null) {
                val cutout = rootWindowInsets.displayCutout
                if (cutout != null) {
                    cutoutTopMargin = cutout.safeInsetTop
                }
            }
            val layoutParams = closeBtn.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin += cutoutTopMargin
        }
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_full_webview")) as HiveWebView
        promotion_view_spinner = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_view_full_loadingbar = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar")) as ProgressBar
        // Only above LOLLIPOP does the loading bar get fixed progress and background tints and a
        // fourfold vertical stretch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            promotion_view_full_loadingbar!!.progressTintList = ColorStateList.valueOf(-16742945)
            promotion_view_full_loadingbar!!.progressBackgroundTintList = ColorStateList.valueOf(-2302756)
            promotion_view_full_loadingbar!!.scaleY = 4.0f
        }
        return webView
    }

    private fun drawCloseButton(typeWebView: String) {
        closeBtn = findViewById<View>(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button")) as AppCompatImageView
        // Zero means the margin is not captured yet, so a layout margin that really is zero is
        // simply read again on each call.
        if (defaultCloseButtonMargin == 0) {
            val layoutParams = closeBtn.layoutParams as ConstraintLayout.LayoutParams
            defaultCloseButtonMargin = layoutParams.topMargin
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each inset dispatch sets the margin to base plus cutout inset, so base 24 and
                // inset 80 give 104 every time instead of growing. Relayout is requested in a
                // posted task, and the insets are returned unconsumed.
                closeBtn.setOnApplyWindowInsetsListener { _: View, windowInsets: WindowInsets ->
                    var cutoutTopMargin = 0
                    val cutout = windowInsets.displayCutout
                    if (cutout != null) {
                        cutoutTopMargin = cutout.safeInsetTop
                    }
                    val layoutParams = closeBtn.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.topMargin = defaultCloseButtonMargin + cutoutTopMargin
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        closeBtn.requestLayout()
                        closeBtn.invalidate()
                    }
                    windowInsets
                }
            }
        } catch (e: Exception) {
            Logger.w("[PromotionViewFullscreen] drawCloseButton()\ne: ${e.message}")
        }
        // Down shows the pressed look. Move makes the look follow whether the finger is inside the
        // button, switching only on a change. Up fires onClose only if the button was pressed and
        // the finger lifts inside it; no release animation plays then. Other actions fall through
        // and return false.
        closeBtn.setOnTouchListener { v: View?, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(v, event)) {
                            buttonClickedListener?.onClose()
                        }
                    }
                    return@setOnTouchListener true
                }

                else -> {}
            }
            false
        }
    }

    /**
     * Event coordinates are relative to the button, so inside means 0..measuredWidth and
     * 0..measuredHeight with the edges included. For width 48, x = 48 is inside and x = 48.5 is
     * not.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        if (e.x < 0 || e.y < 0) {
            return false
        }

        return (!(e.x > v.measuredWidth) && !(e.y > v.measuredHeight))

    }

    /**
     * Swaps in a newly created animated drawable and starts it; if it can't be created, the image
     * stays as it is. startCloseOffAnimation does the same with the reverse animation.
     */
    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_down_to_up")
        val animateDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animateDrawable != null) {
            closeBtn.setImageDrawable(animateDrawable)
            animateDrawable.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_up_to_down")
        val animateDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animateDrawable != null) {
            closeBtn.setImageDrawable(animateDrawable)
            animateDrawable.start()
        }
    }
}
