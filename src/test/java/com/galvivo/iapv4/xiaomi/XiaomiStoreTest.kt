/*
 * Runs IAPV4 against the Xiaomi store, with MiCommplatform's static paid, signedInUid and orders
 * fields controlling the store's side. A purchase needs a signed-in Mi account, and a paid one is
 * kept locally for restore until it is finished. The @After method resets those three fields.
 */
package com.galvivo.iapv4.xiaomi

import android.util.Base64
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.ChinaStoreTest
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** IAPV4 with the Xiaomi store; the Xiaomi SDK stand-in takes the payments. */
class XiaomiStoreTest : ChinaStoreTest(IAPV4Type.XIAOMI_APPSTORE, "com.galvivo.sample.xiaomi") {
    @After fun resetXiaomi() {
        MiCommplatform.paid = false; MiCommplatform.signedInUid = null; MiCommplatform.orders.clear()
    }

    @Test fun purchaseNeedsAMiAccountIsUnpaidUntilPaidThenKeptForRestoreUntilFinished() {
        assertEquals(listOf("mi_gold_60" to 6.0, "mi_gold_300" to 30.0), ready().map { it.marketPid to it.price })
        // With no Mi account signed in, the purchase is refused with INVALID_SESSION and
        // IAPV4NeedSignIn before any payment starts.
        assertEquals(ResultAPI.INVALID_SESSION to ResultAPI.Code.IAPV4NeedSignIn, buy("mi_gold_60").first.let { it.errorCode to it.code })

        MiCommplatform.signedInUid = "mi-1"
        // An unpaid Xiaomi payment comes back as RESPONSE_FAIL, not as CANCELED as the other
        // stores' tests show.
        assertEquals(ResultAPI.RESPONSE_FAIL to null, buy("mi_gold_60", "p1").let { it.first.errorCode to it.second })
        assertTrue(stored().isEmpty() && MiCommplatform.orders.isEmpty())

        MiCommplatform.paid = true
        val (result, receipt) = buy("mi_gold_60", "p1")
        assertTrue(result.isSuccess)
        receipt as XiaomiStoreReceipt
        val order = MiCommplatform.orders.single()
        // Each order buys a count of 1, and the receipt records the signed-in Mi uid.
        assertEquals(listOf(order.cpOrderId, "mi_gold_60", 1, "mi-1"), listOf(receipt.cpOrderId, receipt.productCode, order.count, receipt.xiaomiUid))
        // A new purchase, logged as one (request type 1), not as a restore.
        assertEquals(1, JSONObject(String(Base64.decode(receipt.bypassInfo, Base64.NO_WRAP))).getInt("request_type"))
        with(logs("purchase").single()) {
            assertEquals(1 to receipt.cpOrderId, getInt("request_type") to JSONObject(getString("hiveiap_receipt")).getString("cpOrderId"))
        }

        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf(receipt.cpOrderId to "p1"), receipts!!.map { it.uniqueId to it.iapPayload })
        // The restore is logged as a second purchase log, with request_type 2.
        assertEquals(listOf(1, 2), logs("purchase").map { it.getInt("request_type") })
        assertTrue(finish("mi_gold_60").isSuccess)
        assertTrue(stored().isEmpty())
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test fun transactionMultiFinishIndexesResultsLikeThePids() {
        ready()
        MiCommplatform.signedInUid = "mi-1"; MiCommplatform.paid = true
        buy("mi_gold_60"); buy("mi_gold_300")
        // Results line up with the product ids by index, and the unknown id fails in the middle
        // without stopping the finishes after it.
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.RESPONSE_FAIL, ResultAPI.SUCCESS),
            multiFinish("mi_gold_60", "nope", "mi_gold_300").map { it.errorCode })
        assertTrue(stored().isEmpty())
        // The post-purchase logs come in the same order as the orders were bought.
        assertEquals(MiCommplatform.orders.map { it.cpOrderId }, loggedReceipts("post-purchase").map { it.getString("cpOrderId") })
    }

    @Test fun aPurchaseWhilePayingAndUnknownPidsAreRefused() {
        ready()
        MiCommplatform.signedInUid = "mi-1"; MiCommplatform.paid = true
        val answers = mutableListOf<ResultAPI>()
        repeat(2) { IAPV4.voidPurchase("mi_gold_60", null, purchaseListener { answers += it.first }) }
        waitUntil { answers.size == 2 }
        // A set is used because the order in which the two answers arrive is not checked, only
        // that one succeeds and one is refused as in progress.
        assertEquals(setOf(ResultAPI.SUCCESS, ResultAPI.IN_PROGRESS), answers.map { it.errorCode }.toSet())
        // Only the purchase that went through is stored.
        assertEquals(1, stored().size)
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
        // Finishing a known product that was never bought fails.
        assertEquals(ResultAPI.RESPONSE_FAIL, finish("mi_gold_300").errorCode)
    }
}
