/*
 * Sends locally stored forms, together with their attached files and comments, to the server, then
 * writes the server's answer back into the local database. It also keeps a few table-filter and
 * scanner values. saveAllForms and saveForms pick the forms that have status 9 or are dirty, and
 * run saveFormExecute on each one. saveFormExecute sends an optional first pass with the values,
 * then the files, the comments, the query answers, a final status pass and the server-side
 * deletions, in that order. Each server call takes a callback, and the calling thread blocks on a
 * Semaphore until that callback releases it. An error from any step is stored in the shared
 * m_exception field; the later steps check it and stop, and the caller reads it afterwards.
 */
package com.teltaren.client.main.project.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.data.FormEventType;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormComment;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableFilter;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.db.coredata.ProjectHistoryTable;
import com.teltaren.client.main.exceptions.OExceptionHandle;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.util.CollectionUtilKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaverManagerImpl extends BaseManager {
    private static final String TAG = "SaverManagerImpl";

    /**
     * Static, so one field covers every instance. sendLog refuses to start a second log upload
     * while the thread stored here is still alive.
     */
    static Thread m_sendLogHandle;
    /**
     * Static thread of the running database upload; sendDatabase checks isAlive on it so only one
     * upload runs at a time.
     */
    static Thread mSendDBHandle;

    boolean isRecognizeFileUpload = false;

    /**
     * Number of forms picked by the current batch query. When it is 0, saveForm shows the
     * single-form status text instead of an "n/m" counter.
     */
    int m_forms = 0;
    /**
     * Zero-based position of the form being sent within a batch. It advances after each form that
     * succeeds, is shown as index+1, and is reset to 0 when the batch ends.
     */
    int m_active_form_index = 0;
    /**
     * Running file number for one form's uploads. saveFormExecute sets it to 1 before sendFiles,
     * and each queued file takes the current value before the field is incremented.
     */
    int m_globalFileIndex = 0;
    /**
     * Number of files the upload threads have finished (or skipped) in the current batch. It is
     * read and incremented only inside synchronized(this).
     */
    int m_fileCounter = 0;
    /**
     * Number of files with distinct paths in the current batch. The upload thread that finds
     * m_fileCounter at or above this value releases the waiting semaphore.
     */
    int m_countFiles = 0;


    /**
     * Updates existing ProjectFormTableFilter rows only and never inserts one. The form_id
     * argument is compared with the field_id column. An SQL error is logged and swallowed, so the
     * caller is not told whether a row changed.
     */
    protected void saveFilterInfo(int project_id, int form_id, String field_name, String field_value, Integer child_field_id){
        Log.d("myLogs", "saveFilterInfo_" + field_value + "_" + child_field_id);


        // Turns the value into an SQL literal by doubling single quotes, so O'Neil becomes
        // 'O''Neil'. A null value stays null, and String.format prints it as the bare word null,
        // which SQL reads as NULL. A null child_field_id formats the same way.
        if (field_value != null) {
            field_value = "'" + field_value.replace("'", "''") + "'";
        }
        // The name is placed inside quotes in the WHERE clause, so its quotes are doubled the same
        // way as the value's.
        String escaped_field_name = field_name != null ? field_name.replace("'", "''") : null;

        String sql = String.format(Locale.US,"Update ProjectFormTableFilter set FieldValue=%s, child_field_id=%d\n"+
                "where project_id=%d and field_id=%d and fieldName='%s'", field_value, child_field_id, project_id, form_id, escaped_field_name);
        try {
            Components.sharedProject().getDatabase().executeSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Stores the scanner value on the first ProjectFormTableInfo row for this project whose
     * field_id equals the form_id argument. The value is lower-cased; null is stored as null. When
     * no such row exists, nothing is written.
     */
    protected void saveScannerInfo(int project_id, int form_id, String ScannerValue){

      String filter = String.format(Locale.US, "project_id=%d and field_id=%d ", project_id, form_id);
      Vector<DBBase> filters = Components.sharedProject().getDatabase().find("ProjectFormTableInfo", filter, null);
      if(!filters.isEmpty()){
        ProjectFormTableInfo info = (ProjectFormTableInfo) filters.get(0);

          if (ScannerValue != null) {
              info.setStringValue("ScannerValue", ScannerValue.toLowerCase());
          } else {
              info.setStringValue("ScannerValue", ScannerValue);
          }
          info.save();
        }
    }
    /**
     * Builds the FilterValues string of a table field: one entry per table column, joined by
     * "--;--". Each entry is the column's filter value, or "%" when the column has no filter
     * value. For example, columns A, B and C with filters A="x" and C="" give "x--;--%--;--%". The
     * result is stored on the ProjectFormTableInfo row of the project and field, which is created
     * when missing; its form_id column receives tab_id.
     */
    protected void updateFieldFilterValue(int projectId, int formId, int tab_id, int fieldId){
        String fieldValue = null;

        Log.d("myLogs", "updateFieldFilterValueAS");


        // Filters are looked up by fieldId; formId is used only to find the structure row below.
        Vector<DBBase> filters = Components.sharedProject().getDatabase().find("ProjectFormTableFilter", String.format(Locale.US, "project_id=%d and field_id=%d", projectId, fieldId), null);

        ProjectFormStructure prt = Components.sharedProject().getDatabaseHelper().findFormStructure(projectId, formId, fieldId);

        // The column list comes from the activity fields when HasActivities is 1, otherwise from
        // the link fields when HasLinks is 1, otherwise it is empty.
        String ProjectFormTableFields;

        if(prt != null){
            if(prt.getIntValue("HasActivities")==1) {
                ProjectFormTableFields = Components.sharedProject().getDatabaseHelper().findFormTableFieldActivityFields(projectId, formId, fieldId);
            }
            else{
                if(prt.getIntValue("HasLinks")==1){
                    ProjectFormTableFields = Components.sharedProject().getDatabaseHelper().findFormTableLinkFieldFields(projectId, formId, fieldId);
                }else{
                    ProjectFormTableFields = "";
                }
            }
        }
        else{
            ProjectFormTableFields = "";
        }


        // split on an empty string yields one empty element, so the loop below runs at least once
        // and buf is never null after it. With no columns, FilterValues becomes "%".
        String[] fields = ProjectFormTableFields.split("--;--");

        StringBuilder buf = null;
        for(String f : fields){

            String val = null;
            Boolean has_val = false;
            // Takes the first filter whose name matches the column case-insensitively and whose
            // value is non-empty. A match with a null or empty value does not stop the search, and
            // if nothing better is found has_val stays false and "%" is used.
            for(int ii=0;ii<filters.size();ii++){
                ProjectFormTableFilter filter = (ProjectFormTableFilter)filters.get(ii);
                if(filter.getStringValue("FieldName").equalsIgnoreCase(f)) {
                    val = filter.getStringValue("FieldValue");


                    if(val!=null && !val.equalsIgnoreCase("")){
                        has_val = true;
                        break;
                    }
                }
            }

            if(has_val){
                if(buf!=null){
                    buf.append("--;--");
                    buf.append(val);
                }
                else{
                    buf = new StringBuilder(val);
                }
            }
            else{
                if(buf!=null){
                    buf.append("--;--");
                    buf.append("%");
                }
                else{
                    buf = new StringBuilder("%");
                }
            }
        }


        // Reuses the info row for this project and field when it exists, so repeated calls update
        // one record instead of adding new ones.
        ProjectFormTableInfo info = Components.sharedProject().getDatabaseHelper().findFormTableInfo(projectId, fieldId);


        if(info==null){
            info = (ProjectFormTableInfo)Components.sharedProject().getDatabase().addItem("ProjectFormTableInfo");
        }

        info.setIntValue("field_id", fieldId);
        info.setIntValue("form_id", tab_id);
        info.setIntValue("project_id", projectId);


        // Because buf is always set by the loop, the stored text is the joined list and the
        // fieldValue fallback stays null.
        info.setStringValue("FilterValues",(buf!=null?buf.toString():fieldValue));

        info.save();
    }

    /**
     * Sends every form in every project that has StatusId 9 or dirty=1. Each form goes through
     * saveFormExecute with status 2 and, on success, is marked StatusId=2 and dirty=0 so the query
     * does not pick it again. The first error stops the loop. postAction(mResult) then runs in
     * both cases, and the caller reads m_exception to tell them apart.
     */
    protected void saveAllForms(final CommandSender.Result mResult) {
        Log.d("myLogs", "saveAllForms_XCV");
        String q = String.format(Locale.US,"select FormId, project_id from ProjectForm where (StatusId=%d or dirty=1)", 9);

        final Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        // The form count feeds the "n/m" progress text that saveForm builds for each form.
        m_forms = cur.getCount();

        Log.i("SAVING", String.format("prepary to send %d forms",m_forms));

        AppLog.writeToLog("TAG", String.format(Locale.getDefault() , "saveAllForms %d", m_forms));

        if(cur.moveToFirst()){

            do {

                int form_id = cur.getInt(0);
                int project_id = cur.getInt(1);
                // The project record is read only to put its current period into the log lines.
                Project fm = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id);
                int period_id = fm.getIntValue("current_period_id");
                saveFormExecute(project_id, form_id, 2);
                // saveFormExecute catches its own exceptions and reports them through m_exception,
                // so the loop checks the field after each form.
                if(m_exception!=null){

                    AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveform (ERROR) project_id: %d, period_id: %d, formId: %d", project_id, period_id, form_id));
                    break;
                }
                AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveform project_id: %d, period_id: %d, formId: %d", project_id, period_id, form_id));

                String sql;
                try {
                    // Status 2 and dirty=0 are written only after the whole upload of the form
                    // succeeded; a failed form keeps the flags that make it eligible next time.
                    sql = String.format(Locale.US, "update ProjectForm set StatusId=%d, dirty=0 where project_id=%d  and FormId=%d", 2,project_id, form_id);
                    Components.sharedProject().getDatabase().executeSQL(sql);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                    m_exception = e;
                    break;
                }
                m_active_form_index++;
            }while(cur.moveToNext());
        }
        cur.close();

        if(m_exception!=null){
            AppLog.writeToLog("TAG", String.format(Locale.getDefault(), "saveAllForms - DONE (has errors)"));
        }
        else{
            AppLog.writeToLog("TAG", String.format(Locale.getDefault(), "saveAllForms - DONE"));
        }

        // Resets the position so the next batch counts from its first form again.
        m_active_form_index = 0;
        postAction(mResult);
    }

    /**
     * Same loop as saveAllForms, limited to one project. When every form succeeds, it also uploads
     * dirty files of the project's other forms and deletes files that were flagged removed.
     * postAction(mResult) is called whether or not an error occurred.
     */
    protected void saveForms(int project_id, final CommandSender.Result mResult) {

        Log.d("myLogs", "saveForms");
        String q = String.format(Locale.US,"select FormId from ProjectForm where (StatusId=%d or dirty=1) and project_id=%d ", 9, project_id);

        final Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        m_forms = cur.getCount();

        AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveForms (project_id: %d) count: %d", project_id, m_forms));

        if(cur.moveToFirst()){
            AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveForms moveToFirst"));
            do {

                int form_id = cur.getInt(0);
                AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveForms (form_id: %d)", form_id));


                saveFormExecute(project_id, form_id, 2);
                if(m_exception!=null){
                    break;
                }
                AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveform project_id: %d, formId: %d", project_id, form_id));

                String sql;
                try {
                    sql = String.format(Locale.US, "update ProjectForm set StatusId=%d, dirty=0 where project_id=%d and FormId=%d", 2,project_id, form_id);
                    Components.sharedProject().getDatabase().executeSQL(sql);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                    m_exception = e;
                    break;
                }
                m_active_form_index++;
            }while(cur.moveToNext());
        }
        cur.close();

        // Leftover files are uploaded only when every form of the project went through; otherwise
        // m_exception keeps the first error.
        if(m_exception==null) {
            uploadUnsendingFiles(project_id);
        }

        if(m_exception!=null){
            AppLog.writeToLog("TAG", String.format(Locale.getDefault(), "saveForms (project_id: %d) - DONE (has errors)", project_id));
        }
        else{
            AppLog.writeToLog("TAG", String.format(Locale.getDefault(), "saveForms (project_id: %d) - DONE", project_id));
        }

        m_active_form_index = 0;

        // When the background manager is not active, an exception thrown by postAction is logged
        // here instead of leaving this method.
        if(Components.sharedProject().getBackgroundManager().getActive()){
            postAction(mResult);
        }
        else{
            try {
                postAction(mResult);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                Log.e(TAG, e.getMessage(), e);
            }
        }
        AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveForms end"));
    }

    /**
     * Uploads the project's dirty files, except those of the open form, and then asks the server
     * to delete the files flagged removed. A failure is stored in m_exception instead of being
     * thrown.
     */
    void uploadUnsendingFiles(int procjet_id)  {
        try {
            sendFiles(procjet_id);
            removeFiles(procjet_id);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            m_exception = e;
        }
    }

    /**
     * Holds the wake lock for the whole upload of one form. saveFormExecute catches its own
     * exceptions, so unlock runs once it returns, and the result goes to postAction.
     */
    protected void saveForm(int project_id, int form_id, int status_id, final CommandSender.Result mResult) {

        Log.d("myLogs", "saveFormZZ");

        Components.sharedProject().getWakelockManager().lock();

        saveFormExecute(project_id, form_id, status_id);

        Components.sharedProject().getWakelockManager().unlock();

        postAction(mResult);
    }

    /**
     * Counts the form's dirty, non-thumbnail files that have a LocalFile record, and adds one.
     * With 3 such files it returns 4, and the upload status then shows "(1/3)" because
     * sendFilesInThread displays count-1. When the query yields no row it returns 1.
     */
    int countItems(int project_id, int form_id){
        String q = String.format(Locale.US,"select count(*) from ProjectFormFile f inner join LocalFile l on f.project_id=l.project_id and f.FileId=l.file_id "+
                "where l.dirty=1 and l.is_thumbnail=0 and f.FormId=%d and f.project_id=%d ", form_id, project_id);
        Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        if(cur.moveToFirst()){
            int val = cur.getInt(0) + 1;
            cur.close();
            return val;
        }
        return 1;
    }

    /**
     * Project-wide version of the file count, used by sendFiles(project_id). It adds one in the
     * same way, so 5 files give 6.
     */
    int countItems(int project_id){
        String q = String.format(Locale.US,"select count(*) from ProjectFormFile f inner join LocalFile l on f.project_id=l.project_id and f.FileId=l.file_id "+
                "where l.dirty=1 and l.is_thumbnail=0 and f.project_id=%d ", project_id);
        Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        if(cur.moveToFirst()){
            int val = cur.getInt(0) + 1;
            cur.close();
            return val;
        }
        return 1;
    }

    /**
     * Returns the ValueDate of the form's first DateCreated value, or null when there is none;
     * saveForm then falls back to the current time.
     */
    Date findCreatedDateForForm(int project_id, int form_id){
        Vector<DBBase> items = Components.sharedProject().getDatabase().find("ProjectFormValue", String.format(Locale.US,"project_id=%d and FormId=%d and Field='DateCreated'", project_id, form_id ) , null);
        if(!items.isEmpty()){
            return ((ProjectFormValue)items.get(0)).getDateValue("ValueDate");
        }
        return null;
    }

    /**
     * Returns the ValueDate of the form's first DateUpdated value, or null; saveForm falls back to
     * the current time in that case.
     */
    Date findUpdatedDateForForm(int project_id, int form_id){
        Vector<DBBase> items = Components.sharedProject().getDatabase().find("ProjectFormValue", String.format(Locale.US,"project_id=%d and FormId=%d and Field='DateUpdated'", project_id, form_id ) , null);
        if(!items.isEmpty()){
            return ((ProjectFormValue)items.get(0)).getDateValue("ValueDate");
        }
        return null;
    }

    /**
     * Asks the server to delete each file of the project that is flagged removed=1, one request at
     * a time, and waits on a fresh semaphore for each. The local row is deleted only in the
     * success callback. The error callback is handed to handleError with the semaphore. The loop
     * throws m_exception as soon as it is set after a request.
     */
    void removeFiles(int project_id)  throws Exception{
        String filter = String.format(Locale.US,"project_id=%d and removed=1", project_id);
        Vector<DBBase> _items = Components.sharedProject().getDatabase().find("ProjectFormFile", filter, null);
        for(int i=0;i<_items.size();i++){
            final ProjectFormFile file = (ProjectFormFile)_items.get(i);

            final int file_id = file.getIntValue("FileId");
            final int form_id = file.getIntValue("FormId");

            final Semaphore sem = new Semaphore(0);

            Components.sharedProject().getServerManager().deleteFile(Components.sharedProject().getUserManager().token(), project_id, form_id, file_id, new CommandSender.Result() {
                @Override
                public void OnResult(Object result) {
                    file.delete();
                    sem.release();
                }

                @Override
                public void OnError(final Exception e) {
                    handleError(sem, null, e);
                }
            });
            sem.acquire();
            if(m_exception!=null){
                throw m_exception;
            }
        }
    }

    /**
     * Form-level version of removeFiles. Only files with a positive FileId are deleted on the
     * server; the others are handled by the local branch below. After each file, a set m_exception
     * is thrown and the loop ends.
     */
    void removeFiles(int project_id, int form_id)  throws Exception{
        String filter = String.format(Locale.US,"project_id=%d and FormId=%d and removed=1", project_id, form_id);
        Vector<DBBase> _items = Components.sharedProject().getDatabase().find("ProjectFormFile", filter, null);
        for(int i=0;i<_items.size();i++){
            final ProjectFormFile file = (ProjectFormFile)_items.get(i);

            final int file_id = file.getIntValue("FileId");
            if(file_id>0) {
                final Semaphore sem = new Semaphore(0);

                Components.sharedProject().getServerManager().deleteFile(Components.sharedProject().getUserManager().token(), project_id, form_id, file_id, new CommandSender.Result() {
                    @Override
                    public void OnResult(Object result) {
                        file.delete();
                        sem.release();
                    }

                    @Override
                    public void OnError(final Exception e) {
                        handleError(sem, null, e);
                    }
                });
                sem.acquire();
            }
            else{
                // files that never reached the server are only removed locally
                file.delete();
            }
            if(m_exception!=null){
                throw m_exception;
            }
        }
    }

    /**
     * Sends one form record to the server and blocks until the callback ends. With passValue true
     * it includes the dirty field values, the table column structure and the table values. With
     * passValue false those three are sent as null, and the history entry and local status
     * bookkeeping run on success. The status line shows "(n/m)" only inside a batch, where m_forms
     * is non-zero.
     */
    void saveForm(final int project_id,final int form_id,final int status_id, final Boolean passValue, int lastStatus) throws Exception{

        Log.d("myLogs", "saveFormZZ_" + m_forms);
        if(m_forms==0){
            sendStatus("Отправка анкеты",2000,0,countItems(project_id, form_id));
        }
        else{
            sendStatus(String.format(Locale.getDefault(),"Отправка анкеты (%d/%d)",m_active_form_index+1,m_forms),2000,0,countItems(project_id, form_id));
        }

        final ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, form_id);
        // The editing flag is cleared and saved before the upload, so it stays cleared even when
        // the upload fails.
        form.setIntValue("editing",0);
        final int period_id = form.getIntValue("period_id");
        form.save();

        int rating = form.getIntValue("rating");

        Date createDate = findCreatedDateForForm(project_id, form_id);
        Date updateDate = findUpdatedDateForForm(project_id, form_id);

        //time
        long timeChronometer = form.getLongValue("timeChronometer") * -1;
        timeChronometer = timeChronometer/1000;

        long timeSumChronometer = form.getLongValue("timeSumChronometer") * -1;
        timeSumChronometer = timeSumChronometer/1000;

        // work_day_id is sent only when the form has no DateCreated value and the work-day setting
        // is active; otherwise the server receives null.
        Integer work_day_id = null;
        if((createDate==null) && Components.sharedProject().getDatabaseHelper().workDaySettingIsActive()){
            work_day_id = form.getIntValue("workDayId");
        }

        // Missing dates are replaced with the current time, and those same values are written back
        // locally by postAction after the upload succeeds.
        if(createDate==null)
            createDate = new Date();
        if(updateDate==null)
            updateDate = new Date();

        double latitude = form.getDoubleValue("latitude");
        double longitude = form.getDoubleValue("longitude");


        Log.d("myLogs","ZZ_status_id_" + status_id +" formStatusLast_"+lastStatus+"_StatusId_"+ form.getIntValue("StatusId"));

        String info = Utils.getUserInfo(project_id,form_id);
        Log.d("myLogs","userInfo_"+info);
        // The previous status comes from the caller, which reads it from the form's
        // previos_status_id column.
        int previos_status = lastStatus;
        String comment = form.getStringValue("comment");

        ArrayList<Bundle> values;
        ArrayList<Bundle> structure;
        ArrayList<Bundle> table_values;

        // All three collections are built first and then replaced with null when passValue is
        // false. Each builder also returns null when it finds nothing dirty.
        values = fieldValues(project_id, form_id);
        structure = tableFieldStructure(project_id, period_id, form_id);
        table_values = tableFieldValues(project_id, period_id, form_id);

        if(!passValue){
            values = null;
            structure = null;
            table_values = null;
        }

        // Final copies so that the anonymous callback below can use these values.
        final int project_id1 = project_id;
        final int form_id1 = form_id;
        final Date m_createDate = createDate;
        final Date m_updateDate = updateDate;

        final int status_id_1 = status_id;

        int location_permission = form.getIntValue("typeLocationCheck");

        final Semaphore sem = new Semaphore(0);
        Components.sharedProject().getServerManager().saveForm(Components.sharedProject().getUserManager().token(), project_id, form_id, latitude, longitude, createDate, updateDate, timeChronometer, timeSumChronometer,
                info, status_id, previos_status, comment, rating, work_day_id, values, structure, table_values, location_permission,
                new CommandSender.Result() {
                    @Override
                    public void OnResult(Object result) throws Exception {
                        // Only the pass without values records a FORM_SENT history entry. The
                        // title loses its leading "form id, " prefix, so form 15 titled "15, Shop"
                        // is stored as "Shop".
                        if(!passValue) {
                            String formtitle = form.getStringValue("Title");
                            formtitle = formtitle.replace(form_id1+", ","");
                            ProjectHistoryTable.addOrUpdateItem(project_id1, form_id1, formtitle, 0, FormEventType.FORM_SENT);
                        }

                        // For status 1 only upload_status changes. Every other status maps
                        // temporary row ids, clears the dirty flags and writes the new status
                        // locally.
                        if(status_id_1 != 1) {
                            postAction(project_id1, period_id, form_id1, result, m_createDate, m_updateDate, status_id_1);
                            markNoDirty(project_id1, form_id1);
                            setFormStatus(project_id1, period_id, form_id1, status_id_1);
                        }
                        // upload_status becomes 1 after a status-1 pass and 2 otherwise.
                        // saveFormExecute sends the first pass only while it is 0.
                        form.setIntValue("upload_status", status_id_1==1?1:2);
                        form.save();
                        sem.release();
                    }

                    @Override
                    public void OnError(final Exception e) {
                        handleError(sem, null, e);
                    }
                }
        );

        // Blocks until the callback or handleError releases the semaphore, then rethrows any error
        // recorded meanwhile.
        sem.acquire();
        if(m_exception!=null){
            throw m_exception;
        }
    }

    /**
     * Applies the server's answer to a form upload. Each pair in "Array" maps a temporary row id
     * to the server's row id. For example, {RowId:501, TempRowId:12} gives the local row with id
     * 12 RowId 501 and is_new 0, and moves its table values and files from RowId 12 to 501. It
     * then clears need_to_send_null, stores the DateCreated and DateUpdated values, and sets the
     * status through the form manager.
     */
    void postAction(int project_id, int period_id, int form_id, Object result, Date m_createDate, Date m_updateDate, int status_id) throws Exception{
        if(result!=null) {
            JSONObject obj = (JSONObject) result;
            if(obj.has("Array")) {

                JSONArray items = obj.getJSONArray("Array");
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = (JSONObject) items.get(k);
                    int row_id = item.getInt("RowId");
                    int temp_row_id = item.getInt("TempRowId");

                    ProjectFormTableRow row = Components.sharedProject().getDatabaseHelper().findFormTableRowByID(temp_row_id);
                    if(row!=null){
                        row.setIntValue("RowId", row_id);
                        row.setIntValue("is_new", 0);
                        row.save();
                    }


                    String q = String.format(Locale.US,"update ProjectFormTableValue set RowId=%d where RowId=%d and project_id=%d and FormId=%d",
                            row_id, temp_row_id, project_id, form_id);
                    Components.sharedProject().getDatabase().executeSQL(q);

                    q = String.format(Locale.US,"update ProjectFormFile set row_id=%d where row_id=%d and project_id=%d and FormId=%d",
                            row_id, temp_row_id, project_id, form_id);
                    Components.sharedProject().getDatabase().executeSQL(q);
                }

                // Rows flagged deleted are purged only when the answer contains "Array", after the
                // id mapping above.
                String dqeleted = String.format(Locale.US,"DELETE FROM ProjectFormTableRow where project_id=%d and form_id=%d and deleted=1"
                        , project_id, form_id);
                Components.sharedProject().getDatabase().executeSQL(dqeleted);
            }
        }

        // Clears the pending explicit-null marks of the form's table values.
        String q = String.format(Locale.US,"update ProjectFormTableValue set need_to_send_null=0 where project_id=%d and FormId=%d", project_id, form_id);
        Components.sharedProject().getDatabase().executeSQL(q);

        // field stays 0 when the period has no DateCreated structure row, and that value is still
        // passed to putValue.
        int field = 0;
        String q1 = String.format(Locale.US,"select FieldId from ProjectFormStructure where project_id=%d and FieldName='DateCreated' and period_id=%d",project_id,period_id);
        Cursor cur = Components.sharedProject().getDatabase().getCursor(q1);
        if(cur.moveToFirst()){
            field = cur.getInt(0);
            cur.close();
        }

        FormControlHelper.putValue(project_id, period_id, form_id, field, 0, 0, 0, m_createDate);
        // The same variable is reused for DateUpdated and keeps its previous value when this query
        // returns no row.
        q1 = String.format(Locale.US,"select FieldId from ProjectFormStructure where project_id=%d and FieldName='DateUpdated' and period_id=%d",project_id,period_id);
        cur = Components.sharedProject().getDatabase().getCursor(q1);
        if(cur.moveToFirst()){
            field = cur.getInt(0);
            cur.close();
        }

        FormControlHelper.putValue(project_id, period_id, form_id, field, 0, 0, 0, m_updateDate);

        Components.sharedProject().getFormManager().setStatus(project_id, period_id, form_id, status_id);
    }

    /**
     * Clears the dirty flag on every plain and table value of the form. fieldValues and the table
     * queries select only dirty=1 rows, so cleared values are not sent again.
     */
    void markNoDirty(int project_id, int form_id) throws Exception {
        String q = String.format(Locale.US,"update ProjectFormValue set dirty=0 where project_id=%d and FormId=%d", project_id, form_id);
        Components.sharedProject().getDatabase().executeSQL(q);
        q = String.format(Locale.US,"update ProjectFormTableValue set dirty=0 where project_id=%d and FormId=%d", project_id, form_id);
        Components.sharedProject().getDatabase().executeSQL(q);
    }

    /**
     * Writes the status on the form record of the given period and copies it into the form's
     * Status_Id value, if that value exists.
     */
    public void setFormStatus(int project_id, int period_id, int form_id, int status_id){
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, period_id, form_id);
        form.setIntValue("StatusId", status_id);
        form.save();

        Vector<DBBase> items = Components.sharedProject().getDatabase().find("ProjectFormValue", String.format(Locale.US,"project_id=%d and FormId=%d and Field='Status_Id'", project_id, form_id ) , null);
        if(!items.isEmpty()){
            ProjectFormValue value = (ProjectFormValue)items.get(0);
            value.setIntValue("ValueInt", status_id);
            value.save();
        }
    }

    /**
     * True for null names and for DateCreated and DateUpdated, compared case-insensitively.
     * saveForm sends those two dates as separate arguments.
     */
    private boolean isFieldNameNotValidate(String fieldName) {
        return fieldName == null || fieldName.equalsIgnoreCase("DateCreated") || fieldName.equalsIgnoreCase("DateUpdated");
    }

    /**
     * Builds one {field, value} bundle per dirty value of the form, using the server string form
     * of the value. When that string is null, no bundle is added for the field. Type 5 with the
     * string "2" is sent as a null value, and a conversion error also yields a null value. An
     * empty list becomes null, so the upload carries no value list.
     */
    ArrayList<Bundle> fieldValues(int project_id, int form_id){
        ArrayList<Bundle> valuesArray = new ArrayList<>();

        Vector<DBBase> items = Components.sharedProject().getDatabase().find("ProjectFormValue", String.format(Locale.US,"dirty=1 and project_id=%d and FormId=%d", project_id, form_id ) , null);
        for(int i=0;i<items.size();i++){

            ProjectFormValue value = (ProjectFormValue)items.get(i);

            String field_name = value.getStringValue("Field");
            if (isFieldNameNotValidate(field_name)) {
                continue;
            }

            try {
                int fieldTypeId = value.getIntValue("FieldTypeId");
                String _val = FormControlHelper.valueToServerString(value);

                if (_val != null) {
                    Bundle values = new Bundle();
                    values.putString("field", field_name);
                    values.putString("value", _val);

                    if (fieldTypeId == 5 && _val.equals("2")) {

                        values.putString("value", null);

                    }

                    valuesArray.add(values);
                }
            }
            catch (Exception e){
                Bundle values = new Bundle();
                values.putString("field", field_name);
                values.putParcelable("value",null);
                valuesArray.add(values);
            }
        }
        return valuesArray.isEmpty()?null:valuesArray;
    }

    /**
     * Finds the table fields (parent ids) that have at least one dirty value for the form, in
     * three groups: link tables, activity tables and row-based tables. Each parent id becomes a
     * createFieldInfo bundle listing its columns. Returns null when none is found.
     */
    ArrayList<Bundle> tableFieldStructure(int project_id, int period_id, int form_id){

        ArrayList<Bundle> structure = new ArrayList<>();

        // The three entries fill "select %s from %s where %s": the select list, the joined tables,
        // and the filter. The inner join to ProjectFormTableValue on dirty=1 keeps only tables
        // with changed values.
        Object[] formatArgs = new Object[]{"DISTINCT s.parent_id",
                String.format(Locale.US,"(%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,"(ProjectFormTableLinkField a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and f.period_id=a.period_id  ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.display_id != 0 and s.period_id=%d", project_id, period_id)};

        String sql000 = String.format(Locale.getDefault(),"select %s from %s where %s ", formatArgs);
        Cursor cur11 = Components.sharedProject().getDatabase().getCursor(sql000);
        if(cur11.moveToFirst()){
            do{
                structure.add(createFieldInfo(project_id, period_id, cur11.getInt(0)));
            }while (cur11.moveToNext());
        }
        cur11.close();

        formatArgs = new Object[]{"DISTINCT s.parent_id",
                String.format(Locale.US,"(%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,"(ProjectFormTableFieldActivity a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and f.period_id=a.period_id  ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.display_id != 0 and s.period_id=%d", project_id, period_id)};

        sql000 = String.format(Locale.getDefault(),"select %s from %s where %s ", formatArgs);
        cur11 = Components.sharedProject().getDatabase().getCursor(sql000);
        if(cur11.moveToFirst()){
            do{
                structure.add(createFieldInfo(project_id, period_id, cur11.getInt(0)));
            }while (cur11.moveToNext());
        }
        cur11.close();

        // Row-based tables match values by FieldId instead of by FieldName and parent_id, and take
        // the period from the structure row f.
        formatArgs = new Object[]{"DISTINCT s.parent_id",
                String.format(Locale.getDefault(),"((%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FieldId=s.FieldId and val.project_id=a.project_id and val.BaseItem_Id=a.BaseItem_Id and val.FormId=a.form_id) "
                    ,String.format(Locale.US,"(ProjectFormTableRow a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and a.form_id=%d ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.field_id=s.parent_id"
                    , form_id)),
                String.format(Locale.US,"s.project_id=%d and s.display_id != 0 and s.period_id=%d and f.period_id=%d", project_id, period_id, period_id)};

        sql000 = String.format(Locale.getDefault(),"select %s from %s where %s ", formatArgs);
        cur11 = Components.sharedProject().getDatabase().getCursor(sql000);
        if(cur11.moveToFirst()){
            do{
                structure.add(createFieldInfo(project_id, period_id, cur11.getInt(0)));
            }while (cur11.moveToNext());
        }
        cur11.close();
        return structure.isEmpty()?null:structure;
    }

    /**
     * Lists the displayed, non-read-only column names of one table, ordered by FieldOrder. The
     * value builders use the same filters and ordering, so each name's position matches a position
     * in their fieldValues list.
     */
    Bundle createFieldInfo(int project_id, int period_id, int parent_id){

        Bundle info = new Bundle();
        info.putInt("FormFieldId", parent_id);

        ArrayList<String> fields = new ArrayList<>();
        Vector<DBBase> _items = Components.sharedProject().getDatabase().find("ProjectFormTableStructure", String.format(Locale.US,"project_id=%d and parent_id=%d and display_id != 0 and period_id=%d and ReadOnly<>1", project_id, parent_id, period_id), null, "FieldOrder");

        for(int i=0;i<_items.size();i++){
            ProjectFormTableStructure structure = (ProjectFormTableStructure)_items.get(i);
            fields.add(structure.getStringValue("FieldName"));
        }

        info.putSerializable("FieldNames", fields);

        return info;
    }

    /**
     * Builds the value bundle for one row of a link table: RowId null, the table id, the
     * BaseItem_Id, and one string per column in FieldOrder order. The row is chosen by matching
     * the form's value for the link field with the link value, case-insensitively. The left join
     * keeps columns that have no stored value. Returns null when no column matches.
     */
    Bundle createFieldValueTableLinks(int project_id, int period_id, int baseitem_id, int parent_id, int form_id){
        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("RowId", null);
        valuesBundle.putInt("FormFieldId", parent_id);
        valuesBundle.putInt("BaseItem_Id", baseitem_id);

        ArrayList<String> valuesArray = new ArrayList<>();

        // Columns are read by position: index 2 is s.FieldTypeId, and the whole cursor is passed
        // to valueToServerString to read the value.
        Object[] formatArgs = new Object[]{" DISTINCT s.id _id, s.FieldName, s.FieldTypeId, s.display_id, val.ValueInt, val.ValueString, val.ValueFloat, val.ValueDate, null, val.is_empty, s.FieldId, a.FieldOrder as sort, a.BaseItem_Id + 1 as sort2, s.FieldOrder as sort3, f.FieldTypeId, val.RowId, a.BaseItem_Id, s.parent_id, val.need_to_send_null",
                String.format(Locale.US,"(%s) left join ProjectFormTableValue val on  val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,String.format(Locale.getDefault(),"(%s) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                                ,String.format(Locale.US,"(ProjectFormTableLinkField a inner join ProjectFormStructure f on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id ) " +
                                "inner join ProjectFormValue v on v.project_id=a.project_id and lower(v.Field)=lower(f.LinksFieldName) and (v.ValueStringLower=a.valueLower or lower(v.ValueString)=lower(a.value)) and v.FormId=%d"
                                , form_id))
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.period_id=%d and s.display_id != 0 and a.BaseItem_Id=%d and s.parent_id=%d and s.ReadOnly<>1", project_id, period_id, baseitem_id, parent_id)};

        String sql000 = String.format("select %s from %s where %s order by s.FieldOrder", formatArgs);
        Log.i("SQL", sql000);

        Cursor cur11 = Components.sharedProject().getDatabase().getCursor(sql000);
        if(cur11.moveToFirst()){
            do
            {
                try
                {
                    int fieldTypeId = cur11.getInt(2);
                    String result = FormControlHelper.valueToServerString(cur11);
                    // As in fieldValues, type 5 with "2" is sent as null; a conversion error also
                    // yields null, so the list stays the same length as the column list.
                    if(fieldTypeId == 5 && Objects.equals(result, "2")) {
                        valuesArray.add(null);
                    } else {
                        valuesArray.add(result);
                    }
                }
                catch(Exception e)
                {
                    valuesArray.add(null);
                }
            }while (cur11.moveToNext());
        }

        cur11.close();

        if(valuesArray.isEmpty())
            return null;

        valuesBundle.putSerializable("fieldValues", valuesArray);

        return valuesBundle;
    }

    /**
     * Activity-table version of the row bundle. Rows come from ProjectFormTableFieldActivity
     * without matching a form value, and all displayed, writable columns are listed whether dirty
     * or not.
     */
    Bundle createFieldValueTableActivity(int project_id, int period_id, int baseitem_id, int parent_id, int form_id){
        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("RowId", null);
        valuesBundle.putInt("FormFieldId", parent_id);
        valuesBundle.putInt("BaseItem_Id", baseitem_id);

        ArrayList<String> valuesArray = new ArrayList<>();

        Object[] formatArgs = new Object[]{"DISTINCT s.id _id, s.FieldName, s.FieldTypeId, s.display_id, val.ValueInt, val.ValueString, val.ValueFloat, val.ValueDate, null, val.is_empty, s.FieldId, a.FieldOrder as sort, a.BaseItem_Id + 1 as sort2, s.FieldOrder as sort3, f.FieldTypeId, val.RowId, val.BaseItem_Id, s.parent_id, val.need_to_send_null",
                String.format(Locale.US,"(%s) left join ProjectFormTableValue val on val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,"(ProjectFormTableFieldActivity a inner join ProjectFormStructure f on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id  ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.period_id=%d and s.display_id != 0 and a.BaseItem_Id=%d and s.parent_id=%d and s.ReadOnly<>1", project_id, period_id, baseitem_id, parent_id)};

        String sql000 = String.format(Locale.getDefault(),"select %s from %s where %s order by s.FieldOrder", formatArgs);
        Log.i("SQL", sql000);

        Cursor cur11 = Components.sharedProject().getDatabase().getCursor(sql000);

        if(cur11.moveToFirst()){
            do
            {
                try
                {
                    int fieldTypeId = cur11.getInt(2);
                    String result = FormControlHelper.valueToServerString(cur11);
                    if(fieldTypeId == 5 && Objects.equals(result, "2")) {
                        valuesArray.add(null);
                    } else {
                        valuesArray.add(result);
                    }
                }
                catch(Exception e)
                {
                    valuesArray.add(null);
                }
            }while (cur11.moveToNext());
        }

        cur11.close();

        if(valuesArray.isEmpty())
            return null;

        valuesBundle.putSerializable("fieldValues", valuesArray);

        return valuesBundle;
    }

    /**
     * Builds the bundle for one row of a row-based table and throws when the row record is
     * missing. A zero temp_row_id argument means the server has no id yet: RowId is sent as null
     * and TempRowId as the local id, which postAction later maps to the server's id. A deleted row
     * is sent with Deleted=true.
     */
    Bundle createFieldValueTableDynamic(int project_id, int period_id, int temp_row_id, int baseitem_id, int parent_id, int form_id) throws Exception{
        Bundle valuesBundle = new Bundle();


        ProjectFormTableRow row = Components.sharedProject().getDatabaseHelper().findFormTableRow(project_id, form_id, parent_id, baseitem_id);
        if(row==null){
            throw new Exception("Не найдена строка.");
        }
        if(temp_row_id==0) {
            valuesBundle.putParcelable("RowId", null);
            valuesBundle.putInt("TempRowId", row.getIntValue("id"));
        }
        else{
            valuesBundle.putInt("RowId", temp_row_id);
        }

        valuesBundle.putInt("FormFieldId", parent_id);
        valuesBundle.putInt("BaseItem_Id", baseitem_id);

        if(row.getIntValue("deleted")==1)
            valuesBundle.putBoolean("Deleted", true);

        ArrayList<String> valuesArray = new ArrayList<>();




        // Values are joined by FieldId and form, so a column without a stored value still yields
        // one entry, converted the same way as in the other builders.
        Object[] formatArgs = new Object[]{"DISTINCT s.id _id, s.FieldName, s.FieldTypeId, s.display_id, val.ValueInt, val.ValueString, val.ValueFloat, val.ValueDate, null, val.is_empty, s.FieldId, a.FieldOrder as sort, a.BaseItem_Id + 1 as sort2, s.FieldOrder as sort3, f.FieldTypeId, val.RowId, val.BaseItem_Id, s.parent_id, val.need_to_send_null",
                String.format(Locale.getDefault(),"((%s) left join ProjectFormTableValue val on val.FieldId=s.FieldId and val.project_id=a.project_id and val.BaseItem_Id=a.BaseItem_Id and val.FormId=a.form_id) "
                        ,String.format(Locale.US,"(ProjectFormTableRow a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and a.form_id=%d ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.field_id=s.parent_id"
                        , form_id)),
                String.format(Locale.US,"s.project_id=%d and s.period_id=%d and s.display_id!=0 and a.BaseItem_Id=%d and s.parent_id=%d and f.period_id=%d and s.ReadOnly<>1", project_id, period_id, baseitem_id, parent_id, period_id)};

        String sql000 = String.format("select %s from %s where %s order by s.FieldOrder", formatArgs);

        Cursor cur11 = Components.sharedProject().getDatabase().getCursor(sql000);



        if(cur11.moveToFirst()){
            do
            {
                try
                {
                    int fieldTypeId = cur11.getInt(2);
                    String result = FormControlHelper.valueToServerString(cur11);
                    if(fieldTypeId == 5 && Objects.equals(result, "2")) {
                        valuesArray.add(null);
                    } else {
                        valuesArray.add(result);
                    }
                }
                catch(Exception e) {
                    valuesArray.add(null);
                }
            }while (cur11.moveToNext());
        }
        cur11.close();

        if(valuesArray.isEmpty())
            return null;

        valuesBundle.putSerializable("fieldValues", valuesArray);

        return valuesBundle;
    }

    /**
     * Collects the value bundles of every table row that has dirty values, in three passes: link
     * rows, activity rows and row-based rows. Each distinct (BaseItem_Id, parent_id) pair becomes
     * one bundle, and pairs whose builder returns null are skipped. Returns null when no bundle
     * was built.
     */
    ArrayList<Bundle> tableFieldValues(int project_id, int period_id, int form_id)  throws Exception{

        Cursor cur11;
        ArrayList<Bundle> table_values = new ArrayList<>();
        Object[] formatArgs;
        String sql000;

        formatArgs = new Object[]{"DISTINCT a.BaseItem_Id, s.parent_id",
                String.format(Locale.US,"(%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,"(ProjectFormTableLinkField a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and f.period_id=a.period_id  ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.period_id=%d and s.display_id != 0 ", project_id, period_id)};

        sql000 = String.format("select %s from %s where %s order by s.FieldOrder", formatArgs);
        Log.d("myLogs","sql001_ "+sql000);
        cur11 = Components.sharedProject().getDatabase().getCursor(sql000);

        if(cur11.moveToFirst()){
            do{
                Bundle item = createFieldValueTableLinks(project_id, period_id, cur11.getInt(0), cur11.getInt(1), form_id);
                if(item!=null) {
                    table_values.add(item);
                }
            }while (cur11.moveToNext());
        }
        cur11.close();

        formatArgs = new Object[]{"DISTINCT a.BaseItem_Id, s.parent_id",
                String.format(Locale.US,"(%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FormId=%d and val.BaseItem_Id=a.BaseItem_Id and val.Field=s.FieldName and val.parent_id=s.parent_id"
                        ,"(ProjectFormTableFieldActivity a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and f.period_id=a.period_id  ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.period_id=s.period_id and a.field_id=s.parent_id"
                        , form_id),
                String.format(Locale.US,"s.project_id=%d and s.period_id=%d and s.display_id != 0 ", project_id, period_id)};

        sql000 = String.format("select %s from %s where %s order by s.FieldOrder", formatArgs);

        Log.d("myLogs","sql001_ "+sql000);
        cur11 = Components.sharedProject().getDatabase().getCursor(sql000);

        if(cur11.moveToFirst()){
            do{
                Bundle item = createFieldValueTableActivity(project_id, period_id, cur11.getInt(0), cur11.getInt(1), form_id);
                if(item!=null) {
                    table_values.add(item);
                }
            }while (cur11.moveToNext());
        }
        cur11.close();


        // The same FROM clause serves both the distinct-pair query and the per-row RowId lookup
        // below.
        String tableRowsFrom = String.format("((%s) inner join ProjectFormTableValue val on val.dirty=1 and val.FieldId=s.FieldId and val.project_id=a.project_id and val.BaseItem_Id=a.BaseItem_Id and val.FormId=a.form_id) "
                ,String.format(Locale.US,"(ProjectFormTableRow a inner join ProjectFormStructure f on f.project_id=a.project_id and f.FieldId=a.field_id and a.form_id=%d ) inner join ProjectFormTableStructure s on a.project_id=s.project_id and a.field_id=s.parent_id"
                , form_id));

        formatArgs = new Object[]{"DISTINCT a.BaseItem_Id, s.parent_id",
                tableRowsFrom,
                String.format(Locale.US,"s.project_id=%d and s.display_id != 0 and s.period_id=%d and f.period_id=%d", project_id, period_id, period_id)};

        sql000 = String.format("select %s from %s where %s order by s.FieldOrder", formatArgs);
        Log.d("myLogs","sql002_ "+sql000);


        cur11 = Components.sharedProject().getDatabase().getCursor(sql000);

        if(cur11.moveToFirst()){
            do{
                int parent_id = cur11.getInt(1);
                int baseitem_id = cur11.getInt(0);

                // The first row's RowId is taken, and an empty result gives 0, which marks the row
                // as new. This cursor is closed once the RowId is read.
                Cursor cur = Components.sharedProject().getDatabase().getCursor(String.format(Locale.US,"SELECT a.RowId, a.is_new FROM %s where a.BaseItem_Id=%d and s.parent_id=%d and s.project_id=%d and a.form_id=%d",
                        tableRowsFrom, baseitem_id, parent_id, project_id, form_id));
                int real_row_id = 0;
                if(cur.moveToFirst()){
                    real_row_id = cur.getInt(0);
                }
                else{
                    real_row_id = 0;
                }
                cur.close();

                // real_row_id 0 makes createFieldValueTableDynamic send TempRowId instead of
                // RowId.
                Bundle item = createFieldValueTableDynamic(project_id, period_id, real_row_id, baseitem_id, parent_id, form_id);
                if(item!=null)
                    table_values.add(item);
            }while (cur11.moveToNext());
        }
        cur11.close();

        return table_values.isEmpty()?null:table_values;
    }

    /**
     * Starts the upload as the first attempt, with waitTime 0.
     */
    void sendFile(int project_id, String name, int form_id, int field_id, int parent_id, int row_id, int baseitem_id, String file_path,
                  Date mCreated, int index, int local_id, Boolean mWaitAnswer, String smart_camera_json, Integer degrees)throws Exception{
        sendFile(project_id, name, form_id, field_id, parent_id, row_id, baseitem_id, file_path, mCreated, index, local_id, mWaitAnswer, smart_camera_json, 0, degrees);
    }

    /**
     * Uploads one file, retrying after a failure with a 5-second pause until waitTime exceeds 2.
     * With mWaitAnswer true the upload returns an error directly. A file that keeps failing is
     * tried four times (waitTime 0 to 3). Each level of the recursion catches the deeper error and
     * throws its own, so the first attempt's error is the one thrown. With mWaitAnswer false the
     * upload reports through a callback and this thread waits on a semaphore; that call passes
     * neither smart_camera_json nor degrees.
     */
    void sendFile(final int project_id,final String name,final  int form_id, final  int field_id, final int parent_id, final int row_id, final int baseitem_id, final String file_path, final Date mCreated,
                  final int index, final int local_id, final Boolean mWaitAnswer, final String smart_camera_json, final int waitTime, final Integer degrees)throws Exception {

        AppLog.writeToLog("SEND FILE", "attemptNumber " + waitTime + " wait " + mWaitAnswer + " degrees " + degrees);
        Log.d("myLogs", "sendFile_XXX");
        if (mWaitAnswer) {
            String userId = Components.sharedProject().getUserManager().getActiveUser().getStringValue("userId");
            Exception result = Components.sharedProject().getServerManager().uploadFile(userId, project_id, name,
                    form_id, field_id, parent_id, row_id, baseitem_id, file_path, mCreated,
                    index, local_id, smart_camera_json, degrees);
            if (result != null) {
                // On the fourth failed attempt (waitTime 3) the error is thrown without sleeping.
                if (waitTime > 2) {
                    throw result;
                }
                try {
                    Thread.sleep(5000);
                    sendFile(project_id, name, form_id, field_id, parent_id, row_id, baseitem_id, file_path, mCreated,
                            index, local_id, mWaitAnswer, smart_camera_json, waitTime + 1, degrees);
                } catch (Exception e) {
                    AppLog.writeToLog("SEND FILE", "Exception: "+e.getLocalizedMessage());
                    m_exception = result;
                    throw m_exception;
                }
            }
        } else {
            final Semaphore sem = new Semaphore(0);
            final String userId = Components.sharedProject().getUserManager().getActiveUser().getStringValue("userId");
            final OExceptionHandle exceptionHandle = new OExceptionHandle();

            CommandSender.Result result = new CommandSender.Result() {
                @Override
                public void OnResult(Object result) {
                    sem.release();
                }

                @Override
                public void OnError(Exception e) {
                    // The retry runs inside the callback and blocks there until the nested attempt
                    // ends; any final error is kept in exceptionHandle so that the waiting thread
                    // can throw it.
                    if (waitTime > 2) {
                        m_exception = e;
                        exceptionHandle.setException(e);
                        sem.release();
                    } else {
                        try {
                            Thread.sleep(5000);
                            sendFile(project_id, name, form_id, field_id, parent_id, row_id, baseitem_id, file_path, mCreated,
                                    index, local_id, mWaitAnswer, smart_camera_json, waitTime + 1, degrees);
                            sem.release();
                        } catch (Exception e1) {
                            AppLog.writeToLog("SEND FILE", "Exception: "+e1.getLocalizedMessage());
                            m_exception = e;
                            exceptionHandle.setException(e);
                            sem.release();
                        }
                    }
                }
            };

            Components.sharedProject().getServerManager().uploadFile(userId, project_id, name,
                    form_id, field_id, parent_id, row_id, baseitem_id, file_path, mCreated,
                    index, local_id, result);

            // Waits for the callback, then throws whatever error the callback kept.
            sem.acquire();

            if(exceptionHandle.getException()!=null)
                throw exceptionHandle.getException();
        }
    }

    /**
     * Uploads the log on a background thread, waits 2 seconds, then posts the result or the error
     * to the main looper. When a previous log upload is still running, it returns at once and
     * mResult is never called. Exceptions thrown by mResult are logged.
     */
    public void sendLog(final CommandSender.Result mResult){
        if(m_sendLogHandle!=null && m_sendLogHandle.isAlive()){
            return;
        }
        m_sendLogHandle = new Thread(() -> {
                try {
                    Components.sharedProject().getServerManager().sendLog();
                    Thread.sleep(2000);

                    new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                            try {
                                mResult.OnResult(null);
                            } catch (Exception e) {
                                AppLog.writeErrorToLog(e);
                                Log.e(TAG, e.getMessage(), e);
                            }
                    });
                } catch (final Exception e) {
                    new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                        try{
                            mResult.OnError(e);
                        }catch(Exception e2){
                            AppLog.writeErrorToLog(e2);
                            Log.e(TAG, e2.getMessage(), e2);
                        }
                    });
                }
        });
        m_sendLogHandle.start();
    }

    /**
     * Same pattern as sendLog for the database upload: one thread at a time, a 2-second pause, and
     * the callback posted to the main looper. A second call made while the first is running is
     * ignored without calling mResult.
     */
    public void sendDatabase(final CommandSender.Result mResult){
        if(mSendDBHandle!=null && mSendDBHandle.isAlive()){
            return;
        }
        mSendDBHandle = new Thread(() -> {
            try {
                Components.sharedProject().getServerManager().sendDB();
                Thread.sleep(2000);

                new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                    try{
                        mResult.OnResult(null);
                    }catch(Exception e){
                        AppLog.writeErrorToLog(e);
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            } catch (final Exception e) {
                new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                    try{
                        mResult.OnError(e);
                    }catch(Exception e2){
                        AppLog.writeErrorToLog(e2);
                        Log.e(TAG, e2.getMessage(), e2);
                    }
                });
            }
        });
        mSendDBHandle.start();
    }

    /**
     * Runs the full upload of one form. While upload_status is 0, a status-1 pass with the values
     * goes first. Then come the files, the comments, the pending query answers, the final pass
     * with the requested status and the deletion of removed files. Errors are not thrown: they are
     * stored in m_exception and the form is passed to setFormDirty.
     */
    protected void saveFormExecute(int project_id, int form_id, int status_id) {
        Log.d("myLogs", "saveFormExecute");
        AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "saveFormExecute %d %d %d" , project_id, form_id, status_id));
        try{
            ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, form_id);
            AppLog.writeToLog("TAG",String.format(Locale.getDefault() , "form upload_status %d" , form.getIntValue("upload_status")));
            int lastStatus = form.getIntValue("previos_status_id");
            if(form.getIntValue("upload_status")==0)
                saveForm(project_id, form_id, 1, true, lastStatus);

            // File numbering in the status text starts again at 1 for each form.
            m_globalFileIndex = 1;

            AppLog.writeToLog("TAG", "sendFiles");
            sendFiles(project_id, form_id);

            AppLog.writeToLog("TAG", "sendComments");
            // sendComments does not wait for its callbacks, so the steps below can start before
            // the comments have reached the server.
            sendComments(project_id, form_id, null);

            AppLog.writeToLog("TAG", "runQueryTaskAnswers");
            Components.sharedProject().getQueryManager().runQueryTaskAnswers();

            AppLog.writeToLog("TAG", "saveForm");
            saveForm(project_id, form_id, status_id,false, lastStatus);

            AppLog.writeToLog("TAG", "removeFiles");
            removeFiles(project_id, form_id);
        }
        catch(Exception e){
            AppLog.writeErrorToLog(e);
            m_exception = e;
            FormControlHelper.setFormDirty(project_id, form_id);
        }
    }

    /**
     * Same as sendFiles(project_id, form_id) but limited to one field's files. m_globalFileIndex
     * is not reset here, so numbering continues from its current value. Any error left in
     * m_exception after the upload is thrown.
     */
    public void sendFilesForRecognize(int project_id, int form_id, int field) throws Exception {
        Log.d("myLogs","sendFilesForRecognize");

        String name = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id).getStringValue("name");


        // l.id is selected twice: column 6 becomes "id", which identifies the LocalFile record
        // cleared after upload, and column 8 becomes "local_id", which is passed to the upload
        // call.
        String q = String.format(Locale.US,"select l.path, f.FieldId, l.created, f.baseitem_id, f.row_id, f.parent_id, l.id, f.orientation, l.id , f.smart_camera_json, f.degrees \n"+
                "from ProjectFormFile f \n"+
                "inner join LocalFile l on f.project_id=l.project_id and f.FileId=l.file_id \n"+
                "where l.dirty=1 and l.is_thumbnail=0 and f.FormId=%d and f.project_id=%d and " +
                "f.FieldId=%d", form_id, project_id, field);

        Log.d("myLogs","sql_"+q);
        final ArrayList<Bundle> files = new ArrayList<Bundle>();
        int file_id = 0;

        Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        Log.d("myLogs","PHOTO_SIZE_"+cur.getCount());

        AppLog.writeToLog("RECOGNIZE","Файлов_для_отправки_"+cur.getCount());

        if(cur.moveToFirst()){
            // The total is counted for the whole form, not just this field, and is stored in every
            // bundle for the status text.
            final int count = countItems(project_id, form_id);

            do{
                String path = cur.getString(0);
                final int field_id = cur.getInt(1);
                final int baseitem_id = cur.getInt(3);
                final int row_id = cur.getInt(4);
                final int parent_id = cur.getInt(5);
                final int local_id = cur.getInt(6);
                final int orientation = cur.getInt(7);
                final int degrees = cur.getInt(10);
                file_id = cur.getInt(8);
                final String smart_camera_json = cur.getString(9);
                // A file attached directly to a form field has parent_id 0, so the field id takes
                // its place: field 40 with parent 0 is sent with parent 40.
                final int parent_id_ = parent_id==0?field_id:parent_id;

                Date mCreated = DBBase.dateFromString(cur.getString(2));


                Bundle info = new Bundle();
                info.putInt("id", local_id);
                info.putInt("index", m_globalFileIndex);
                info.putInt("count", count);
                info.putInt("project_id", project_id);
                info.putString("projectName", name);
                info.putInt("form_id", form_id);
                info.putInt("field_id", field_id);
                info.putInt("row_id", row_id);
                info.putInt("parent_id", parent_id_);
                info.putInt("baseitem_id", baseitem_id);
                info.putString("path", path);
                info.putInt("orientation", orientation);
                info.putInt("local_id", file_id);
                info.putSerializable("file_date", mCreated);
                info.putString("json", smart_camera_json);
                info.putInt("degrees", degrees);
                files.add(info);

                m_globalFileIndex++;

            }while(cur.moveToNext());
        }
        cur.close();
        sendFilesInMultiThreads(files);

        if(m_exception!=null){
            throw m_exception;
        }
    }

    /**
     * Queues every dirty, non-thumbnail file of the form, each bundle carrying its number and the
     * form's total for the progress text, and uploads them through the five upload threads. Any
     * error left in m_exception afterwards is thrown.
     */
    public void sendFiles(int project_id, int form_id) throws Exception {

        String name = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id).getStringValue("name");


        String q = String.format(Locale.US,"select l.path, f.FieldId, l.created, f.baseitem_id, f.row_id, f.parent_id, l.id, f.orientation, l.id , f.smart_camera_json, f.degrees from ProjectFormFile f inner join LocalFile l on f.project_id=l.project_id and f.FileId=l.file_id where l.dirty=1 and l.is_thumbnail=0 and f.FormId=%d and f.project_id=%d ", form_id, project_id);
        AppLog.writeToLog("myLogs","sendFiles_sql_"+q);
        final ArrayList<Bundle> files = new ArrayList<Bundle>();
        int file_id = 0;

        Cursor cur = Components.sharedProject().getDatabase().getCursor(q);

        if(cur.moveToFirst()){
            // Counted once before the loop, so every bundle carries the same total.
            final int count = countItems(project_id, form_id);

            do{
                String path = cur.getString(0);
                final int field_id = cur.getInt(1);
                final int baseitem_id = cur.getInt(3);
                final int row_id = cur.getInt(4);
                final int parent_id = cur.getInt(5);
                final int local_id = cur.getInt(6);
                final int orientation = cur.getInt(7);
                final int degrees = cur.getInt(10);
                file_id = cur.getInt(8);
                final String smart_camera_json = cur.getString(9);
                final int parent_id_ = parent_id==0?field_id:parent_id;

                Date mCreated = DBBase.dateFromString(cur.getString(2));


                Bundle info = new Bundle();
                info.putInt("id", local_id);
                info.putInt("index", m_globalFileIndex);
                info.putInt("count", count);
                info.putInt("project_id", project_id);
                info.putString("projectName", name);
                info.putInt("form_id", form_id);
                info.putInt("field_id", field_id);
                info.putInt("row_id", row_id);
                info.putInt("parent_id", parent_id_);
                info.putInt("baseitem_id", baseitem_id);
                info.putString("path", path);
                info.putInt("orientation", orientation);
                info.putInt("local_id", file_id);
                info.putSerializable("file_date", mCreated);

                info.putString("json", smart_camera_json);
                info.putInt("degrees", degrees);
                files.add(info);

                m_globalFileIndex++;

            }while(cur.moveToNext());
        }
        cur.close();
        sendFilesInMultiThreads(files);

        if(m_exception!=null){
            throw m_exception;
        }
    }

    /**
     * Uploads the dirty files of every form in the project except the form id saved under
     * "open_form_id" and files flagged removed. Numbering starts at 1 here, separate from
     * m_globalFileIndex. No degrees column is selected, so the bundles have no "degrees" key and
     * Bundle.getInt yields 0 for it in the upload thread.
     */
    void sendFiles(int project_id) throws Exception {

        int form_id = Components.sharedProject().getPreferences().getInt("open_form_id");

        String name = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id).getStringValue("name");

        final ArrayList<Bundle> files = new ArrayList<>();

        // files of the form that is currently open are skipped
        String q = String.format(Locale.US,"select l.path, f.FieldId, l.created, f.baseitem_id, f.row_id, f.parent_id, l.id, f.FormId, f.orientation, l.id, f.smart_camera_json from ProjectFormFile f "+
                "inner join LocalFile l on f.project_id=l.project_id and f.FileId=l.file_id "+
                "where l.dirty=1 and l.is_thumbnail=0 and f.project_id=%d and removed!=1 and f.FormId!=%d", project_id, form_id);
        AppLog.writeToLog("myLogs","sendFiles2_sql_"+q);
        Cursor cur = Components.sharedProject().getDatabase().getCursor(q);
        if(cur.moveToFirst()){
            int count = countItems(project_id);

            int index = 1;
            do{
                String path = cur.getString(0);
                int form_id_ = cur.getInt(7);

                final int field_id = cur.getInt(1);
                final int baseitem_id = cur.getInt(3);
                final int row_id = cur.getInt(4);
                final int parent_id = cur.getInt(5);
                final int local_id = cur.getInt(6);
                final int orientation = cur.getInt(8);
                final int local_id_1 = cur.getInt(9);

                final String smart_camera_json = cur.getString(10);

                final int parent_id_ = parent_id==0?field_id:parent_id;

                Date mCreated = DBBase.dateFromString(cur.getString(2));

                Bundle info = new Bundle();
                info.putInt("id", local_id);
                info.putInt("index", index);
                info.putInt("count", count);
                info.putInt("project_id", project_id);
                info.putString("projectName", name);
                info.putInt("form_id", form_id_);
                info.putInt("field_id", field_id);
                info.putInt("row_id", row_id);
                info.putInt("parent_id", parent_id_);
                info.putInt("baseitem_id", baseitem_id);
                info.putString("path", path);
                info.putInt("orientation", orientation);
                info.putInt("local_id", local_id_1);
                info.putSerializable("file_date", mCreated);

                info.putString("json", smart_camera_json);

                files.add(info);

                index++;
            }while(cur.moveToNext());
        }

        cur.close();

        sendFilesInMultiThreads(files);

        if(m_exception!=null){
            throw m_exception;
        }
    }

    /**
     * Sends each comment of the form whose upload_status is 0 through the comments manager. A
     * comment's local row is deleted when its request succeeds. On failure the error goes to
     * mResult when one is given; otherwise it is dropped. Nothing here waits for the callbacks.
     */
    public void sendComments(int project_id, int form_id, final CommandSender.Result mResult){

        final Vector<DBBase> comments = Components.sharedProject().getDatabase().find("ProjectFormComment", String.format(Locale.US,"project_id=%d and form_id=%d and upload_status=0", project_id, form_id), null);
        Log.d("myLogs","results_"+comments.size());
        for(int i=0;i<comments.size();i++){
            final ProjectFormComment row = (ProjectFormComment)comments.get(i);

            final int parent_id = row.getIntValue("IdParent");
            String text_comment = row.getStringValue("TextComment");
            String reasons = row.getStringValue("reasons_rejection");
            int status_rejection = row.getIntValue("status_rejection");
            Log.d("myLogs","parent_id_"+parent_id);

            Project project = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id);

            Components.sharedProject().getCommentsManager().addComment(project, form_id, parent_id, false, text_comment,
                    reasons, status_rejection, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object result) {
                            row.delete();
                        }

                        @Override
                        public void OnError(Exception e) {
                            if(mResult!=null)
                                mResult.OnError(e);
                        }
                    });

        }
    }

    // files are spread over five upload threads
    private int threadsIndex(int index) {
        // Round-robin assignment: files 0 to 6 go to threads 0, 1, 2, 3, 4, 0, 1.
        return index % 5;
    }

    /**
     * Duplicate test for the upload list: paths are compared ignoring case, and a bundle without a
     * path never counts as equal.
     */
    private boolean equalsPath(Bundle bundle, Bundle bundleNext) {
        String path = bundle.getString("path");
        return (path != null) && path.equalsIgnoreCase(bundleNext.getString("path"));
    }

    /**
     * Uploads the files in parallel and returns once all are done. Duplicates by path are dropped,
     * and the rest are spread round-robin over five lists; 7 unique files give lists of 2, 2, 1, 1
     * and 1. Five threads start even when some lists are empty. An empty input returns at once
     * without starting any thread.
     */
    void sendFilesInMultiThreads(final ArrayList<Bundle> files) throws InterruptedException {

        AppLog.writeToLog("myLogs","sendFilesInMultiThreads_"+files.size());

        if(!files.isEmpty()) {
            ArrayList<Bundle> filesUnique = new ArrayList<>();
            ArrayList<ArrayList<Bundle>> filesList = new ArrayList<>();

            for (Bundle file : files) {
                CollectionUtilKt.addIfNotContains(filesUnique, file, file1 -> equalsPath(file1, file));
            }

            for (int i = 0; i < 5; i++) {
                filesList.add(new ArrayList<>());
            }

            for (int i = 0; i < filesUnique.size(); i++) {
                filesList.get(threadsIndex(i)).add(filesUnique.get(i));
            }

            Log.i("TAG", "START UPLOAD");
            // Both counters are set before any thread starts, so every thread compares against
            // this batch's total.
            m_countFiles = filesUnique.size();
            m_fileCounter = 0;

            final Semaphore sem = new Semaphore(0);

            for (ArrayList<Bundle> list : filesList) {
                sendFilesInThread(sem, list);
            }

            // released by the thread that uploads the last file
            sem.acquire();

            Log.i("TAG", "END UPLOAD_0");
        }
    }

    /**
     * Starts one thread that uploads its list in order. When m_exception is already set, each
     * remaining file is skipped but still counted, so the total is reached and the waiting thread
     * is released. A successful upload clears the LocalFile dirty flag so the file is not selected
     * again.
     */
    void sendFilesInThread(final Semaphore sem, final ArrayList<Bundle> files){
        Log.d("myLogs","sendFilesInThread");
        new Thread(() -> {
                for(Bundle item : files){
                    int index;
                    synchronized (this) {
                        index = m_fileCounter;
                    }

                    int count = item.getInt("count");
                    int project_id = item.getInt("project_id");
                    String name = item.getString("projectName");
                    int form_id = item.getInt("form_id");
                    int field_id = item.getInt("field_id");
                    int row_id = item.getInt("row_id");
                    int parent_id = item.getInt("parent_id");
                    int baseitem_id = item.getInt("baseitem_id");
                    String file_path = item.getString("path");
                    Date file_date = (Date)item.getSerializable("file_date");
                    int orientation = item.getInt("orientation");
                    int local_id = item.getInt("id");
                    int file_id = item.getInt("local_id");
                    int degrees = item.getInt("degrees");
                    Log.d("myLogs","degrees_send_"+degrees);

                    String smart_camera_json = item.getString("json");

                    if(m_exception==null){
                        // Before any file has finished the counter is 0, and 1 is shown instead;
                        // with a total of 4 the first line reads "(1/3)".
                        if(index==0){
                            index = m_fileCounter;
                            if(index==0){
                                index = 1;
                            }
                        }
                        // count-1 undoes the extra one added by countItems.
                        sendStatus(String.format(Locale.getDefault(),"Отправка файла (%d/%d)",index,count-1),2000,index,count);
                        String message = null;

                        Exception e = null;
                        try {
                            // The orientation goes in the index argument and the "local_id" entry
                            // in the file id argument. mWaitAnswer is true, so each file is tried
                            // up to four times before an error reaches here.
                            sendFile(project_id, name, form_id, field_id, parent_id, row_id, baseitem_id, file_path, file_date, orientation, file_id, true, smart_camera_json, degrees);
                        } catch (Exception ex) {
                            e = ex;
                            // Without a network connection, the upload error is replaced by a
                            // message asking the user to check the connection.
                            if(!OApplication.isInternetAvailable(OApplication.getAppContext())) {
                                m_exception = new Exception("Нет соединения с сервером. Проверьте наличие интернета на устройстве и повторите попытку.");
                            }
                            else {
                                m_exception = ex;
                            }
                        }


                        if(e==null){
                            Log.d("myLogs","local_id_"+local_id);
                            LocalFile file = Components.sharedProject().getDatabaseHelper().findLocalFile(local_id);

                            if(file!=null){
                                file.setIntValue("dirty", 0);
                                file.save();
                            }
                            else{
                                // An upload that succeeded but has no matching LocalFile record is
                                // only logged, and its flag stays as it is.
                                message = "file not found in db " + "local_id=" + local_id;
                            }
                        }
                        else{
                            message = e.getMessage();
                        }

                        if (null != message) {
                            AppLog.writeToLog("TAG", String.format("upload file to server set flag: %s", message));
                        }
                    }

                    // The file counts as processed whether it succeeded, failed or was skipped;
                    // the count is what lets the batch finish.
                    synchronized(this) {
                        m_fileCounter++;
                    }
                }
                // Checked once this thread's list is done. A thread finishing after the total has
                // been reached releases too, and the extra releases find no waiter.
                synchronized(this) {
                    if(m_fileCounter >= m_countFiles){
                        sem.release();
                    }
                }
        }).start();
    }
}
