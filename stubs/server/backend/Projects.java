// Stand-in for the app's backend: projects, periods, counts, users and roles, widgets, reports, news, materials, tests.
package backend;

import static backend.BackendServer.dateNow;
import static backend.BackendServer.find;
import static backend.BackendServer.flag;
import static backend.BackendServer.list;
import static backend.BackendServer.map;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.pick;
import static backend.BackendServer.role;
import static backend.BackendServer.text;
import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

final class Projects {
    // the statuses the project list shows, in its order
    private static final int[] COUNTED_STATUSES = {1, 2, 4, 3, 8, 7};

    private final BackendServer m_server;

    Projects(BackendServer server) {
        m_server = server;
        server.on("GetProjects", this::projects);
        server.on("GetProjectPeriods", r -> wrap(list(r.project(), "Periods")));
        server.on("GetFormAllowStatusClient", this::allowStatuses);
        server.on("GetProjectFormsCount", r -> counts(r, Forms.visible(r.project(), r.user(), latestPeriod(r.project()), null)));
        server.on("GetProjectFormsCountAnalytic", r -> counts(r, Forms.visible(r.project(), r.user(), r.integer("PeriodId"), r.array("FieldFilters"))));
        server.on("GetProjectMarkerSettings", this::markerSettings);
        server.on("GetProjectUsers", this::users);
        server.on("GetRolesForWork", r -> wrap(list(r.project(), "WorkRoles")));
        server.on("GetProjectWidgetList", r -> {
            JsonArray widgets = list(r.project(), "Widgets");
            return obj("RowCount", widgets.size(), "RowValues", widgets);
        });
        server.on("GetProjectWidgetData", this::widgetData);
        server.on("GetProjectReports", r -> wrap(list(r.project(), "Reports")));
        server.on("GetNewsList", this::news);
        server.on("GetLearningMaterialsInfo", this::materials);
        server.on("GetTestingInfo", r -> wrap(byStatus(list(r.project(), "Tests"), r.integer("Status"))));
        server.on("GetFormRejectList", r -> {
            JsonArray reasons = new JsonArray();
            for (JsonElement e : list(r.project(), "RejectReasons")) {
                reasons.add(obj("Id", num(e.getAsJsonObject().get("Id")), "Text", text(e.getAsJsonObject().get("Text")),
                        "ProjectId", r.integer("ProjectId")));
            }
            return wrap(reasons);
        });
    }

    static String roleName(BackendServer server, int roleId) {
        return text(server.m_state.getAsJsonObject("roles").get(String.valueOf(roleId)));
    }

    private JsonElement projects(Request r) throws ApiError {
        JsonObject user = r.user();
        JsonArray projects = new JsonArray();
        for (JsonElement e : m_server.list("projects")) {
            JsonObject project = e.getAsJsonObject();
            int roleId = role(project, user);
            // a project without ServerId is on server 1
            if (roleId == 0 || Math.max(1, num(project.get("ServerId"))) != r.serverId()) continue;
            JsonObject item = obj("Id", num(project.get("Id")), "Name", text(project.get("Name")),
                    "Status", text(project.get("Status")), "RoleId", roleId, "RoleName", roleName(m_server, roleId));
            for (Map.Entry<String, JsonElement> setting : project.getAsJsonObject("Settings").entrySet()) {
                item.add(setting.getKey(), setting.getValue());
            }
            projects.add(item);
        }
        return obj("DateNow", dateNow(), "MobileAppHasNewVersion", flag(m_server.m_state.get("MobileAppHasNewVersion")),
                "Projects", projects);
    }

    private JsonElement allowStatuses(Request r) throws ApiError {
        JsonArray statuses = new JsonArray();
        for (JsonElement e : list(r.project(), "Statuses")) {
            JsonObject status = e.getAsJsonObject();
            JsonObject item = pick(status, "StatusId", "StatusName", "ShortName");
            item.addProperty("Access", list(status, "ClientRoles").contains(new JsonPrimitive(r.integer("UserRole"))));
            statuses.add(item);
        }
        return wrap(statuses);
    }

    /** The period the app works in: the one with the highest id. */
    private static int latestPeriod(JsonObject project) {
        int latest = 0;
        for (JsonElement p : list(project, "Periods")) latest = Math.max(latest, num(p.getAsJsonObject().get("Id")));
        return latest;
    }

    /** {"Array":[{StatusId, Count}]} over the given forms, for every status the app shows. */
    private JsonElement counts(Request r, List<JsonObject> forms) throws ApiError {
        JsonArray counts = new JsonArray();
        for (int status : COUNTED_STATUSES) {
            int count = 0;
            for (JsonObject form : forms) if (num(form.get("StatusId")) == status) count++;
            counts.add(obj("StatusId", status, "Count", count));
        }
        return wrap(counts);
    }

    /** The project's marker layers, each value listing the visible forms that hold it. */
    private JsonElement markerSettings(Request r) throws ApiError {
        JsonObject project = r.project();
        JsonObject settings = map(project, "MarkerSettings").deepCopy();
        List<JsonObject> forms = Forms.visible(project, r.user(), 0, null);
        for (JsonElement layer : list(settings, "markerSettings")) {
            String field = text(layer.getAsJsonObject().get("FieldName"));
            for (JsonElement value : list(layer.getAsJsonObject(), "Values")) {
                JsonArray ids = new JsonArray();
                for (JsonObject form : forms) {
                    if (text(value.getAsJsonObject().get("Value")).equals(text(Forms.value(form, field)))) ids.add(form.get("FormId"));
                }
                value.getAsJsonObject().add("FormIds", ids);
            }
        }
        return settings;
    }

    private JsonElement users(Request r) throws ApiError {
        JsonArray users = new JsonArray();
        for (Map.Entry<String, JsonElement> member : r.project().getAsJsonObject("Members").entrySet()) {
            JsonObject user = find(m_server.list("users"), "UserId", member.getKey());
            int roleId = num(member.getValue());
            users.add(obj("Id", num(user.get("UserIntId")), "UserId", member.getKey(), "FullName", text(user.get("FullName")),
                    "UserIntId", num(user.get("UserIntId")), "RoleId", roleId, "RoleName", roleName(m_server, roleId),
                    "Email", text(user.get("Email"))));
        }
        return wrap(users);
    }

    /** A chart widget's data: the forms the user sees, counted by status for each period. */
    private JsonElement widgetData(Request r) throws ApiError {
        JsonObject user = r.user();
        for (JsonElement e : m_server.list("projects")) {
            JsonObject project = e.getAsJsonObject();
            if (role(project, user) == 0 || find(list(project, "Widgets"), "Id", r.integer("WidgetId")) == null) continue;
            List<JsonObject> forms = Forms.visible(project, user, 0, null);
            JsonArray rows = new JsonArray();
            for (JsonElement p : list(project, "Periods")) {
                for (JsonElement s : list(project, "Statuses")) {
                    JsonObject status = s.getAsJsonObject();
                    int count = 0;
                    for (JsonObject form : forms) {
                        if (num(form.get("PeriodId")) == num(p.getAsJsonObject().get("Id"))
                                && num(form.get("StatusId")) == num(status.get("StatusId"))) count++;
                    }
                    if (count == 0) continue;
                    rows.add(obj("Label", text(status.get("StatusName")), "DatePeriod", text(p.getAsJsonObject().get("Name")),
                            "Value", count, "Color", text(status.get("Color")), "ValueTooltip", count + " анк."));
                }
            }
            return obj("SumLabel", "Всего анкет: " + forms.size(), "RowValues", rows);
        }
        throw new ApiError("access_denied", "Виджет не найден.");
    }

    private JsonElement news(Request r) throws ApiError {
        String userId = text(r.user().get("UserId"));
        JsonArray news = new JsonArray();
        for (JsonElement e : list(r.project(), "News")) {
            JsonObject item = pick(e.getAsJsonObject(), "Id", "Title", "DateStart", "DateEnd", "FullViewUrl");
            item.addProperty("Read", list(e.getAsJsonObject(), "ReadBy").contains(new JsonPrimitive(userId)));
            news.add(item);
        }
        return news;
    }

    /** Subjects of the Status asked for (0: all) and their files. */
    private JsonElement materials(Request r) throws ApiError {
        JsonObject materials = map(r.project(), "Materials");
        JsonArray subjects = byStatus(list(materials, "Subjects"), r.integer("Status"));
        JsonArray files = new JsonArray();
        for (JsonElement file : list(materials, "Files")) {
            if (find(subjects, "LMaterialId", file.getAsJsonObject().get("LMaterialId")) != null) files.add(file);
        }
        return obj("Subjects", subjects, "Files", files);
    }

    private static JsonArray byStatus(JsonArray items, int status) {
        JsonArray result = new JsonArray();
        for (JsonElement e : items) if (status == 0 || num(e.getAsJsonObject().get("Status")) == status) result.add(e);
        return result;
    }
}
