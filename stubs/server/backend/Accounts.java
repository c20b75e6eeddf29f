// Stand-in for the app's backend: sign-in and accounts, work days and breaks, locations.
package backend;

import static backend.BackendServer.find;
import static backend.BackendServer.list;
import static backend.BackendServer.now;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

final class Accounts {
    private final BackendServer m_server;

    Accounts(BackendServer server) {
        m_server = server;
        server.on("LoginApi", this::login);
        server.on("GetCustomInitialInfo", this::initialInfo);
        server.on("Logout", r -> {
            r.user();
            m_server.dropToken(r.str("Token"));
            return new JsonObject();
        });
        server.on("ChangePassword", r -> change(r, "Password", "CurrentPassword", "NewPassword"));
        server.on("ChangeEmail", r -> change(r, "Email", "CurrentEmail", "NewEmail"));
        server.on("UpdateDeviceId", r -> {
            r.user().addProperty("DeviceId", r.str("deviceId"));
            return new JsonObject();
        });
        server.on("CheckWorkDay", this::checkWorkDay);
        server.on("StartWorkDay", this::startWorkDay);
        server.on("EndWorkDay", this::endWorkDay);
        server.on("StartWorkDayBreak", this::startBreak);
        server.on("EndWorkDayBreak", this::endBreak);
        server.on("SaveLocation", this::saveLocation);
        server.on("BulkLocationSaving", this::saveLocations);
    }

    private JsonElement login(Request r) throws ApiError {
        JsonObject user = find(m_server.list("users"), "UserName", r.str("UserName"));
        if (user == null || !text(user.get("Password")).equals(r.str("Password"))) {
            throw new ApiError("invalid_user", "Неверное имя пользователя или пароль.");
        }
        user.addProperty("DeviceName", r.str("DeviceName"));
        user.addProperty("DeviceId", r.str("DeviceId"));
        return servers(user, 0);
    }

    /** The deep-link sign-in: the user by id, on the one server asked for. */
    private JsonElement initialInfo(Request r) throws ApiError {
        JsonObject user = find(m_server.list("users"), "UserId", r.str("UserId"));
        JsonObject reply = user == null ? null : servers(user, r.integer("ServerId"));
        if (reply == null || reply.getAsJsonArray("Server").size() == 0) {
            throw new ApiError("invalid_user", "Пользователь не найден.");
        }
        reply.addProperty("ProjectId", r.integer("ProjectId"));
        reply.addProperty("ObjectId", r.str("ObjectId"));
        return reply;
    }

    /** {"Server":[...]}: the user's servers, each naming this machine as ServerUrl, with a new token of its own. */
    private JsonObject servers(JsonObject user, int onlyServerId) {
        JsonArray servers = new JsonArray();
        for (JsonElement id : list(user, "Servers")) {
            JsonObject server = find(m_server.list("servers"), "ServerId", id);
            if (server == null || (onlyServerId != 0 && num(id) != onlyServerId)) continue;
            servers.add(obj("ServerId", num(id), "ServerName", text(server.get("ServerName")),
                    "ServerUrl", BackendServer.HOST, "ServerAddress", text(server.get("ServerAddress")),
                    "LogoUrl", text(server.get("LogoUrl")), "Token", m_server.issueToken(user, num(id)),
                    "Email", text(user.get("Email")), "Phone", text(user.get("Phone")),
                    "UserName", text(user.get("UserName")), "ShortName", text(user.get("ShortName")),
                    "UserId", text(user.get("UserId"))));
        }
        return obj("Server", servers);
    }

    private JsonElement change(Request r, String key, String currentKey, String newKey) throws ApiError {
        JsonObject user = r.user();
        if (!String.valueOf(text(user.get(key))).equalsIgnoreCase(r.str(currentKey))) {
            throw new ApiError("access_denied", "Текущее значение указано неверно.");
        }
        user.addProperty(key, r.str(newKey));
        return new JsonObject();
    }

    /** The user's day that has not ended, or null. */
    private JsonObject openDay(JsonObject user) {
        JsonObject open = null;
        for (JsonElement e : m_server.list("workDays")) {
            JsonObject day = e.getAsJsonObject();
            if (text(day.get("UserId")).equals(text(user.get("UserId"))) && text(day.get("EndedAt")) == null) open = day;
        }
        return open;
    }

    private JsonObject requireOpenDay(Request r) throws ApiError {
        JsonObject day = openDay(r.user());
        if (day == null) throw new ApiError("work_day_not_started", "Рабочий день не начат.");
        return day;
    }

    private JsonElement checkWorkDay(Request r) throws ApiError {
        JsonObject day = openDay(r.user());
        return obj("Started", day != null, "StartedAt", day == null ? null : day.get("StartedAt"),
                "WorkDayId", day == null ? 0 : num(day.get("WorkDayId")));
    }

    private JsonElement startWorkDay(Request r) throws ApiError {
        JsonObject day = openDay(r.user());
        if (day == null) {
            day = obj("WorkDayId", m_server.nextId(), "UserId", text(r.user().get("UserId")), "StartedAt", now(),
                    "EndedAt", null, "TimeZone", r.integer("TimeZone"), "VideoConfirm", r.str("VideoConfirm"));
            m_server.list("workDays").add(day);
        }
        return obj("WorkDayId", num(day.get("WorkDayId")));
    }

    private JsonElement endWorkDay(Request r) throws ApiError {
        JsonObject day = requireOpenDay(r);
        JsonObject pause = openBreak(day);
        if (pause != null) pause.addProperty("EndedAt", now());
        day.addProperty("EndedAt", now());
        day.addProperty("EndVideoConfirm", r.str("VideoConfirm"));
        return new JsonObject();
    }

    private static JsonObject openBreak(JsonObject day) {
        for (JsonElement e : list(day, "Breaks")) {
            if (text(e.getAsJsonObject().get("EndedAt")) == null) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonElement startBreak(Request r) throws ApiError {
        JsonObject day = requireOpenDay(r);
        JsonObject pause = openBreak(day);
        if (pause == null) {
            pause = obj("WorkDayBreakId", m_server.nextId(), "StartedAt", now(), "EndedAt", null);
            list(day, "Breaks").add(pause);
        }
        return obj("WorkDayBreakId", num(pause.get("WorkDayBreakId")));
    }

    private JsonElement endBreak(Request r) throws ApiError {
        JsonObject pause = openBreak(requireOpenDay(r));
        if (pause == null) throw new ApiError("work_day_break_not_started", "Перерыв не начат.");
        pause.addProperty("EndedAt", now());
        return new JsonObject();
    }

    private JsonElement saveLocation(Request r) throws ApiError {
        JsonObject user = r.user();
        store(user, r.m_data, r.integer("WDId"));
        return obj("WorkDayActive", openDay(user) != null);
    }

    private JsonElement saveLocations(Request r) throws ApiError {
        JsonObject user = r.user();
        for (JsonElement point : r.array("Locations")) store(user, point.getAsJsonObject(), r.integer("WDId"));
        return new JsonObject();
    }

    /** Keeps one point; a row number the user already sent for that day is not stored twice. */
    private void store(JsonObject user, JsonObject point, int workDayId) {
        String userId = text(user.get("UserId"));
        for (JsonElement e : m_server.list("locations")) {
            JsonObject old = e.getAsJsonObject();
            if (text(old.get("UserId")).equals(userId) && num(old.get("WorkDayId")) == workDayId
                    && num(old.get("RN")) == num(point.get("RN"))) return;
        }
        JsonObject stored = obj("UserId", userId, "WorkDayId", workDayId);
        for (String key : new String[]{"Lat", "Lon", "Now", "TimeZone", "Battery", "ProjectId", "FormId", "RN"}) {
            if (point.has(key)) stored.add(key, point.get(key));
        }
        m_server.list("locations").add(stored);
    }
}
