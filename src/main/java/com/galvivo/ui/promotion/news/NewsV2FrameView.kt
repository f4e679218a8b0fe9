package com.galvivo.ui.promotion.news

import android.content.Context
import android.os.Bundle
import org.json.JSONObject

/**
 * A web page in the news screen's content area. forced is the screen's forced flag as the caller gave it, kept with
 * the view's state.
 */
class NewsV2FrameView(
    context: Context,
    private var forced: Boolean = false,
    url: String = "",
    basePostData: JSONObject? = null,
    showBackButton: Boolean = true,
) : NewsV2View(context, url, basePostData, showBackButton) {
    override val viewType = ViewType.FrameView

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_FORCED, forced)
    }

    override fun onRestoreInstanceState(state: Bundle) {
        forced = state.getBoolean(KEY_FORCED)
        super.onRestoreInstanceState(state)
    }

    private companion object {
        const val KEY_FORCED = "newsV2FrameView.forced"
    }
}
