package com.galvivo.ui.promotion.news

import android.content.Context
import org.json.JSONObject

/** A web page over the whole news screen. */
class NewsV2FullScreenView(
    context: Context,
    url: String = "",
    basePostData: JSONObject? = null,
    showBackButton: Boolean = true,
) : NewsV2View(context, url, basePostData, showBackButton) {
    override val viewType = ViewType.FullScreenView
}
