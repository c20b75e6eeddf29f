package com.teltaren.client.main.project.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.util.Const;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Cursors over one form: its field values, the cells of a table row and its files.
 * <p>
 * Value cursors use the column positions FormControlHelper reads: 0 _id, 1 name, 2 FieldTypeId,
 * 3 (see each method), 4 ValueInt, 5 ValueString, 6 ValueFloat, 7 ValueDate, 8 list item text,
 * 9 is_empty, 10 FieldId, 18 no-value flag, 20 Precision.
 */
public class FormCursorGenerator {
    private static final String TAG = "FormCursorGenerator";

    /**
     * Every argument is bound as text. Compared with a typed column, SQLite converts it. Compared
     * with an expression, it does not, hence the cast in filesCursor.
     */
    static Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try {
            return Components.sharedProject().getDatabase().findDB().rawQuery(sql, values);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            // Never null. A failed query gives an empty cursor, so callers see no rows and count
            // returns 0.
            return new MatrixCursor(new String[]{"_id"});
        }
    }

    /**
     * First column of the first row, or 0 when there is no row.
     */
    static long count(String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The cells of one table row, laid out like SaverManagerImpl's table queries: 3 display_id,
     * 11 FieldOrder, 12 FieldParam, 13 MaxLength, 14 type of the table field, 15 RowId,
     * 16 BaseItem_Id, 17 parent_id, 18 need_to_send_null, 19 ReadOnly. Values match by
     * BaseItem_Id, and by RowId when it is above 0.
     */
    public static Cursor rowCursor(int projectId, int periodId, int formId, int fieldId, int rowId, int baseItemId) {
        String sql = "select s.id _id, s.FieldName, s.FieldTypeId, s.display_id, v.ValueInt, v.ValueString, v.ValueFloat, v.ValueDate, " +
                "(select li.value from ProjectFormListItem li where li.project_id=s.project_id and li.field_id=s.FieldId and li.list_id=v.ValueInt limit 1), " +
                "v.is_empty, s.FieldId, s.FieldOrder, s.FieldParam, s.MaxLength, p.FieldTypeId, v.RowId, v.BaseItem_Id, s.parent_id, v.need_to_send_null, " +
                "s.ReadOnly, s.Precision " +
                "from ProjectFormTableStructure s " +
                "left join ProjectFormStructure p on p.project_id=s.project_id and p.period_id=s.period_id and p.FieldId=s.parent_id " +
                "left join ProjectFormTableValue v on v.project_id=s.project_id and v.FormId=? and v.parent_id=s.parent_id and v.FieldId=s.FieldId and v.BaseItem_Id=?" +
                (rowId > 0 ? " and v.RowId=?" : "") +
                " where s.project_id=? and s.period_id=? and s.parent_id=? and s.display_id<>0 order by s.FieldOrder";
        // Arguments follow the placeholders: formId, baseItemId, rowId only when above 0, then
        // project, period, and fieldId matched as parent_id.
        return rowId > 0 ? query(sql, formId, baseItemId, rowId, projectId, periodId, fieldId)
                : query(sql, formId, baseItemId, projectId, periodId, fieldId);
    }

    /**
     * One empty row of the named field of the project's period, for entering one value for many
     * forms; laid out like FieldsAdapterImpl.formCursor (3 display_id, 16 MaxLength, 17 FieldParam,
     * 20 Precision, 22 ReadOnly).
     */
    public static Cursor fieldCursor(Project project, String fieldName) {
        // Constant columns keep the positions the form cursor uses. Column 9 is 1 and values 4–8
        // are null, so the row reads as empty.
        return query("select s.id _id, s.AlternativeName name, s.FieldTypeId, s.display_id, null, null, null, null, null, 1, s.FieldId, " +
                        "0, 0, 0, 0, 0, s.MaxLength, s.FieldParam, 0, 0, s.Precision, 0, 0 ReadOnly, null " +
                        "from ProjectFormStructure s where s.project_id=? and s.period_id=? and s.FieldName=?",
                project.getIntValue("project_id"), project.getIntValue("current_period_id"), fieldName);
    }

    /**
     * The fields shown in the preview ("ShownInTarget") with the form's values; 1 is the label,
     * 3 the user name of a user field (type 81), 4 also the catalog file id of the PDF field,
     * 16 FieldParam (1000 marks a phone number).
     */
    public static Cursor formPreview(Project project, int formId) {
        // The label falls back to FieldName when AlternativeName is null or empty. A field with no
        // value row counts as empty (column 9) and sets column 18 to 1. File fields 11–13 and the
        // other listed types are left out. A null ShownInTarget counts as shown.
        return query("select s.id _id, ifnull(nullif(s.AlternativeName, ''), s.FieldName), s.FieldTypeId, " +
                        "(select u.FullName from ProjectUser u where u.project_id=s.project_id and u.UserIntId=v.ValueInt limit 1), " +
                        "v.ValueInt, v.ValueString, v.ValueFloat, v.ValueDate, " +
                        "(select li.value from ProjectFormListItem li where li.project_id=s.project_id and li.field_id=s.FieldId and li.list_id=v.ValueInt limit 1), " +
                        "ifnull(v.is_empty, 1), s.FieldId, s.FieldName, s.page_number, s.FieldOrder, s.display_id, s.MaxLength, s.FieldParam, s.ReadOnlyField, " +
                        "case when v.id is null then 1 else 0 end, s.FieldRequired, s.Precision " +
                        "from ProjectFormStructure s left join ProjectFormValue v on v.project_id=s.project_id and v.FormId=? and v.Field=s.FieldName " +
                        "where s.project_id=? and s.period_id=? and s.FieldTypeId not in (9, 91, 10, 11, 12, 13) " +
                        "and (s.ShownInTarget=1 or s.ShownInTarget is null) order by s.page_number, s.FieldOrder",
                formId, project.getIntValue("project_id"), project.getIntValue("current_period_id"));
    }

    /**
     * The form's files of one field type (11 photo, 12 video, 13 audio) for FilesAdapter: per
     * field a header row (1 label, 3 FieldId, 4 type 1), then rows of two files each:
     * 1 index of the left file, 2 files of the field, 3 FieldId, 4 gallery type, 5/6 file URLs,
     * 7 parent_id, 8/9 thumbnails (or local path), 10/11 FileIds, 12/13 local copies.
     */
    public static Cursor filesCursor(Project project, int formId, int displayType) {
        // Any type other than photo or video maps to the audio gallery.
        int galleryType = displayType == Constants.FIELDTYPE_PHOTOUPLOADER ? Constants.GALLERYTYPES_PHOTO
                : displayType == Constants.FIELDTYPE_VIDEOUPLOADER ? Constants.GALLERYTYPES_VIDEO : Constants.GALLERYTYPES_AUDIO;
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");
        ArrayList<Object[]> files = new ArrayList<>();
        // The local path prefers the thumbnail row. Top-level files match ProjectFormStructure
        // only when parent_id is null or 0, and table files match through
        // ProjectFormTableStructure. The type is cast because the bound text would not equal an
        // integer from ifnull.
        Cursor cursor = query("select f.FieldId, f.FileId, f.File, f.Thumbnail, " +
                        "(select l.path from LocalFile l where l.project_id=f.project_id and l.file_id=f.FileId order by l.is_thumbnail desc limit 1), " +
                        "ifnull(s.AlternativeName, t.FieldName), f.parent_id " +
                        "from ProjectFormFile f " +
                        "left join ProjectFormStructure s on s.project_id=f.project_id and s.period_id=? and s.FieldId=f.FieldId and ifnull(f.parent_id, 0)=0 " +
                        "left join ProjectFormTableStructure t on t.project_id=f.project_id and t.period_id=? and t.FieldId=f.FieldId and t.parent_id=f.parent_id " +
                        "where f.project_id=? and f.FormId=? and f.removed=0 and ifnull(s.FieldTypeId, t.FieldTypeId)=cast(? as integer) " +
                        "order by ifnull(s.page_number, 0), ifnull(s.FieldOrder, t.FieldOrder), f.FieldId, f.id",
                periodId, periodId, projectId, formId, displayType);
        while (cursor.moveToNext()) {
            String local = cursor.getString(4);
            // Entry layout: 0 FieldId, 1 FileId, 2 File, 3 thumbnail or local path, 4 local path,
            // 5 label, 6 parent_id.
            files.add(new Object[]{cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3) != null ? cursor.getString(3) : local, local, cursor.getString(5), cursor.getInt(6)});
        }
        cursor.close();

        MatrixCursor result = new MatrixCursor(new String[]{"_id", "position", "count", "field_id", "type", "left_file", "right_file",
                "parent_id", "left_thumbnail", "right_thumbnail", "left_id", "right_id", "left_local", "right_local"});
        int id = 0;
        // Grouping needs each field's files to be adjacent, which the trailing f.FieldId in the
        // order by gives.
        for (int first = 0; first < files.size(); ) {
            Object[] head = files.get(first);
            int end = first;
            while (end < files.size() && files.get(end)[0].equals(head[0])) {
                end++;
            }
            // The header row has count 0 and file ids 0.
            result.addRow(new Object[]{id++, head[5], 0, head[0], Constants.GALLERYTYPES_HEADER, null, null, head[6], null, null, 0, 0, null, null});
            for (int i = first; i < end; i += 2) {
                Object[] left = files.get(i);
                // With an odd count, the last row's right side is empty and right_id is 0. For 5
                // files, rows start at positions 0, 2 and 4, each with count 5.
                Object[] right = i + 1 < end ? files.get(i + 1) : new Object[7];
                result.addRow(new Object[]{id++, i - first, end - first, head[0], galleryType, left[2], right[2], head[6],
                        left[3], right[3], left[1], right[1] != null ? right[1] : 0, left[4], right[4]});
            }
            first = end;
        }
        return result;
    }

    /**
     * True when the preview cannot come from local data alone: the form is not stored for the
     * current period, or the period has no field structure yet.
     */
    public static boolean isUpdateFormPreview(int formId) {
        // With no active project, false means no refresh.
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null) {
            return false;
        }
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");
        return count("select count(*) from ProjectForm where project_id=? and period_id=? and FormId=?", projectId, periodId, formId) == 0
                || count("select count(*) from ProjectFormStructure where project_id=? and period_id=?", projectId, periodId) == 0;
    }

    /**
     * The barcode equals one cell value of a row of the table field (its activities, or the link
     * rows that belong to the form).
     */
    public static boolean isTableFilterCorrect(int fieldId, int formId, String barcode) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null || barcode == null) {
            return false;
        }
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");
        // Delimiters on both sides make only a whole cell match, with case ignored. Barcode "ab"
        // does not match a cell "abc".
        String pattern = "%" + Constants.DELIMETER + barcode.toLowerCase() + Constants.DELIMETER + "%";
        // Modes other than activity and links never match.
        int mode = Components.sharedProject().getDatabase().getTableMode(projectId, periodId, fieldId);
        if (mode == Const.TableMode.ACTIVITY) {
            return count("select count(*) from ProjectFormTableFieldActivity a where a.project_id=? and a.period_id=? and a.field_id=? " +
                            "and ? || lower(a.field_values) || ? like ?",
                    projectId, periodId, fieldId, Constants.DELIMETER, Constants.DELIMETER, pattern) > 0;
        } else if (mode == Const.TableMode.LINKS) {
            // A link row counts only when the form's value of LinksFieldName equals the link
            // value, case ignored.
            return count("select count(*) from ProjectFormTableLinkField a " +
                            "inner join ProjectFormStructure f on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id " +
                            "inner join ProjectFormValue v on v.project_id=a.project_id and lower(v.Field)=lower(f.LinksFieldName) " +
                            "and (v.ValueStringLower=a.valueLower or lower(v.ValueString)=lower(a.value)) and v.FormId=? " +
                            "where a.project_id=? and a.period_id=? and a.field_id=? and ? || lower(a.field_values) || ? like ?",
                    formId, projectId, periodId, fieldId, Constants.DELIMETER, Constants.DELIMETER, pattern) > 0;
        }
        return false;
    }

    /**
     * ISO day of week (Monday 1 … Sunday 7) the form is filled on: today for a form not filled yet
     * (status 1), otherwise the day it was created.
     */
    public static int getDayOfWeek(int formId, int statusId) {
        Date date = new Date();
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (statusId != Constants.STATUS_ID_NO_FILLED && project != null) {
            Cursor cursor = query("select ValueDate from ProjectFormValue where project_id=? and FormId=? and Field='DateCreated'",
                    project.getIntValue("project_id"), formId);
            // A missing or unparsable DateCreated falls back to today.
            if (cursor.moveToFirst() && DBBase.dateFromString(cursor.getString(0)) != null) {
                date = DBBase.dateFromString(cursor.getString(0));
            }
            cursor.close();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar counts Sunday 1 through Saturday 7. Minus 1 gives Monday 1, and Sunday becomes
        // 0, which is mapped to 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return day == 0 ? 7 : day;
    }
}
