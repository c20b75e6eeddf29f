// Stand-in for the app's backend: file uploads over HTTP, file commands, image recognition tasks.
package backend;

import static backend.BackendServer.find;
import static backend.BackendServer.list;
import static backend.BackendServer.now;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.text;
import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

/**
 * Files live in the state's "files": {Id, Kind (form, task, workday, log, catalog), ProjectId, FormId, FormFieldId,
 * TableFieldId, BaseItemId, RowId, FIndex, FileName, ContentType, Data (base64)}, served at /files/<Id>[/<name>].
 * Uploads answer {"Code","Message"} as FileSender reads them.
 */
final class Uploads {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("Content-Type: *([^\\r\\n]+)", Pattern.CASE_INSENSITIVE);

    private final BackendServer m_server;
    private HttpServer m_http;

    Uploads(BackendServer server) {
        m_server = server;
        server.on("GetFormFiles", this::formFiles);
        server.on("DeleteFile", r -> {
            JsonObject file = file(r.project(), r.integer("FileId"));
            if (num(file.get("FormId")) != r.integer("AnketaId")) throw new ApiError("access_denied", "Файл не из этой анкеты.");
            m_server.list("files").remove(file);
            return new JsonObject();
        });
        server.on("RenamePhotos", r -> {
            JsonObject project = r.project();
            for (int id : r.ints("PhotoId")) file(project, id).addProperty("FileName", r.str("NewName"));
            return new JsonObject();
        });
        server.on("GetFileCatalog", r -> {
            r.user();
            JsonArray files = new JsonArray();
            for (int id : r.ints("Ids")) {
                JsonObject file = find(m_server.list("files"), "Id", id);
                if (file != null) files.add(describe(file));
            }
            return wrap(files);
        });
        server.on("RequestImageRecognition", this::requestRecognition);
        server.on("GetImageRecognitionResults", this::recognitionResults);
        server.on("CancelImageRecognition", r -> {
            recognition(r).addProperty("Status", "CANCELLED");
            return new JsonObject();
        });
    }

    void listen(int port) throws IOException {
        m_http = HttpServer.create(new InetSocketAddress(BackendServer.HOST, port), 0);
        m_http.createContext("/Handler.ashx", ex -> respond(ex, "api_upload_file.aspx"));
        m_http.createContext("/api/", ex -> respond(ex, ex.getRequestURI().getPath().substring("/api/".length())));
        m_http.createContext("/files/", this::download);
        m_http.setExecutor(Executors.newCachedThreadPool());
        m_http.start();
    }

    void stop() {
        if (m_http != null) m_http.stop(0);
    }

    private String url(JsonObject file) {
        return m_server.httpBase() + "files/" + num(file.get("Id"));
    }

    private JsonObject describe(JsonObject file) {
        return obj("Id", num(file.get("Id")), "FormId", file.get("FormId"), "FormFieldId", file.get("FormFieldId"),
                "File", url(file), "Thumbnail", url(file), "FileName", text(file.get("FileName")),
                "BaseItemId", file.get("BaseItemId"), "TableFieldId", file.get("TableFieldId"));
    }

    private JsonObject file(JsonObject project, int id) throws ApiError {
        JsonObject file = find(m_server.list("files"), "Id", id);
        if (file == null || num(file.get("ProjectId")) != num(project.get("Id"))) throw new ApiError("access_denied", "Файл " + id + " не найден.");
        return file;
    }

    /** The project's form files of the forms and fields asked for. */
    private JsonElement formFiles(Request r) throws ApiError {
        JsonObject project = r.project();
        List<Integer> forms = r.ints("AnketaId");
        List<Integer> fields = r.ints("FormFieldId");
        JsonArray files = new JsonArray();
        for (JsonElement e : m_server.list("files")) {
            JsonObject file = e.getAsJsonObject();
            if ("form".equals(text(file.get("Kind"))) && num(file.get("ProjectId")) == num(project.get("Id"))
                    && forms.contains(num(file.get("FormId"))) && fields.contains(num(file.get("FormFieldId")))) {
                files.add(describe(file));
            }
        }
        return wrap(files);
    }

    // ---- HTTP ----

    private void respond(HttpExchange ex, String method) throws IOException {
        String code = "OK";
        String message;
        try {
            message = upload(method, query(ex), parts(ex));
        } catch (ApiError e) {
            code = e.m_code;
            message = e.getMessage();
        } catch (RuntimeException e) {
            code = "error";
            message = String.valueOf(e);
        }
        send(ex, 200, "application/json", obj("Code", code, "Message", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Stores one uploaded file as the method asks; returns the Message of the reply. */
    private String upload(String method, Map<String, String> query, Map<String, Object> parts) throws ApiError {
        synchronized (m_server.m_state) {
            JsonObject user = find(m_server.list("users"), "UserId", query.get("token"));
            if (user == null) throw new ApiError("user_not_found", "");
            Object data = parts.get("userfile");
            // a file that grew while it was sent (the app's live log) came in full; fewer bytes did not
            if (!(data instanceof Part) || ((Part) data).m_bytes.length < num(json(parts.get("size")))) {
                throw new ApiError("error_no_file", "Файл не получен целиком.");
            }
            Part part = (Part) data;
            JsonObject file = obj("Id", m_server.nextId(), "UserId", text(user.get("UserId")), "FileName", part.m_name,
                    "ContentType", part.m_type, "Date", now(), "Data", Base64.getEncoder().encodeToString(part.m_bytes));
            switch (method) {
                case "api_upload_file.aspx":
                case "api_upload_tablefile.aspx":
                    return storeFormFile(user, file, parts);
                case "api_upload_spec_files.aspx":
                    return storeSpecFile(file, parts);
                case "api_upload_log.aspx":
                    file.addProperty("Kind", "log");
                    m_server.list("files").add(file);
                    return "";
                default:
                    throw new ApiError("error", "Неизвестный метод " + method);
            }
        }
    }

    /** A form file; the same local file (fIndex) sent again replaces the one stored before. */
    private String storeFormFile(JsonObject user, JsonObject file, Map<String, Object> parts) throws ApiError {
        JsonObject project = find(m_server.list("projects"), "Id", json(parts.get("projectId")));
        if (project == null || BackendServer.role(project, user) == 0) throw new ApiError("error", "Нет доступа к проекту.");
        if (find(list(project, "Forms"), "FormId", json(parts.get("formId"))) == null) throw new ApiError("error", "Анкета не найдена.");
        int fieldId = num(json(parts.get("formFieldId")));
        int connId = num(json(parts.get("formFieldConnId")));
        int rowId = num(json(parts.get(parts.containsKey("row_id") ? "row_id" : "RowId")));
        file.addProperty("Kind", "form");
        file.addProperty("ProjectId", num(project.get("Id")));
        file.addProperty("FormId", num(json(parts.get("formId"))));
        file.addProperty("FormFieldId", fieldId);
        file.add("TableFieldId", connId != 0 && connId != fieldId ? json(connId) : null);
        file.add("BaseItemId", parts.containsKey("baseItemId") ? json(num(json(parts.get("baseItemId")))) : null);
        file.add("RowId", rowId != 0 ? json(rowId) : null);
        file.addProperty("FIndex", num(json(parts.get("fIndex"))));
        file.addProperty("Date", String.valueOf(parts.get("fileDateTime")));
        for (JsonElement e : m_server.list("files")) {
            JsonObject old = e.getAsJsonObject();
            if ("form".equals(text(old.get("Kind"))) && num(old.get("FormId")) == num(file.get("FormId"))
                    && num(old.get("FormFieldId")) == fieldId && num(old.get("FIndex")) == num(file.get("FIndex"))) {
                file.add("Id", old.get("Id"));
                m_server.list("files").remove(old);
                break;
            }
        }
        m_server.list("files").add(file);
        return String.valueOf(num(file.get("Id")));
    }

    /**
     * A work-day video (answers its id, sent back as VideoConfirm) or a task attachment (answers its URL, which
     * AddTask or AnswerTask then links; a new task's files come before it, with its local id below 0).
     */
    private String storeSpecFile(JsonObject file, Map<String, Object> parts) throws ApiError {
        if (!parts.containsKey("taskId")) {
            file.addProperty("Kind", "workday");
            m_server.list("files").add(file);
            return String.valueOf(num(file.get("Id")));
        }
        JsonObject project = find(m_server.list("projects"), "Id", json(parts.get("projectId")));
        int taskId = num(json(parts.get("taskId")));
        if (project == null || taskId > 0 && find(list(project, "Tasks"), "Id", taskId) == null) throw new ApiError("error", "Задача не найдена.");
        file.addProperty("Kind", "task");
        file.addProperty("ProjectId", num(project.get("Id")));
        if (parts.containsKey("LinkName")) file.addProperty("FileName", String.valueOf(parts.get("LinkName")));
        file.addProperty("IsAnketa", num(json(parts.get("IsAnketa"))));
        m_server.list("files").add(file);
        return url(file);
    }

    private void download(HttpExchange ex) throws IOException {
        JsonObject file;
        synchronized (m_server.m_state) {
            file = find(m_server.list("files"), "Id", ex.getRequestURI().getPath().split("/")[2]);
        }
        if (file == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, text(file.get("ContentType")), Base64.getDecoder().decode(text(file.get("Data"))));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonElement json(Object value) {
        return BackendServer.json(value);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** One file part of a multipart body. */
    private static final class Part {
        final String m_name;
        final String m_type;
        final byte[] m_bytes;

        Part(String name, String type, byte[] bytes) {
            m_name = name;
            m_type = type;
            m_bytes = bytes;
        }
    }

    /** The multipart/form-data body: text fields as String, file fields as Part. */
    private static Map<String, Object> parts(HttpExchange ex) throws IOException {
        Map<String, Object> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps every byte as one char, so offsets in the text are offsets in the bytes
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find() || part.length() < head + 6) continue;
            String headers = part.substring(0, head);
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher fileName = FILE_NAME.matcher(headers);
            Matcher contentType = TYPE.matcher(headers);
            parts.put(name.group(1), fileName.find()
                    ? new Part(fileName.group(1), contentType.find() ? contentType.group(1).trim() : "application/octet-stream", content)
                    : new String(content, StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---- image recognition: a task is done once every file it names (local ids = fIndex) has arrived ----

    private JsonElement requestRecognition(Request r) throws ApiError {
        r.project();
        int id = m_server.nextId();
        m_server.list("recognitions").add(obj("TaskId", id, "UserId", text(r.user().get("UserId")), "ProjectId", r.integer("ProjectId"),
                "FormId", r.integer("FormId"), "FieldId", r.integer("FieldId"), "RowNumbers", r.array("RowNumbers"),
                "RecognitionSystem", r.integer("RecognitionSystem"), "Status", "PENDING"));
        return json(id);
    }

    private JsonObject recognition(Request r) throws ApiError {
        JsonObject task = find(m_server.list("recognitions"), "TaskId", r.integer("TaskId"));
        if (task == null || !text(task.get("UserId")).equals(text(r.user().get("UserId")))) {
            throw new ApiError("access_denied", "Задача распознавания " + r.str("TaskId") + " не найдена.");
        }
        return task;
    }

    private JsonElement recognitionResults(Request r) throws ApiError {
        JsonObject task = recognition(r);
        JsonObject reply = obj("Status", text(task.get("Status")), "TaskId", num(task.get("TaskId")), "ReportUrl", null);
        if ("CANCELLED".equals(text(task.get("Status")))) {
            reply.addProperty("Status", "ERROR");
            reply.addProperty("ErrorMessage", "Задача распознавания отменена.");
            return reply;
        }
        for (JsonElement index : list(task, "RowNumbers")) {
            boolean arrived = false;
            for (JsonElement e : m_server.list("files")) {
                JsonObject file = e.getAsJsonObject();
                arrived |= num(file.get("FormId")) == num(task.get("FormId")) && num(file.get("FIndex")) == num(index);
            }
            if (!arrived) return reply;
        }
        task.addProperty("Status", "SUCCESS");
        reply.addProperty("Status", "SUCCESS");
        reply.add("Fields", recognised(task));
        return reply;
    }

    /**
     * What the field's photos show: the project's "Recognition" {fieldId: {FieldId of a table, Rows [{BaseItem_Id,
     * Values by column name}]}} as [{FieldId, Values [{BaseItemId, FieldId of the column, Value}]}]; else the field alone.
     */
    private JsonArray recognised(JsonObject task) throws ApiError {
        JsonArray fields = new JsonArray();
        JsonObject project = find(m_server.list("projects"), "Id", task.get("ProjectId"));
        JsonElement found = project == null ? null : BackendServer.map(project, "Recognition").get(text(task.get("FieldId")));
        if (found == null) {
            fields.add(obj("FieldId", num(task.get("FieldId"))));
            return fields;
        }
        int tableId = num(found.getAsJsonObject().get("FieldId"));
        JsonArray columns = list(Tables.table(project, tableId), "Fields");
        JsonArray values = new JsonArray();
        for (JsonElement e : list(found.getAsJsonObject(), "Rows")) {
            JsonObject row = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> cell : BackendServer.map(row, "Values").entrySet()) {
                JsonObject column = find(columns, "FieldName", cell.getKey());
                if (column == null) throw new ApiError("property_required", "Нет столбца " + cell.getKey());
                values.add(obj("BaseItemId", num(row.get("BaseItem_Id")), "FieldId", num(column.get("FieldId")), "Value", cell.getValue()));
            }
        }
        fields.add(obj("FieldId", tableId, "Values", values));
        return fields;
    }
}
