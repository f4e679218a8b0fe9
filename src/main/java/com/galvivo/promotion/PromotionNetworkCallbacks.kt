/*
 * Adapters between PromotionNetwork's protocol replies and the callers' callbacks. Each class is
 * itself a (reply) -> Unit function that wraps the caller's callback and is handed to a request in
 * its place. InitCallback, UaUserCallback, UaSenderInfoCallback and BannerCallback read fields
 * from the reply's JSON and pass the reply along with those parsed values. Forward passes the
 * reply on untouched by delegating invoke to the wrapped function. The typealiases give that
 * pass-through a name for each reply type.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation

// The replies that PromotionNetwork's requests hand on, on the request's worker thread.

/** Hands on the server's result code (-1: no reply) and the webviews, null unless the request succeeded. */
internal class InitCallback(private val callback: (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>?) -> Unit) : (Init) -> Unit {
    /**
     * The result code is passed whether or not the request succeeded. When it did, each object in
     * the webviews array becomes one WebViewInfo, in array order.
     */
    override fun invoke(init: Init) = init.response.let { response ->
        val webviews = if (response.isSuccess) response.json.optJSONArray("webviews").objects().mapTo(ArrayList()) { PromotionNetwork.WebViewInfo(it) } else null
        callback(init, response.resultCode, webviews)
    }
}

internal class UaUserCallback(private val callback: (UaUser, Promotion.AppInvitationData) -> Unit) : (UaUser) -> Unit {
    /**
     * No success check is made here. optString yields an empty string for a missing key, so an
     * absent message or link reaches the callback as "".
     */
    override fun invoke(uaUser: UaUser) = uaUser.response.json.let {
        callback(uaUser, Promotion.AppInvitationData(it.optString("invite_message"), it.optString("invite_link")))
    }
}

internal class UaSenderInfoCallback(private val callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit) : (UaSenderInfo) -> Unit {
    /**
     * The sender fields are read the same way: optString with no status check, so a missing key
     * gives "".
     */
    override fun invoke(uaSenderInfo: UaSenderInfo) = uaSenderInfo.response.json.let {
        callback(uaSenderInfo, Promotion.AppInvitationSenderInfo(it.optString("sender_vid"), it.optString("sender_nickname")))
    }
}

internal class BannerCallback(private val callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) : (Banner) -> Unit {
    /**
     * getInt and getString throw JSONException when pid, image or link is missing. One incomplete
     * banner therefore ends invoke before the callback runs; it is not skipped.
     */
    override fun invoke(banner: Banner) = callback(banner, banner.response.json.optJSONArray("banner").objects()
        .mapTo(ArrayList()) { Promotion.PromotionBanner(it.getInt("pid"), it.getString("image"), it.getString("link")) })
}

/** Hands the reply on as it is. */
internal class Forward<T>(callback: (T) -> Unit) : (T) -> Unit by callback

/**
 * Aliases that share a reply type are the same class, for example NewsLogClickAPICallback and
 * NewsLogClickAPIPidCallback.
 */
internal typealias ReviewCallback = Forward<Review>
internal typealias ReviewClickCallback = Forward<ReviewClick>
internal typealias MoreGamesCallback = Forward<MoreGames>
internal typealias MoreGamesClickCallback = Forward<MoreGamesClick>
internal typealias VideoEndCallback = Forward<VideoEnd>
internal typealias VideoCloseCallback = Forward<VideoClose>
internal typealias NewsLogOpenAPICallback = Forward<NewsLogOpenBanner>
internal typealias NewsLogClickAPICallback = Forward<NewsLogClickBanner>
internal typealias NewsLogClickAPIPidCallback = Forward<NewsLogClickBanner>
internal typealias CpiCallback = Forward<Cpi>
internal typealias NavigationCallback = Forward<Navigation>
internal typealias BannerListCallback = Forward<BannerList>
internal typealias BadgeCallback = Forward<Badge>
