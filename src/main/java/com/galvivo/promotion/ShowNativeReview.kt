/*
 * Handles a Review response by choosing how to ask for a review. Failed responses are logged and
 * dropped. Otherwise, the Google Play in-app review flow is used, or else the generic review path.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android

/**
 * As a function object, it can be passed wherever a (Review) -> Unit callback is expected.
 */
internal object ShowNativeReview : (Review) -> Unit {
    override fun invoke(it: Review) {
        if (it.response.isFailure) {
            LoggerImpl.w("[Promotion::showNativeReview] response is failed")
            return
        }

        val market = it.response.market

        // Market is GooglePlay
        val marketIsGooglePlay = market == "google" || market == "google_vn"

        // Google Play services are available on the device
        val earthIsGooglePlay = Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)

        // 구글플레이 1,2 마켓에서만 사용가능하고 earth가 구글일때만 동작
        if (marketIsGooglePlay && earthIsGooglePlay) {
            PromotionImpl.showGooglePlayInAppReview()
        } else {
            // Other markets, or devices without Play services, get the generic review with the
            // whole Review object.
            PromotionImpl.internalShowReview(it)
        }
    }
}
