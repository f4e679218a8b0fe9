/*
 * Stand-in for the game's sign-in servers (AuthV4): setup, maintenance notices, the IdP list and the Hive membership
 * login page's sign-in. Each answers from the posted body and authv4.json: the apps with their blocked countries,
 * IdPs by country and maintenance notices, and the Hive members. Sessions the login issues are kept in memory.
 */
package gameserver;

import static gameserver.GameServer.error;
import static gameserver.GameServer.find;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthV4Apis {
    private AuthV4Apis() {
    }

    public static void register(GameServer server) {
        server.route("/authv4/setup", body -> setup(server, body));
        server.route("/authv4/maintenance", body -> maintenance(server, body));
        server.route("/authv4/idp", body -> idp(server, body));
        server.route("/authv4/hive/login", body -> hiveLogin(server, body));
    }

    private static JSONObject app(GameServer server, JSONObject body) throws JSONException {
        return server.data("authv4").getJSONObject("apps").optJSONObject(body.optString("appid"));
    }

    /** The device id (the one sent, or a new one), the country the device is placed in and whether it is blocked. */
    static JSONObject setup(GameServer server, JSONObject body) throws JSONException {
        JSONObject app = app(server, body);
        if (app == null) return error(-1, "unknown appid");
        String did = body.optString("did");
        String country = body.optString("country");
        boolean blocked = false;
        JSONArray blockedCountries = app.optJSONArray("blocked_countries");
        for (int i = 0; blockedCountries != null && i < blockedCountries.length(); i++) {
            blocked |= blockedCountries.getString(i).equalsIgnoreCase(country);
        }
        return new JSONObject().put("result", 0)
                .put("did", did.isEmpty() ? UUID.randomUUID().toString() : did)
                .put("hive_country", country)
                .put("blocked", blocked);
    }

    /** The app's notices of the server sent, or the app-wide ones when none is sent. */
    static JSONObject maintenance(GameServer server, JSONObject body) throws JSONException {
        JSONObject app = app(server, body);
        if (app == null) return error(-1, "unknown appid");
        String serverId = body.optString("server_id");
        JSONArray notices = new JSONArray();
        JSONArray all = app.optJSONArray("maintenance");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject notice = all.getJSONObject(i);
            if (notice.optString("server_id").equals(serverId)) notices.put(notice);
        }
        return new JSONObject().put("result", 0).put("maintenance", notices);
    }

    /** The app's IdPs in the country sent (its default list otherwise), with their metadata. */
    static JSONObject idp(GameServer server, JSONObject body) throws JSONException {
        JSONObject app = app(server, body);
        if (app == null) return error(-1, "unknown appid");
        JSONObject byCountry = app.getJSONObject("idp");
        JSONArray idp = byCountry.optJSONArray(body.optString("country"));
        return new JSONObject().put("result", 0)
                .put("idp", idp != null ? idp : byCountry.getJSONArray("default"))
                .put("metadata", app.optJSONObject("idp_metadata"));
    }

    /**
     * The login page's sign-in: by the member session sent (member), else by id and password. A member signed in
     * gets a new access session and a new member session for the next login.
     */
    static synchronized JSONObject hiveLogin(GameServer server, JSONObject body) throws JSONException {
        if (app(server, body) == null) return error(3, "unknown appid");
        JSONObject data = server.data("authv4");
        if (!data.has("sessions")) data.put("sessions", new JSONObject());
        JSONObject sessions = data.getJSONObject("sessions");
        String uid = sessions.optString(body.optString("member"), null);
        JSONObject member = uid != null ? find(data.getJSONArray("members"), "uid", uid) : find(data.getJSONArray("members"), "id", body.optString("id"));
        if (uid == null && !body.has("id")) return error(1, "sign in with a Hive account");
        if (member == null || uid == null && !member.getString("password").equals(body.optString("password"))) {
            return error(2, "wrong id or password");
        }
        String memberSession = UUID.randomUUID().toString();
        sessions.put(memberSession, member.getString("uid"));
        return new JSONObject().put("result", 0)
                .put("uid", member.getString("uid"))
                .put("session", UUID.randomUUID().toString())
                .put("member", memberSession)
                .put("profile_img", member.getString("image"))
                .put("profile_name", member.getString("name"));
    }
}
