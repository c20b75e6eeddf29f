package com.teltaren.client.main.project;

import android.os.Bundle;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.main.project.impl.SaverManagerImpl;
import com.teltaren.client.main.server.CommandSender;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Runs the uploads of SaverManagerImpl on worker threads, and sends mass changes of many forms.
 */
public class SaverManager extends SaverManagerImpl {
    private static final String TAG = "SaverManager";

    /**
     * Sends every unsent form of every project; the result arrives on the main thread.
     */
    public void saveAllFormsInBackground(final CommandSender.Result result) {
        performOnBackgroundThread(() -> {
            // Cleared so an error from an earlier run does not reach this result.
            resetError();
            saveAllForms(result);
        });
    }

    /**
     * Sends the unsent forms of one project; the forms are picked by project, whatever their
     * period.
     */
    public void saveFormsInBackground(final int projectId, final int periodId, final CommandSender.Result result) {
        // periodId is only logged.
        AppLog.writeToLog(TAG, String.format(Locale.getDefault(), "saveFormsInBackground project_id: %d, period_id: %d", projectId, periodId));
        performOnBackgroundThread(() -> {
            resetError();
            saveForms(projectId, result);
        });
    }

    public void setScannerValue(int projectId, int fieldId, String barcode) {
        saveScannerInfo(projectId, fieldId, barcode);
    }

    /**
     * Sends the user assignments that AssignDialog stored as changed values of the forms.
     */
    public void saveAssignForm(int projectId, Vector<Integer> formIds) throws Exception {
        saveFormsFields(projectId, formIds, null);
    }

    /**
     * Sends the value of the named field that the fill dialog stored in each form.
     */
    public void saveFieldValue(int projectId, Vector<Integer> formIds, String fieldName) throws Exception {
        saveFormsFields(projectId, formIds, fieldName);
    }

    /**
     * One "UpdateFormsFields" with the changed values ({field, value}) of each form, all forms
     * or only fieldName; on success the values are no longer marked changed. Blocks until the
     * server answers.
     */
    void saveFormsFields(int projectId, Vector<Integer> formIds, String fieldName) throws Exception {
        // ids and fieldValues are parallel: fieldValues[i] holds the changes of ids[i]. A form
        // with no changed values still gets an empty list.
        final ArrayList<Integer> ids = new ArrayList<>(formIds);
        final ArrayList<Integer> valueIds = new ArrayList<>();
        ArrayList<ArrayList<Bundle>> fieldValues = new ArrayList<>();
        for (int formId : ids) {
            // With fieldName null, every changed value of the form is sent.
            String where = "project_id=? and FormId=? and dirty=1" + (fieldName != null ? " and Field=?" : "");
            String[] args = fieldName != null
                    ? new String[]{String.valueOf(projectId), String.valueOf(formId), fieldName}
                    : new String[]{String.valueOf(projectId), String.valueOf(formId)};
            ArrayList<Bundle> values = new ArrayList<>();
            for (DBBase item : Components.sharedProject().getDatabase().find("ProjectFormValue", where, args)) {
                Bundle value = new Bundle();
                value.putString("field", item.getStringValue("Field"));
                value.putString("value", serverValue((ProjectFormValue) item));
                values.add(value);
                // Ids of all sent values across all forms. They are cleared only after the server
                // accepts the request.
                valueIds.add(item.getIntValue("id"));
            }
            fieldValues.add(values);
        }
        final Semaphore sem = new Semaphore(0);
        resetError();
        Components.sharedProject().getServerManager().saveAssignForm(Components.sharedProject().getUserManager().token(), projectId, ids, fieldValues,
                new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) throws Exception {
                        for (int id : valueIds) {
                            Components.sharedProject().getDatabase().findDB().execSQL("update ProjectFormValue set dirty=0 where id=?", new Object[]{id});
                        }
                        release(sem, null);
                    }

                    @Override
                    public void OnError(Exception e) {
                        handleError(sem, null, e);
                    }
                });
        // Blocks the calling thread until the callback releases sem.
        sem.acquire();
        if (m_exception != null) {
            throw m_exception;
        }
    }

    /**
     * User fields (type 81, or rows the assign dialog created without a type) send the user id;
     * an empty value is sent as null.
     */
    String serverValue(ProjectFormValue value) {
        // is_empty wins over the type: an empty value goes out as null whatever the field type.
        if (value.getIntValue("is_empty") == 1) {
            return null;
        }
        int type = value.getIntValue("FieldTypeId");
        if (type == 0 || type == Constants.FIELDTYPE_LIST_USERS) {
            // Sent as the user id from ValueInt, e.g. 42 becomes "42".
            return String.format(Locale.getDefault(), "%d", value.getIntValue("ValueInt"));
        }
        try {
            return FormControlHelper.valueToServerString(value);
        } catch (Exception e) {
            // A value that cannot be converted is sent as null, like an empty one.
            return null;
        }
    }
}
