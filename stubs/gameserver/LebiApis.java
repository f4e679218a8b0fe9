/*
 * The Lebi store's API for the GameServer stand-in: the SDK's own store, kept by the game's server, with data in
 * lebi.json. /lebi takes JSON bodies whose "api" names the call:
 * - products: the store's items; blacklist: the URLs the charge page must not open;
 * the others are for the account of the body's uid, and refused without it or its uid_sessionkey:
 * - balance: the account's Lebi (none until a charge);
 * - purchase: buys the body's billItemId: refused when the balance is below the item's price, else the price is
 *   deducted and an order kept under a new trade number; verify: the account's order of a trade number.
 * /lebi/charge is the charge page: the SDK opens it by posting its form (uid, sessionkey, ...), which answers the
 * account's balance; the page's charge posts those fields with the amount the player chose. The player pays for it
 * through a payment service that can't be had here, so a charge is unpaid and leaves the balance as it was, unless a
 * test sets paid; then it adds the amount. It answers the URL that ends the page, with the balance.
 */
package gameserver;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.find;
import static gameserver.GameServer.ok;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LebiApis {
    /** Whether the player pays for a charge; only tests set it. */
    public static volatile boolean paid = false;

    private final GameServer server;
    /** Balance by uid, once charged. */
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    /** Orders by trade number. */
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger lastTrade = new AtomicInteger();

    private LebiApis(GameServer server) {
        this.server = server;
    }

    public static void register(GameServer server) {
        LebiApis apis = new LebiApis(server);
        server.route("/lebi", apis::answer);
        server.route("/lebi/charge", apis::charge);
    }

    private JSONObject answer(JSONObject body) throws JSONException {
        JSONObject data = server.data("lebi");
        String api = body.optString("api");
        if (api.equals("products")) return ok().put("items", data.getJSONArray("items"));
        if (api.equals("blacklist")) return ok().put("schemes", data.getJSONArray("blacklist"));
        String uid = body.optString("uid");
        if (uid.isEmpty() || body.optString("uid_sessionkey").isEmpty()) return fail(data, "session", "no signed-in account");
        switch (api) {
            case "balance": return ok().put("balance", balance(uid));
            case "purchase": return purchase(body, data, uid);
            case "verify": return verify(body, data, uid);
            default: return fail(data, "bad_request", "unknown api: " + api);
        }
    }

    private synchronized JSONObject purchase(JSONObject body, JSONObject data, String uid) throws JSONException {
        JSONObject item = find(data.getJSONArray("items"), "billItemId", body.optString("billItemId"));
        if (item == null) return fail(data, "no_item", "no item " + body.optString("billItemId"));
        int price = item.getInt("price");
        int balance = balance(uid);
        if (balance < price) return fail(data, "balance", "balance " + balance + " is below the price " + price);
        balances.put(uid, balance - price);
        String tradeNo = String.format(Locale.US, "LB%08d", lastTrade.incrementAndGet());
        orders.put(tradeNo, new JSONObject().put("tradeno", tradeNo).put("uid", uid).put("vid", body.optString("vid"))
                .put("billItemId", item.getString("billItemId")).put("itemName", item.getString("itemName"))
                .put("gameName", data.getString("game_name")).put("appId", body.optString("appid"))
                .put("tradeMoney", String.valueOf(price))
                .put("tradeDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        return ok().put("tradeno", tradeNo);
    }

    private JSONObject verify(JSONObject body, JSONObject data, String uid) throws JSONException {
        JSONObject order = orders.get(body.optString("tradeno"));
        if (order == null || !order.getString("uid").equals(uid)) return fail(data, "no_order", "no order " + body.optString("tradeno"));
        return ok().put("order", order);
    }

    private synchronized JSONObject charge(JSONObject body) throws JSONException {
        JSONObject data = server.data("lebi");
        String uid = body.optString("uid");
        if (uid.isEmpty() || body.optString("sessionkey").isEmpty()) return fail(data, "session", "no signed-in account");
        if (!body.has("amount")) return ok().put("balance", balance(uid));
        int amount = body.optInt("amount");
        if (amount <= 0) return fail(data, "bad_request", "no amount to charge");
        int balance = balance(uid) + (paid ? amount : 0);
        balances.put(uid, balance);
        return ok().put("balance", balance).put("url", data.getString("charge_end") + "?balance=" + balance);
    }

    private int balance(String uid) {
        return balances.getOrDefault(uid, 0);
    }
}
