package com.galvivo

/**
 * The social services a game reaches through SocialV4, and how the community page is shown.
 */
object SocialV4 {
    enum class ProviderType { GOOGLE, HUAWEI, XIAOMI, QQ, OPPO, VIVO, FACEBOOK, HIVE }

    /** Full screen, or framed over the game. */
    enum class ViewType { FullScreen, Frame }
}
