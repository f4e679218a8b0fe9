/*
 * The IAP server's API for the GameServer stand-in: one path, /iapv4, whose body's "api" names the call.
 * Answers come from the posted body and iapv4.json:
 * - market: the data's markets that fit the device (a market needing Google Play only when the body says
 *   Play works there; one limited to countries only for the body's country; one limited to app ids, a store's
 *   own build of the game, only for the body's appid), the selected market first. A
 *   market whose update date equals the one the client has cached comes without its pid lists.
 * - product: the market's products of the asked pid type, only those whose product_id the store posted (all
 *   when it posted none), with the data's prices; none when the client's update date is current.
 * - pre-purchase keeps the payload of the account's pid until its order is logged; purchase and post-purchase
 *   read the order id and pid out of the receipt (the data names the keys), refuse a receipt of a product the
 *   market does not sell, answer a repeated new purchase or finish with the data's "handled" codes, and hand back
 *   the payload: the receipt's, else the order's, else the pre-purchase's, which then stays the order's.
 * - signature: a digest of the data's signature fields of the body and the data's secret.
 */
package gameserver;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.ok;
import static gameserver.GameServer.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapApis {
    private final GameServer server;
    /** Payload of a pre-purchase, by account and pid. */
    private final Map<String, String> payloads = new ConcurrentHashMap<>();
    /** Payload of each order logged. */
    private final Map<String, String> orderPayloads = new ConcurrentHashMap<>();
    /** Order ids logged as purchases, and those finished. */
    private final Set<String> purchased = ConcurrentHashMap.newKeySet();
    private final Set<String> finished = ConcurrentHashMap.newKeySet();

    private IapApis(GameServer server) {
        this.server = server;
    }

    public static void register(GameServer server) {
        server.route("/iapv4", new IapApis(server)::answer);
    }

    private JSONObject answer(JSONObject body) throws JSONException {
        JSONObject data = server.data("iapv4");
        switch (body.optString("api")) {
            case "market": return market(body, data);
            case "product": return product(body, data);
            case "pre-purchase": return prePurchase(body, data);
            case "purchase":
            case "post-purchase": return purchaseLog(body, data);
            case "signature": return signature(body, data);
            default: return fail(data, "bad_request", "unknown api: " + body.optString("api"));
        }
    }

    private JSONObject market(JSONObject body, JSONObject data) throws JSONException {
        Map<Integer, String> cachedDates = new HashMap<>();
        JSONArray cached = body.optJSONArray("markets");
        for (int i = 0; cached != null && i < cached.length(); i++)
            cachedDates.put(cached.getJSONObject(i).optInt("market_id"), cached.getJSONObject(i).optString("update_date"));
        List<JSONObject> markets = new ArrayList<>();
        JSONArray all = data.getJSONArray("markets");
        for (int i = 0; i < all.length(); i++) {
            JSONObject market = all.getJSONObject(i);
            JSONArray countries = market.optJSONArray("countries");
            if (market.optBoolean("google_play") && !body.optBoolean("google_play_available")) continue;
            if (countries != null && !strings(countries).contains(body.optString("country"))) continue;
            JSONArray appids = market.optJSONArray("appids");
            if (appids != null && !strings(appids).contains(body.optString("appid"))) continue;
            int id = market.getInt("market_id");
            JSONObject entry = new JSONObject().put("market_id", id).put("update_date", market.getString("update_date"));
            if (!market.getString("update_date").equals(cachedDates.get(id))) {
                entry.put("market_pid_list", market.getJSONArray("market_pid_list"))
                        .put("market_subs_pid_list", market.getJSONArray("market_subs_pid_list"));
            }
            if (id == body.optInt("market_id")) markets.add(0, entry); else markets.add(entry);
        }
        return ok().put("markets", new JSONArray(markets));
    }

    private JSONObject product(JSONObject body, JSONObject data) throws JSONException {
        JSONObject market = data.getJSONObject("products").optJSONObject(String.valueOf(body.optInt("market_id")));
        if (market == null) return fail(data, "bad_request", "no products for market " + body.opt("market_id"));
        String date = market.getString("update_date");
        JSONObject answer = ok().put("update_date", date);
        if (date.equals(body.optString("update_date"))) return answer;
        Set<String> posted = new HashSet<>();
        JSONArray storeProducts = body.optJSONArray("market_product_list");
        for (int i = 0; storeProducts != null && i < storeProducts.length(); i++)
            posted.add(storeProducts.getJSONObject(i).optString("product_id"));
        JSONArray products = new JSONArray();
        JSONArray items = market.optJSONArray(body.optString("market_pid_type"));
        for (int i = 0; items != null && i < items.length(); i++)
            if (posted.isEmpty() || posted.contains(items.getJSONObject(i).getString("market_pid"))) products.put(items.getJSONObject(i));
        return answer.put("products", products);
    }

    private JSONObject prePurchase(JSONObject body, JSONObject data) throws JSONException {
        String pid = body.optString("market_pid");
        if (pid.isEmpty()) return fail(data, "bad_request", "market_pid missing");
        payloads.put(body.optString("vid") + "|" + pid, body.optString("iap_payload"));
        return ok().put("iap_payload", body.optString("iap_payload"));
    }

    private JSONObject purchaseLog(JSONObject body, JSONObject data) throws JSONException {
        JSONObject receipt = flatten(body.optString("hiveiap_receipt"));
        JSONObject keys = data.getJSONObject("receipt_keys");
        String order = first(receipt, keys.getJSONArray("order"));
        String pid = first(receipt, keys.getJSONArray("pid"));
        if (order == null || pid == null) return fail(data, "bad_request", "receipt without order id or product");
        if (!sells(data, body.optInt("market_id"), pid)) return fail(data, "refused", "receipt of a product the market does not sell: " + pid);
        boolean isPurchase = "purchase".equals(body.optString("api"));
        // A new purchase (request_type 1) of an order already logged, or a second finish, is answered as handled.
        if (isPurchase ? !purchased.add(order) && body.optInt("request_type") == 1 : !finished.add(order))
            return fail(data, isPurchase ? "duplicate" : "finished", "order already logged: " + order);
        String payload = body.optString("iap_payload");
        if (payload.isEmpty()) payload = orderPayloads.getOrDefault(order, payloads.get(body.optString("vid") + "|" + pid));
        if (payload != null) orderPayloads.putIfAbsent(order, payload);
        return ok().put("iap_payload", payload);
    }

    private JSONObject signature(JSONObject body, JSONObject data) throws JSONException {
        JSONObject signature = data.getJSONObject("signature");
        StringBuilder text = new StringBuilder();
        for (String field : strings(signature.getJSONArray("fields"))) {
            if (!body.has(field)) return fail(data, "bad_request", field + " missing");
            text.append(field).append('=').append(body.get(field)).append('&');
        }
        text.append(signature.getString("secret"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return ok().put("signature", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The receipt's keys, with those of any JSON object held as a string in it. */
    private static JSONObject flatten(String text) throws JSONException {
        JSONObject flat = new JSONObject();
        if (text.isEmpty()) return flat;
        JSONObject receipt = new JSONObject(text);
        for (String key : receipt.keySet()) {
            Object value = receipt.get(key);
            flat.put(key, value);
            if (value instanceof String && ((String) value).startsWith("{")) {
                JSONObject inner = new JSONObject((String) value);
                for (String innerKey : inner.keySet()) flat.put(innerKey, inner.get(innerKey));
            }
        }
        return flat;
    }

    private static String first(JSONObject receipt, JSONArray keys) throws JSONException {
        for (String key : strings(keys)) if (!receipt.optString(key).isEmpty()) return receipt.optString(key);
        return null;
    }

    private static boolean sells(JSONObject data, int marketId, String pid) throws JSONException {
        JSONArray markets = data.getJSONArray("markets");
        for (int i = 0; i < markets.length(); i++) {
            JSONObject market = markets.getJSONObject(i);
            if (market.getInt("market_id") == marketId && (strings(market.getJSONArray("market_pid_list")).contains(pid)
                    || strings(market.getJSONArray("market_subs_pid_list")).contains(pid))) return true;
        }
        return false;
    }
}
