/*
 * Stand-in for the game's servers (purchase, promotion, sign-in and social APIs), which can't be had here: one
 * loopback HTTP server on 127.0.0.1. Each API answers the JSON body (or a web page's form) it is posted from that
 * body and its area's data file beside this one (iapv4.json, ...); what each area's APIs do lives in the area's own
 * file here, which the constructor registers. Tests and the example start it and point UrlManager at it.
 */
package gameserver;

import com.prilerex.hiveprotocol.UrlManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    /** One API: the reply to a posted body. */
    public interface Api {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    /** A body the server was posted, with its path. */
    public static final class Received {
        public final String path;
        public final JSONObject body;

        Received(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final Map<String, JSONObject> data = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Api> apis = new ConcurrentHashMap<>();
    private final HttpServer http;

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        PromotionApis.register(this);
        AuthV4Apis.register(this);
        AuthApis.register(this);
        SocialApis.register(this);
        IapApis.register(this);
        LebiApis.register(this);
        http.start();
    }

    /** Starts on port (0: any free one) and points UrlManager at it. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        UrlManager.INSTANCE.setServer(server.base());
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The data file name.json beside this class, read once. */
    public JSONObject data(String name) {
        return data.computeIfAbsent(name, n -> {
            try (InputStream in = GameServer.class.getResourceAsStream(n + ".json")) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Data file " + n + ".json: " + e.getMessage(), e);
            }
        });
    }

    public void route(String path, Api api) {
        apis.put(path, api);
    }

    public void stop() {
        http.stop(0);
    }

    /** The bodies posted to path, oldest first. */
    public List<JSONObject> bodies(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) bodies.add(r.body);
        return bodies;
    }

    /** The success answer of the IAP and Lebi APIs. */
    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0).put("msg", "success");
    }

    /** A refusal of the IAP and Lebi APIs: the result is the data's code of that name. */
    static JSONObject fail(JSONObject data, String code, String message) throws JSONException {
        return new JSONObject().put("result", data.getJSONObject("codes").getInt(code)).put("msg", message);
    }

    /** A refusal of the sign-in and social APIs. */
    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("result", code).put("message", message);
    }

    /** The first object of the list whose key holds the value; null when none. */
    static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /** A form's fields, each value a string. */
    private static JSONObject formFields(String text) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String field : text.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Api api = apis.get(path);
        int status;
        byte[] reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A web page's form post (the Lebi charge page's) comes as fields.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
            JSONObject body = text.isEmpty() ? new JSONObject() : form ? formFields(text) : new JSONObject(text);
            received.add(new Received(path, body));
            if (api == null) {
                status = 404;
                reply = ("{\"error\":\"no API at " + path + "\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 200;
                reply = api.answer(body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            reply = JSONObject.quote(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            status = 500;
            reply = JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The clients ask to close each connection; unless the answer says so too, the JDK server now and then
        // resets a connection that overlaps another (seen as a failed call in about 1 of 200 concurrent ones).
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
