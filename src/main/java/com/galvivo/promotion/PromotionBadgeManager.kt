package com.galvivo.promotion

import org.json.JSONObject

/**
 * When the player last requested each promotion content, for the badge request: content key (or news menu id) to
 * {type_webview, time in Unix seconds}.
 */
internal object PromotionBadgeManager {
    val timeContentsRequested = JSONObject()
}
