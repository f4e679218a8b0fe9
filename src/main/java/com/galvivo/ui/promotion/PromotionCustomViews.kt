package com.galvivo.ui.promotion

import android.app.Activity

/**
 * Full-screen and banner promotion views that a subclass lays out; PromotionView.reload treats
 * them as it treats PromotionViewFullscreen.
 */
internal abstract class PromotionCustomViewFullscreen(activity: Activity, url: String) : PromotionView(activity, url)

internal abstract class PromotionCustomViewBanner(activity: Activity, url: String) : PromotionView(activity, url)
