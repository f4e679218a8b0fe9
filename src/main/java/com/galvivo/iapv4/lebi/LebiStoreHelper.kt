package com.galvivo.iapv4.lebi

import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.lebi.Lebi
import com.prilerex.hiveprotocol.objects
import com.prilerex.hiveprotocol.strings
import org.json.JSONException
import org.json.JSONObject

/**
 * The Lebi store's calls to the game's server, for the signed-in account (uid and its session). Callbacks run
 * on the request's worker thread; a failed call answers with the step's IAPLebi* code.
 */
internal class LebiStoreHelper {
    /** The store's products. */
    fun initialize(callback: (ResultAPI, ArrayList<LebiStoreProduct>?) -> Unit) =
        request("products", JSONObject(), Code.IAPLebiInitializeNetworkError, Code.IAPLebiInitializeJsonException, { json ->
            json.getJSONArray("items").objects().mapTo(ArrayList(), ::LebiStoreProduct)
        }, callback)

    /** URLs (or their schemes) the charge page must not open; empty when the server gives none. */
    fun requestBlackListScheme(callback: (ArrayList<String>) -> Unit) =
        request("blacklist", JSONObject(), Code.IAPLebiInitializeNetworkError, Code.IAPLebiInitializeJsonException, { json ->
            json.getJSONArray("schemes").strings()
        }) { _, schemes -> callback(schemes ?: ArrayList()) }

    /** The account's Lebi balance; 0 when the call fails. */
    fun balance(callback: (ResultAPI, Int) -> Unit) =
        request("balance", JSONObject(), Code.IAPLebiBalanceNetworkError, Code.IAPLebiBalanceParamJsonException,
            { it.getInt("balance") }) { result, balance -> callback(result, balance ?: 0) }

    /**
     * Buys the item pid from the balance, then verifies the order the server made for it: the order is the
     * purchase info. marketPid and iapPayload are handed back as given.
     */
    fun purchase(
        pid: String,
        marketPid: String,
        iapPayload: String?,
        callback: (ResultAPI, String, String?, LebiStorePurchaseInfo?) -> Unit
    ) = request("purchase", JSONObject().put(HiveKeys.KEY_billItemId.value, pid), Code.IAPLebiPurchaseNetworkError,
        Code.IAPLebiPurchaseJsonException, { it.getString(HiveKeys.KEY_tradeno.value) }) { result, tradeNo ->
        if (tradeNo == null) return@request callback(result, marketPid, iapPayload, null)
        request("verify", JSONObject().put(HiveKeys.KEY_tradeno.value, tradeNo), Code.IAPLebiVerifyOrderNetworkError,
            Code.IAPLebiVerifyOrderJsonException, { LebiStorePurchaseInfo(it.getJSONObject("order").toString()) }) { verified, info ->
            callback(verified, marketPid, iapPayload, info)
        }
    }

    /**
     * Posts api with the account and params. No answer is networkError, a refusal IAPLebiPostException, an
     * answer read cannot take jsonException; else read's value with success.
     */
    private fun <T> request(
        api: String,
        params: JSONObject,
        networkError: Code,
        jsonException: Code,
        read: (JSONObject) -> T,
        callback: (ResultAPI, T?) -> Unit
    ) {
        val account = HiveLifecycle.account
        Protocol { Lebi() }.run {
            setParam(HiveKeys.KEY_api, api)
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_did, account.did)
            setParam(HiveKeys.KEY_vid, account.vid)
            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            for (key in params.keys()) setParam(key, params.get(key))
            request { lebi ->
                val response = lebi.response
                var value: T? = null
                val result = when (response.lebiResult) {
                    -1 -> ResultAPI(networkError, "[HiveIAP] Lebi $api: ${response.result.message}")
                    0 -> try {
                        value = read(response.json)
                        ResultAPI()
                    } catch (e: JSONException) {
                        ResultAPI(jsonException, "[HiveIAP] Lebi $api: $e")
                    }
                    else -> ResultAPI(Code.IAPLebiPostException, "[HiveIAP] Lebi $api: ${response.lebiResultMsg}")
                }
                if (!result.isSuccess) LoggerImpl.w(result.message)
                callback(result, value)
            }
        }
    }
}
