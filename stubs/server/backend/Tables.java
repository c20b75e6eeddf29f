// Stand-in for the app's backend: table fields (structure, activities, links, rows of forms).
package backend;

import static backend.BackendServer.find;
import static backend.BackendServer.flag;
import static backend.BackendServer.list;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.pick;
import static backend.BackendServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

/**
 * A table field (type 9 with activity or link rows, type 91 with rows the user adds) keeps its columns,
 * activities and links in the project's "Tables"; a form keeps its rows in "Rows":
 * {RowId, FieldId, BaseItem_Id (type 9) or RowNumber (type 91), Values}.
 */
final class Tables {
    Tables(BackendServer server) {
        server.on("GetTableFieldStructure", r -> {
            JsonObject table = table(r.project(), r.integer("FormFieldId"));
            JsonObject reply = pick(table, "HasActivities", "HasLinks", "LinksFieldName", "Fields");
            reply.add("DateChange", r.project().get("StructureDate"));
            return reply;
        });
        server.on("GetTableFieldActivities", r -> rows(r, "Activities"));
        server.on("GetTableFieldLinks", this::links);
        server.on("GetTableFieldFormData", r -> formData(r, false));
        server.on("GetTableFieldFormData91", r -> formData(r, true));
    }

    static JsonObject table(JsonObject project, int fieldId) throws ApiError {
        JsonElement table = BackendServer.map(project, "Tables").get(String.valueOf(fieldId));
        if (table == null) throw new ApiError("property_required", "Поле " + fieldId + " не таблица.");
        return table.getAsJsonObject();
    }

    /** {DateChange, Fields, RowValues} of the table's activities or links. */
    private static JsonObject rows(Request r, String kind) throws ApiError {
        JsonObject rows = BackendServer.map(table(r.project(), r.integer("FormFieldId")), kind);
        return obj("DateChange", r.project().get("StructureDate"), "Fields", list(rows, "Fields"), "RowValues", list(rows, "RowValues"));
    }

    /** Link rows [linkKey, BaseItem_Id, ...]; with FormId only those whose key is the form's LinksFieldName value. */
    private JsonElement links(Request r) throws ApiError {
        JsonObject reply = rows(r, "Links");
        if (r.integer("FormId") == 0) return reply;
        JsonObject form = find(list(r.project(), "Forms"), "FormId", r.integer("FormId"));
        String key = form == null ? null : text(Forms.value(form, text(table(r.project(), r.integer("FormFieldId")).get("LinksFieldName"))));
        JsonArray kept = new JsonArray();
        for (JsonElement row : reply.getAsJsonArray("RowValues")) {
            if (String.valueOf(text(row.getAsJsonArray().get(0))).equalsIgnoreCase(key)) kept.add(row);
        }
        reply.add("RowValues", kept);
        return reply;
    }

    /** Rows of the forms in AnketaId: [FormId, RowId, BaseItem_Id or RowNumber, cells by column name]. */
    private JsonElement formData(Request r, boolean dynamic) throws ApiError {
        JsonObject project = r.project();
        int fieldId = r.integer("FormFieldId");
        JsonArray columns = new JsonArray();
        for (JsonElement column : list(table(project, fieldId), "Fields")) {
            if (num(column.getAsJsonObject().get("FieldTypeId")) != 15) columns.add(column.getAsJsonObject().get("FieldName"));
        }
        String third = dynamic ? "RowNumber" : "BaseItem_Id";
        JsonArray fields = new JsonArray();
        fields.add("FormId");
        fields.add("RowId");
        fields.add(third);
        fields.addAll(columns);
        JsonArray values = new JsonArray();
        for (int formId : r.ints("AnketaId")) {
            JsonObject form = find(list(project, "Forms"), "FormId", formId);
            if (form == null) continue;
            for (JsonElement e : list(form, "Rows")) {
                JsonObject row = e.getAsJsonObject();
                if (num(row.get("FieldId")) != fieldId) continue;
                JsonArray cells = new JsonArray();
                cells.add(formId);
                cells.add(row.get("RowId"));
                cells.add(row.get(third));
                for (JsonElement column : columns) cells.add(Forms.value(row, text(column)));
                values.add(cells);
            }
        }
        return obj("Fields", fields, "RowValues", values);
    }

    /**
     * UpdateForm's table part: TableFieldStructure [{FormFieldId, FieldNames}] names the cells of each
     * TableFieldValues item {RowId, TempRowId?, FormFieldId, BaseItem_Id, Deleted?, fieldValues}. New rows get a
     * RowId, remembered under the form's "NewRows" with the app's TempRowId until the final UpdateForm.
     */
    static void saveRows(BackendServer server, JsonObject project, JsonObject form, JsonArray structure, JsonArray values) throws ApiError {
        JsonArray rows = list(form, "Rows");
        for (JsonElement e : values) {
            JsonObject item = e.getAsJsonObject();
            int fieldId = num(item.get("FormFieldId"));
            JsonObject table = table(project, fieldId);
            boolean dynamic = num(find(list(project, "Fields"), "FieldId", fieldId).get("FieldTypeId")) == 91;
            JsonObject row = null;
            for (JsonElement old : rows) {
                JsonObject o = old.getAsJsonObject();
                boolean same = num(item.get("RowId")) != 0 ? num(o.get("RowId")) == num(item.get("RowId"))
                        : !dynamic && num(o.get("FieldId")) == fieldId && num(o.get("BaseItem_Id")) == num(item.get("BaseItem_Id"));
                if (same) row = o;
            }
            if (flag(item.get("Deleted"))) {
                if (row != null) rows.remove(row);
                continue;
            }
            if (row == null) {
                row = obj("RowId", server.nextId(), "FieldId", fieldId, dynamic ? "RowNumber" : "BaseItem_Id", num(item.get("BaseItem_Id")),
                        "Values", new JsonObject());
                rows.add(row);
                if (item.has("TempRowId")) {
                    list(form, "NewRows").add(obj("TempRowId", num(item.get("TempRowId")), "RowId", row.get("RowId")));
                }
            }
            JsonObject names = find(structure, "FormFieldId", fieldId);
            JsonArray columns = names == null ? new JsonArray() : list(names, "FieldNames");
            JsonArray cells = list(item, "fieldValues");
            for (int i = 0; i < columns.size() && i < cells.size(); i++) {
                JsonObject column = find(list(table, "Fields"), "FieldName", columns.get(i));
                if (column == null) throw new ApiError("property_required", "Нет столбца " + text(columns.get(i)));
                BackendServer.map(row, "Values").add(text(columns.get(i)), Forms.typed(num(column.get("FieldTypeId")), cells.get(i)));
            }
        }
    }
}
