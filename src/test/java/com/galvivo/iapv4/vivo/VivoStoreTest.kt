/*
 * Runs IAPV4 against the vivo store, where each order is first signed by the IAP server and then
 * paid through VivoUnionSDK. VivoUnionSDK's static fields control payment (paid) and record what
 * the store saw: orders, payments and completed orders. Paid purchases are kept as local records
 * until finish, which also reports them complete to vivo, and a pause and resume reconciles orders
 * vivo holds but the app missed. The @After method clears those fields and the vivo app id.
 */
package com.galvivo.iapv4.vivo

import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.ChinaStoreTest
import com.prilerex.hivecore.Configuration
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoUnionSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** IAPV4 with the vivo store; the IAP server stand-in signs the orders, the vivo SDK stand-in takes the payments. */
class VivoStoreTest : ChinaStoreTest(IAPV4Type.VIVO_APPSTORE, "com.galvivo.sample.vivo") {
    @After fun resetVivo() {
        VivoUnionSDK.paid = false
        VivoUnionSDK.orders.clear(); VivoUnionSDK.payments.clear(); VivoUnionSDK.completed.clear()
        Configuration.chinaMarketVivoAppId = ""
    }

    @Test fun purchaseIsSignedUnpaidUntilPaidThenKeptForRestoreUntilFinished() {
        // The vivo app id is read from Configuration and sent with the signature request.
        Configuration.chinaMarketVivoAppId = "vivo-app-1"
        assertEquals(listOf("vivo_gold_60" to 6.0, "vivo_gold_82" to 8.2), ready().map { it.marketPid to it.price })

        assertEquals(ResultAPI.CANCELED to null, buy("vivo_gold_82", "p1").let { it.first.errorCode to it.second })
        // A cancelled purchase still asked the server for a signature, but vivo recorded no order.
        assertTrue(stored().isEmpty() && VivoUnionSDK.orders.isEmpty())
        with(logs("signature").single()) {
            // The amount is sent in fen as a string, so 8.2 yuan becomes "820", and the product id
            // travels in ext_info.
            assertEquals(listOf("vivo-app-1", "820", "vivo_gold_82", "${server.base()}/iapv4/notify/vivo"),
                listOf("vivo_app_id", "order_amount", "ext_info", "notify_url").map { getString(it) })
        }

        VivoUnionSDK.paid = true
        val (result, receipt) = buy("vivo_gold_82", "p1")
        assertTrue(result.isSuccess)
        receipt as VivoStoreReceipt
        val payment = VivoUnionSDK.payments.single()
        assertEquals(listOf(VivoUnionSDK.orders.single().transNo, payment.cpOrderNumber, "820", false),
            listOf(receipt.transNo, receipt.cpOrderNumber, receipt.productPrice, receipt.isReOrder))
        // The server's signature of this order's fields.
        assertTrue(payment.signature.matches(Regex("[0-9a-f]{64}")))
        // The signature request and the vivo payment use the same cp order number.
        assertEquals(payment.cpOrderNumber, logs("signature").last().getString("cp_order_number"))
        assertEquals(receipt.transNo, loggedReceipts("purchase").single().getString("transNo"))

        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf(receipt.transNo to "p1"), receipts!!.map { it.uniqueId to it.iapPayload })
        assertTrue(finish("vivo_gold_82").isSuccess)
        // Finishing removes the stored record and marks the transaction complete with vivo.
        assertTrue(stored().isEmpty() && receipt.transNo in VivoUnionSDK.completed)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test fun missedOrdersComeBackOnResume() {
        val product = ready().first { it.marketPid == "vivo_gold_60" }
        // Paid in an earlier run that was gone before vivo answered: the order's saved product is still there.
        VivoStore.saveVivoPurchaseConfig("cp-lost", product.toJSON().toString())
        VivoUnionSDK.orders += OrderResultInfo("cp-lost", "t-lost")
        // Paid and answered, but not reported complete.
        VivoUnionSDK.orders += OrderResultInfo("cp-known", "t-known")

        // Resuming the activity makes the store query vivo for outstanding orders, and that work
        // is asynchronous, hence the wait.
        activity.pause().resume()
        waitUntil { stored().isNotEmpty() }
        // The order with no saved product is reported complete straight away, while the one with a
        // saved product is kept and not completed yet.
        assertEquals(mapOf("t-known" to true), VivoUnionSDK.completed)
        val receipt = restore().second!!.single() as VivoStoreReceipt
        // A reorder, priced in fen like a purchase.
        assertEquals(listOf("t-lost", "cp-lost", "vivo_gold_60", "600", true),
            listOf(receipt.transNo, receipt.cpOrderNumber, receipt.productId, receipt.productPrice, receipt.isReOrder))

        assertTrue(finish("vivo_gold_60").isSuccess)
        // The recovered order is reported complete only when it is finished.
        assertEquals(true, VivoUnionSDK.completed["t-lost"])
        assertTrue(stored().isEmpty())
    }

    @Test fun aRefusedSignatureFailsThePurchase() {
        ready()
        VivoUnionSDK.paid = true
        // The server answers every /iapv4 request with result 1000403 and msg refused.
        server.route("/iapv4") { JSONObject().put("result", 1000403).put("msg", "refused") }
        assertEquals(ResultAPI.RESPONSE_FAIL to ResultAPI.Code.IAPV4FailPayment, buy("vivo_gold_60").first.let { it.errorCode to it.code })
        // When signing fails, the payment never reaches vivo and nothing is stored.
        assertTrue(VivoUnionSDK.payments.isEmpty() && stored().isEmpty())
        assertEquals(ResultAPI.INVALID_PARAM, buy("nope").first.errorCode)
    }
}
