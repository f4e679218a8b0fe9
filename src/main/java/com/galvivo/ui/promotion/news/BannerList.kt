/*
 * Turns a JSON object holding a "banner" array into a list of Banner objects, each reading its own
 * fields and optionally wrapping a nested "badge" object as a Badge. All parsing happens once, in
 * the constructors, through the opt getters, so absent keys leave empty strings, 0 or null rather
 * than throwing. Each class's toString prints its source JSON indented by four spaces, not its
 * parsed fields.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    class Banner(private val jsonObject: JSONObject) {
        var pid: Int = 0
        var image: String = ""
        var link: String = ""

        var startUnixTime: Long = 0
        var endUnixTime: Long = 0

        var campaignType: String = ""
        var viewType: String = ""

        var badge: Badge? = null

        init {
            with(jsonObject) {
                pid = optInt("pid")
                image = optString("image")
                link = optString("link")

                // A missing or zero "start_unixtimestamp" falls back to the "start_unixtimstamp"
                // key, and that to 0, so 0 means neither key held a value; the end time likewise.
                startUnixTime = optLong("start_unixtimestamp", 0L).takeIf {it != 0L } ?: optLong("start_unixtimstamp", 0L)
                endUnixTime = optLong("end_unixtimestamp", 0L).takeIf {it != 0L } ?: optLong("end_unixtimstamp", 0L)

                campaignType = optString("type_camp")
                viewType = optString("view_type")

                // badge stays null when "badge" is absent or not an object.
                optJSONObject("badge")?.let {
                    badge = Badge(it)
                }
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    class Badge(private val jsonObject: JSONObject) {
        var title: String = ""
        var type: String = ""
        var startDate: String = ""
        var endDate: String = ""

        var startUnixTime: Long = 0
        var endUnixTime: Long = 0

        init {
            with(jsonObject) {
                title = optString("title")
                type = optString("type")
                startDate = optString("startDate")
                endDate = optString("endDate")

                // Unlike Banner, there is no fallback key here, so a missing timestamp simply
                // yields 0.
                startUnixTime = optLong("start_unixtimestamp", 0)
                endUnixTime = optLong("end_unixtimestamp", 0)

            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    var bannerList: ArrayList<Banner> = arrayListOf()

    init {
        with(jsonObject) {
            // A missing or non-array "banner" leaves bannerList empty.
            optJSONArray("banner")?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    // getJSONObject throws JSONException for a non-object element, which aborts
                    // construction of the whole list.
                    val bannerJsonObject = jsonArray.getJSONObject(i)
                    bannerList.add(Banner(bannerJsonObject))
                }
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }
}
