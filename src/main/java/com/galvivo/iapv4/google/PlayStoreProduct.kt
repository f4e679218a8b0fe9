/*
 * Wraps a Google Play Billing ProductDetails as a MarketProduct. It copies the id, type, title,
 * description and price into plain fields and passes the same values to the MarketProduct setters.
 * One constructor takes only a product id and leaves everything else empty or zero. The other
 * reads the details and picks the subscription offer or the one-time offer based on the product
 * type. toJSONObject and toString also expose the raw market JSON, which is cut out of the
 * ProductDetails text form.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct

import org.json.JSONObject

internal class PlayStoreProduct: MarketProduct {
    var productId   : String = ""
        internal set
    var type       : String = ""
        internal set
    var title      : String = ""
        internal set
    var description: String = ""
        internal set
    var price      : String = ""
        internal set
    /**
     * Price in millionths of the currency unit; 0 when no offer was found or the product was built
     * from an id alone.
     */
    var priceAmountMicros: Long = 0
        internal set
    var priceCurrencyCode: String = ""
        internal set

    /**
     * Null when built from a product id alone, in which case getOriginalMarketJson yields the text
     * "null".
     */
    var productDetails: ProductDetails? = null
        internal set

    /**
     * Takes the text between the jsonString=' and ', parsedJson= markers of
     * ProductDetails.toString(). If a marker is absent, substringAfter and substringBefore return
     * their input unchanged, so a null productDetails gives "null".
     */
    private fun getOriginalMarketJson(): String {
        // productDetails 객체의 JSON 원본 추출
        return productDetails.toString()
            .substringAfter("ProductDetails{jsonString='")
            .substringBefore("', parsedJson=")
    }

    override fun toJSONObject(): JSONObject {
        // Starts from the market JSON so that its keys are kept, or from an empty object when
        // parsing fails, as it does on "null". The puts below then overwrite any keys with the
        // same names.
        val json = runCatching { JSONObject(getOriginalMarketJson()) }.getOrDefault(JSONObject())

        json.put("product_id"          , productId)
        json.put("type"                , type)
        json.put("price"               , price)
        json.put("price_amount_micros" , priceAmountMicros)  // Long 처리
        json.put("price_currency_code" , priceCurrencyCode)
        json.put("title"               , title)
        json.put("description"         , description)

        return json
    }

    internal constructor(product_id: String) {
        this.productId    = product_id
        this.type         = ""
        this.price        = ""
        this.priceAmountMicros  = 0
        this.priceCurrencyCode  = ""
        this.title        = ""
        this.description  = ""

        // The market setters receive empty strings and a 0.0 price, matching the fields set above.
        setMarketPid      (product_id)
        setMarketCurrency (priceCurrencyCode)
        setMarketPrice    (priceAmountMicros.toDouble())
        setMarketTitle    (title)
        setMarketDescription(description)
    }

    internal constructor(details: ProductDetails) {
        this.productDetails = details

        this.productId    = details.productId
        this.type         = details.productType

        // Subscriptions take their price from the first pricing phase of the first offer. A null
        // anywhere in that chain leaves the price empty and the amount zero.
        if (details.productType == BillingClient.ProductType.SUBS) {
            val pricingPhases = details.subscriptionOfferDetails
                ?.get(0)
                ?.pricingPhases
                ?.pricingPhaseList
            val pricingPhase = pricingPhases?.get(0)

            this.price        = pricingPhase?.formattedPrice ?: ""
            this.priceAmountMicros  = pricingPhase?.priceAmountMicros ?: 0L
            this.priceCurrencyCode  = pricingPhase?.priceCurrencyCode ?: ""
        } else {
            val one = details.oneTimePurchaseOfferDetails
            this.price        = one?.formattedPrice ?: ""
            this.priceAmountMicros  = one?.priceAmountMicros ?: 0L
            this.priceCurrencyCode  = one?.priceCurrencyCode ?: ""
        }
        this.title        = details.name
        this.description  = details.description

        setMarketPid      (productId)
        setMarketCurrency (priceCurrencyCode)
        // Dividing by 1_000_000.0 forces floating-point division, so 1_990_000 micros becomes
        // 1.99.
        setMarketPrice    (priceAmountMicros / 1_000_000.0)  // 6-decimal fixed point → Double
        setMarketTitle    (title)
        setMarketDescription(description)
    }

    /**
     * The name line is read directly from productDetails and prints null for a product built from
     * an id alone.
     */
    override fun toString(): String {
        return """|PlayStoreProduct Info
    | product_id: $productId
    | type: $type
    | price: $price
    | price_amount_micros: $priceAmountMicros
    | price_currency_code: $priceCurrencyCode
    | title: $title
    | name: ${productDetails?.name}
    | description: $description
    | productDetails: ${getOriginalMarketJson()}""".trimMargin()
    }

}
