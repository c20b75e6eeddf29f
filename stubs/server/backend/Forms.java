// Stand-in for the app's backend: form structure, form lists and values, saving, statuses and comments.
package backend;

import static backend.BackendServer.dateNow;
import static backend.BackendServer.dateText;
import static backend.BackendServer.find;
import static backend.BackendServer.list;
import static backend.BackendServer.now;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.pick;
import static backend.BackendServer.role;
import static backend.BackendServer.text;
import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

final class Forms {
    private static final List<Integer> CLIENT_ROLES = Arrays.asList(7, 8, 12, 13, 14, 15, 16, 17);
    // field types that hold no value of their own in a form row: tables and page breaks
    private static final List<Integer> NO_VALUE_TYPES = Arrays.asList(9, 91, 10);
    private static final List<Integer> FILE_TYPES = Arrays.asList(11, 12, 13);

    private final BackendServer m_server;

    Forms(BackendServer server) {
        m_server = server;
        server.on("GetProjectFormStructure", r -> {
            JsonObject project = r.project();
            return obj("DateChange", text(project.get("StructureDate")), "Fields", list(project, "Fields"));
        });
        server.on("GetProjectFormFields", this::formFields);
        server.on("GetFormsList", this::formsList);
        server.on("GetColumnValues", this::columnValues);
        server.on("GetFormInternalFieldsData", this::fieldsData);
        server.on("GetForeignFieldData", r -> wrap(list(BackendServer.map(r.project(), "Lists"), r.str("FormFieldId"))));
        server.on("UpdateForm", this::updateForm);
        server.on("UpdateFormStatus", r -> {
            form(r, "FormId").addProperty("StatusId", r.integer("StatusId"));
            return new JsonObject();
        });
        server.on("UpdateFormsFields", this::updateFields);
        server.on("DeleteForm", r -> {
            list(r.project(), "Forms").remove(form(r, "AnketaId"));
            return new JsonObject();
        });
        server.on("DuplicateForm", this::duplicate);
        server.on("ExitFormWithoutSaving", r -> {
            form(r, "FormId");
            return new JsonObject();
        });
        server.on("GetFormComments", this::comments);
        server.on("AddCommentForm", this::addComment);
        server.on("GetFormEditionList", r -> {
            JsonArray forms = new JsonArray();
            JsonObject project = r.project();
            for (JsonObject form : visible(project, r.user(), 0, null)) {
                if (num(form.get("StatusId")) == 4) forms.add(obj("FormId", num(form.get("FormId")), "Title", title(m_server, form), "StatusId", 4));
            }
            return wrap(forms);
        });
    }

    // ---- helpers shared with the other areas ----

    /** The forms of the project the user may see, in the period (0: any), passing the filters (null: none). */
    static List<JsonObject> visible(JsonObject project, JsonObject user, int periodId, JsonArray filters) {
        int roleId = role(project, user);
        List<JsonObject> forms = new ArrayList<>();
        for (JsonElement e : list(project, "Forms")) {
            JsonObject form = e.getAsJsonObject();
            if (periodId != 0 && num(form.get("PeriodId")) != periodId) continue;
            if (roleId == 6 && num(value(form, "Merchandiser_Id")) != num(user.get("UserIntId"))) continue;
            if (CLIENT_ROLES.contains(roleId)) {
                JsonObject status = find(list(project, "Statuses"), "StatusId", form.get("StatusId"));
                if (status == null || !list(status, "ClientRoles").contains(new JsonPrimitive(roleId))) continue;
            }
            if (filters == null || matches(form, filters)) forms.add(form);
        }
        return forms;
    }

    /** A form's value by field name (any case); Status_Id is the form's status. */
    static JsonElement value(JsonObject form, String fieldName) {
        if ("Status_Id".equalsIgnoreCase(fieldName)) return form.get("StatusId");
        for (Map.Entry<String, JsonElement> e : BackendServer.map(form, "Values").entrySet()) {
            if (e.getKey().equalsIgnoreCase(fieldName)) return e.getValue();
        }
        return JsonNull.INSTANCE;
    }

    /** FieldFilters: {FieldName, Operator "in" with Value "(1,2)" or "('a','b')", or "is" with "null"/"not null"}. */
    private static boolean matches(JsonObject form, JsonArray filters) {
        for (JsonElement e : filters) {
            JsonObject filter = e.getAsJsonObject();
            String field = text(filter.get("FieldName"));
            String operator = String.valueOf(text(filter.get("Operator"))).trim();
            String wanted = String.valueOf(text(filter.get("Value"))).trim();
            if (field == null) continue;
            String actual = text(value(form, field));
            if (operator.equalsIgnoreCase("is")) {
                if ((actual == null) != wanted.equalsIgnoreCase("null")) return false;
            } else if (operator.equalsIgnoreCase("in")) {
                Set<String> items = new LinkedHashSet<>();
                for (String item : wanted.replaceAll("^\\(|\\)$", "").split(",")) items.add(item.trim().replaceAll("^'|'$", ""));
                if (actual == null || !items.contains(actual)) return false;
            } else if (!wanted.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    /** "<FormId>, <trade point name>". */
    static String title(BackendServer server, JsonObject form) {
        JsonObject point = find(server.list("tradePoints"), "Id", form.get("BaseItem_Id"));
        return num(form.get("FormId")) + ", " + (point == null ? "" : text(point.get("Name")));
    }

    static JsonObject field(JsonObject project, String name) throws ApiError {
        JsonObject field = find(list(project, "Fields"), "FieldName", name);
        if (field == null) throw new ApiError("property_required", "Нет поля " + name);
        return field;
    }

    /** A value the app sends as text (FormControlHelper.valueToServerString), stored as the app reads it back. */
    static JsonElement typed(int fieldTypeId, JsonElement raw) {
        String v = text(raw);
        if (v == null || v.isEmpty() && fieldTypeId != 1 && fieldTypeId != 2) return JsonNull.INSTANCE;
        switch (fieldTypeId) {
            case 3: case 5: case 8: case 81: case 11: case 12: case 13: case 15:
                return new JsonPrimitive(v.equalsIgnoreCase("true") ? 1 : v.equalsIgnoreCase("false") ? 0 : (int) Double.parseDouble(v));
            case 4:
                return new JsonPrimitive(Double.parseDouble(v));
            case 6:
                return new JsonPrimitive(v.length() == 8 ? v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6) + "T00:00:00" : dateText(v));
            default:
                return new JsonPrimitive(v);
        }
    }

    /** The form named by the key (AnketaId, FormId) in the request's project. */
    private static JsonObject form(Request r, String key) throws ApiError {
        JsonObject form = find(list(r.project(), "Forms"), "FormId", r.integer(key));
        if (form == null) throw new ApiError("access_denied", "Анкета " + r.str(key) + " не найдена.");
        return form;
    }

    // ---- commands ----

    private JsonElement formFields(Request r) throws ApiError {
        JsonArray fields = new JsonArray();
        for (JsonElement e : list(r.project(), "Fields")) {
            JsonObject field = e.getAsJsonObject();
            int type = num(field.get("FieldTypeId"));
            if (NO_VALUE_TYPES.contains(type) || FILE_TYPES.contains(type)) continue;
            JsonObject item = pick(field, "FieldName", "AlternativeName", "FieldOrder", "FieldTypeId");
            item.addProperty("TableName", "");
            fields.add(item);
        }
        return wrap(fields);
    }

    /** One page (Skip/Take) of the forms of the period, with RowCount the number of all of them. */
    private JsonElement formsList(Request r) throws ApiError {
        JsonObject project = r.project();
        List<JsonObject> forms = visible(project, r.user(), r.integer("PeriodId"), r.array("FieldFilters"));
        JsonArray rows = new JsonArray();
        int skip = r.integer("Skip");
        for (int i = skip; i < forms.size() && i < skip + r.integer("Take"); i++) {
            JsonObject form = forms.get(i);
            JsonObject point = find(m_server.list("tradePoints"), "Id", form.get("BaseItem_Id"));
            rows.add(obj("FormId", num(form.get("FormId")), "StatusId", num(form.get("StatusId")), "Title", title(m_server, form),
                    "Users", value(form, "Merchandiser_Id").isJsonNull() ? 0 : 1,
                    "base_latitude", point == null ? null : point.get("Latitude"),
                    "base_longitude", point == null ? null : point.get("Longitude"),
                    "BaseItem_Id", num(form.get("BaseItem_Id")),
                    "ButtonStatus", form.has("ButtonStatus") ? text(form.get("ButtonStatus")) : "",
                    "Buttons", form.has("Buttons") ? text(form.get("Buttons")) : "",
                    "comment", form.has("Comment") ? text(form.get("Comment")) : ""));
        }
        return obj("DateNow", dateNow(), "RowCount", forms.size(), "RowValues", rows);
    }

    /** The distinct values of one column over the filtered forms, with the text shown for each. */
    private JsonElement columnValues(Request r) throws ApiError {
        JsonObject project = r.project();
        String column = r.str("Column");
        String search = r.str("SearchText") == null ? "" : r.str("SearchText").toLowerCase();
        Set<String> seen = new LinkedHashSet<>();
        JsonArray values = new JsonArray();
        for (JsonObject form : visible(project, r.user(), r.integer("PeriodId"), r.array("FieldFilters"))) {
            String value = text(value(form, column));
            String display = display(project, column, value);
            if (value == null || !display.toLowerCase().contains(search) || !seen.add(value)) continue;
            if (seen.size() > r.integer("Skip") && values.size() < r.integer("Take")) {
                values.add(obj("ColumnName", column, "ColumnValue", value, "DisplayValue", display, "FullColumnName", column));
            }
        }
        return wrap(values);
    }

    /** The text a person sees for a stored value: list items and users by name, statuses by name. */
    private String display(JsonObject project, String column, String value) {
        JsonObject field = find(list(project, "Fields"), "FieldName", "Status_id".equalsIgnoreCase(column) ? "Status_Id" : column);
        if (value == null || field == null) return String.valueOf(value);
        JsonObject named = null;
        String key = "Value";
        switch (num(field.get("FieldTypeId"))) {
            case 8:
                named = find(list(BackendServer.map(project, "Lists"), text(field.get("FieldId"))), "Id", value);
                break;
            case 81:
                named = find(m_server.list("users"), "UserIntId", value);
                key = "FullName";
                break;
            default:
                if ("Status_Id".equalsIgnoreCase(column)) {
                    named = find(list(project, "Statuses"), "StatusId", value);
                    key = "StatusName";
                }
        }
        return named == null ? value : text(named.get(key));
    }

    /** {Fields, RowValues}: row j holds the values of AnketaId[j] (nulls for an unknown form). */
    private JsonElement fieldsData(Request r) throws ApiError {
        JsonObject project = r.project();
        JsonArray names = new JsonArray();
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement e : list(project, "Fields")) {
            if (NO_VALUE_TYPES.contains(num(e.getAsJsonObject().get("FieldTypeId")))) continue;
            fields.add(e.getAsJsonObject());
            names.add(e.getAsJsonObject().get("FieldName"));
        }
        JsonArray rows = new JsonArray();
        for (int formId : r.ints("AnketaId")) {
            JsonObject form = find(list(project, "Forms"), "FormId", formId);
            JsonArray row = new JsonArray();
            for (JsonObject field : fields) {
                row.add(form == null ? JsonNull.INSTANCE : value(form, text(field.get("FieldName"))));
            }
            rows.add(row);
        }
        return obj("Fields", names, "RowValues", rows);
    }

    /**
     * Stores what the app sends: values and table rows (Preparation 1), then the status and its comment or
     * rating (Preparation 0). Answers {"Array":[{TempRowId, RowId}]} for the rows it created.
     */
    private JsonElement updateForm(Request r) throws ApiError {
        JsonObject project = r.project();
        JsonObject form = form(r, "AnketaId");
        JsonObject values = BackendServer.map(form, "Values");
        for (JsonElement e : r.array("FieldValues")) {
            String name = text(e.getAsJsonObject().get("field"));
            values.add(name, typed(num(field(project, name).get("FieldTypeId")), e.getAsJsonObject().get("value")));
        }
        if (!values.has("DateCreated") && r.str("DateCreated") != null) values.addProperty("DateCreated", dateText(r.str("DateCreated")));
        if (r.str("DateUpdated") != null) values.addProperty("DateUpdated", dateText(r.str("DateUpdated")));
        Tables.saveRows(m_server, project, form, r.array("TableFieldStructure"), r.array("TableFieldValues"));
        for (String key : new String[]{"Latitude", "Longitude", "UserInfo", "InteractionTimeInSeconds", "WorkDayId"}) {
            if (r.m_data.has(key)) form.add(key, r.m_data.get(key));
        }
        JsonArray created = list(form, "NewRows").deepCopy();
        if (r.integer("Preparation") == 0) {
            int status = r.integer("FormStatus");
            form.addProperty("StatusId", status);
            if (status == 4 || status == 8) form.addProperty("Comment", r.str("Comment"));
            if (status == 7) {
                form.addProperty("Rating", r.integer("Rating"));
                form.addProperty("RatingComment", r.str("RatingComment"));
            }
            form.remove("NewRows");
        }
        return wrap(created);
    }

    /** The same values into every form of AnketaId (mass assigning and filling). */
    private JsonElement updateFields(Request r) throws ApiError {
        JsonObject project = r.project();
        for (int formId : r.ints("AnketaId")) {
            JsonObject form = find(list(project, "Forms"), "FormId", formId);
            if (form == null) throw new ApiError("access_denied", "Анкета " + formId + " не найдена.");
            for (JsonElement e : r.array("FieldValues")) {
                String name = text(e.getAsJsonObject().get("field"));
                BackendServer.map(form, "Values").add(name, typed(num(field(project, name).get("FieldTypeId")), e.getAsJsonObject().get("value")));
            }
        }
        return new JsonObject();
    }

    /** Count copies of the form, not filled in, in its period. */
    private JsonElement duplicate(Request r) throws ApiError {
        JsonObject form = form(r, "AnketaId");
        JsonArray created = new JsonArray();
        for (int i = 0; i < r.integer("Count"); i++) {
            JsonObject copy = form.deepCopy();
            int formId = m_server.nextId();
            copy.addProperty("FormId", formId);
            copy.addProperty("StatusId", 1);
            copy.remove("Comment");
            for (JsonElement row : list(copy, "Rows")) row.getAsJsonObject().addProperty("RowId", m_server.nextId());
            list(r.project(), "Forms").add(copy);
            created.add(formId);
        }
        return obj("FormIds", created);
    }

    private JsonElement comments(Request r) throws ApiError {
        JsonObject project = r.project();
        int formId = num(form(r, "AnketaId").get("FormId"));
        JsonArray comments = new JsonArray();
        for (JsonElement e : list(project, "Comments")) {
            JsonObject comment = e.getAsJsonObject();
            if (num(comment.get("FormId")) != formId) continue;
            JsonObject item = pick(comment, "IdComment", "IdParent", "DateComment", "TextComment", "UserId", "reasons_rejection", "status_rejection");
            JsonObject author = find(m_server.list("users"), "UserId", comment.get("UserId"));
            item.addProperty("UserName", author == null ? "" : text(author.get("FullName")));
            item.addProperty("RoleName", author == null ? "" : Projects.roleName(m_server, role(project, author)));
            comments.add(item);
        }
        return obj("Comments", comments);
    }

    private JsonElement addComment(Request r) throws ApiError {
        JsonObject project = r.project();
        JsonObject form = form(r, "AnketaId");
        StringBuilder reasons = new StringBuilder();
        for (String id : String.valueOf(r.str("RejectId")).split(",")) {
            JsonObject reason = find(list(project, "RejectReasons"), "Id", id.trim());
            if (reason != null) reasons.append(reasons.length() > 0 ? ", " : "").append(text(reason.get("Text")));
        }
        int id = m_server.nextId();
        list(project, "Comments").add(obj("IdComment", id, "FormId", num(form.get("FormId")), "IdParent", r.integer("ParentId"),
                "DateComment", now(), "TextComment", r.str("Comment"), "UserId", text(r.user().get("UserId")),
                "reasons_rejection", reasons.toString(), "status_rejection", r.integer("RejectByClient"),
                "IsOnCompletion", r.integer("IsOnCompletion")));
        return obj("IdComment", id);
    }
}
