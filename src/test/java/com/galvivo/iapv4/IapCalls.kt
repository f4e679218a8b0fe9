package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestSdk

/**
 * IAPV4's calls for the store tests. Each returns the call's answer to come; get() runs the main looper until
 * it is given.
 */
object IapCalls {
    private val NONE = Any()

    class Answer<T> {
        @Volatile internal var value: Any? = NONE

        @Suppress("UNCHECKED_CAST")
        fun get(seconds: Long = 10): T {
            waitUntil(seconds) { value !== NONE }
            return value as T
        }
    }

    fun <T> ask(call: ((T) -> Unit) -> Unit) = Answer<T>().also { answer -> call { answer.value = it } }

    fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            TestSdk.idle(); Thread.sleep(5)
        }
    }

    fun connect() = ask<Pair<ResultAPI, List<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    fun products() = ask { IAPV4.getProductInfo(productListener(it)) }
    fun subscriptions() = ask { IAPV4.getSubscriptionProductInfo(productListener(it)) }

    private fun productListener(done: (Pair<ResultAPI, List<IAPV4Product>?>) -> Unit) = object : IAPV4.IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
    }

    fun buy(pid: String, payload: String? = null) = ask { IAPV4.purchase(pid, payload, purchaseListener(it)) }
    fun subscribe(pid: String, oldPid: String? = null, payload: String? = null) =
        ask { IAPV4.purchaseSubscriptionUpdate(pid, oldPid, payload, purchaseListener(it)) }

    private fun purchaseListener(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    fun restore() = ask { IAPV4.restore(restoreListener(it)) }
    fun restoreSubscription() = ask { IAPV4.restoreSubscription(restoreListener(it)) }

    private fun restoreListener(done: (Pair<ResultAPI, List<IAPV4Receipt>?>) -> Unit) = object : IAPV4.IAPV4RestoreListener {
        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapv4ReceiptList)
    }

    fun finish(pid: String) = ask<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
}
