/*
 * Checks the rows of a form cursor against per-field rules stored in the local database and
 * returns the first rule a row breaks, or null. verifyValues walks the caller's cursor row by row
 * and picks a check from the display type in column 3. Each check looks up the field's name and
 * limits in ProjectFormStructure, or in Temp_ProjectFormTableStructure for table children, and
 * counts attached files in ProjectFormFile. An error closes the cursors the method holds,
 * including the caller's cursor, and returns a Bundle with index, field_id, message and, in some
 * branches, is_text and rowId. Header rows set a parent field id that later table rows use, so row
 * order in the cursor matters.
 */
package com.teltaren.client.ui.activities.project.form.extra;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.ui.activities.project.form.adapters.InitEditMode;

import java.util.Locale;
import java.util.Vector;

/**
 * Keeps no state between calls. When the check runs, it reads the active project id and the
 * current period from the shared user manager, so the result depends on that global selection at
 * the moment of the call.
 */
public class FormVerify {

    private static final String TAG = "FormVerify";

    /**
     * Checks every editable row of the cursor, because -1 makes the field-id filter pass for any
     * row. Results and side effects match the five-argument form, including closing c when an
     * error is found or the loop ends.
     */
    public Bundle verifyValues(Project project, int formGroup, int formObjectState, Cursor c) {
        return verifyValues(project, formGroup, formObjectState, c, -1);
    }

    // возвращает NULL если нет ошибок;
    public Bundle verifyValues(Project project, int formGroup, int formObjectState, Cursor c, int filterByFieldId) {
        // Shared by most switch cases for the field-structure lookup. A case either closes it
        // before returning, leaves it open for the close after the switch, or sets it to null. It
        // can still point at a cursor from an earlier row when a case opens nothing, which is why
        // the code after the switch also tests isClosed.
        Cursor structureCursor = null;
        Bundle errorBundle;
        // Both ids come from the active project, not from the project argument. The argument is
        // used only by the ProjectFormFile counts for display types 11 to 13, so the two can
        // differ if the caller passes another project.
        int projectId;
        int currentPeriodId;
        Log.d("myLogs", "ПРОВЕРКА_ПОЛЯ_" + filterByFieldId);
        // Validation runs only when the object state passes Constants.isCheckStatus and
        // InitEditMode does not report the non-edit mode. Otherwise the method returns null
        // without reading the cursor, and the caller still owns c and must close it.
        if (Constants.isCheckStatus(formObjectState) && !InitEditMode.builder().isNotEdit()) {
            projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            currentPeriodId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");
            // An empty cursor skips the loop and also leaves c open. Only a finished loop or an
            // error return closes it.
            if (c.moveToFirst()) {
                // a is incremented before the edit test, so it counts every row, edited or not,
                // and equals the cursor position. An error found on the third row reports index 2.
                int a = -1;
                // Only header rows that pass the edit and filter tests set this, from column 10.
                // The value stays for all following rows, so a table row is checked against the
                // nearest such header above it. It is 0 until a header has been seen.
                int parentId = 0;   // родитель, для поля HeaderTable
                // Keeps the last non-zero field id, so a row whose chosen id column holds 0 is
                // filtered as if it belonged to the field above it.
                int realFieldId = 0;    // актуальный fieldId
                do {
                    a++;
                    // проверяем только те таблицы, которые редактируются
                    if (InitEditMode.builder().isEdit(c)) {
                        // The cursor is read by fixed positions: 0 record id, 2 or 10 field id, 3
                        // display type, 4 to 7 values, 9 required flag, 21 the editable flag the
                        // branches test, and 23 the table fill flag. Any change to the caller's
                        // select list must keep this order.
                        int displayTypeId = c.getInt(3);

                        // получаем fieldId в зависимости от типа поля
                        int fieldId = c.getInt(Constants.isHeaderFormType(displayTypeId) ? 10 : 2);
                        // A zero id from the chosen column leaves the previous realFieldId in
                        // place.
                        if (fieldId != 0) {
                            realFieldId = fieldId;
                        }

                        // проверяем конкретное поле
                        StringBuilder debugStringBuilder = new StringBuilder();
                        // The debug trail is written to the log only on the error paths of the
                        // table case.
                        debugStringBuilder.append("; fieldId_").append(realFieldId);
                        // With filterByFieldId -1 every editable row is checked; otherwise only
                        // rows whose realFieldId matches. Example: filter 42 over rows with field
                        // ids 42, 0 and 7 checks the first two, since the 0 row inherits 42, and
                        // skips the third.
                        if (filterByFieldId == -1 || realFieldId == filterByFieldId) {

                            debugStringBuilder.append("; display_id_").append(displayTypeId);
                            // проверка полей в зависимости от типа
                            switch (displayTypeId) {

                                // Fails when column 21 is 1 and either column 4 is null or column
                                // 9 is 1. A row with column 9 equal to 1 fails whatever its value.
                                // The message needs the field's AlternativeName, looked up by the
                                // column 10 id and the current period; if no structure row exists,
                                // the row passes and the loop goes on.
                                case 9:
                                    if (c.getInt(21) == 1) {    //проверка только для редактируемого пользователем поля
                                        String stringValue = c.getString(4);
                                        int fieldRequired = c.getInt(9);
                                        if (stringValue == null || fieldRequired == 1) {
                                            int seqId = c.getInt(10);
                                            // Locale.US keeps the %d digits in ASCII whatever the
                                            // device locale, so the generated SQL stays parseable.
                                            // Every query in this method is built the same way.
                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                // Every error return closes c before returning, so
                                                // the caller gets back a closed cursor and must not
                                                // read it afterwards.
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                // is_text is 0 in this, the date, checkbox and table
                                                // branches, and 1 in the required branches of the
                                                // text, numeric and money cases. field_id is the
                                                // column 10 id here, not realFieldId.
                                                errorBundle.putInt("is_text", 0);
                                                errorBundle.putInt("field_id", seqId);
                                                // The required message is built inline with the
                                                // default locale, while the file and table messages
                                                // come from string resources.
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));
                                                return errorBundle;
                                            }
                                        }
                                    }
                                    break;
                                case 11:
                                case 12:
                                // Runs up to three file checks in order, and the first failure
                                // returns. First comes an empty-field check when column 21 is 1,
                                // then a minimum from FieldParam, then a maximum from MaxLength.
                                // Only ProjectFormFile rows with removed=0 for this project, field
                                // id and form group are counted.
                                case 13: { // поля с файлами
                                    // Read outside the editable test because the limit checks
                                    // further down use it for every row of these types.
                                    int seqId = c.getInt(10);
                                    if (c.getInt(21) == 1) {
                                        // The count uses the project argument's id, while the
                                        // structure lookups in this case use the active project's
                                        // id.
                                        Cursor filesCountCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                "select count(*) from ProjectFormFile where (removed=0) and project_id=%d and FieldId=%d and FormId=%d",
                                                project.getIntValue("project_id"), seqId, formGroup));
                                        // With no remaining files, the field fails as soon as a
                                        // structure row exists, whatever FieldParam holds.
                                        // FieldParam only supplies the number in the message.
                                        if (filesCountCursor.moveToFirst() && filesCountCursor.getInt(0) == 0) {
                                            Cursor requiredCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName, FieldParam, Precision from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (requiredCursor.moveToFirst()) {
                                                // Precision picks the message resource.
                                                // Constants.PRECISION_AILET selects the variant
                                                // whose format takes the field name, the count and
                                                // the field name again; any other value uses the
                                                // two-argument variant.
                                                int precision = requiredCursor.getInt(2);
                                                String fieldName = requiredCursor.getString(0);
                                                int minFiles = requiredCursor.getInt(1);
                                                requiredCursor.close();
                                                filesCountCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", precision == Constants.PRECISION_AILET
                                                        ? String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.requiredFieldAndMinFileLimitErrorAiletField), fieldName, minFiles, fieldName)
                                                        : String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.requiredFieldAndMinFileLimitError), fieldName, minFiles));
                                                return errorBundle;
                                            }
                                        }
                                        // Reached when files remain, when the count returns no
                                        // row, or when no structure row exists. The count cursor
                                        // is closed before the limit checks open their own.
                                        filesCountCursor.close();
                                    }

                                    // This lookup is not inside the editable test, so fields whose
                                    // column 21 is not 1 are still held to their file limits.
                                    structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                            "select FieldParam, AlternativeName, MaxLength, Precision from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                            projectId, seqId, currentPeriodId));
                                    if (structureCursor.moveToFirst()) {
                                        int precision = structureCursor.getInt(3);
                                        // getString serves as the null test because getInt on a
                                        // null SQLite column returns 0, which would turn a missing
                                        // minimum into a minimum of 0. A null FieldParam means no
                                        // minimum.
                                        if (structureCursor.getString(0) != null) {   //минимальное количество файлов
                                            // Example: FieldParam 2 with one remaining file gives
                                            // 1 < 2 and an error; with two files this check
                                            // passes.
                                            int minFiles = structureCursor.getInt(0);
                                            String fieldName = structureCursor.getString(1);
                                            // Each limit check runs its own count with the same
                                            // filter as the empty-field check, and closes it right
                                            // after reading the number.
                                            Cursor filesCountCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select count(*) from ProjectFormFile where (removed=0) and project_id=%d and FieldId=%d and FormId=%d",
                                                    project.getIntValue("project_id"), seqId, formGroup));
                                            if (filesCountCursor.moveToFirst()) {
                                                int filesCount = filesCountCursor.getInt(0);
                                                filesCountCursor.close();
                                                if (filesCount < minFiles) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", precision == Constants.PRECISION_AILET
                                                            ? String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.minFileLimitErrorAiletField), fieldName, minFiles, fieldName)
                                                            : String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.minFileLimitError), fieldName, minFiles));
                                                    return errorBundle;
                                                }
                                            }
                                        }
                                        // For these types MaxLength holds the maximum file count,
                                        // and null means no upper limit. Example: MaxLength 3 with
                                        // four files fails; with three it passes.
                                        if (structureCursor.getString(2) != null) {   //максимальное количество файлов
                                            int maxFiles = structureCursor.getInt(2);
                                            String fieldName = structureCursor.getString(1);
                                            Cursor filesCountCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select count(*) from ProjectFormFile where (removed=0) and project_id=%d and FieldId=%d and FormId=%d",
                                                    project.getIntValue("project_id"), seqId, formGroup));
                                            if (filesCountCursor.moveToFirst()) {
                                                int filesCount = filesCountCursor.getInt(0);
                                                filesCountCursor.close();
                                                if (filesCount > maxFiles) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", precision == Constants.PRECISION_AILET
                                                            ? String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.maxFileLimitErrorAiletField), fieldName, maxFiles, fieldName)
                                                            : String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.maxFileLimitError), fieldName, maxFiles));
                                                    return errorBundle;
                                                }
                                            }
                                        }
                                        // Reached when both limits pass or are unset. Closing here
                                        // leaves the close after the switch with nothing to do.
                                        structureCursor.close();
                                    }
                                    break;
                                }
                                case 14:
                                // Starts with a required check on column 5, then checks the saved
                                // text length against ValueFrom and ValueTo. A required error
                                // returns before the length check.
                                case 18: { // проверка длины строки
                                    if (c.getInt(21) == 1) {
                                        String stringValue = c.getString(5);
                                        int fieldRequired = c.getInt(9);
                                        // equalsIgnoreCase("") is true only for the empty string,
                                        // so text made only of spaces counts as filled. Column 9
                                        // equal to 1 fails the row even when text is present.
                                        if (stringValue == null || stringValue.equalsIgnoreCase("") || fieldRequired == 1) {
                                            int seqId = c.getInt(10);
                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName, FieldRequired, FieldRequiredRules from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 1);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));
                                                return errorBundle;
                                            }
                                        }
                                    }

                                    // Read again because the earlier seqId exists only inside the
                                    // required branch. The length check below runs for every row
                                    // of these types, whatever column 21 holds.
                                    int seqId = c.getInt(10);
                                    // ValueTo is read as the maximum length from index 1, and
                                    // ValueFrom as the minimum from index 2.
                                    structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                            "select AlternativeName, ValueTo, ValueFrom from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                            projectId, seqId, currentPeriodId));

                                    if (structureCursor.moveToFirst()) {
                                        String fieldName = structureCursor.getString(0);
                                        ProjectFormValue projectFormValueBase;

                                        // The length comes from the stored ProjectFormValue for
                                        // this project, form group and field, not from column 5 of
                                        // the cursor. Only the first entry of the returned vector
                                        // is used.
                                        Vector<DBBase> listResultsVector = Components.sharedProject().getDatabase().findFirst(
                                                "ProjectFormValue",
                                                String.format(Locale.US,
                                                        "project_id=%d and FormId=%d and FieldId=%d",
                                                        projectId, formGroup, seqId
                                                ),
                                                1
                                        );
                                        // With no stored value, the length stays 0, and the check
                                        // below skips the limits.
                                        if (!listResultsVector.isEmpty()) {
                                            projectFormValueBase = (ProjectFormValue) listResultsVector.get(0);
                                        } else {
                                            projectFormValueBase = null;
                                        }

                                        int stringValueLength = 0;
                                        if (projectFormValueBase != null) {
                                            stringValueLength = projectFormValueBase.getStringValue("ValueString").length();
                                        }
                                        int minLength = structureCursor.getInt(2);
                                        int maxLength = structureCursor.getInt(1);


                                        // An empty or missing value leaves the switch at once, so
                                        // length limits apply only to non-empty text. Emptiness is
                                        // reported only by the required check above. The structure
                                        // cursor left open here is closed after the switch.
                                        if (stringValueLength < 1) {
                                            break;
                                        }

                                        // Example: ValueFrom 3 and ValueTo 10. A 2-character value
                                        // fails the minimum, 11 characters fail the maximum, and 5
                                        // pass. A ValueFrom of 0, or a null one read as 0, never
                                        // fails, because empty values have already left.
                                        if (stringValueLength < minLength) {
                                            c.close();
                                            structureCursor.close();

                                            errorBundle = new Bundle();
                                            errorBundle.putInt("index", a);
                                            // Length errors carry is_text 0, while the required
                                            // error of this same case carries 1.
                                            errorBundle.putInt("is_text", 0);
                                            errorBundle.putInt("field_id", seqId);
                                            errorBundle.putString("message", String.format(Locale.getDefault(), "Минимальное кол-во символов в поле '%s' - %d.", fieldName, minLength));
                                            return errorBundle;
                                        } else if (maxLength > 0 && maxLength >= minLength) {
                                            if (stringValueLength > maxLength) {
                                                c.close();
                                                structureCursor.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 0);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", String.format(Locale.getDefault(), "Максимальное кол-во символов в поле '%s' - %d.", fieldName, maxLength));
                                                return errorBundle;
                                            }
                                        }

                                    }

                                    break;
                                }
                                case 19:
                                case 20: {
                                    // блок проверки пока не готов
                                    int seqId = c.getInt(10);
                                    structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                            "select ValueTo, ValueFrom, FieldName from ProjectFormTableStructure where project_id=%d and FieldId=%d and period_id=%d",
                                            projectId, seqId, currentPeriodId));
                                    structureCursor.moveToFirst();
                                    break;
                                }
                                case 10:
                                // Same required rule on column 7. It fails when column 21 is 1 and
                                // the value is null or empty, or when column 9 is 1. No range or
                                // length check follows for these types.
                                case 16:
                                    if (c.getInt(21) == 1) {
                                        String dateString = c.getString(7);
                                        int fieldRequired = c.getInt(9);
                                        if (dateString == null || dateString.equalsIgnoreCase("") || fieldRequired == 1) {
                                            int seqId = c.getInt(10);
                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 0);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));
                                                return errorBundle;
                                            }
                                        }
                                    }

                                    break;
                                // Required check on column 4 first, then a ValueTo/ValueFrom range
                                // check on the number in the same column. An empty string in
                                // column 4 is not treated as missing here, unlike the text case.
                                case 15: {
                                    if (c.getInt(21) == 1) {
                                        String numericString = c.getString(4);
                                        int fieldRequired = c.getInt(9);
                                        if (numericString == null || fieldRequired == 1) {
                                            int seqId = c.getInt(10);
                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 1);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));
                                                return errorBundle;
                                            }
                                        }
                                    }

                                    int seqId = c.getInt(10);
                                    // The selected columns are ValueTo, ValueFrom and
                                    // AlternativeName, so indexes 0, 1 and 2 mean maximum, minimum
                                    // and name.
                                    structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                            "select ValueTo, ValueFrom, AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                            projectId, seqId, currentPeriodId));

                                    if (structureCursor.moveToFirst()) {
                                        int fieldRequired = c.getInt(9);
                                        String stringValue = c.getString(4);
                                        // The range is tested only for a non-null value whose
                                        // column 9 is not 1. A null ValueTo or ValueFrom, tested
                                        // through getString, skips that bound.
                                        if (stringValue != null && fieldRequired != 1) {

                                            String fieldName = structureCursor.getString(2);
                                            // The value is compared as the int that getInt returns
                                            // for column 4.
                                            int numericValue = c.getInt(4);
                                            if (structureCursor.getString(0) != null) {
                                                int maxInt = structureCursor.getInt(0);
                                                // Both bounds are inclusive. With ValueTo 100, a
                                                // value of 100 passes and 101 fails.
                                                if (numericValue > maxInt) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("is_text", 1);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", String.format(Locale.getDefault(), "Значение поля '%s' должно быть меньше %d.", fieldName, maxInt));
                                                    return errorBundle;
                                                }
                                            }
                                            if (structureCursor.getString(1) != null) {
                                                int minInt = structureCursor.getInt(1);
                                                // With ValueFrom 10, a value of 9 fails and 10
                                                // passes. The maximum is tested first, so a value
                                                // outside both bounds reports the maximum.
                                                if (numericValue < minInt) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("is_text", 1);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", String.format(Locale.getDefault(), "Значение поля '%s' должно быть больше %d.", fieldName, minInt));
                                                    return errorBundle;
                                                }
                                            }

                                        }
                                    }

                                    break;
                                }
                                // Same two steps as the numeric case, on column 6. The required
                                // test treats only null as missing, and the range test reads the
                                // value as a float.
                                case 17: {
                                    if (c.getInt(21) == 1) {
                                        String moneyString = c.getString(6);
                                        int fieldRequired = c.getInt(9);
                                        if (moneyString == null || fieldRequired == 1) {
                                            int seqId = c.getInt(10);
                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 1);
                                                errorBundle.putInt("field_id", seqId);
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));
                                                return errorBundle;
                                            }
                                        }
                                    }

                                    int seqId = c.getInt(10);
                                    structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                            "select ValueTo, ValueFrom, AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                            projectId, seqId, currentPeriodId));

                                    if (structureCursor.moveToFirst()) {
                                        int fieldRequired = c.getInt(9);
                                        String moneyString = c.getString(6);
                                        if (moneyString != null && fieldRequired != 1) {

                                            String fieldName = structureCursor.getString(2);
                                            // The float is compared with the int limits after
                                            // widening. With ValueTo 100, a value of 100.5 fails
                                            // and 100.0 passes; with ValueFrom 10, 9.99 fails.
                                            float moneyValue = c.getFloat(6);
                                            if (structureCursor.getString(0) != null) {
                                                int maxInt = structureCursor.getInt(0);
                                                if (moneyValue > maxInt) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("is_text", 1);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", String.format(Locale.getDefault(), "Значение поля '%s' должно быть меньше %d.", fieldName, maxInt));
                                                    return errorBundle;
                                                }
                                            }
                                            if (structureCursor.getString(1) != null) {
                                                int minInt = structureCursor.getInt(1);
                                                if (moneyValue < minInt) {
                                                    structureCursor.close();
                                                    c.close();

                                                    errorBundle = new Bundle();
                                                    errorBundle.putInt("index", a);
                                                    errorBundle.putInt("is_text", 1);
                                                    errorBundle.putInt("field_id", seqId);
                                                    errorBundle.putString("message", String.format(Locale.getDefault(), "Значение поля '%s' должно быть больше %d.", fieldName, minInt));
                                                    return errorBundle;
                                                }
                                            }

                                        }
                                    }

                                    break;
                                }
                                case 3: { // таблица
                                    // A null in column 23 becomes -1. Like every value other than
                                    // 0 it takes the else branch, so only a table flagged with 0
                                    // is checked.
                                    int hasFilledValues = c.isNull(23) ? -1 : c.getInt(23);
                                    //выйдет при пустой таблице, попутно устанавлием recordId
                                    debugStringBuilder.append("; has_filled_values_").append(displayTypeId);
                                    if (hasFilledValues == 0) {
                                        // recordId from column 0 goes into rowId so the caller can
                                        // find the table row. Only errors from this case carry
                                        // rowId.
                                        int recordId = c.getInt(0);

                                        // Looks up parentId, the id from the nearest checked
                                        // header above, not this row's own field id. If no header
                                        // came first, it queries field id 0.
                                        structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                projectId, parentId, currentPeriodId));
                                        if (structureCursor.moveToFirst()) {
                                            String fieldName = structureCursor.getString(0);
                                            structureCursor.close();
                                            c.close();

                                            errorBundle = new Bundle();
                                            errorBundle.putInt("rowId", recordId);
                                            errorBundle.putInt("index", a);
                                            errorBundle.putInt("is_text", 0);
                                            errorBundle.putInt("field_id", parentId);
                                            // field_id is parentId, so the error points at the
                                            // header field. The message comes from the
                                            // error_table_field resource with the header's
                                            // AlternativeName.
                                            errorBundle.putString("message", String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.error_table_field), fieldName));
                                            debugStringBuilder.append("; ret_").append(errorBundle);
                                            // The debug trail, with the returned bundle appended,
                                            // goes to the VERIFICATION_TABLE log before returning.
                                            AppLog.writeToLog("VERIFICATION_TABLE", debugStringBuilder + "; Проверка завершена с ошибкой");
                                            return errorBundle;
                                        }

                                        // проверяем количество файлов в полях таблицы
                                        structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                "select FieldParam, FieldName, MaxLength, FieldId\n" +
                                                        "from Temp_ProjectFormTableStructure\n" +
                                                        "where parent_id=%d and FieldTypeId=11",
                                                parentId));

                                        // Reached only when the header has no ProjectFormStructure
                                        // row. Each type-11 child of parentId is then checked,
                                        // with FieldParam as its minimum and MaxLength as its
                                        // maximum file count; the null test covers a lookup that
                                        // returns no cursor.
                                        if (structureCursor != null && structureCursor.moveToFirst()) {
                                            do {
                                                int seqId = structureCursor.getInt(3);
                                                if (structureCursor.getString(0) != null) {   //минимальное количесвто файлов
                                                    int minInt = structureCursor.getInt(0);
                                                    String fieldName = structureCursor.getString(1);
                                                    // The count also filters on parent_id, so files of
                                                    // the same child field under another table are not
                                                    // counted.
                                                    String n2 = String.format(Locale.US,
                                                            "select count(*)\n" +
                                                                    "from ProjectFormFile\n" +
                                                                    "where Project_id=%d and FormId=%d and parent_id=%d and FieldId=%d and removed=0\n",
                                                            projectId,
                                                            formGroup, parentId,
                                                            seqId
                                                    );
                                                    Cursor cursor2 = Components.sharedProject().getDatabase().getCursor(n2);
                                                    if (cursor2.moveToFirst()) {
                                                        int filesCount = cursor2.getInt(0);
                                                        cursor2.close();
                                                        if (filesCount < minInt) {
                                                            structureCursor.close();
                                                            c.close();

                                                            errorBundle = new Bundle();
                                                            errorBundle.putInt("rowId", recordId);
                                                            errorBundle.putInt("index", a);
                                                            errorBundle.putInt("is_text", 0);
                                                            // Child-field errors still report the header id as
                                                            // field_id, and the row via rowId. The message uses
                                                            // the plain minFileLimitError resource, without the
                                                            // precision variant.
                                                            errorBundle.putInt("field_id", parentId);
                                                            errorBundle.putString("message", String.format(Locale.getDefault(),
                                                                    OApplication.getAppContext().getString(R.string.minFileLimitError), fieldName, minInt)
                                                            );

                                                            debugStringBuilder.append("; ret_").append(errorBundle);
                                                            AppLog.writeToLog("VERIFICATION_TABLE", debugStringBuilder + "; Проверка завершена с ошибкой");
                                                            return errorBundle;
                                                        }
                                                    }
                                                }
                                                // A null MaxLength skips the maximum. Example:
                                                // MaxLength 2 with three files under this parent
                                                // fails; with two it passes.
                                                if (structureCursor.getString(2) != null) {   //максимальное количесвто файлов
                                                    int maxInt = structureCursor.getInt(2);
                                                    String fieldName = structureCursor.getString(1);
                                                    String n2 = String.format(Locale.US,
                                                            "select count(*)\n" +
                                                                    "from ProjectFormFile\n" +
                                                                    "where Project_id=%d and FormId=%d and parent_id=%d and FieldId=%d and removed=0\n",
                                                            projectId,
                                                            formGroup, parentId,
                                                            seqId
                                                    );
                                                    Cursor cursor2 = Components.sharedProject().getDatabase().getCursor(n2);
                                                    if (cursor2.moveToFirst()) {
                                                        int filesCount = cursor2.getInt(0);
                                                        cursor2.close();
                                                        if (filesCount > maxInt) {
                                                            structureCursor.close();
                                                            c.close();

                                                            errorBundle = new Bundle();
                                                            errorBundle.putInt("rowId", recordId);
                                                            errorBundle.putInt("index", a);
                                                            errorBundle.putInt("is_text", 0);
                                                            errorBundle.putInt("field_id", parentId);
                                                            errorBundle.putString("message", String.format(Locale.getDefault(), OApplication.getAppContext().getString(R.string.maxFileLimitError), fieldName, maxInt));

                                                            debugStringBuilder.append("; ret_").append(errorBundle);
                                                            AppLog.writeToLog("VERIFICATION_TABLE", debugStringBuilder + "; Проверка завершена с ошибкой");
                                                            return errorBundle;
                                                        }
                                                    }
                                                }
                                            } while (structureCursor.moveToNext());
                                            // Reached when no child field fails. The loop then
                                            // moves on to the next row of c.
                                            structureCursor.close();
                                        }
                                    } else {
                                        // Tables with a non-zero flag pass. With null here, the
                                        // code after the switch skips its close.
                                        structureCursor = null;
                                    }
                                    break;
                                }
                                // Fails when column 21 is 1 and either column 4 read as an int
                                // equals 2 or column 9 is 1. Any other value passes.
                                case 23:
                                    if (c.getInt(21) == 1) { // поле не только для чтения
                                        int checkBoxValue = c.getInt(4);
                                        int fieldRequired = c.getInt(9);
                                        if (checkBoxValue == 2 || fieldRequired == 1) {
                                            int seqId2 = c.getInt(10);

                                            structureCursor = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,
                                                    "select AlternativeName from ProjectFormStructure where project_id=%d and FieldId=%d and period_id=%d",
                                                    projectId, seqId2, currentPeriodId));
                                            if (structureCursor.moveToFirst()) {
                                                String fieldName = structureCursor.getString(0);
                                                structureCursor.close();
                                                c.close();

                                                errorBundle = new Bundle();
                                                errorBundle.putInt("index", a);
                                                errorBundle.putInt("is_text", 0);
                                                errorBundle.putInt("field_id", seqId2);
                                                errorBundle.putString("message", String.format("Поле '%s' является обязательным.", fieldName));

                                                return errorBundle;
                                            }
                                        }
                                    }

                                    break;
                                case -2:
                                // Header rows validate nothing. They record their column 10 id as
                                // parentId for the table rows that follow, and only if they passed
                                // the edit and filter tests.
                                case 1: //HEADER
                                    c.getInt(21);
                                    // запоминаем fieldId
                                    parentId = c.getInt(10);
                                    structureCursor = null;
                                    break;
                                // Unknown display types are logged and pass without any check.
                                default:
                                    AppLog.writeToLog("INFO", "FormVerify.verifyValues неизвестная переменная в switch");
                                    structureCursor = null;
                                    break;
                            }

                            // Closes a structure cursor that a case left open by breaking without
                            // returning, such as a text length check that passes or an empty value
                            // that skips the limits.
                            if (structureCursor != null && !structureCursor.isClosed()) {
                                structureCursor.close();
                            }
                        }
                    }

                } while (c.moveToNext());
                // Reached only when no checked row failed. c is closed here, just as on the error
                // paths.
                AppLog.writeToLog("VERIFICATION_TABLE", "Проверка завершена");
                c.close();
            }

        }

        // null means no error: every row passed, the status or edit-mode check stopped validation,
        // or the cursor was empty. In the last two cases c is still open.
        return null;
    }
}
