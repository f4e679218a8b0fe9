/*
 * Persists IAP market and product responses in one cache file, so that server lists whose update
 * dates have not changed can be served from disk. Each entry is keyed by the market id, country
 * and pid type of a CachedSpec; the market list is the exception and is keyed without the market
 * id. The compare methods take a fresh server response and use update dates or a similarity check
 * to decide whether the stored products still hold. They clear a market's product entries when
 * they do not, then write the response back. The readers parse the stored string, and an entry
 * that fails to parse is removed and the file is rewritten.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.CacheProperty
import org.json.JSONArray
import org.json.JSONObject

object IAPV4NetworkCache {
    private const val iapv4CacheFileName = "hiveiapv4cache.dat"
    /**
     * One store shared by every method here. Each change is followed by writeProperties to persist
     * it, and removeCachedProducts batches three removals into one write.
     */
    private var iapv4CacheProperty = CacheProperty(iapv4CacheFileName)

    private const val CACHED_MARKETS = "iapv4.cached_markets"
    private const val CACHED_MARKET_PRODUCTS = "iapv4.cached_market_products"
    private const val CACHED_PRODUCT_PRODUCTS = "iapv4.cached_product_products"
    private const val CACHED_PRODUCT_UPDATE_DATE = "iapv4.cached_product_update_date"

    /**
     * The defaults are read when the spec is built, so a spec keeps the market and country it was
     * created with. copy(marketId = ...) targets another market with the same country and pid
     * type.
     */
    data class CachedSpec(
        val marketId: Int = IAPV4Impl.selectedMarket,
        val hiveCountry: String = Configuration.hiveCountry,
        val pidType: String
    ) {
        init {
            LoggerImpl.d("[HiveIAPV4NetworkCache] create CachedSpec: ${this}")
        }

        // The market list key is shared by all markets, so it leaves out the market id
        fun toSpecString(name:String)
            = if (name == CACHED_MARKETS) "iapv4.cached_markets_${hiveCountry}_${pidType}" else "${name}_${marketId}_${hiveCountry}_${pidType}"

        /**
         * Matches the suffix that toSpecString appends. For example, market 3, country KR and pid
         * type x give 3_KR_x, so the market products key is iapv4.cached_market_products_3_KR_x.
         */
        override fun toString(): String {
            return "${marketId}_${hiveCountry}_${pidType}"
        }
    }

    fun getCachedMarkets(cachedSpec: CachedSpec):JSONArray? {
        val key = cachedSpec.toSpecString(CACHED_MARKETS)

        // Returns null both when nothing is stored and when the stored text is not a JSON array.
        // In the second case the entry is dropped, so a bad value does not fail on every read.
        return iapv4CacheProperty.getValue(key)?.let {
            kotlin.runCatching {
                JSONArray(it)
            }.onFailure { e ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarkets exception: $e")
                iapv4CacheProperty.removeValue(key)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { result ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarkets: $result")
            }
        }
    }

    /**
     * Gives the cached market list with each market's market_pid_list and market_subs_pid_list
     * removed, leaving ids and update dates. getCachedMarkets parses a new array on each call, so
     * stripping it leaves the stored entry intact. Any failure yields null.
     */
    fun getCachedMarketUpdateDate(cachedSpec: CachedSpec): JSONArray? {
        return runCatching {
            getCachedMarkets(cachedSpec)?.also { cachedMarkets->
                val marketCount = cachedMarkets.length()
                if(marketCount > 0)
                    for(idx in 0 until marketCount) {
                        cachedMarkets.optJSONObject(idx)?.apply {
                            remove("market_pid_list")
                            remove("market_subs_pid_list")
                        }
                    }
            }
        }.onFailure { e ->
            LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate  exception: $e")
        }.getOrNull().apply {
            LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate: $this")
        }
    }

    fun getCachedMarketProducts(cachedSpec: CachedSpec):JSONObject? {
        val key = cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS)
        return iapv4CacheProperty.getValue(key)?.let {
            kotlin.runCatching {
                JSONObject(it)
            }.onFailure { e ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketProducts exception: $e")
                iapv4CacheProperty.removeValue(key)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { result ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketProducts: $result")
            }
        }
    }

    fun getCachedProductProducts(cachedSpec: CachedSpec):JSONArray? {
        val key = cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS)

        return iapv4CacheProperty.getValue(key)?.let {
            kotlin.runCatching {
                JSONArray(it)
            }.onFailure { e ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedProductProducts exception: $e")
                iapv4CacheProperty.removeValue(key)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { result ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductProducts: $result")
            }
        }
    }


    /**
     * Returns the raw stored string with no parsing, so nothing is evicted here. Null means no
     * product list has been saved for this spec.
     */
    fun getCachedProductUpdateDate(cachedSpec: CachedSpec):String? {
        val key = cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE)
        val updateDate = iapv4CacheProperty.getValue(key)
        LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductUpdateDate: $updateDate")
        return updateDate
    }

    /**
     * Merges the server's market list with the cached one and saves the merged response as the new
     * cached list. A null response returns null and leaves the cache untouched. Markets found only
     * in the response are stored as they come, and markets found only in the cache are dropped.
     */
    fun compareMarketList(cachedSpec: CachedSpec, responseMarketJsonArray: JSONArray?):JSONArray? {
        if(responseMarketJsonArray == null) {
            LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList responseMarketJsonList is null")
            return null
        }

        val cachedMarketList = getCachedMarkets(cachedSpec)
        val responseMarketListSize = responseMarketJsonArray.length()
        if(responseMarketListSize > 0) {
            for (index in 0 until responseMarketListSize) {
                if (cachedMarketList != null)
                // An exception for one entry, such as a non-object element, is logged and only
                // that entry is skipped. The list is still saved afterwards.
                kotlin.runCatching {
                    val responseMarketId = responseMarketJsonArray.getJSONObject(index).optInt("market_id")
                    val responseMarketUpdateDate = responseMarketJsonArray.getJSONObject(index).optString("update_date")

                    // Unchanged markets keep their cached pid lists, changed ones drop their cached products
                    val cachedListSize = cachedMarketList?.length() ?: 0
                    for (cachedIndex in 0 until cachedListSize) {
                        val cachedMarketId = cachedMarketList?.optJSONObject(cachedIndex)?.optInt("market_id")
                        val cachedMarketProductUpdateDate = cachedMarketList?.optJSONObject(cachedIndex)?.optString("update_date")
                        val cachedMarketPidList = cachedMarketList?.optJSONObject(cachedIndex)?.optJSONArray("market_pid_list") ?: JSONArray()
                        val cachedMarketSubsPidList = cachedMarketList?.optJSONObject(cachedIndex)?.optJSONArray("market_subs_pid_list") ?: JSONArray()

                        if(cachedMarketId != null)
                            if (responseMarketId == cachedMarketId) {
                                // Example: a response with market_id 2 and update_date B, against
                                // a cached market 2 with update_date A, clears market 2's
                                // products. If both dates are A, the response entry gains the
                                // cached pid lists. optInt gives 0 for a missing market_id, so two
                                // entries without ids match each other.
                                if (responseMarketUpdateDate.isNullOrBlank() || responseMarketUpdateDate != cachedMarketProductUpdateDate) {
                                    removeCachedProducts(cachedSpec.copy(marketId = responseMarketId))
                                }
                                else {
                                    responseMarketJsonArray.getJSONObject(index).put("market_pid_list", cachedMarketPidList)
                                    responseMarketJsonArray.getJSONObject(index).put("market_subs_pid_list", cachedMarketSubsPidList)
                                }
                            }
                    }
                }.onFailure { e ->
                    LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList exception: $e")
                }
            }
        }

        val key = cachedSpec.toSpecString(CACHED_MARKETS)
        iapv4CacheProperty.setValue(key, responseMarketJsonArray.toString())
        iapv4CacheProperty.writeProperties()
        LoggerImpl.d("[HiveIAPV4NetworkCache] compared MarketList: $responseMarketJsonArray")
        return responseMarketJsonArray
    }

    /**
     * Clears the market products, product list and product update date for the spec's market, so
     * the next compareProductProducts call cannot return cached products.
     */
    fun removeCachedProducts(cachedSpec: CachedSpec) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] removeCachedProducts")
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS))
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS))
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE))
        iapv4CacheProperty.writeProperties()
    }

    /**
     * A null input clears the spec's product entries and stores nothing. Otherwise, the product
     * entries are cleared when similar reports no match with the cached copy, and the new info is
     * always written so that the next call compares against it.
     */
    fun compareMarketProducts(cachedSpec: CachedSpec, marketProductInfo:JSONObject?) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts \nmarketProductInfo: $marketProductInfo\n")
        if(marketProductInfo == null) {
            removeCachedProducts(cachedSpec)
            return
        }

        val cachedMarketProductInfo = getCachedMarketProducts(cachedSpec)
        val isSimilar = marketProductInfo.similar(cachedMarketProductInfo)
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts isSimilar: $isSimilar")
        if(isSimilar.not()) {
            removeCachedProducts(cachedSpec)
        }

        iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS), marketProductInfo.toString())
        iapv4CacheProperty.writeProperties()
    }

    /**
     * Returns the cached list only when responseUpdateDate is non-blank, equals the stored date
     * and a cached list exists. Otherwise it returns responseProducts and saves them with their
     * date only if there is at least one element; a null or empty response leaves earlier entries
     * in place. Example: stored date D1 with response date D1 returns the cached list, while
     * response date D2 with three products saves and returns those three.
     */
    fun compareProductProducts(cachedSpec: CachedSpec, responseProducts:JSONArray?, responseUpdateDate:String):JSONArray? {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareProductProducts \nresponseProducts: $responseProducts\nresponseUpdateDate: $responseUpdateDate\n")

        val cachedProductProducts = getCachedProductProducts(cachedSpec)
        val cachedProductUpdateDate = getCachedProductUpdateDate(cachedSpec)

        return if (responseUpdateDate.isNullOrBlank().not() && responseUpdateDate == cachedProductUpdateDate && cachedProductProducts != null) {
            cachedProductProducts
        } else {
            if (responseProducts != null && responseProducts.length() > 0) {
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS), responseProducts.toString())
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE), responseUpdateDate)
                iapv4CacheProperty.writeProperties()
            }
            responseProducts
        }
    }
}
