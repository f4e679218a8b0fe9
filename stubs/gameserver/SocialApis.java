/*
 * Stand-in for the game's Hive social servers: the social API (the signed-in user, its friends, profiles) and the social web
 * pages that must answer the SDK (login by Hive account or by Play Games player, logout). The social session is the
 * web login page's session of a Hive account in auth.json; social.json holds the users' profiles (name, image), each
 * user's friends and the Hive account linked to each Play Games player. A page answers what the page would open
 * next, the c2shub:// link, under "scheme"; a page that stays (wrong input) answers a result and message only.
 */
package gameserver;

import static gameserver.GameServer.error;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialApis {
    private SocialApis() {
    }

    public static void register(GameServer server) {
        server.route("/social/user/me", body -> me(server, body));
        server.route("/social/profile/get_user", body -> profiles(server, body));
        server.route("/social/friends/get_list", body -> friends(server, body));
        server.route("/social/web/login", body -> login(server, body, false));
        server.route("/social/web/login/pgs", body -> login(server, body, true));
        server.route("/social/web/logout", body -> new JSONObject().put("result", 0).put("scheme", "c2shub://logout?error_code=0"));
    }

    /** The user of the session sent. */
    static JSONObject me(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = AuthApis.bySession(server, body);
        if (account == null) return error(1, "invalid social session");
        return new JSONObject().put("result", 0).put("uid", account.getString("uid")).put("vid", account.getString("vid"));
    }

    /** The uids of the friends of the session's user. */
    static JSONObject friends(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = AuthApis.bySession(server, body);
        if (account == null) return error(1, "invalid social session");
        return new JSONObject().put("result", 0).put("uid_list", friendsOf(server, account));
    }

    /** The uids of the account's friends in social.json. */
    private static JSONArray friendsOf(GameServer server, JSONObject account) throws JSONException {
        JSONArray friends = server.data("social").getJSONObject("friends").optJSONArray(account.getString("uid"));
        return friends == null ? new JSONArray() : friends;
    }

    /** The profiles of the uids sent that the session's user may see: its own and its friends'. */
    static JSONObject profiles(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = AuthApis.bySession(server, body);
        if (account == null) return error(1, "invalid social session");
        String uid = account.getString("uid");
        JSONObject data = server.data("social");
        JSONArray friends = friendsOf(server, account);
        JSONArray uids = body.getJSONArray("uid_list");
        JSONArray users = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            String asked = uids.getString(i);
            boolean visible = asked.equals(uid);
            for (int f = 0; f < friends.length(); f++) visible |= friends.getString(f).equals(asked);
            JSONObject profile = data.getJSONObject("profiles").optJSONObject(asked);
            if (visible && profile != null) {
                users.put(new JSONObject().put("uid", asked)
                        .put("profile_img", profile.getString("image")).put("profile_name", profile.getString("name")));
            }
        }
        return new JSONObject().put("result", 0).put("users", users);
    }

    /**
     * The login page: a guest login when the player asks for one (guest) and the page offers it; else the account of
     * the session in the posted cookies, of the Play Games player posted (pgs page), or of the uid the player enters.
     */
    static JSONObject login(GameServer server, JSONObject body, boolean pgs) throws JSONException {
        if (body.optBoolean("guest")) {
            if (!body.optBoolean("is_show_guest")) return error(2, "no guest login on this page");
            return new JSONObject().put("result", 0).put("scheme", "c2shub://guest/request_login");
        }
        JSONObject cookies = body.optJSONObject("cookies");
        JSONObject account = cookies == null ? null : AuthApis.bySession(server, cookies);
        if (account == null && pgs) account = AuthApis.account(server, server.data("social").getJSONObject("pgs_players").optString(body.optString("playerid")));
        if (account == null && !pgs) account = AuthApis.account(server, body.optString("uid"));
        if (account == null) return error(1, pgs ? "no Hive account is linked to this player" : "sign in with a Hive account");
        String scheme = "c2shub://login?uid=" + URLEncoder.encode(account.getString("uid"), StandardCharsets.UTF_8)
                + "&sessionkey=" + URLEncoder.encode(account.getString("session"), StandardCharsets.UTF_8) + "&error_code=0";
        return new JSONObject().put("result", 0).put("scheme", scheme);
    }
}
