package com.galvivo.ui.promotion.news

import android.content.Context
import org.json.JSONObject

/** A web page in the news screen's content area. The screen's forced flag, which the caller gives, changes nothing here. */
class NewsV2FrameView(
    context: Context,
    @Suppress("UNUSED_PARAMETER") forced: Boolean = false,
    url: String = "",
    basePostData: JSONObject? = null,
    showBackButton: Boolean = true,
) : NewsV2View(context, url, basePostData, showBackButton) {
    override val viewType = ViewType.FrameView
}
