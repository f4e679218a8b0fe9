/*
 * Builds and sends the in-app purchase server calls (market list, products, pre-purchase,
 * purchase, post-purchase, signature) through Protocol and turns the answers into ResultAPI
 * values, lists and revenue events. Every call first gets the shared account and device fields
 * from setBasePostBody, then its own parameters. Market and product go through the network cache
 * before reaching the caller, and their callbacks are posted to the main looper. Purchase suspends
 * and returns the raw model, while sendAnalyticsRevenue decides whether a revenue event goes out
 * or the request is queued to IAPV4LogSender.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.prilerex.hiveprotocol.iapv4.Signature
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

internal object IAPV4Network {
	/**
	 * Each value string is what setBasePostBody sends under KEY_api, so the server picks the
	 * operation from it.
	 */
	enum class REQUEST_NETWORK_API(val value: String) {
		REQUEST_MARKET("market"),
		REQUEST_PRODUCT("product"),
		REQUEST_PRE_PURCHASE("pre-purchase"),
		REQUEST_PURCHASE("purchase"),
		REQUEST_POST_PURCHASE("post-purchase"),
		REQUEST_SIGNATURE("signature")
	}

	/**
	 * Maps the server's result code to a ResultAPI, for example -1 gives NETWORK with the
	 * transport message, 0 gives Success and 1000503 gives RESPONSE_FAIL with the server's
	 * message.
	 */
	private fun IapV4.IapV4Response.toResultAPI(): ResultAPI =
		when (iapV4Result) {
			// network_err
			-1 -> ResultAPI(
				ResultAPI.NETWORK,
				ResultAPI.Code.IAPV4NetworkError,
				result.message
			)
			0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV4ResultMsg)
			else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, iapV4ResultMsg)
		}

	fun market(pidType: String, callback: (ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>, String) -> Unit) {
		// Inside run the Protocol is the receiver, so `this` handed to MarketCallback is the same
		// instance that will carry the market request.
		Protocol(MarketInvoke()).run {
			val handler = Handler(Looper.getMainLooper())
			val context = HiveCoreInitializer.initContext
			// The id only tags this call's log lines.
			val id = Random().nextInt(99999)
			// The request is not sent here; it goes out from MarketCallback once the Play check
			// has finished on its own thread.
			checkGoogleService(context, MarketCallback(id, pidType, this, handler, callback))
		}
	}

	fun product(pidType: String, marketProductInfo: JSONObject?, callback: (ResultAPI, Product, ArrayList<IAPV4.IAPV4Product>) -> Unit) {
		Protocol(ProductInvoke()).run {
			val handler = Handler(Looper.getMainLooper())
			val id = Random().nextInt(99999)
			LoggerImpl.i("[HiveIAPNetwork] [$id] internalRequestNetwork")

			val cachedSpec = IAPV4NetworkCache.CachedSpec(pidType = pidType)
			// This comparison runs before the update date is read, so the date sent reflects any
			// cache change it makes.
			IAPV4NetworkCache.compareMarketProducts(cachedSpec, marketProductInfo)

			// Update date of the cached products, sent only when a cache exists
			val updateDate = IAPV4NetworkCache.getCachedProductUpdateDate(cachedSpec)

			setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT)
			setParam(HiveKeys.KEY_market_pid_type, pidType)
			// The update date goes in only when the cache returned one, so a first request carries
			// none.
			updateDate?.let {
				setParam(HiveKeys.KEY_update_date, it)
			}
			// Every key of the market product info is copied as a top-level body parameter after
			// the base fields.
			marketProductInfo?.apply {
				for (k in keys()) {
					setParam(k, opt(k))
				}
			}
			// The answer is handled by ProductCallback, which consults the same cachedSpec.
			request(ProductCallback(cachedSpec, handler, callback))
		}
	}

	/**
	 * Suspends until the server answers and returns the Purchase model whatever the outcome,
	 * leaving the caller to read its response.
	 */
	suspend fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4.IAPV4Receipt? = null): Purchase =
		Protocol(PurchaseInvoke()).run {
			setBasePostBody(requestCmd)
			jsonObj?.apply {
				for (k in keys()) {
					setParam(k, opt(k))
				}
			}
			val result = request()
			// A revenue object is built only for post-purchase with a receipt, so a purchase call
			// with a receipt still gets null here.
			val revenue = iapV4Receipt?.takeIf {
				requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE
			}?.let {
				IAPV4Impl.createAnalyticsRevenue(it)
			}

			// Results not handled by sendAnalyticsRevenue are queued to the log sender
			if (!sendAnalyticsRevenue(result.response.iapV4Result, revenue) &&
				// pre-purchase는 실패 이벤트 전송하지 않음
				requestCmd != REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE) {
				// The queue gets the request's url, its body bytes as a string and the revenue; an
				// exception here is only logged so the result is still returned.
				try {
					IAPV4LogSender.offer(result.coreRequest.url, String(result.coreRequest.body), revenue)
				} catch (exception: Exception) {
					LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $exception")
				}
			}
			result
		}

	fun signature(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, callback: (String) -> Unit) {
		Protocol(SignatureInvoke()).run {
			val handler = Handler(Looper.getMainLooper())
			setBasePostBody(requestCmd)
			jsonObj?.apply {
				for (k in keys()) {
					setParam(k, opt(k))
				}
			}
			request(SignatureCallback(handler, callback))
		}
	}

	internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?): Boolean {
		LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
		LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

		// Returns true when the result needs no queuing; only code 0 with a non-null revenue sends
		// a revenue event.
		return when (iapV4Result) {
			/* [결제 성공]
			 */
			0 -> {
				analyticsRevenue?.let {
					AnalyticsImpl.sendRevenueEvent(it)
				}
				true
			}
			// Treated as handled without sending a revenue event
			1000503, 1000512 -> true

			else -> false
		}
	}

	/**
	 * Every request builds on these shared fields; it returns the same Protocol so calls can be
	 * chained.
	 */
	private fun Protocol<*>.setBasePostBody(requestCmd: REQUEST_NETWORK_API): Protocol<*> {
		LoggerImpl.i("[HiveIAPNetwork] basePostBody")
		val account = HiveLifecycle.account
		setParam(HiveKeys.KEY_api, requestCmd.value)
		// A selectedMarket of 0 goes out as JSON null, so 0 sends null and 3 sends 3.
		setParam(HiveKeys.KEY_market_id, if (IAPV4Impl.selectedMarket == 0) JSONObject.NULL else IAPV4Impl.selectedMarket)
		setParam(HiveKeys.KEY_appid, Configuration.appId)
		setParam(HiveKeys.KEY_appversion, Android.appVersion)
		setParam(HiveKeys.KEY_did, account.did)
		setParam(HiveKeys.KEY_country, Android.country)
		setParam(HiveKeys.KEY_vid_type, account.vidType)
		setParam(HiveKeys.KEY_vid, account.vid)
		// Fall back to the uid when no vid is set
		if (account.vid.isNullOrBlank() && !account.uid.isNullOrBlank()) {
			// Written after the vid, so a blank vid with uid "123" sends vid "123".
			setParam(HiveKeys.KEY_vid, account.uid)
		}
		setParam(HiveKeys.KEY_uid, account.uid)
		setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
		setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
		setParam(HiveKeys.KEY_device_model, Android.deviceModel)
		setParam(HiveKeys.KEY_os_version, Android.OSVersion)
		setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
		// api_ver is always sent as 2.
		setParam(HiveKeys.KEY_api_ver, 2)
		return this
	}

	private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
		LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
		// The package lookup and the Play services check run on a new thread, and the callback
		// runs on that thread too.
		Thread {
			val pm: PackageManager = context.packageManager
			try {
				// Only the lookup's not-found exception is caught; then the callback gets false
				// and the Play services check is skipped.
				pm.getPackageInfo("com.android.vending", 0)
			} catch (e: PackageManager.NameNotFoundException) {
				// Device does not have package
				LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
				callback(false)
				return@Thread
			}
			val isAvailable = Android.isGooglePlayServicesAvailable(context)
			LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isAvailable")
			callback(isAvailable)
		}.start()
	}

	/**
	 * Factories that Protocol calls to create the typed model for each kind of answer.
	 */
	class MarketInvoke : () -> Market { override fun invoke() = Market() }
	class ProductInvoke : () -> Product { override fun invoke() = Product() }
	class PurchaseInvoke : () -> Purchase { override fun invoke() = Purchase() }
	class SignatureInvoke : () -> Signature { override fun invoke() = Signature() }

	/**
	 * Asks for the market list once the Play check is done (on its thread). The cached markets go along with
	 * their update dates; markets whose date is unchanged come back without pid lists, which the cache fills.
	 */
	class MarketCallback(
		private val id: Int,
		private val pidType: String,
		private val protocol: Protocol<Market>,
		private val handler: Handler,
		private val callback: (ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>, String) -> Unit
	) : (Boolean) -> Unit {
		/**
		 * Runs on the checker thread, so the blocking request() does not hold up the main thread;
		 * the result is posted through the main-looper handler.
		 */
		override fun invoke(isGoogleAvailable: Boolean) {
			LoggerImpl.i("[HiveIAPNetwork] [$id] market, google: $isGoogleAvailable")
			val cachedSpec = IAPV4NetworkCache.CachedSpec(pidType = pidType)
			protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET)
			protocol.setParam(KEY_GOOGLE_AVAILABLE, isGoogleAvailable)
			// The cached update dates go in the body under the markets key.
			protocol.setParam(KEY_MARKETS, IAPV4NetworkCache.getCachedMarketUpdateDate(cachedSpec))
			val market = protocol.request()
			// On failure markets is null, the loop below runs zero times and the caller gets an
			// empty list.
			val markets = if (market.response.isSuccess) IAPV4NetworkCache.compareMarketList(cachedSpec, market.response.markets) else null
			val marketList = ArrayList<IAPV4Impl.IAPV4Market>()
			// Entries that are not JSON objects are skipped by optJSONObject.
			for (index in 0 until (markets?.length() ?: 0)) markets?.optJSONObject(index)?.let { marketList += IAPV4Impl.IAPV4Market(it) }
			handler.post { callback(market.response.toResultAPI(), market, marketList, pidType) }
		}
	}

	/**
	 * Turns the products answer into IAPV4Products: the cached list when the update date is unchanged, an
	 * empty list on failure; a product the model refuses (no display_price) is left out.
	 */
	class ProductCallback(
		private val cachedSpec: IAPV4NetworkCache.CachedSpec,
		private val handler: Handler,
		private val callback: (ResultAPI, Product, ArrayList<IAPV4.IAPV4Product>) -> Unit
	) : (Product) -> Unit {
		override fun invoke(product: Product) {
			val productList = ArrayList<IAPV4.IAPV4Product>()
			if (product.response.isSuccess) {
				// The server's update date goes to the cache, which chooses between the new
				// product array and the cached one.
				val products = IAPV4NetworkCache.compareProductProducts(cachedSpec, product.response.products, product.response.updateDate)
				for (index in 0 until (products?.length() ?: 0)) {
					runCatching { IAPV4.IAPV4Product(products!!.get(index).toString()) }
						.onSuccess { productList += it }
						.onFailure { LoggerImpl.w("[HiveIAPNetwork] product skipped: $it") }
				}
			}
			// The callback runs on the main looper even when the list is empty.
			handler.post { callback(product.response.toResultAPI(), product, productList) }
		}
	}

	/** Hands on the server's signature, or "" when there is none. */
	class SignatureCallback(private val handler: Handler, private val callback: (String) -> Unit) : (Signature) -> Unit {
		override fun invoke(signature: Signature) {
			// A failed answer gives "", not null.
			val value = if (signature.response.isSuccess) signature.response.signature else ""
			handler.post { callback(value) }
		}
	}

	// Body keys of the market call: whether Google Play can work here, and the cached markets' update dates.
	private const val KEY_GOOGLE_AVAILABLE = "google_play_available"
	private const val KEY_MARKETS = "markets"
}
