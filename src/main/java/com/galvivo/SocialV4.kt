package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.socialv4.SocialV4Impl

/**
 * The social services a game reaches through SocialV4, and the Hive community page, shown as viewType.
 */
object SocialV4 {
    enum class ProviderType { GOOGLE, HUAWEI, XIAOMI, QQ, OPPO, VIVO, FACEBOOK, HIVE }

    /** Full screen, or framed over the game. */
    enum class ViewType { FullScreen, Frame }

    fun showCommunity(viewType: ViewType, url: String?, listener: SocialV4ProviderAdapter.ShowCommunityListener) { LoggerImpl.apiCalledLog(SocialV4Impl.TAG, "viewType = $viewType, url = $url, listener = $listener"); SocialV4Impl.showCommunity(viewType, url, listener); LoggerImpl.apiReturnLog(SocialV4Impl.TAG, "") }
}
