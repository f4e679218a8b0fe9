package com.galvivo

/**
 * The game-facing promotion types: webview kinds, invitation data, banners and the share result.
 */
object Promotion {
    val TAG: String = Promotion::class.java.simpleName

    /** The kind of webview promotion asked for; value is its type_webview on the server. */
    enum class PromotionWebviewType(val value: String) {
        EVENT("event"),
        NOTICE("notice"),
        NEWS("news")
    }

    /** What the player shares to invite friends: the message and the player's own invitation link. */
    class AppInvitationData(val inviteMessage: String, val inviteLink: String)

    /** The player who invited this one to the game. */
    class AppInvitationSenderInfo(val senderVid: String, val senderNickname: String)

    /** One banner of a campaign: its image and where a tap leads. */
    class PromotionBanner(val pid: Int, val imageUrl: String, val linkUrl: String)

    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }
}
