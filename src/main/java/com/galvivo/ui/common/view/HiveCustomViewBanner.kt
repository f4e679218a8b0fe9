package com.galvivo.ui.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.view.HiveAnimationButton

/**
 * A web page in a rounded frame under a navigation bar with a close button, in the appearance's
 * colours (colour strings as Color.parseColor reads them).
 */
class HiveCustomViewBanner(context: Context, appearance: ViewAppearance) : PromotionCustomViewRoundedCorner(context) {
    class ViewAppearance(val frameColor: String, val navbarColor: String, val navbarButtonInactiveColor: String)

    val webView: HiveWebView
    val closeButton: HiveAnimationButton

    init {
        inflate(context, R.layout.hive_custom_view_banner, this)
        (background as GradientDrawable).setColor(Color.parseColor(appearance.frameColor))
        findViewById<View>(R.id.hive_custom_view_banner_navbar).setBackgroundColor(Color.parseColor(appearance.navbarColor))
        webView = findViewById(R.id.hive_custom_view_banner_webview)
        closeButton = findViewById(R.id.hive_custom_view_banner_close)
        closeButton.setColorFilter(Color.parseColor(appearance.navbarButtonInactiveColor))
    }
}
