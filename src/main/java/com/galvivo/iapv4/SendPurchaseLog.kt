/*
 * Sends one purchase-log request per receipt through IAPV4Network.purchase, waiting for each
 * before the next, and copies the server's payload onto receipts that have none. After the loop,
 * every receipt goes to the callback.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.galvivo.IAPV4
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

internal suspend fun sendPurchaseLog(
	receipts: Array<IAPV4.IAPV4Receipt>,
	api: REQUEST_NETWORK_API,
	isRestore: Boolean,
	callback: ((ArrayList<IAPV4.IAPV4Receipt>) -> Unit)?
) {
	for (receipt in receipts) {
		JSONObject().apply {
			put(HiveKeys.KEY_hiveiap_receipt, receipt.hiveiapReceipt)
			put(HiveKeys.KEY_price, receipt.product.price)
			receipt.product.apply {
				if (displayOriginalPrice.isNotEmpty()) {
					put(HiveKeys.KEY_original_price, originalPrice)
				}
				put(HiveKeys.KEY_currency, currency)
			}
			if (api == REQUEST_NETWORK_API.REQUEST_PURCHASE) {
				// request_type goes only on purchase calls: 2 for a restore, 1 otherwise.
				put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
			}
			put(HiveKeys.KEY_receipt_level, receipt.receiptLevel)
			put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
			put(HiveKeys.KEY_purchase_vid, HiveLifecycle.account.accountId)
			put(HiveKeys.KEY_account_uuid, receipt.account.accountUuid)
			put(HiveKeys.KEY_iap_payload, receipt.iapPayload)
			put(HiveKeys.KEY_product_type, receipt.product.productType)
			put(HiveKeys.KEY_quantity, receipt.quantity)
			put(HiveKeys.KEY_revenue, receipt.revenue)
			// The receipt's own purchase-log entries are added last, after the fixed fields.
			for (k in receipt.purchaseLog.keys()) {
				putCheck(k, receipt.purchaseLog.get(k))
			}
		}.let {
			IAPV4Network.purchase(api, it, receipt)
		}.apply {
			// A failed answer or a blank server payload leaves the receipt unchanged.
			if (!response.isSuccess || response.iapPayload?.isBlank() == true) {
				return@apply
			}
			// A payload the receipt already has is never replaced.
			if (receipt.iapPayload.isNullOrBlank()) {
				receipt.setIapPayload(response.iapPayload)
			}
		}
	}

	// All receipts are passed on, whether or not their requests succeeded.
	callback?.invoke(receipts.toCollection(ArrayList()))
}
