// Stand-in for the app's backend: tasks, their trade points and users, answers.
package backend;

import static backend.BackendServer.dateText;
import static backend.BackendServer.find;
import static backend.BackendServer.flag;
import static backend.BackendServer.list;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.pick;
import static backend.BackendServer.role;
import static backend.BackendServer.text;
import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

/**
 * A task of the project's "Tasks": {Id, TaskName, TaskSubject, DateBegin, DateEnd, DateTaskEnd, Status, UserCreate,
 * RoleId, NoPoints (1: for trade points), Required, IsMustInForm, Private, TradePoints [{Id, Status, AnswerId,
 * Comment, CommentOtkl}], Users [{Id, UserId, ...the same}], Links [{LinkName, Path, IsAnketa, TradePointId, UserId}]}.
 * A row's Status: 0 open, 1 finished, 2 accepted, 3 rejected, 4 to rework; the task is done (3) once every row is
 * finished or accepted.
 */
final class Tasks {
    private static final int DONE = 3;

    private final BackendServer m_server;

    Tasks(BackendServer server) {
        m_server = server;
        server.on("GetTaskList", this::taskList);
        server.on("GetTaskInfo", this::taskInfo);
        server.on("GetTaskRoles", r -> {
            r.project();
            JsonArray roles = new JsonArray();
            for (JsonElement id : list(BackendServer.map(m_server.m_state, "taskRoles"), r.str("RoleId"))) {
                roles.add(obj("Id", num(id), "Name", Projects.roleName(m_server, num(id))));
            }
            return wrap(roles);
        });
        server.on("GetTradePointsForTask", this::tradePoints);
        server.on("GetUsersForTask", this::users);
        server.on("AddTask", this::addTask);
        server.on("AnswerTask", this::answer);
    }

    private JsonObject task(Request r) throws ApiError {
        JsonObject task = find(list(r.project(), "Tasks"), "Id", r.integer("TaskId"));
        if (task == null) throw new ApiError("access_denied", "Задача " + r.str("TaskId") + " не найдена.");
        return task;
    }

    private static JsonArray rows(JsonObject task) {
        return list(task, flag(task.get("NoPoints")) ? "TradePoints" : "Users");
    }

    /** TaskType 0 mine, 1 to me, 2 of the users I give tasks to, 3 my private ones, 4 for trade points. */
    private JsonElement taskList(Request r) throws ApiError {
        JsonObject project = r.project();
        JsonObject user = r.user();
        String me = text(user.get("UserId"));
        int myRole = role(project, user);
        JsonArray tasks = new JsonArray();
        for (JsonElement e : list(project, "Tasks")) {
            JsonObject task = e.getAsJsonObject();
            JsonObject mine = find(list(task, "Users"), "UserId", me);
            boolean shown;
            switch (r.integer("TaskType")) {
                case 0: shown = me.equals(text(task.get("UserCreate"))); break;
                case 1: shown = mine != null || flag(task.get("NoPoints")) && num(task.get("RoleId")) == myRole; break;
                case 2: shown = assignsTo(project, task, myRole); break;
                case 3: shown = me.equals(text(task.get("UserCreate"))) && flag(task.get("Private")); break;
                default: shown = flag(task.get("NoPoints"));
            }
            JsonObject creator = find(m_server.list("users"), "UserId", task.get("UserCreate"));
            if (!shown || !passes(r, task)) continue;
            int done = 0;
            for (JsonElement row : rows(task)) if (done(row)) done++;
            JsonObject item = pick(task, "Id", "TaskName", "TaskSubject", "DateBegin", "DateEnd", "DateTaskEnd", "Status",
                    "NoPoints", "RoleId", "Required", "IsMustInForm");
            String creatorName = creator == null ? "" : text(creator.get("FullName"));
            item.addProperty("UserCreate", creatorName);
            item.addProperty("FIO", creatorName);
            item.addProperty("Accepted", done);
            item.addProperty("CountSubTasks", rows(task).size());
            item.addProperty("PlaceCount", rows(task).size());
            item.addProperty("AccUserId", mine == null ? null : me);
            tasks.add(item);
        }
        return wrap(tasks);
    }

    /** Whether the task goes to a user whose role is one the given role hands tasks to. */
    private boolean assignsTo(JsonObject project, JsonObject task, int myRole) {
        JsonArray roles = list(BackendServer.map(m_server.m_state, "taskRoles"), String.valueOf(myRole));
        for (JsonElement row : list(task, "Users")) {
            JsonElement memberRole = project.getAsJsonObject("Members").get(text(row.getAsJsonObject().get("UserId")));
            if (memberRole != null && roles.contains(memberRole)) return true;
        }
        return false;
    }

    /** The list filters: Status, SearchText, DateStart..DateEnd overlapping the task, UsersRole, UserSearch (a UserIntId the task is set to). */
    private boolean passes(Request r, JsonObject task) {
        if (r.str("Status") != null && r.integer("Status") != num(task.get("Status"))) return false;
        String search = r.str("SearchText");
        if (search != null && !(text(task.get("TaskName")) + " " + text(task.get("TaskSubject"))).toLowerCase().contains(search.toLowerCase())) {
            return false;
        }
        if (r.str("DateStart") != null && dateText(r.str("DateStart")).compareTo(String.valueOf(text(task.get("DateEnd")))) > 0) return false;
        if (r.str("DateEnd") != null && dateText(r.str("DateEnd")).compareTo(String.valueOf(text(task.get("DateBegin")))) < 0) return false;
        if (r.str("UsersRole") != null && r.integer("UsersRole") != num(task.get("RoleId"))) return false;
        if (r.str("UserSearch") == null) return true;
        JsonObject searched = find(m_server.list("users"), "UserIntId", r.integer("UserSearch"));
        return searched != null && find(list(task, "Users"), "UserId", searched.get("UserId")) != null;
    }

    /** The task with its trade points (named), users (only AccUserId's when given) and links. */
    private JsonElement taskInfo(Request r) throws ApiError {
        JsonObject task = task(r).deepCopy();
        for (JsonElement row : list(task, "TradePoints")) {
            JsonObject point = find(m_server.list("tradePoints"), "Id", row.getAsJsonObject().get("Id"));
            row.getAsJsonObject().addProperty("Fields", point == null ? "" : text(point.get("Name")));
        }
        JsonArray users = new JsonArray();
        for (JsonElement row : list(task, "Users")) {
            JsonObject user = find(m_server.list("users"), "UserId", row.getAsJsonObject().get("UserId"));
            if (r.str("AccUserId") != null && !r.str("AccUserId").equals(text(row.getAsJsonObject().get("UserId")))) continue;
            row.getAsJsonObject().addProperty("FullName", text(user.get("FullName")));
            row.getAsJsonObject().addProperty("Email", text(user.get("Email")));
            users.add(row);
        }
        task.add("Users", users);
        return task;
    }

    /** The trade points of the project's forms. */
    private JsonElement tradePoints(Request r) throws ApiError {
        JsonArray points = new JsonArray();
        for (JsonElement form : list(r.project(), "Forms")) {
            JsonObject point = find(m_server.list("tradePoints"), "Id", form.getAsJsonObject().get("BaseItem_Id"));
            if (point != null && find(points, "Id", point.get("Id")) == null) points.add(pick(point, "Id", "Name"));
        }
        return wrap(points);
    }

    /** Members of the Role (0: any) whose name holds SearchText, PageSize of them from StartRowIndex. */
    private JsonElement users(Request r) throws ApiError {
        String search = r.str("SearchText") == null ? "" : r.str("SearchText").toLowerCase();
        JsonArray users = new JsonArray();
        int index = 0;
        for (Map.Entry<String, JsonElement> member : r.project().getAsJsonObject("Members").entrySet()) {
            JsonObject user = find(m_server.list("users"), "UserId", member.getKey());
            if (r.integer("Role") != 0 && num(member.getValue()) != r.integer("Role")
                    || !text(user.get("FullName")).toLowerCase().contains(search)) continue;
            if (index++ >= r.integer("StartRowIndex") && users.size() < r.integer("PageSize")) {
                users.add(obj("Id", member.getKey(), "FIO", text(user.get("FullName")), "Email", text(user.get("Email")),
                        "RoleId", num(member.getValue())));
            }
        }
        return wrap(users);
    }

    /** A new task for the trade points (NoPoints) or users that SubTasks names; answers {"Id"}. */
    private JsonElement addTask(Request r) throws ApiError {
        int id = m_server.nextId();
        boolean points = flag(r.m_data.get("NoPoints"));
        JsonObject task = obj("Id", id, "TaskName", r.str("Name"), "TaskSubject", r.str("Subject"),
                "DateBegin", dateText(r.str("DateBegin")), "DateEnd", dateText(r.str("DateEnd")),
                "DateTaskEnd", parseDate(r.str("DateTaskEnd")), "Status", 1, "UserCreate", text(r.user().get("UserId")),
                "RoleId", r.integer("RoleId"), "NoPoints", points ? 1 : 0, "Required", flag(r.m_data.get("Required")), "IsMustInForm", 0);
        for (JsonElement target : r.array("SubTasks")) {
            JsonObject row = obj("Id", points ? num(target) : m_server.nextId(), "Status", 0, "AnswerId", 0, "Comment", "", "CommentOtkl", "");
            if (!points) row.addProperty("UserId", text(target));
            list(task, points ? "TradePoints" : "Users").add(row);
        }
        for (JsonElement url : r.array("Links")) list(task, "Links").add(link(text(url)));
        list(r.project(), "Tasks").add(task);
        return obj("Id", id);
    }

    /** DateTaskEnd comes as Date.toString() text ("Wed Dec 11 18:00:00 GMT+03:00 2024"). */
    private static String parseDate(String value) {
        if (value == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value));
        } catch (java.text.ParseException e) {
            return dateText(value);
        }
    }

    /** The answer of one trade point or user row (ConnectId); the task is done once every row is. */
    private JsonElement answer(Request r) throws ApiError {
        JsonObject task = task(r);
        JsonObject row = find(list(task, r.integer("NoPoints") == 1 ? "TradePoints" : "Users"), "Id", r.integer("ConnectId"));
        if (row == null) throw new ApiError("access_denied", "Нет исполнителя " + r.str("ConnectId") + " в задаче.");
        int answerId = num(row.get("AnswerId")) != 0 ? num(row.get("AnswerId")) : m_server.nextId();
        row.addProperty("AnswerId", answerId);
        row.addProperty("Status", r.integer("Status"));
        row.addProperty("Comment", r.str("Comment"));
        for (JsonElement sent : r.array("Links")) {
            JsonObject link = link(text(sent.getAsJsonObject().get("Path")));
            link.addProperty("AnswerId", answerId);
            link.addProperty(r.integer("NoPoints") == 1 ? "TradePointId" : "UserId", r.integer("ConnectId"));
            list(task, "Links").add(link);
        }
        boolean done = true;
        for (JsonElement other : rows(task)) done &= done(other);
        if (done) task.addProperty("Status", DONE);
        return obj("AnswerId", answerId);
    }

    private static boolean done(JsonElement row) {
        int status = num(row.getAsJsonObject().get("Status"));
        return status == 1 || status == 2;
    }

    /** The link of a file uploaded before (the URL the upload answered), under its uploaded name. */
    private JsonObject link(String url) {
        JsonObject file = find(m_server.list("files"), "Id", url.substring(url.lastIndexOf('/') + 1));
        return obj("LinkName", file == null ? url : text(file.get("FileName")), "Path", url,
                "IsAnketa", file == null ? 0 : num(file.get("IsAnketa")));
    }
}
