/*
 * Two news calls of the promotion server, both under newsv2/. Navigation reads the news screen's
 * menus and gift box icon on top of the base reply check. BannerList leaves the whole reply in
 * json for its caller.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.galvivo.promotion.PromotionNetwork
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.promotionv2.PromotionApi
import com.prilerex.hiveprotocol.promotionv2.PromotionResponse
import org.json.JSONObject

/** The news screen's menus, in order, and its gift box icon. */
class Navigation : PromotionApi<Navigation.NavigationResponse>("newsv2/navigation", NavigationResponse()) {
    class NavigationResponse : PromotionResponse() {
        internal val menus = ArrayList<PromotionNetwork.Menu>()
        var giftBoxIconUrl = ""

        /**
         * The Boolean from super.parse, true only for result_code 0, stays the result, yet the
         * menus and icon are read after it even when the reply failed.
         */
        override fun parse(json: JSONObject) = super.parse(json).also {
            json.optJSONArray("menus").objects().mapTo(menus) { PromotionNetwork.Menu(it) }
            giftBoxIconUrl = json.optString("gift_box_icon_url")
        }
    }
}

/** A news menu's banners, in json's banner. */
class BannerList : PromotionApi<PromotionResponse>("newsv2/banner_list", PromotionResponse())
