package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionImpl

/**
 * The game's promotion calls and their types: webview kinds, invitation data, banners and the share result.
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

    /** Once a promotion screen is closed, or had nothing to show: success; else why it could not open. */
    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    interface AppInvitationSenderInfoListener {
        fun onAppInvitationSenderInfo(result: ResultAPI, senderInfo: AppInvitationSenderInfo?)
    }

    interface BannerInfoListener {
        fun onBannerInfo(result: ResultAPI, bannerList: ArrayList<PromotionBanner>?)
    }

    /** EVENT: the webviews of the type, full screen one after another; NEWS and NOTICE: the news screen. */
    fun showPromotion(promotionType: PromotionWebviewType, isForced: Boolean, listener: PromotionViewListener?) { LoggerImpl.apiCalledLog(TAG, "promotionType = $promotionType, isForced = $isForced, listener = $listener"); PromotionImpl.showPromotion(promotionType, isForced, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun showReview() { LoggerImpl.apiCalledLog(TAG, ""); PromotionImpl.showReview(); LoggerImpl.apiReturnLog(TAG, "") }

    fun showMoreGames(listener: PromotionViewListener?) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); PromotionImpl.showMoreGames(listener); LoggerImpl.apiReturnLog(TAG, "") }

    /** Reports that the promotion video pid was played to its end. */
    fun videoEnd(pid: Int) { LoggerImpl.apiCalledLog(TAG, "pid = $pid"); PromotionImpl.videoEnd(pid); LoggerImpl.apiReturnLog(TAG, "") }

    /** Reports that the promotion video pid was closed: how (type), the error message if any, and how long it ran (runtime, sent as given). */
    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int) { LoggerImpl.apiCalledLog(TAG, "pid = $pid, type = $type, errorMessage = $errorMessage, runtime = $runtime"); PromotionImpl.videoClose(pid, type, errorMessage, runtime); LoggerImpl.apiReturnLog(TAG, "") }

    fun getAppInvitationData(listener: AppInvitationDataListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); PromotionImpl.getAppInvitationData(listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); PromotionImpl.getAppInvitationSenderInfo(listener); LoggerImpl.apiReturnLog(TAG, "") }

    /** The invitation share dialog for the player's invitation (from getAppInvitationData). */
    fun showUAShare(appInvitationData: AppInvitationData, listener: PromotionShareListener?) { LoggerImpl.apiCalledLog(TAG, "listener = $listener"); PromotionImpl.showUAShare(appInvitationData, listener); LoggerImpl.apiReturnLog(TAG, "") }

    fun getBannerInfo(campaignType: String, bannerType: String, listener: BannerInfoListener) { LoggerImpl.apiCalledLog(TAG, "campaignType = $campaignType, bannerType = $bannerType, listener = $listener"); PromotionImpl.getBannerInfo(campaignType, bannerType, listener); LoggerImpl.apiReturnLog(TAG, "") }
}
