/*
 * Stand-in for the game's v1 sign-in servers: the maintenance notice, and the login centre's account, guest and
 * automatic logins and its uid-to-vid lookup. Each answers from the posted body and auth.json: the apps with their
 * notices, the Hive accounts (uid, vid, the web login page's session, a blacklist popup) and the device guests.
 * Session keys the logins issue, and guests of new devices, are kept in memory.
 */
package gameserver;

import static gameserver.GameServer.error;
import static gameserver.GameServer.find;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApis {
    private AuthApis() {
    }

    public static void register(GameServer server) {
        server.route("/activeuser/notice", body -> notice(server, body));
        server.route("/logincenter/login", body -> login(server, body));
        server.route("/logincenter/update", body -> update(server, body));
        server.route("/logincenter/guest", body -> guest(server, body));
        server.route("/logincenter/vid", body -> vid(server, body));
    }

    /** The auth.json account of a uid; null when none. */
    static JSONObject account(GameServer server, String uid) throws JSONException {
        return find(server.data("auth").getJSONArray("accounts"), "uid", uid);
    }

    /** The account whose web login session the body (or its cookies) carries with its uid; null when none. */
    static JSONObject bySession(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = account(server, body.optString("uid"));
        return account != null && account.getString("session").equals(body.optString("uid_sessionkey")) ? account : null;
    }

    /** A login's answer: a new session key for the user, and its blacklist popup when it has one. */
    private static JSONObject signedIn(GameServer server, String prefix, JSONObject user) throws JSONException {
        JSONObject data = server.data("auth");
        if (!data.has("sessionkeys")) data.put("sessionkeys", new JSONObject());
        String sessionKey = UUID.randomUUID().toString();
        data.getJSONObject("sessionkeys").put(sessionKey, user.getString("vid"));
        return new JSONObject().put("result", 0)
                .put(prefix + "_vid", user.getString("vid"))
                .put(prefix + "_sessionkey", sessionKey)
                .putOpt("blacklist", user.optJSONObject("blacklist"));
    }

    /** The app's notice of the server sent, or its app-wide one (no server id); none when neither is listed. */
    static JSONObject notice(GameServer server, JSONObject body) throws JSONException {
        JSONObject app = server.data("auth").getJSONObject("apps").optJSONObject(body.optString("appid"));
        if (app == null) return error(-1, "unknown appid");
        JSONArray notices = app.optJSONArray("notices");
        JSONObject found = null;
        for (int i = 0; notices != null && i < notices.length() && found == null; i++) {
            String serverId = notices.getJSONObject(i).optString("server_id");
            if (serverId.isEmpty() || serverId.equals(body.optString("server_id"))) found = notices.getJSONObject(i);
        }
        return new JSONObject().put("result", 0).putOpt("notice", found);
    }

    /** The account whose web login session was sent with its uid. */
    static synchronized JSONObject login(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = bySession(server, body);
        if (account == null) return error(1, "unknown uid or session");
        return signedIn(server, "account", account);
    }

    /** The account signed in again with the session key its last login got; that key is spent. */
    static synchronized JSONObject update(GameServer server, JSONObject body) throws JSONException {
        JSONObject account = account(server, body.optString("uid"));
        Object sessionKeys = server.data("auth").opt("sessionkeys");
        Object vid = sessionKeys == null ? null : ((JSONObject) sessionKeys).remove(body.optString("vid_sessionkey"));
        if (account == null || !account.getString("vid").equals(vid)) return error(1, "unknown uid or session key");
        return signedIn(server, "account", account);
    }

    /** The device's guest; a device first seen gets a new one. */
    static synchronized JSONObject guest(GameServer server, JSONObject body) throws JSONException {
        String did = body.optString("did");
        if (did.isEmpty()) return error(2, "no device id");
        JSONArray guests = server.data("auth").getJSONArray("guests");
        JSONObject guest = find(guests, "did", did);
        if (guest == null) {
            guest = new JSONObject().put("did", did).put("vid", String.valueOf(2000000001L + guests.length()));
            guests.put(guest);
        }
        return signedIn(server, "guest", guest);
    }

    /** The vid of each uid sent, in order; "" for a uid with no account. */
    static JSONObject vid(GameServer server, JSONObject body) throws JSONException {
        JSONArray uids = body.getJSONArray("uid_list");
        JSONArray vids = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            JSONObject account = account(server, uids.getString(i));
            vids.put(account == null ? "" : account.getString("vid"));
        }
        return new JSONObject().put("result", 0).put("vid_list", vids);
    }
}
