package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.optStringOrNull
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.objects
import org.json.JSONObject

/**
 * A promotion server reply: result_code 0 is success (-1 until a reply is read); json keeps the whole reply.
 */
open class PromotionResponse : ProtocolResponse() {
    var json = JSONObject()
    var resultCode = -1
    var resultMsg = ""

    override fun parse(json: JSONObject): Boolean {
        this.json = json
        resultCode = json.optInt("result_code", -1)
        resultMsg = json.optString("result_msg")
        return resultCode == 0
    }
}

/** One API of the promotion server, at promotion/path. */
abstract class PromotionApi<R : PromotionResponse>(private val path: String, response: R) : ProtocolApi<R>(response) {
    override val url get() = "${UrlManager.server}/promotion/$path"
}

/** Webviews of a type, in json's webviews. */
class Init : PromotionApi<PromotionResponse>("init", PromotionResponse())
class ReviewClick : PromotionApi<PromotionResponse>("review_click", PromotionResponse())
class MoreGamesClick : PromotionApi<PromotionResponse>("moregames_click", PromotionResponse())
class VideoEnd : PromotionApi<PromotionResponse>("video_end", PromotionResponse())
class VideoClose : PromotionApi<PromotionResponse>("video_close", PromotionResponse())
/** The player's invitation, in json's invite_message and invite_link. */
class UaUser : PromotionApi<PromotionResponse>("ua_user", PromotionResponse())
/** Who invited the player, in json's sender_vid and sender_nickname. */
class UaSenderInfo : PromotionApi<PromotionResponse>("ua_sender_info", PromotionResponse())
class NewsLogOpenBanner : PromotionApi<PromotionResponse>("news_log_open", PromotionResponse())
class NewsLogClickBanner : PromotionApi<PromotionResponse>("news_log_click", PromotionResponse())
/** A campaign's banners, in json's banner. */
class Banner : PromotionApi<PromotionResponse>("banner", PromotionResponse())

/** The market the game's review goes to, and the buttons of the SDK's own review popup. */
class Review : PromotionApi<Review.ReviewResponse>("review", ReviewResponse()) {
    /** A button of the popup; one with a link opens it. */
    class Button(val type: String, val link: String?)

    class ReviewResponse : PromotionResponse() {
        var market: String? = null
        val buttons = ArrayList<Button>()

        override fun parse(json: JSONObject) = super.parse(json).also {
            market = json.optStringOrNull("market")
            json.optJSONArray("buttons").objects().mapTo(buttons) { Button(it.getString("type_button"), it.optStringOrNull("link")) }
        }
    }
}

/** The player's other games. */
class MoreGames : PromotionApi<MoreGames.MoreGamesResponse>("moregames", MoreGamesResponse()) {
    class Game(val appid: String, val title: String, val link: String)

    class MoreGamesResponse : PromotionResponse() {
        val games = ArrayList<Game>()

        override fun parse(json: JSONObject) = super.parse(json).also {
            json.optJSONArray("games").objects().mapTo(games) { Game(it.getString("appid"), it.getString("title"), it.getString("link")) }
        }
    }
}

/** Install attribution. */
class Cpi : PromotionApi<PromotionResponse>("cpi", PromotionResponse())
/** The badges to show, by content key or news menu id. */
class Badge : PromotionApi<PromotionResponse>("badge", PromotionResponse())
