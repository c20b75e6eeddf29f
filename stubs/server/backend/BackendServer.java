// Stand-in for the app's backend: its WebSocket protocol on one port, file uploads over HTTP on another.
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Holds the state loaded from the data file and answers each command frame ({"command","RequestId","data"})
 * with {"RequestId","Command","Status","StatusCode","Message","HttpStatusCode","Data"}. Runs until stop().
 */
public class BackendServer {
    /** The loopback address it binds: the system property backend.host (as the app reads it), else 127.0.0.1. */
    public static final String HOST = System.getProperty("backend.host", "127.0.0.1");
    public static final int WS_PORT = 8000;
    public static final int HTTP_PORT = 8001;

    final JsonObject m_state;
    final int m_httpPort;
    private final Map<String, Command> m_commands = new HashMap<>();
    private final Map<String, String> m_tokens = new HashMap<>();
    // the ServerId of the login reply entry each token was issued with
    private final Map<String, Integer> m_tokenServers = new HashMap<>();
    // replies by RequestId: the app re-sends pending requests after a reconnect with the same id
    private final Map<String, String> m_replies = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 2000;
        }
    };
    private WebSocketServer m_ws;
    private Uploads m_uploads;

    interface Command {
        JsonElement run(Request r) throws Exception;
    }

    /** An error reply: StatusCode and Message as the app reads them. */
    static class ApiError extends Exception {
        final String m_code;

        ApiError(String code, String message) {
            super(message);
            m_code = code;
        }
    }

    BackendServer(JsonObject state, int httpPort) {
        m_state = state;
        m_httpPort = httpPort;
        new Accounts(this);
        new Projects(this);
        new Forms(this);
        new Tables(this);
        new Tasks(this);
        m_uploads = new Uploads(this);
    }

    /** Usage: BackendServer [data file] (default stubs/server/data.json); ports 8000 (WebSocket) and 8001 (HTTP). */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data.json");
        start(WS_PORT, HTTP_PORT, data);
        System.out.printf("backend: ws://%s:%d/API/ and http://%s:%d/ (data %s)%n", HOST, WS_PORT, HOST, HTTP_PORT, data);
    }

    public static BackendServer start(int wsPort, int httpPort, File dataFile) throws Exception {
        // "{http}" in the data file stands for this server's upload side
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace("{http}", httpBase(httpPort));
        // "{day+N}" / "{day-N}": the date N days from today, for items the app lists only around today
        text = Pattern.compile("\\{day([+-]\\d+)}").matcher(text).replaceAll(m -> LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
        BackendServer server = new BackendServer(JsonParser.parseString(text).getAsJsonObject(), httpPort);
        server.listen(wsPort);
        return server;
    }

    private void listen(int wsPort) throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        m_ws = new WebSocketServer(new InetSocketAddress(HOST, wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                String reply = handle(message);
                if (reply != null && conn.isOpen()) conn.send(reply);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure[0] = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        m_ws.setReuseAddr(true);
        m_ws.start();
        if (!started.await(10, TimeUnit.SECONDS) || failure[0] != null) {
            throw new IOException("WebSocket port " + wsPort + " not bound", failure[0]);
        }
        try {
            m_uploads.listen(m_httpPort);
        } catch (IOException e) {
            m_ws.stop(1000);
            throw e;
        }
    }

    public void stop() throws InterruptedException {
        try {
            m_ws.stop(1000);
        } catch (ClosedSelectorException shutDown) {
            // with many sockets open, the selector thread can finish its shutdown while stop() still closes them
        } finally {
            m_uploads.stop();
        }
    }

    /** The live state, for tests to read and change (under its lock, as handle() does). */
    public JsonObject state() {
        return m_state;
    }

    void on(String command, Command handler) {
        m_commands.put(command, handler);
    }

    /** One command frame in, one reply frame out (null for frames that are not commands). */
    String handle(String message) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String requestId = text(frame.get("RequestId"));
        String command = text(frame.get("command"));
        if (requestId == null || command == null) return null;
        synchronized (m_state) {
            String done = m_replies.get(requestId);
            if (done != null) return done;
            JsonObject reply = obj("RequestId", requestId, "Command", command);
            try {
                Command handler = m_commands.get(command);
                if (handler == null) throw new ApiError("unknown_command", "Неизвестная команда " + command);
                JsonElement data = frame.get("data");
                JsonElement result = handler.run(new Request(data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject()));
                status(reply, "OK", "ok", "", 200).add("Data", result);
            } catch (ApiError e) {
                status(reply, "ERROR", e.m_code, e.getMessage(), 400).add("Data", JsonNull.INSTANCE);
            } catch (Exception e) {
                status(reply, "ERROR", "internal_error", String.valueOf(e), 500).add("Data", JsonNull.INSTANCE);
            }
            String text = new GsonBuilder().serializeNulls().create().toJson(reply);
            m_replies.put(requestId, text);
            return text;
        }
    }

    private static JsonObject status(JsonObject reply, String status, String code, String message, int http) {
        reply.addProperty("Status", status);
        reply.addProperty("StatusCode", code);
        reply.addProperty("Message", message);
        reply.addProperty("HttpStatusCode", http);
        return reply;
    }

    /** The request's data with typed readers; ids come as numbers or numeric strings. */
    class Request {
        final JsonObject m_data;

        Request(JsonObject data) {
            m_data = data;
        }

        String str(String key) {
            return text(m_data.get(key));
        }

        int integer(String key) {
            return num(m_data.get(key));
        }

        List<Integer> ints(String key) {
            List<Integer> list = new ArrayList<>();
            for (JsonElement e : array(key)) list.add(num(e));
            return list;
        }

        JsonArray array(String key) {
            JsonElement e = m_data.get(key);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        /** The token ("token" for ChangePassword/ChangeEmail). */
        String token() {
            return str("Token") != null ? str("Token") : str("token");
        }

        /** The signed-in user of the token. */
        JsonObject user() throws ApiError {
            JsonObject user = find(list("users"), "UserId", m_tokens.get(token()));
            if (user == null) throw new ApiError("invalid_token", "Недействительный токен. Войдите заново.");
            return user;
        }

        /** The server the token was issued for. */
        int serverId() {
            return m_tokenServers.getOrDefault(token(), 0);
        }

        /** The ProjectId project, which the user must be a member of. */
        JsonObject project() throws ApiError {
            JsonObject project = find(list("projects"), "Id", integer("ProjectId"));
            if (project == null || role(project, user()) == 0) {
                throw new ApiError("access_denied", "Нет доступа к проекту " + str("ProjectId"));
            }
            return project;
        }
    }

    String issueToken(JsonObject user, int serverId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        m_tokens.put(token, text(user.get("UserId")));
        m_tokenServers.put(token, serverId);
        return token;
    }

    void dropToken(String token) {
        m_tokens.remove(token);
        m_tokenServers.remove(token);
    }

    /** http://host:port/ of the upload side, for the file URLs handed out. */
    String httpBase() {
        return httpBase(m_httpPort);
    }

    private static String httpBase(int port) {
        return "http://" + HOST + ":" + port + "/";
    }

    int nextId() {
        int id = num(m_state.get("nextId")) + 1;
        m_state.addProperty("nextId", id);
        return id;
    }

    JsonArray list(String key) {
        return list(m_state, key);
    }

    // ---- shared helpers on the JSON state ----

    static int role(JsonObject project, JsonObject user) {
        return num(project.getAsJsonObject("Members").get(text(user.get("UserId"))));
    }

    static JsonArray list(JsonObject owner, String key) {
        if (!owner.has(key) || !owner.get(key).isJsonArray()) owner.add(key, new JsonArray());
        return owner.getAsJsonArray(key);
    }

    static JsonObject map(JsonObject owner, String key) {
        if (!owner.has(key) || !owner.get(key).isJsonObject()) owner.add(key, new JsonObject());
        return owner.getAsJsonObject(key);
    }

    /** First object of the array whose key has the given value (compared as text). */
    static JsonObject find(JsonArray array, String key, Object value) {
        String wanted = value instanceof JsonElement ? text((JsonElement) value) : value == null ? null : String.valueOf(value);
        for (JsonElement e : array) {
            if (wanted != null && e.isJsonObject() && wanted.equalsIgnoreCase(String.valueOf(text(e.getAsJsonObject().get(key))))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Text of a JSON value: null for null, whole numbers without a fraction. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) return String.valueOf(p.getAsLong());
        return p.getAsString();
    }

    static int num(JsonElement e) {
        String t = text(e);
        if (t == null || t.isEmpty() || t.equals("null")) return 0;
        return t.equals("true") ? 1 : t.equals("false") ? 0 : (int) Double.parseDouble(t);
    }

    static boolean flag(JsonElement e) {
        return num(e) != 0;
    }

    /** A JSON object from key/value pairs (String, Number, Boolean, JsonElement or null values). */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], json(pairs[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    /** {"Array":[...]}, the usual reply wrapper. */
    static JsonObject wrap(JsonArray array) {
        return obj("Array", array);
    }

    /** Copy of the object with only the given keys (missing ones as null). */
    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.has(k) ? from.get(k) : JsonNull.INSTANCE);
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** The server time as the app stores it (GetProjects/GetFormsList DateNow). */
    static String dateNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(new Date());
    }

    /** "yyyy-MM-ddTHH:mm:ss.SSS" (and the like) cut to "yyyy-MM-ddTHH:mm:ss". */
    static String dateText(String value) {
        return value == null || value.length() < 19 ? value : value.substring(0, 19).replace(' ', 'T');
    }
}
