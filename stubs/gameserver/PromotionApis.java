/*
 * The promotion server's APIs on the GameServer stand-in, answering from promotion.json for the game the body
 * names (game.appid, or appid in the flat bodies): its webview promotions, review market and buttons, other games,
 * invitations, install attribution, news menus, banners and badges. Every reply carries result_code (0: done) and
 * result_msg.
 */
package gameserver;

import static gameserver.GameServer.strings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionApis {
    private final JSONObject data;
    /** appid/did of each install reported, to tell a first install. */
    private final Set<String> installs = ConcurrentHashMap.newKeySet();

    private PromotionApis(GameServer server) {
        data = server.data("promotion");
    }

    public static void register(GameServer server) {
        PromotionApis apis = new PromotionApis(server);
        String[] paths = {"init", "review", "review_click", "moregames", "moregames_click", "video_end", "video_close",
                "ua_user", "ua_sender_info", "news_log_open", "news_log_click", "cpi", "banner", "badge",
                "newsv2/navigation", "newsv2/banner_list"};
        for (String path : paths) {
            server.route("/promotion/" + path, body -> {
                String appid = body.has("game") ? body.getJSONObject("game").optString("appid") : body.optString("appid");
                JSONObject game = GameServer.find(apis.data.getJSONArray("games"), "appid", appid);
                if (game == null) return reply(404, "Unknown game " + appid);
                return apis.answer(path, game, body);
            });
        }
    }

    private JSONObject answer(String path, JSONObject game, JSONObject body) throws JSONException {
        String appid = game.getString("appid");
        JSONObject promotion = body.optJSONObject("promotion");
        switch (path) {
            case "init": {
                String type = promotion.getString("type_webview"), key = promotion.optString("content_key");
                boolean forced = "on".equals(promotion.optString("forced"));
                JSONArray webviews = new JSONArray();
                for (JSONObject p : of(appid, "promotions")) {
                    if (type.equals(p.getString("type_webview")) && (key.isEmpty() || key.equals(p.getString("content_key")))
                            && live(p, "start", "end") && (forced || p.getBoolean("auto"))) {
                        JSONObject webview = new JSONObject(p.toString());
                        for (String serverField : new String[]{"appid", "auto", "start", "end"}) webview.remove(serverField);
                        webviews.put(webview);
                    }
                }
                return ok().put("webviews", webviews);
            }
            case "review": {
                JSONArray buttons = new JSONArray();
                for (String type : strings(game.getJSONArray("review_buttons"))) {
                    JSONObject button = new JSONObject().put("type_button", type);
                    if (type.equals("review")) button.put("link", storeLink(game, appid));
                    buttons.put(button);
                }
                return ok().put("market", game.getString("market")).put("buttons", buttons);
            }
            case "review_click": {
                String type = promotion.getString("type_button");
                return strings(game.getJSONArray("review_buttons")).contains(type) ? ok() : reply(400, "Unknown button " + type);
            }
            case "moregames": {
                JSONArray games = new JSONArray();
                for (JSONObject other : otherGames(appid)) {
                    games.put(new JSONObject().put("appid", other.getString("appid")).put("title", other.getString("title"))
                            .put("link", storeLink(game, other.getString("appid"))));
                }
                return ok().put("games", games);
            }
            case "moregames_click": {
                String type = promotion.getString("type_button");
                boolean known = type.equals("close");
                for (JSONObject other : otherGames(appid)) known |= type.equals(other.getString("appid"));
                return known ? ok() : reply(400, "Unknown button " + type);
            }
            case "video_end":
            case "video_close":
            case "news_log_open":
            case "news_log_click": {
                int pid = promotion.getInt("pid");
                for (String list : new String[]{"promotions", "banners"})
                    for (JSONObject p : of(appid, list)) if (p.getInt("pid") == pid) return ok();
                return reply(404, "Unknown pid " + pid);
            }
            case "ua_user": {
                String vid = body.getJSONObject("user").getString("vid");
                if (vid.equals("-703")) return reply(401, "Sign in to invite");
                JSONObject invite = game.getJSONObject("invite");
                return ok().put("invite_message", invite.getString("message"))
                        .put("invite_link", invite.getString("link") + "?inviter=" + vid);
            }
            case "ua_sender_info": {
                for (JSONObject i : list(data.getJSONArray("invitations"))) {
                    if (i.getInt("appindex") == body.optInt("appindex") && i.getString("receiver_vid").equals(body.optString("receiver_vid")))
                        return ok().put("sender_vid", i.getString("sender_vid")).put("sender_nickname", i.getString("sender_nickname"));
                }
                return reply(404, "No invitation");
            }
            case "cpi": {
                String did = body.optString("did");
                if (did.isEmpty()) return reply(400, "No did");
                return ok().put("first_install", installs.add(appid + "/" + did));
            }
            case "newsv2/navigation": {
                List<JSONObject> menus = of(appid, "menus");
                menus.sort(Comparator.comparingInt(m -> m.optInt("order")));
                return ok().put("menus", new JSONArray(menus))
                        .put("gift_box_icon_url", game.getJSONObject("gift_box_icon").getString(body.getString("hive_theme")));
            }
            case "banner":
            case "newsv2/banner_list": {
                JSONArray banners = new JSONArray();
                for (JSONObject b : of(appid, "banners")) {
                    if (b.getString("type_camp").equals(promotion.getString("type_camp")) && b.getString("type_banner").equals(promotion.getString("type_banner"))
                            && live(b, "start_unixtimestamp", "end_unixtimestamp")) banners.put(b);
                }
                return ok().put("banner", banners);
            }
            default: { // badge: the badges of contents updated since the player last requested them
                JSONArray badges = new JSONArray();
                for (JSONObject b : of(appid, "badges")) {
                    String key = b.getString("key");
                    long requested = -1;
                    for (JSONObject click : list(promotion.getJSONArray("click_info"))) {
                        if (key.equals(click.optString("content_key")) || key.equals(click.optString("dashboard_nav_id")))
                            requested = click.optLong("time", -1);
                    }
                    if (requested < b.getLong("updated")) badges.put(b);
                }
                return ok().put("badges", badges);
            }
        }
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("result_code", code).put("result_msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return reply(0, "");
    }

    private static boolean live(JSONObject item, String start, String end) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return item.getLong(start) <= now && now < item.getLong(end);
    }

    /** The game's link in the market of the game asking. */
    private String storeLink(JSONObject game, String appid) throws JSONException {
        return String.format(data.getJSONObject("markets").getString(game.getString("market")), appid);
    }

    private List<JSONObject> of(String appid, String list) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : list(data.getJSONArray(list))) if (item.getString("appid").equals(appid)) items.add(item);
        return items;
    }

    private List<JSONObject> otherGames(String appid) throws JSONException {
        List<JSONObject> games = new ArrayList<>();
        for (JSONObject game : list(data.getJSONArray("games"))) if (!game.getString("appid").equals(appid)) games.add(game);
        return games;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }
}
