/*
 * Runs IAPV4 against the OPPO store through the ChinaStoreTest helpers, with GameCenterSDK's
 * static paid, ssoid and orders fields deciding how payments go. OPPO cannot list past purchases,
 * so a paid purchase is kept as a local record (stored()) that restore hands back and finish
 * removes. The @After method resets the three GameCenterSDK fields that the tests change.
 */
package com.galvivo.iapv4.oppo

import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.ChinaStoreTest
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.nearme.game.sdk.GameCenterSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** IAPV4 with the OPPO store; the OPPO SDK stand-in takes the payments. */
class OppoStoreTest : ChinaStoreTest(IAPV4Type.OPPO_APPMARKET, "com.galvivo.sample.oppo") {
    @After fun resetOppo() {
        GameCenterSDK.paid = false; GameCenterSDK.ssoid = null; GameCenterSDK.orders.clear()
    }

    @Test fun purchaseIsUnpaidUntilPaidThenKeptForRestoreUntilFinished() {
        // ready() returns the products with yuan prices, 6.0 and 8.2.
        assertEquals(listOf("oppo_gold_60" to 6.0, "oppo_gold_82" to 8.2), ready().map { it.marketPid to it.price })

        assertEquals(ResultAPI.CANCELED to null, buy("oppo_gold_82", "p1").let { it.first.errorCode to it.second })
        // A cancelled purchase leaves no stored record and writes no purchase log.
        assertTrue(stored().isEmpty() && logs("purchase").isEmpty())
        // A restore while a purchase waits for the ssoid is rejected as in progress.
        val first = ArrayList<Pair<ResultAPI, IAPV4Receipt?>>()
        // This call goes straight to OppoStore while ssoid is still null, so the purchase stays
        // open while the restore below is tried.
        OppoStore.purchase("oppo_gold_60", null, purchaseListener { first += it })
        assertEquals(ResultAPI.IN_PROGRESS, restore().first.errorCode)
        assertEquals(ResultAPI.CANCELED, waitFor(first).first.errorCode)

        // Both a paid flag and an ssoid are needed before a purchase can succeed.
        GameCenterSDK.paid = true; GameCenterSDK.ssoid = "ssoid-1"
        HiveLifecycle.account.vid = "v1"
        val (result, receipt) = buy("oppo_gold_82", "p1")
        assertTrue(result.isSuccess)
        receipt as OppoStoreReceipt
        val order = GameCenterSDK.orders.single()
        // 8.2 yuan is 820 fen, not 819.
        assertEquals(listOf(receipt.orderId, 820, "${server.base()}/iapv4/notify/oppo"), listOf(order.orderId, order.amount, order.callbackUrl))
        assertEquals(listOf("oppo_gold_82", "ssoid-1", "v1", false), listOf(receipt.productId, receipt.oppoUid, receipt.vid, receipt.isRestore))
        // The order's attach field is JSON naming the product and the OPPO user.
        assertEquals("oppo_gold_82" to "ssoid-1", JSONObject(order.attach).run { getString("market_pid") to getString("oppoUid") })
        with(logs("purchase").single()) {
            assertEquals(1 to receipt.orderId, getInt("request_type") to JSONObject(getString("hiveiap_receipt")).getString("orderId"))
        }

        // OPPO can't list it again: restore hands back the kept purchase, with its payload, until it is finished.
        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        // Restored receipts are flagged isRestore true, while the original purchase receipt had
        // false.
        assertEquals(listOf(Triple(receipt.orderId, "p1", true)), receipts!!.map { Triple(it.uniqueId, it.iapPayload, it.isRestore) })
        assertTrue(finish("oppo_gold_82").isSuccess)
        assertEquals(receipt.orderId, loggedReceipts("post-purchase").single().getString("orderId"))
        assertTrue(stored().isEmpty())
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test fun unknownPidsNotOwnedFinishesAndBrokenRecordsFail() {
        ready()
        assertEquals(ResultAPI.INVALID_PARAM to ResultAPI.Code.IAPV4EmptyParamMarketPID, buy("nope").first.let { it.errorCode to it.code })
        // Finishing a product that was never bought fails.
        assertEquals(ResultAPI.RESPONSE_FAIL, finish("oppo_gold_60").errorCode)

        GameCenterSDK.paid = true
        assertTrue(buy("oppo_gold_60").first.isSuccess)

        // A record that can't be read is left out of restore, and dropped at its finish.
        IAPV4Impl.TransactionInfo.add(IAPV4Impl.TransactionInfo.Transaction(IAPV4Type.OPPO_APPMARKET.value, "oppo_gold_82"))
        // The added record names only a market and a product, so restore skips it and returns just
        // the real oppo_gold_60 purchase.
        assertEquals(listOf("oppo_gold_60"), restore().second!!.map { it.product.marketPid })
        assertEquals(ResultAPI.RESPONSE_FAIL, finish("oppo_gold_82").errorCode)
        // The failed finish still removed the unreadable record, leaving only the real purchase
        // stored.
        assertEquals(listOf("oppo_gold_60"), stored().map { it.marketPid })
    }
}
