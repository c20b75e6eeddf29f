/*
 * Keeps the local database's copy of a project's forms in step with the server: form and table
 * structures, option lists, users and roles, form rows, field and table values, files and
 * comments. Most steps follow one pattern. A synchronous wrapper creates a zero-permit Semaphore,
 * a second overload sends the server request with a CommandSender.Result callback, and a third
 * overload parses the JSON reply, writes rows and calls release. Failures travel through the
 * shared m_exception field, which wrappers rethrow after waiting and many steps check before
 * running. Paging through forms is tracked by m_formNavigator.
 */
package com.teltaren.client.main.project.impl;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.CatalogFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormField;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormListItem;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableFieldActivity;
import com.teltaren.client.main.db.coredata.ProjectFormTableLinkField;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableRowInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.db.coredata.ProjectUser;
import com.teltaren.client.main.db.coredata.ProjectUserRole;
import com.teltaren.client.main.db.coredata.TaskRole;
import com.teltaren.client.main.db.coredata.TradePointField;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.project.form.FormNavigator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.components.PreferencesData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses resetError, sendStatus, postAction, release, handleError, copyObject and m_exception, which
 * it inherits from BaseManager. Most protected entry points that take a CommandSender.Result keep
 * any failure in m_exception and finish through postAction. The three-argument updateForms instead
 * calls the Result's OnError or OnResult itself.
 */
public class FormManagerImpl extends BaseManager {

  private static final String TAG = FormManagerImpl.class.getCanonicalName();

  /**
   * Holds the paging state for form downloads. offset(), limit() and countForms() drive the page
   * requests and the full-sync loop. addFormID collects ids and statuses that are later read back
   * through formIds() and statuses(). isEditingForm marks forms that a fresh page must not
   * overwrite. It is created once per manager and reset through clear() and clearFormIDs().
   */
  FormNavigator m_formNavigator;

  public FormManagerImpl() {
    m_formNavigator = new FormNavigator();
  }

  /**
   * Wipes a project's local forms and their local files. It throws before touching anything when
   * hasUnsavingForms reports unsent forms of the current period. It then deletes from disk every
   * LocalFile path of the project, removes the LocalFile and ProjectForm rows in one transaction,
   * and clears the navigator.
   */
  protected void clearForms(Project project) throws Exception {
    Log.d("myLogs", "clearFormsZZZX");
    int project_id = project.getIntValue("project_id");
    int period_id = project.getIntValue("current_period_id");
    if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms(project_id, period_id)){
      throw new Exception(OApplication.getAppContext().getString(R.string.sync_error_not_sent_profiles));
    }

    // Every LocalFile row of the project is read, whatever its period, and only the path in column
    // 1 is used.
    String template = "select l.id, l.path from LocalFile l where l.project_id=%d ";
    String sql = String.format(Locale.US, template, project_id);

    // try-with-resources closes the cursor even if reading throws. Null paths and files already
    // gone are skipped, and a failed delete is only logged, so the rows below are removed whether
    // or not each file went away.
    try (Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql)) {
      if (cursor.moveToFirst()) {
        do {
          String path = cursor.getString(1);
          if (path != null){
            File f = new File(path);
            if (f.exists()){
              if (f.delete()){
                Log.d("myLogs", "Получилось_удалить_файл");
              }else{
                Log.d("myLogs", "Не_удалили_файл");
              }
            }
          }
        } while (cursor.moveToNext());
      }
    }

    SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();

    try {
      db.beginTransaction();
      // deleteFormsSql removes LocalFile rows and deleteFilesSql removes ProjectForm rows. Both
      // are issued inside the transaction begun on the database that findDB returned.
      String deleteTemplate = "delete from LocalFile where project_id=%d";
      String deleteFormsSql = String.format(Locale.US, deleteTemplate, project_id);
      Components.sharedProject().getDatabase().executeSQL(deleteFormsSql);
      String deleteFilesSql = "delete from ProjectForm where project_id=%d";
      deleteFilesSql = String.format(Locale.US, deleteFilesSql, project_id);
      Components.sharedProject().getDatabase().executeSQL(deleteFilesSql);

      db.setTransactionSuccessful();
    } catch (Exception e) {
      AppLog.writeErrorToLog("DB_Error", e);
    } finally {
      db.endTransaction();
    }
    // Reached after a rollback as well.
    m_formNavigator.clear();
  }

  /**
   * Refreshes the active project's structure data through updateStructures(project). An exception
   * is logged and kept in m_exception, and postAction(result) runs in every case.
   */
  protected void updateStructure(CommandSender.Result result) {
    resetError();

    Project project = Components.sharedProject().getUserManager().getActiveProject();
    try {
      updateStructures(project);
    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    postAction(result);
  }

  /**
   * Re-downloads the structures, values, tables and files for the given forms. Their
   * ProjectFormFile rows are deleted first, so the file list is rebuilt from the server response.
   */
  protected void updateValuesForForm(boolean include_pre_complete,
                                     ArrayList<Integer> form_ids,
                                     ArrayList<Integer> status_ids,
                                     final CommandSender.Result result) {
    Log.d("myLogs", "FM_1");
    resetError();
    Project project = Components.sharedProject().getUserManager().getActiveProject();
    try {
      // Structures are refreshed with the same form ids, so unless the role is 6, updateStructures
      // finishes by fetching table links for the first id in form_ids.
      updateStructures(include_pre_complete, project, form_ids);
      for (int formId : form_ids) {
        // Old file rows of each requested form are removed, with bound arguments, before the value
        // fetch, because updateFileForForm only appends rows. An empty list deletes nothing.
        Components.sharedProject().getDatabase().findDB().execSQL("DELETE FROM ProjectFormFile where project_id=? and FormId=?", new Object[]{project.getIntValue("project_id"), formId});
      }
      updateValuesForForm(project, form_ids, status_ids);
      // Once values, files and tables are stored, the photo manager prunes files and resyncs its
      // catalog, forwarding each status string to sendStatus.
      Components.sharedProject().getPhotoManager().removeFilesIfNeed();
      Components.sharedProject()
              .getPhotoManager()
              .syncFileCatalog(s -> sendStatus(s));
    } catch (Exception e) {
      // Any failure above, including one rethrown from m_exception, is logged and kept, and
      // postAction(result) runs either way.
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    postAction(result);
  }

  /**
   * Fetches stored field values for the given forms, then, if any forms remain, their files and
   * both kinds of table values. When dataPreCompletion is 0 and roleId is 6, field values are
   * still fetched for every form, but files and tables only for forms whose status is not 1.
   * Example: form_ids [10, 11, 12] with statuses [1, 3, 1] fetch values for all three, and files
   * and tables for 11 only.
   */
  void updateValuesForForm(Project project, ArrayList<Integer> form_ids, ArrayList<Integer> status_ids) throws Exception {
    Log.d("myLogs", "updateValuesForForm_" + form_ids);
    if(project.getIntValue("dataPreCompletion") == 0 && project.getIntValue("roleId") == 6){
      ArrayList<Integer> ids = new ArrayList<>();
      // The loop runs over status_ids and reads form_ids at the same index, so the two lists are
      // paired by position and status_ids must not be longer than form_ids.
      for (int i=0;i<status_ids.size();i++) {
        if (status_ids.get(i) != 1) {
          ids.add(form_ids.get(i));
        }
      }
      updateFieldValueForForm(project, form_ids);
      // Reassigns only the local parameter; the caller's list is untouched.
      form_ids = ids;
    }else{
      updateFieldValueForForm(project, form_ids);
    }

    // An empty list, including one where every status was 1, skips the file, download and table
    // steps.
    if (!form_ids.isEmpty()) {
      sendStatus("Получение файлов анкеты");
      Log.d("myLogs", "updateValuesForForm_" + form_ids.size());
      updateFileForForm(project, form_ids);
      // For role 6, downloadFilesForForm only rethrows an error already stored by the file step.
      if (project.getIntValue("roleId") == 6) {
        sendStatus("Скачивание файлов анкеты");
        downloadFilesForForm();
      }
      sendStatus("Получение значений анкеты");
      // Runs after the file rows are stored and fetches type 9 tables, then type 91 tables, for
      // the same forms.
      updateTableValueForForm(project, form_ids);
    }
  }

    /**
     * Variant with no preselected forms. include_pre_complete is false, and the empty list makes
     * the final link refresh use form id 0.
     */
    void updateStructures(Project project) throws Exception {
    updateStructures(false, project, new ArrayList<Integer>());
    }

    /**
     * Refreshes structure data when the key updateStructures_<project_id> is older than
     * TIMEOOUT_UPDATE_STRUCTURE, and on every call for role 6; project 42 uses
     * updateStructures_42. The steps run in a fixed order because each reads what the previous one
     * stored. Form structure rows select the type 9 and 91 tables, the table structures set
     * HasActivities and HasLinks, and field lists read type 8 fields of both structure tables.
     * Table links are refreshed on every call, outside the freshness check.
     */
    void updateStructures(boolean include_pre_complete, Project project, ArrayList<Integer> form_ids) throws Exception {
    Log.d("myLogs", "FMI_updateStructures");
    String name = String.format(Locale.getDefault(), "updateStructures_%d",
            project.getIntValue("project_id"));
    if (!Components.sharedProject()
            .getPreferences()
            .hasActualDataForKey(include_pre_complete, name, Constants.TIMEOOUT_UPDATE_STRUCTURE) || project.getIntValue("roleId") == 6) {
      // Users and role lists are fetched only when no ProjectUser rows exist and the role is not
      // 6. Role lists are also skipped for role 7 and whenever isRoleNotClientManager is false.
      // They come before the structure, which reads ProjectUserRole rows.
      if((project.getIntValue("roleId") != 6) && !Components.sharedProject().getDatabaseHelper().hasUsers(project.getIntValue("project_id"))){
        sendStatus("Получение списка пользователей");
          updateUsers(project);
        sendStatus("Получение списка ролей");
        int role_id = project.getIntValue("roleId");
        if (role_id != 7 && Constants.isRoleNotClientManager(role_id)){
          updateUserRoles(project);
        }
      }
      sendStatus("Получение структуры анкеты");
        // Like the next two steps, this one catches its own errors into m_exception, and each of
        // the three does nothing once an error is stored.
        updateProjectStructure(include_pre_complete, project);
      sendStatus("Получение структур таблиц анкеты");
        updateProjectTableFieldStructure(project);

        sendStatus("Обновление списков");
        updateFieldListsIfDirty(include_pre_complete, project);

        sendStatus("Обновление таблиц");
        // After its own requests, it rethrows any error stored by this or an earlier step. The key
        // below is therefore stamped only while m_exception is still null.
        updateTableFieldActivities(project);
      Components.sharedProject().getPreferences().actualDataDateForKey(name);
    }
    // Role 6, a null list and an empty list fetch links with form id 0; otherwise only the first
    // form id is sent.
    if (project.getIntValue("roleId") == 6 || form_ids == null || form_ids.isEmpty()) {
      updateTableFieldLinks(project, 0);
    } else {
      updateTableFieldLinks(project, form_ids.get(0));
    }
  }

  /**
   * Deletes the activity rows of one table field. A database error is logged and swallowed, so the
   * caller goes on to insert.
   */
  private void clearActivities(Project project, int field_id) {
    int project_id = project.getIntValue("project_id");
    try {
      String template =
              "delete from ProjectFormTableFieldActivity where project_id=%d and field_id=%d";
      String sql = String.format(Locale.US, template, project_id, field_id);
      Components.sharedProject().getDatabase().executeSQL(sql);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      AppLog.writeErrorToLog(e);
    }
  }

  /**
   * Counterpart for link rows, with the same error handling.
   */
  private void clearLinks(Project project, int field_id) {
    int project_id = project.getIntValue("project_id");
    try {
      String template =
              "delete from ProjectFormTableLinkField where project_id=%d and field_id=%d";
      String sql = String.format(Locale.US, template, project_id, field_id);
      Components.sharedProject().getDatabase().executeSQL(sql);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      AppLog.writeErrorToLog(e);
    }
  }

  /**
   * Skipped when an earlier step stored an error. Its own failure is stored instead of thrown, so
   * updateStructures continues to the next guarded step.
   */
  void updateProjectTableFieldStructure(Project project) {
    if (m_exception == null) {
      try {
        updateProjectTableFieldStructure(project, project.getIntValue("current_period_id"));
      } catch (Exception e) {
        AppLog.writeErrorToLog(e);
        m_exception = e;
      }
    }
  }

  /**
   * Type 9 tables are processed before type 91 tables, and each call stops at its first failure.
   */
  void updateProjectTableFieldStructure(Project project, int period_id) throws Exception {
    updateProjectTableFieldStructure(project, period_id, 9);
    updateProjectTableFieldStructure(project, period_id, 91);
  }

  /**
   * Issues one server request per FieldId of the given type and period, waiting for each before
   * sending the next. After each wait a stored error is rethrown and the remaining fields are
   * skipped.
   */
  void updateProjectTableFieldStructure(Project project, int period_id, int field_type_id) throws Exception {
    int project_id = project.getIntValue("project_id");
    String template = "select FieldId from ProjectFormStructure where project_id=%d and "
                      +"FieldTypeId=%d and period_id=%d";
    String sql = String.format(Locale.US, template, project_id, field_type_id,
            period_id);
    final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);

    if (cursor.moveToFirst()) {
      do {
        int field_id = cursor.getInt(0);
        // A fresh zero-permit semaphore per field. acquire() returns once the reply handler
        // reaches release or the error handler reaches handleError.
        Semaphore sem = new Semaphore(0);
        updateProjectTableFieldStructure(sem, project_id, period_id, field_id);
        sem.acquire();
        if (m_exception != null) throw m_exception;
      } while (cursor.moveToNext());
    }
    cursor.close();
  }

  /**
   * Sends the request for one table field. A reply is parsed by the five-argument overload and a
   * failure goes to handleError; both paths receive the caller's semaphore.
   */
  void updateProjectTableFieldStructure(final Semaphore sem, final int project_id,
                                        final int period_id,
                                        final int field_id) {
    Components.sharedProject()
              .getServerManager()
      .updateProjectTableFieldStructure(Components.sharedProject().getUserManager().token(),
              project_id,
              period_id,
              field_id,
              new CommandSender.Result() {
                public void OnResult(Object result) throws Exception {
                  FormManagerImpl.this.updateProjectTableFieldStructure(sem,
                          project_id,
                          period_id,
                          field_id,
                          result);
                }
                public void OnError(Exception exception) {
                  handleError(sem, null, exception);
                }
              });
  }

/**
 * Stores the reply for one table field. HasActivities, HasLinks and LinksFieldName are required
 * keys, since the getters throw JSONException when one is missing. The parent ProjectFormStructure
 * row is used without a null check, so updateProjectStructure must have saved it. When Fields is
 * not empty, all child table structure rows of the field are replaced.
 */
void updateProjectTableFieldStructure(Semaphore sem,
                                      int project_id, int period_id, int field_id, Object result) throws Exception {
    final JSONObject jsonObject = (JSONObject) result;
    boolean hasActivities = jsonObject.getBoolean("HasActivities");
    boolean hasLinks = jsonObject.getBoolean("HasLinks");
    String linksFieldName = jsonObject.getString("LinksFieldName");

    ProjectFormStructure fs = Components.sharedProject()
            .getDatabaseHelper()
            .findFormStructure(project_id,
                    period_id,
                    field_id);
    // Saved as 1 or 0 because updateTableFieldActivities and updateTableFieldLinks select parents
    // with HasActivities=1 and HasLinks=1.
    fs.setIntValue("HasActivities", hasActivities ? 1 : 0);
    fs.setIntValue("HasLinks", hasLinks ? 1 : 0);

    fs.setStringValue("LinksFieldName", linksFieldName);
    // A lowercase copy made in the default locale, kept next to the original name.
    fs.setStringValue("LinksFieldNameLower", linksFieldName.toLowerCase());
    fs.save();

      final JSONArray array = jsonObject.getJSONArray("Fields");
      // An empty Fields array leaves the previously stored child rows in place.
      if (array.length() > 0) {
        String sql = String.format(Locale.US,
                "delete from ProjectFormTableStructure where project_id=%d and parent_id=%d",
                project_id,
                field_id);
        Components.sharedProject()
                  .getDatabase()
                  .executeSQL(sql);

        for (int i = 0; i < array.length(); i++) {
          JSONObject object = (JSONObject) array.get(i);
          ProjectFormTableStructure structure = (ProjectFormTableStructure) Components.sharedProject()
                  .getDatabase()
                  .addItem("ProjectFormTableStructure");
          structure.setIntValue("project_id", project_id);
          structure.setIntValue("period_id", period_id);
          structure.setIntValue("parent_id", field_id);
          // These three integers are set only when present and not JSON null; otherwise they are
          // left unset here.
          if(object.has("FieldParam") && !object.isNull("FieldParam")){
            structure.setIntValue("FieldParam", object.getInt("FieldParam"));
          }
          if(object.has("MaxLength") && !object.isNull("MaxLength")){
            structure.setIntValue("MaxLength", object.getInt("MaxLength"));
          }
          if(object.has("MobPhotoSize") && !object.isNull("MobPhotoSize")){
            structure.setIntValue("MobPhotoSize", object.getInt("MobPhotoSize"));
          }
          try {
            // DaysActivity is kept as the array's JSON text. A parse failure is logged and the row
            // is still saved without it.
            if (object.has("DaysActivity") && !object.isNull("DaysActivity")) {
              structure.setStringValue("DaysActivity", object.getJSONArray("DaysActivity").toString());
            }
          } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
          }

          // A non-empty TradePoints array adds a TradePointField row for the child's FieldId and
          // bulk-inserts the point ids. An empty or absent array adds nothing.
          if (object.has("TradePoints")) {
            final JSONArray _tradePointArray = object.getJSONArray("TradePoints");
            if(_tradePointArray.length() > 0){
              int fieldId = object.getInt("FieldId");
              Log.e(TAG, "------- TradePoints " +  _tradePointArray);
              TradePointField tradePointField = (TradePointField) Components.sharedProject().getDatabase().addItem("TradePointField");
              tradePointField.setIntValue("project_id", project_id);
              tradePointField.setIntValue("FieldId", fieldId);
              tradePointField.save();
              saveTradePointInDB(project_id, fieldId, _tradePointArray);
            }
          }

          // copyObject runs after the explicit sets, and display_id is derived afterwards from
          // FieldTypeId. For example, FieldTypeId 8 gives display_id 6, and a type with no case in
          // generateDisplayId gives 0.
          copyObject(object, structure);
          structure.setIntValue("display_id",
                  generateDisplayId(object.getInt("FieldTypeId")));
          structure.save();
        }
      }

    release(sem, null);
  }

  /**
   * Bulk-inserts the trade point ids of one field as a single multi-row INSERT. For project 5,
   * field 7 and points [100, 101], the values part becomes (5,7,100),(5,7,101). An entry that
   * fails to read as JSON is logged and left out.
   */
  private void saveTradePointInDB(int project_id, int field_id, JSONArray _tradePointArray) {
    long start = System.currentTimeMillis();
    StringBuilder values = new StringBuilder();
    for (int a = 0; a < _tradePointArray.length(); a++) {
      try {
        int basItemId = (Integer) _tradePointArray.get(a);
        values.append("(").append(project_id).append(",").append(field_id).append(",").append(basItemId).append(")").append(",");
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage(), e);
      }
    }
    // Nothing is written when no entry was read; otherwise the trailing comma left by the loop is
    // cut off.
    if (!values.toString().isEmpty()) {
      values = new StringBuilder(values.substring(0, values.length() - 1));
      SQLiteDatabase db;
      String clearSQL = "INSERT INTO TradePointForm(project_id, FieldId, BaseItem_Id) VALUES %s";
      String sql = String.format(Locale.getDefault(), clearSQL, values);
      try {
        db = Components.sharedProject().getDatabase().findDB();
      } catch (Exception e) {
        // A failure to obtain the database is rethrown as an unchecked exception.
        throw new RuntimeException(e);
      }
      db.beginTransaction();
      // An insert failure is logged and the transaction ends without being marked successful,
      // which rolls it back; the caller is not told.
      try {
        Components.sharedProject().getDatabase().executeSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
      } catch (Exception e) {
        AppLog.writeToLog("TAG", e.getMessage());
        db.endTransaction();
      }
    }
    long duration = System.currentTimeMillis() - start;
    Log.d(TAG, "saveTradePointInDB_time_" + duration);
  }

  /**
   * Overload with include_pre_complete set to false.
   */
  void updateProjectStructure(Project project) {
    updateProjectStructure(false, project);
  }

  /**
   * Fetches the form structure when the key updateProjectSchema_<project_id> is older than
   * TIMEOOUT_UPDATE_STRUCTURE, or on every call for role 6, but never once an error is stored. A
   * failure is logged and kept in m_exception, and the key is stamped after the attempt whether or
   * not it succeeded.
   */
  void updateProjectStructure(boolean include_pre_complete, Project project) {
    String name = String.format(Locale.getDefault(), "updateProjectSchema_%d",
            project.getIntValue("project_id"));
    if ((!Components.sharedProject().getPreferences().hasActualDataForKey(include_pre_complete,
            name, Constants.TIMEOOUT_UPDATE_STRUCTURE) || project.getIntValue("roleId") == 6) && m_exception == null) {
        try {
          updateProjectStructure(project, project.getIntValue("current_period_id"));
      } catch (Exception e) {
        AppLog.writeErrorToLog(e);
        m_exception = e;
      }
      Components.sharedProject().getPreferences().actualDataDateForKey(name);
    }
  }

    void updateProjectStructure(Project project, int period_id) throws Exception {
    // Zero permits, so acquire() blocks until the reply handler calls release or the error handler
    // calls handleError. An error those handlers leave in m_exception is then rethrown here. This
    // wrapper shape repeats throughout the class.
    Semaphore sem = new Semaphore(0);
    updateProjectStructure(sem, project, period_id);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * Replaces the project's form structure with the server's list. When Fields is empty nothing
   * changes. Otherwise every ProjectFormStructure row of the project is deleted, across all
   * periods, and one row per field is inserted in the order received. The ProjectUserRole rows are
   * read once before the loop, because each field is checked against all of them.
   */
  void updateProjectStructure(Semaphore sem, Project project, int period_id, Object result) throws Exception {

      JSONObject jsonObject = (JSONObject) result;
      final JSONArray array = jsonObject.getJSONArray("Fields");

      if (array.length() > 0) {
        int project_id = project.getIntValue("project_id");
        Components.sharedProject().getDatabase().executeSQL("delete from ProjectFormStructure where " +
                                                            "project_id=" + project_id);

        Vector<DBBase> apply = Components.sharedProject()
                                         .getDatabase()
                                         .find("ProjectUserRole", null, null);
        // page_number starts at 0 and only grows, so fields before the first type 10 field sit on
        // page 0; types 3, 10, 1, 10, 8 get pages 0, 1, 1, 2, 2.
        int page_number = 0;
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = (JSONObject) array.get(i);
          int field_type_id = object.getInt("FieldTypeId");
          // a field of type 10 starts a new page
          if (field_type_id == 10) {
            page_number++;
          }
          // Top-level rows take display_id from generateExtraFields, so type 9 gives 1, type 91
          // gives -2 and a type with no case gives 0.
          int display_id = generateExtraFields(field_type_id);

          ProjectFormStructure structure = (ProjectFormStructure) Components.sharedProject()
                                                                            .getDatabase()
                                                                            .addItem("ProjectFormStructure");
          structure.setIntValue("project_id", project_id);
          structure.setIntValue("period_id", period_id);
          structure.setIntValue("page_number", page_number);
          structure.setIntValue("display_id", display_id);

          // ReadOnlyField is required, since getBoolean throws when it is missing.
          structure.setBooleanValue("ReadOnlyField", object.getBoolean("ReadOnlyField"));
          if(object.has("DoNotControlCamera") && !object.isNull("DoNotControlCamera")){
              structure.setIntValue("DoNotControlCamera", object.getBoolean("DoNotControlCamera") ? 1 : 0);
          }
          if(object.has("BranchSettings") && !object.isNull("BranchSettings")){
              structure.setStringValue("BranchSettings", object.getString("BranchSettings"));
          }
          // Set only when the value parsed as a JSON integer. object.get throws JSONException if
          // the key is absent, which aborts the whole reply.
          if(object.get("VisitDateFieldId") instanceof Integer && !(String.format("%s", object.getInt("VisitDateFieldId")).isEmpty())){
            structure.setIntValue("VisitDateFieldId", object.getInt("VisitDateFieldId"));
          }

          try {
            if (object.has("DaysActivity") && !object.isNull("DaysActivity")) {
              final String daysActivity = object.getJSONArray("DaysActivity").toString();
              final String fieldName = object.getString("FieldName");
              Log.e("TESTTT ---- ", "updateProjectStructure " + fieldName + " daysActivity = " + daysActivity );

              structure.setStringValue("DaysActivity", daysActivity);
            }
          } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
          }

          if (object.has("TradePoints")) {
            final JSONArray _tradePointArray = object.getJSONArray("TradePoints");
            if(_tradePointArray.length() > 0){
              int fieldId = object.getInt("FieldId");
              Log.e(TAG, "------- TradePoints " +  _tradePointArray);
              TradePointField tradePointField = (TradePointField) Components.sharedProject().getDatabase().addItem("TradePointField");
              tradePointField.setIntValue("project_id", project_id);
              tradePointField.setIntValue("FieldId", fieldId);
              tradePointField.save();
              saveTradePointInDB(project_id, fieldId, _tradePointArray);
            }
          }

          // Required-field rules are kept only for the table types 9 and 91.
          if ((field_type_id == 9 || field_type_id == 91) && object.has("FieldRequiredRules")) {
            structure.setStringValue("FieldRequiredRules", object.getString("FieldRequiredRules"));
          }

          // Copies the reply's keys onto the row after the explicit sets above.
          copyObject(object, structure);

          // A field whose name matches any role's FieldName, ignoring case, is stored with
          // FieldTypeId 81. This runs after copyObject, so 81 is the last value set before save.
          String sourceFieldName = object.getString("FieldName");
          for (int j = 0; j < apply.size(); j++) {
            ProjectUserRole role = (ProjectUserRole) apply.get(j);
            String name = role.getStringValue("FieldName");
            if (name.equalsIgnoreCase(sourceFieldName)) {
              structure.setIntValue("FieldTypeId", 81);
              break;
            }
          }

          structure.save();
        }
      }
    release(sem, null);
  }

  /**
   * Sends the structure request for one project and period. The reply goes to the parsing overload
   * and a failure to handleError.
   */
  void updateProjectStructure(final Semaphore sem, final Project project, final int period_id) {
    String token = Components.sharedProject().getUserManager().token();
    Components.sharedProject()
              .getServerManager()
              .updateProjectStructure(token,
                                      project.getIntValue("project_id"),
                                      period_id,
                                      new CommandSender.Result() {
                                        public void OnResult(Object result) throws Exception {
                                          FormManagerImpl.this.updateProjectStructure(sem, project,
                                              period_id,
                                              result);
                                        }
                                        public void OnError(Exception exception) {
                                          handleError(sem, null, exception);
                                        }
                                      });
  }

  /**
   * Upserts each field in Array by project, period and FieldName: the first stored match is
   * updated, otherwise a new row is added. A quote in the name is doubled for the SQL literal, so
   * a'b is searched as a''b. The caller's result is handed to release, where most handlers here
   * pass null.
   */
  void updateProjectFormFields(Semaphore sem, Project project, int period_id, CommandSender.Result result, Object data) throws Exception {
    final JSONObject jsonObject = (JSONObject) data;
    final JSONArray array = jsonObject.getJSONArray("Array");
    int project_id = project.getIntValue("project_id");

    for (int i = 0; i < array.length(); i++) {
      JSONObject object = (JSONObject) array.get(i);
      String field_name = object.getString("FieldName");

      Vector<DBBase> items = Components.sharedProject()
                                       .getDatabase()
                                       .find("ProjectFormField",
                                             String.format(Locale.US,
                                                           "project_id=%d and period_id=%d and FieldName='%s'",
                                                           project_id,
                                                           period_id,
                                                           field_name.replace("'", "''")),
                                             null);
      ProjectFormField field;
      if (!items.isEmpty()) {
        field = (ProjectFormField) items.get(0);
      } else {
        field = (ProjectFormField) Components.sharedProject()
                                             .getDatabase()
                                             .addItem("ProjectFormField");
      }
      field.setIntValue("project_id", project_id);
      field.setIntValue("period_id", period_id);
      copyObject(object, field);
      field.save();
    }
    release(sem, result);

  }

  /**
   * Sends the form-fields request for one period. Unlike most senders here, both paths carry the
   * caller's result along with the semaphore, which the caller supplies and waits on.
   */
  protected void updateProjectFormFields(final Semaphore sem,
                                         final Project project,
                                         final int period_id,
                                         final CommandSender.Result result) {
    String token = Components.sharedProject().getUserManager().token();
    Components.sharedProject()
              .getServerManager()
              .updateProjectFormFields(token,
                                       project.getIntValue("project_id"),
                                       period_id,
                                       new CommandSender.Result(){
                                        public void OnResult(Object data) throws Exception {
                                          FormManagerImpl.this.updateProjectFormFields(sem, project, period_id, result, data);
                                        }
                                        public void OnError(Exception exception) {
                                          handleError(sem, result, exception);
                                        }
                                      });

  }

  /**
   * Requests one page of forms starting at the navigator's offset, then waits and rethrows a
   * stored error. The page size is a fixed 250 for role 6 and the navigator's limit otherwise.
   */
  void updateProjectForms(Project project) throws Exception {
    Semaphore sem = new Semaphore(0);
    if (project.getIntValue("roleId") == 6) {
      updateProjectForms(sem, project, m_formNavigator.offset(), 250);
    } else {
      updateProjectForms(sem, project, m_formNavigator.offset(), m_formNavigator.limit());
    }
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * Stores one page of forms. DateNow, when present, becomes the sync date in PreferencesData. A
   * null RowCount means nothing is stored and only the semaphore is released. Otherwise RowCount
   * becomes the navigator's total, which the page loop in updateForms compares against.
   */
  void updateProjectForms(Semaphore sem, Project project, final int offset, Object result) throws Exception {
    JSONObject jsonObject = (JSONObject) result;
    if(!jsonObject.isNull("DateNow")){
      PreferencesData.setSyncProjectDate(jsonObject.getString("DateNow"));
    }

      if (!jsonObject.isNull("RowCount")) {

        int count = jsonObject.getInt("RowCount");
        final JSONArray values = jsonObject.getJSONArray("RowValues");

        m_formNavigator.setCountForms(count);

        StringBuilder sb = new StringBuilder(32000);
        sb.append(ProjectForm.generateInsertSQLHeader());

        int project_id = project.getIntValue("project_id");
        int period_id = project.getIntValue("current_period_id");
        // On the first page only, the project's form table is reset. The unsent-forms check used
        // by clearForms runs first, then every ProjectForm row whose StatusId is not 9 is deleted,
        // then saveEditingForms runs so that isEditingForm can protect forms being edited.
        if (offset == 0) {
          if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms(project_id, period_id)){
            throw new Exception(OApplication.getAppContext().getString(R.string.sync_error_not_sent_profiles));
          }

          String whereStatement = "delete from ProjectForm where project_id=%d and StatusId != %d";
          String sqlStatement = String.format(Locale.US, whereStatement, project_id, 9);
          Components.sharedProject().getDatabase().executeSQL(sqlStatement);

          m_formNavigator.saveEditingForms(project_id, period_id);
        }

        // Closes the insert header with 13 placeholders; the same statement text is passed to
        // generateInsertSQL for each form.
        sb.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?);");
        for (int i = 0; i < values.length(); i++) {
          JSONObject object = (JSONObject) values.get(i);
          int FormId = object.getInt("FormId");
          int StatusId = object.getInt("StatusId");
          // Forms reported by isEditingForm are skipped, so their local rows are not overwritten.
          // Each other form is inserted, recorded with its status for the value step, and followed
          // by a progress broadcast.
          if (!m_formNavigator.isEditingForm(FormId)) {
            ProjectForm.generateInsertSQL(Components.sharedProject().getDatabase(),
                                          sb.toString(),
                                          project_id,
                                          period_id,
                                          FormId,
                                          object);
            m_formNavigator.addForm();
            m_formNavigator.addFormID(FormId, StatusId);
            updateDownloadProgress();
          }
        }
        // setFlag2(false) and updateDB run only when the page carried rows.
        if (values.length() > 0) {
          // Установка флага на сохранение в базе данных
          Components.sharedProject().getDatabase().setFlag2(false);
          Components.sharedProject().getDatabase().updateDB();
        }
      }
      release(sem, null);
  }

  /**
   * Sends the page request with the filters FilterManager returns for the project and -1. offset
   * is passed on to the reply handler, which uses offset 0 to detect the first page.
   */
  void updateProjectForms(final Semaphore sem, final Project project, final int offset,
                                           final int limit) {
    ArrayList<Bundle> filters = Components.sharedProject().getFilterManager().getFilters(project, -1);
    Components.sharedProject()
              .getServerManager()
              .updateProjectForms(Components.sharedProject().getUserManager().token(),
                                  project,
                                  offset,
                                  limit,
                                  filters,
                                  new CommandSender.Result() {
                                    public void OnResult(Object result) throws Exception {
                                      FormManagerImpl.this.updateProjectForms(sem,
                                          project,
                                          offset,
                                          result);
                                    }
                                    public void OnError(Exception exception) {
                                      handleError(sem, null, exception);
                                    }
                                  });
  }

  /**
   * Stores field values for the requested forms. Fields names the columns, and RowValues holds one
   * array per form, matched to form_ids by position, so the reply must not have more rows than
   * ids. Each column's type and id come from its form structure row, with type 3 and id 0 when the
   * name is unknown. Example: ids [10, 11], Fields [A, B] and RowValues [[x, y], [z, null]] insert
   * (10, A, x), (10, B, y), (11, A, z) and (11, B, null).
   */
  void updateFieldValueForForm(Semaphore sem,
                                      Project project,
                                      ArrayList<Integer> form_ids,
                                      Object result) throws Exception {
    JSONObject jsonObject = (JSONObject) result;
    final JSONArray fields = jsonObject.getJSONArray("Fields");
    final JSONArray values = jsonObject.getJSONArray("RowValues");

    int project_id = project.getIntValue("project_id");
    int period_id = project.getIntValue("current_period_id");
    final ArrayList<Integer> photo_ids = new ArrayList<>();

    // The column whose structure has FieldParam 3000 holds photo ids. When there is none,
    // photo_field_name is null and no column matches.
    ProjectFormStructure ifield = Components.sharedProject()
                                            .getDatabaseHelper()
                                            .findFormStructureFieldParam3000(project_id,
                                                                             period_id);
    String photo_field_name = ((ifield != null)) ? ifield.getStringValue("FieldName") : null;
    StringBuilder sb = new StringBuilder(32000);
    sb.append(ProjectFormValue.generateInsertSQLHeader());

    ArrayList<Integer> fieldTypes = new ArrayList<>();
    ArrayList<Integer> fieldIds = new ArrayList<>();
    // Types and ids are resolved once per column, not once per cell.
    for (int z = 0; z < fields.length(); z++) {
      String fieldName = fields.getString(z);
      ProjectFormStructure fs = Components.sharedProject()
              .getDatabaseHelper()
              .findFormStructure(project_id,
                      period_id,
                      fieldName);
      int fieldTypeId = (fs == null) ?
              3 : fs.getIntValue("FieldTypeId");
      int fieldId = (fs == null) ? 0 : fs.getIntValue("FieldId");
      fieldTypes.add(fieldTypeId);
      fieldIds.add(fieldId);

    }

    // Old values of every requested form are deleted before inserting, so a form with no row in
    // RowValues ends up with no values.
    for (int i = 0; i < form_ids.size(); i++) {
      int form_id = form_ids.get(i);
      String where = "delete from ProjectFormValue where project_id=%d and FormId=%d";
      String sqlDel = String.format(Locale.US, where, project_id, form_id);
      Components.sharedProject().getDatabase().executeSQL(sqlDel);
    }

    // 18 placeholders close the header, and the statement text is rebuilt from sb for every cell.
    sb.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
    for (int j = 0; j < values.length(); j++) {
      JSONArray field_values = values.getJSONArray(j);
      int form_id = form_ids.get(j);

      for (int i = 0; i < fields.length(); i++) {
        String field_name = fields.getString(i);
        Object obj = field_values.get(i);
        ProjectFormValue.generateInsertSQL(Components.sharedProject().getDatabase(),
                                           sb.toString(),
                                           project_id,
                                           form_id,
                                           field_name,
                                           fieldTypes.get(i),
                                           fieldIds.get(i),
                                           obj);

        if (field_name.equals(photo_field_name)) {
          int photo_id = 0;
          // A JSON null reads back as the text null, so it is compared as text. A photo id of 0
          // and repeated ids are not collected.
          if (!(field_values.getString(i).equals("null"))) {
            photo_id = field_values.getInt(i);
          }
          if ((photo_id != 0) && !photo_ids.contains(photo_id)) {
            photo_ids.add(photo_id);
          }
        }
      }
    }
    if (values.length() > 0) {
      // Установка флага на сохранение в базе данных
      Components.sharedProject().getDatabase().setFlag5(false);
      Components.sharedProject().getDatabase().updateDB();
    }
    // Collected photo ids get CatalogFile rows before the semaphore is released.
    savePhotos(photo_ids);
    release(sem, null);
  }

  /**
   * For each photo id, updates the first CatalogFile row with that file_id or adds a new one, and
   * stamps created with the current time. An empty list does nothing.
   */
  void savePhotos(ArrayList<Integer> photo_ids) {
    Log.d("myLogs", "savePhotos");
    for (int i = 0; i < photo_ids.size(); i++) {
      int photo_id = photo_ids.get(i);
      Vector<DBBase> files = Components.sharedProject()
              .getDatabase()
              .find("CatalogFile",
                      String.format(Locale.US, "file_id=%d", photo_id),
                      null);

      CatalogFile file;
      if (!files.isEmpty()) {
        file = (CatalogFile) files.get(0);
      } else {
        file = (CatalogFile) Components.sharedProject()
                .getDatabase()
                .addItem("CatalogFile");
      }
      file.setIntValue("file_id", photo_id);
      file.setDateValue("created", new Date());
      file.save();
    }
  }

    /**
     * Sends one request for all given form ids in the current period. The reply goes to the
     * parsing overload and a failure to handleError.
     */
    void updateFieldValueForForm(final Semaphore sem, final Project project,
                                        final ArrayList<Integer> ids) {
        Components.sharedProject().getServerManager().updateFieldValueForForm(Components.sharedProject().getUserManager().token(),
                                                                              project.getIntValue("project_id"),
                                                                              project.getIntValue("current_period_id"),
                                                                              ids,
                                                                              new CommandSender.Result() {
                                                                                public void OnResult(Object result) throws Exception {
                                                                                  FormManagerImpl.this.updateFieldValueForForm(sem, project, ids, result);
                                                                                }
                                                                                public void OnError(Exception exception) {
                                                                                  handleError(sem, null, exception);
                                                                                }
                                                                              });
    }

    /**
     * Waits for the value fetch of the given forms; an empty list sends nothing. A send failure is
     * stored rather than thrown, and any stored error, including one left by an earlier step, is
     * rethrown at the end.
     */
    void updateFieldValueForForm(Project project, ArrayList<Integer> form_ids) throws Exception {
    try {
      if (!form_ids.isEmpty()) {
        Semaphore sem = new Semaphore(0);
        updateFieldValueForForm(sem, project, form_ids);
        sem.acquire();
      }
    } catch (Exception exception) {
      m_exception = exception;
    }
    if (m_exception != null) throw m_exception;
  }

  /**
   * Fetches activity tables for every field of the current period marked HasActivities=1, one
   * request at a time. The loop does not check m_exception between fields. Failures are logged and
   * kept, and any stored error, including one from an earlier step, is rethrown after all fields.
   */
  void updateTableFieldActivities(Project project) throws Exception {
    try {
      int project_id = project.getIntValue("project_id");
      int period_id = project.getIntValue("current_period_id");
      String template = "select FieldId from ProjectFormStructure where project_id=%d and "
                        + "HasActivities=1 and period_id=%d ";
      String sql = String.format(Locale.US,
              template,
              project_id,
              period_id);

      final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
      if (cursor.moveToFirst()) {
        do {
          int field_id = cursor.getInt(0);
          Semaphore sem = new Semaphore(0);
          updateTableFieldActivities(sem, project, field_id);
          sem.acquire();
        } while (cursor.moveToNext());
      }
      cursor.close();
    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    if (m_exception != null) throw m_exception;
  }

  /**
   * Sends the activity request for one table field; the reply is saved by
   * saveTableFieldActivitiesInDB.
   */
  void updateTableFieldActivities(final Semaphore sem, final Project project,
                                             final int field_id) {
    Components.sharedProject()
              .getServerManager()
              .updateTableFieldActivities(Components.sharedProject().getUserManager().token(),
                                          project.getIntValue("project_id"),
                                          project.getIntValue("current_period_id"),
                                          field_id,
                                          new CommandSender.Result() {
                                            public void OnResult(Object result) throws Exception {
                                              FormManagerImpl.this.saveTableFieldActivitiesInDB(sem,
                                                  project,
                                                  field_id,
                                                  result);
                                            }
                                            public void OnError(Exception exception) {
                                              handleError(sem, null, exception);
                                            }
                                          });
  }

  /**
   * Replaces the activity rows of one table field with the reply. Column 0 of each row is its id.
   * The remaining columns are joined, names with names and values with values, using the --;--
   * separator, except the photo column, whose value becomes photo_id. Without a parent structure
   * row, field_order and page_number stay -1, and the field's activities and links are cleared
   * with nothing added.
   */
  void saveTableFieldActivitiesInDB(Semaphore sem, Project project, int field_id, Object result) throws Exception {
      int project_id = project.getIntValue("project_id");
      int period_id = project.getIntValue("current_period_id");
      ProjectFormStructure fs = Components.sharedProject()
              .getDatabaseHelper()
              .findFormStructure(project_id,
                      period_id,
                      field_id);
      int field_order = -1;
      int page_number = -1;
      if (fs != null) {
        field_order = fs.getIntValue("FieldOrder");
        page_number = fs.getIntValue("page_number");
      }

      final StringBuilder sb = new StringBuilder(32000);
      sb.append(ProjectFormTableFieldActivity.generateInsertSQLHeader());

      final JSONObject jsonObject = (JSONObject) result;
      final JSONArray fields = jsonObject.getJSONArray("Fields");
      final JSONArray values = jsonObject.getJSONArray("RowValues");
      final ArrayList<Integer> photo_ids = new ArrayList<>();

      ProjectFormTableStructure implFieldParam2000 = Components.sharedProject()
                                                               .getDatabaseHelper()
                                                               .findFormTableStructure2000(project_id,
                                                                                           period_id,
                                                                                           field_id);

      // The photo column is the table structure found by findFormTableStructure2000. When there is
      // none, photo_field_name is null and every column is joined.
      String photo_field_name = (implFieldParam2000 != null) ? implFieldParam2000.getStringValue("FieldName")
                                                             : null;
      // The name column is the first table structure of type 15 with FieldParam 1 under this
      // field, taken in descending FieldName order. If none exists, name_value stays null.
      String sql = String.format(Locale.US,
              "select FieldName from ProjectFormTableStructure where project_id=%d and "
                      + "FieldTypeId=%d and FieldParam=1 and parent_id=%d order by FieldName desc",
              project_id,
              15,
              field_id);
      final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
      String name_field_name = null;
      if (cursor.moveToFirst()) {
        name_field_name = cursor.getString(0);
      }
      cursor.close();

    // The noShowAll preference is stored on each row as 1 or 0.
    Boolean noShowAll = (Boolean) Components.sharedProject().getPreferences().getBoolean("noShowAll");
      sb.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

      // Both the activity and the link rows of this field are cleared before inserting, and the
      // link save clears both as well, so whichever runs last leaves the field's rows.
      clearActivities(project, field_id);
      Log.d("myLogs", "Очистим таблицу связей при создании таблицы активностей по полю _" + field_id);
      clearLinks(project, field_id);

      for (int j = 0; j < values.length(); j++) {
        JSONArray field_values = values.getJSONArray(j);
        int field_value_id = field_values.getInt(0);
        String field_names = null;
        String field_value = null;
        String name_value = null;
        int photo_id = 0;

        // Starts at 1 to skip the id column. Example: Fields [Id, Brand, Size, Photo] and row [7,
        // "A", null, 55], with Photo as the photo column, give field_names Brand--;--Size,
        // field_value A--;-- and photo_id 55.
        for (int i = 1; i < fields.length(); i++) {
          String field_name = fields.getString(i);
          String obj = field_values.getString(i);
          // The text null, in any case, becomes an empty string; this is why Size adds an empty
          // value after the separator in the example above.
          if(obj.equalsIgnoreCase("null")){
            obj = "";
          }
          // Name matching ignores case, and the name column is still joined like any other.
          if(name_field_name != null && name_field_name.equalsIgnoreCase(field_name)){
            name_value = obj;
          }

          if (!field_name.equals(photo_field_name)) {
            if (field_names == null) {
              field_names = field_name;
            } else {
              field_names = String.format("%s%s%s", field_names, "--;--", field_name);
            }
            if (field_value == null) {
              field_value = obj;
            } else {
              field_value = String.format("%s%s%s", field_value, "--;--", obj);
            }
          }

          if (field_name.equals(photo_field_name)) {
            if (!(field_values.getString(i).equals("null"))) {
              photo_id = field_values.getInt(i);
            } else {
              photo_id = 0;
            }
            if ((photo_id != 0) && !photo_ids.contains(photo_id)) {
              photo_ids.add(photo_id);
            }
          }
        }
        // Insertion needs both values from the parent structure row.
        if ((page_number != -1) && (field_order != -1)) {
          ProjectFormTableFieldActivity.generateInsertSQL(sb.toString(),
                  Components.sharedProject()
                            .getDatabase(),
                  project_id,
                  period_id,
                  field_id,
                  field_value_id,
                  field_names,
                  field_value,
                  page_number,
                  field_order,
                  noShowAll ? 1 : 0,
                  name_value,
                  photo_id);
        }
      }
      // setFlag4(false) and updateDB follow only when the reply had rows; savePhotos runs either
      // way and does nothing for an empty list.
      if (values.length() > 0) {
        // Установка флага на сохранение в базе данных
        Components.sharedProject().getDatabase().setFlag4(false);
        Components.sharedProject().getDatabase().updateDB();
      }
      savePhotos(photo_ids);
      release(sem, null);
  }

  /**
   * Fetches link tables for every field of the current period marked HasLinks=1, sending form_id
   * with each request; updateStructures passes 0 for role 6 or when it has no form ids. Error
   * handling matches updateTableFieldActivities: there is no check between fields, and any stored
   * error is rethrown at the end.
   */
  void updateTableFieldLinks(Project project, int form_id) throws Exception {
    try {
      int project_id = project.getIntValue("project_id");
      int period_id = project.getIntValue("current_period_id");
      String template = "select FieldId from ProjectFormStructure where project_id=%d and "
                        + "HasLinks=1 and period_id=%d ";
      String sql = String.format(Locale.US,
              template,
              project_id,
              period_id);

      final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
      if (cursor.moveToFirst()) {
        do {
          int field_id = cursor.getInt(0);
          Semaphore sem = new Semaphore(0);
          updateTableFieldLinks(sem, project, field_id, form_id);
          sem.acquire();
        } while (cursor.moveToNext());
      }
      cursor.close();
    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    if (m_exception != null) throw m_exception;
  }

  /**
   * Sends the link request for one field and form; unlike the other requests here, no user token
   * is passed.
   */
  void updateTableFieldLinks(final Semaphore sem, final Project project,
                                     final int field_id, final int form_id) {
    Components.sharedProject()
              .getServerManager()
              .updateTableFieldLinks(project.getIntValue("project_id"),
                                     project.getIntValue("current_period_id"),
                                     field_id,
                                     form_id,
                                     new CommandSender.Result() {
                                       public void OnResult(Object result) throws Exception {
                                         FormManagerImpl.this.saveTableFieldLinksInDB(sem,
                                                                                      project,
                                                                                      field_id,
                                                                                      result);
                                       }
                                       public void OnError(Exception exception) {
                                         handleError(sem, null, exception);
                                       }
                                     });
  }

  /**
   * Replaces the link rows of one table field with the reply. The parent structure row is used
   * without a null check, so it must exist. In each row, column 0 is a text id, column 1 the
   * numeric id, and the data starts at column 2; data columns are joined with --;-- as in
   * saveTableFieldActivitiesInDB. Each row is written by its own executeSQL call with 13 bound
   * arguments.
   */
  void saveTableFieldLinksInDB(final Semaphore sem, final Project project, final int field_id,
                                              Object result) throws Exception {
  int project_id = project.getIntValue("project_id");
  int period_id = project.getIntValue("current_period_id");
  ProjectFormStructure fs = Components.sharedProject()
          .getDatabaseHelper()
          .findFormStructure(project_id,
                  period_id,
                  field_id);
  int field_order = fs.getIntValue("FieldOrder");
  int page_number = fs.getIntValue("page_number");
  final ArrayList<Integer> photo_ids = new ArrayList<>();


  ProjectFormTableStructure implFieldParam2000 = Components.sharedProject()
                                                           .getDatabaseHelper()
                                                           .findFormTableStructure2000(project_id,
                                                                                       period_id,
                                                                                       field_id);

  String photo_field_name = (implFieldParam2000 != null) ? implFieldParam2000.getStringValue(
          "FieldName") : null;

  final StringBuilder sb = new StringBuilder(32000);
  sb.append(ProjectFormTableLinkField.generateInsertSQLHeader());

  final JSONObject jsonObject = (JSONObject) result;
  final JSONArray fields = jsonObject.getJSONArray("Fields");
  final JSONArray values = jsonObject.getJSONArray("RowValues");

  // Same name-column lookup as for activities but without ordering, so with several candidates the
  // first row SQLite returns is used.
  String sql = String.format(Locale.US,
          "select FieldName from ProjectFormTableStructure where project_id=%d and "
                  + "FieldTypeId=%d and FieldParam=1 and parent_id=%d",
          project_id,
          15,
          field_id);
  final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
  String name_field_name = null;
  if (cursor.moveToFirst()) {
    name_field_name = cursor.getString(0);
  }
  cursor.close();

  Boolean noShowAll = (Boolean) Components.sharedProject()
                                          .getPreferences()
                                          .getBoolean("noShowAll");

  // Clears links and then activities of this field, the reverse order of the activity save. Both
  // tables hold no rows for the field before the inserts.
  clearLinks(project, field_id);
  Log.d("myLogs", "Очистим таблицу активностей при создании таблицы связей по полю _" + field_id);
  clearActivities(project, field_id);
  for (int j = 0; j < values.length(); j++) {
    JSONArray field_values = values.getJSONArray(j);
    String field_value_id_table = field_values.getString(0);
    int field_value_id = field_values.getInt(1);
    String field_names = null;
    String field_value = null;
    String name_value = null;
    int photo_id = 0;
    // Data starts at column 2, after the text id and the numeric id.
    for (int i = 2; i < fields.length(); i++) {
      String field_name = fields.getString(i);
      String obj = field_values.getString(i);
      if(obj.equalsIgnoreCase("null")){
        obj = "";
      }

      if(name_field_name != null && name_field_name.equalsIgnoreCase(field_name)){
        name_value = obj;
      }

      if (!field_name.equals(photo_field_name)) {
        if (field_names == null) {
          field_names = field_name;
        } else {
          field_names = String.format("%s%s%s", field_names, "--;--", field_name);
        }
        if (field_value == null) {
          field_value = obj;
        } else {
          field_value = String.format("%s%s%s", field_value, "--;--", obj);
        }
      }

      if (field_name.equals(photo_field_name)) {

        if (!(field_values.getString(i).equals("null"))) {
          photo_id = field_values.getInt(i);
        } else {
          photo_id = 0;
        }
        if ((photo_id != 0) && !photo_ids.contains(photo_id)) {
          photo_ids.add(photo_id);
        }
      }
    }

    // Each @$ pair is replaced by as in the text id, the names, the values and the name value; for
    // example, x@$y becomes xasy.
    if (field_value_id_table != null) {
      field_value_id_table = field_value_id_table.replaceAll("@\\$", "as").replaceAll("'", "\\'");
    }

    if (field_names != null) {
      field_names = field_names.replaceAll("@\\$", "as").replaceAll("'", "\\'");
    }

    if (field_value != null) {
      field_value = field_value.replaceAll("@\\$", "as").replaceAll("'", "\\'");
    }

    if(name_value != null) {
      name_value = name_value.replaceAll("@\\$", "as").replaceAll("'", "\\'");
    }

    // Only the lowercase name is stored; the mixed-case name_value is not among the bound
    // arguments below.
    String name_value_lower = null;
    if(name_value != null) {
      name_value_lower = name_value.toLowerCase();
    }

    String field_value_id_table_lower = null;
    if(field_value_id_table != null) {
      // Lowercased with the default locale and stored next to the original text id.
      field_value_id_table_lower = field_value_id_table.toLowerCase(Locale.getDefault());
    }

    // The header is completed with 13 placeholders, filled in the order of the arguments below.
    String _sql = sb + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    Components.sharedProject().getDatabase().executeSQL(_sql,
            project_id,
            period_id,
            field_id,
            field_value_id,
            field_value_id_table,
            field_value,
            page_number,
            field_order,
              noShowAll ? 1 : 0,
            field_names,
            name_value_lower,
            field_value_id_table_lower,
              photo_id);
  }
  // setFlag3(false) and updateDB run only when rows arrived; photos collected from the rows are
  // then recorded.
  if (values.length() > 0) {
    // Установка флага на сохранение в базе данных
    Components.sharedProject().getDatabase().setFlag3(false);
    Components.sharedProject().getDatabase().updateDB();
  }
  savePhotos(photo_ids);
  release(sem, null);
}

    /**
     * Type 9 tables first, then type 91 tables, for the same forms.
     */
    void updateTableValueForForm(Project project, ArrayList<Integer> form_ids) throws Exception {
    updateTableValueForForm(project, form_ids, 9);
    updateTableValueForForm(project, form_ids, 91);
  }

  /**
   * Fetches table values for every field of the given type in the current period, one request per
   * field covering all forms at once. Unlike the activity and link loops, it rethrows a stored
   * error right after each field and skips the rest. Failures are logged, kept and rethrown at the
   * end.
   */
  void updateTableValueForForm(Project project, ArrayList<Integer> form_ids, int field_type_id) throws Exception {
    try {
      int project_id = project.getIntValue("project_id");
      int period_id = project.getIntValue("current_period_id");

      String template = "select FieldId from ProjectFormStructure where project_id=%d and "
          + "FieldTypeId=%d and period_id=%d ";

      String sql = String.format(Locale.US, template, project_id, field_type_id,
          period_id);

      final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
      if (cursor.moveToFirst()) {
        do {
          int field_id = cursor.getInt(0);
          Semaphore sem = new Semaphore(0);
          updateTableValueForForm(sem, project, form_ids, field_id, field_type_id);
          sem.acquire();
          if (m_exception != null) throw m_exception;
        } while (cursor.moveToNext());
      }
      cursor.close();
    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    if (m_exception != null) throw m_exception;
  }

  /**
   * The request carries field_type_id, but the reply handler rereads the type from the stored
   * structure row.
   */
  void updateTableValueForForm(final Semaphore sem, final Project project, final ArrayList<Integer> ids,
      final int field_id, final int field_type_id) {

    final int project_id = project.getIntValue("project_id");
    final int period_id = project.getIntValue("current_period_id");
    Components.sharedProject().getServerManager().updateTableValueForForm(Components.sharedProject().getUserManager().token(),
                                                                          project_id,
                                                                          period_id,
                                                                          ids,
                                                                          field_id,
                                                                          field_type_id,
                                                                          new CommandSender.Result() {
                                                                            public void OnResult(Object result) throws Exception {
                                                                              FormManagerImpl.this.updateTableValueForForm(sem,
                                                                                  project,
                                                                                  ids,
                                                                                  field_id,
                                                                                  result);
                                                                            }
                                                                            public void OnError(Exception exception) {
                                                                              handleError(sem, null, exception);
                                                                            }
                                                                          });
  }

  /**
   * Replaces the table values of one parent field for all given forms. Existing
   * ProjectFormTableValue rows of those forms are deleted, along with ProjectFormTableRow rows for
   * row tables (type 91). Each cell then becomes one tuple of a multi-row INSERT, flushed in
   * batches, and ProjectFormTableRowInfo rows are rebuilt last. The parent structure row is used
   * without a null check.
   */
  void updateTableValueForForm(Semaphore sem, Project project, ArrayList<Integer> form_ids,
                     int field_id, Object result) throws Exception {
Log.d("myLogs","updateTableValueForForm_SaveDB");
int project_id = project.getIntValue("project_id");
int period_id = project.getIntValue("current_period_id");

ProjectFormStructure fs = Components.sharedProject()
        .getDatabaseHelper()
        .findFormStructure(project_id,
                period_id,
                field_id);

int field_order = fs.getIntValue("FieldOrder");
int page_number = fs.getIntValue("page_number");

    final JSONObject jsonObject = (JSONObject) result;

        final JSONArray fields = jsonObject.getJSONArray("Fields");
        final JSONArray values = jsonObject.getJSONArray("RowValues");

    int field_type_id = fs.getIntValue("FieldTypeId");
        boolean isRowTable = (field_type_id == 91);

        StringBuilder sb = new StringBuilder(32000);
        sb.append(ProjectFormTableValue.generateInsertSQLHeader());

        StringBuilder rb = new StringBuilder(32000);
        if (isRowTable) {
          rb.append(ProjectFormTableRow.generateInsertSQLHeader());
        }

    // Types and ids are appended only for names that have a table structure row under this field,
    // and cells below read them at index i - 3. They line up with the data columns only when
    // exactly the three leading names have no such row.
    ArrayList<Integer> fieldTypes = new ArrayList<>();
    ArrayList<Integer> fieldIds = new ArrayList<>();
    for (int z = 0; z < fields.length(); z++) {
      String fieldName = fields.getString(z);
      ProjectFormTableStructure tfs = Components.sharedProject()
              .getDatabaseHelper()
              .findFormTableStructure(project_id,
            period_id,
            fieldName,
            field_id);
      if (tfs != null) {
        int fieldTypeId = tfs.getIntValue("FieldTypeId");
        int fieldId = tfs.getIntValue("FieldId");
        fieldTypes.add(fieldTypeId);
        fieldIds.add(fieldId);
      }
    }

    // Form ids become an SQL list, so [10, 11] gives (10, 11).
    String form_ids_str = "(" + TextUtils.join(", ", form_ids) + ")";
    String where = "delete from ProjectFormTableValue where project_id=%d "
                               + "and FormId IN %s and parent_id=%d";
    String sqlDel = String.format(Locale.US, where, project_id, form_ids_str, field_id);
    Components.sharedProject().getDatabase().executeSQL(sqlDel);

        if (isRowTable) {
          String whereRow = "delete from ProjectFormTableRow where project_id=%d and "
                                     + "form_id IN %s and field_id=%d";
          String sqlDelR = String.format(Locale.US, whereRow, project_id, form_ids_str,
              field_id);
          Components.sharedProject().getDatabase().executeSQL(sqlDelR);
        }
      Boolean noShowAll = (Boolean) Components.sharedProject().getPreferences().getBoolean("noShowAll");

        // firstValue and firstRow record whether the pending INSERT still has no tuples. A comma
        // is written only between tuples, and the final flush is skipped when nothing is pending.
        boolean firstValue = true;
        boolean firstRow = true;
        int lastRowNumber = 1;
        int countVal = 0;
        int valRows = 0;

        for (int j = 0; j < values.length(); j++) {
          JSONArray field_values = values.getJSONArray(j);

          // Row-table records hold the form value id, the table value id and a row number that may
          // be null, followed by the data columns.
          if (isRowTable) {
            int field_value_id = field_values.getInt(0);
            int field_table_value_id = field_values.getInt(1);
            int row_number;

        // A null row number takes lastRowNumber, which starts at 1 and grows on every record,
        // including numbered ones; row numbers null, 5, null become 1, 5, 3.
        if (field_values.get(2) == JSONObject.NULL) {
              row_number = lastRowNumber;
            } else {
              row_number = field_values.getInt(2);
            }
            lastRowNumber++;

            for (int i = 3; i < fields.length(); i++) {
              String field_name = fields.getString(i);
              Object obj = field_values.get(i);
              int index = i - 3;
              int display_id = generateDisplayId(fieldTypes.get(index));
              if(firstValue){
                firstValue = false;
              }else{
                sb.append(", ");
              }
              sb.append(ProjectFormTableValue.generateInsertSQL(project_id,
                      field_table_value_id,
                      field_id,
                      field_name,
                      fieldTypes.get(index),
                      fieldIds.get(index),
                      field_value_id,
                      row_number,
                      page_number,
                      field_order,
                      display_id,
                      obj));
              countVal++;
            }

            if(firstRow){
              firstRow = false;
            }else{
              rb.append(", ");
            }
            // One row tuple per record, labelled with # and its number (for example #3), with the
            // noShowAll preference as 1 or 0.
            rb.append(ProjectFormTableRow.generateInsertSQL(project_id,
                            field_table_value_id,
                            field_id,
                            row_number,
                            field_value_id,
                            page_number,
                            field_order,
                            "#" + row_number,
                            noShowAll ? 1 : 0));
            valRows++;

            if(countVal > 50){
              Components.sharedProject().getDatabase().executeSQL(rb.toString());
              firstRow = true;
              countVal = 0;
              rb = new StringBuilder(32000);
              rb.append(ProjectFormTableRow.generateInsertSQLHeader());
            }
            if(valRows > 50){
              Components.sharedProject().getDatabase().executeSQL(sb.toString());
              firstValue = true;
              valRows = 0;
              sb = new StringBuilder(32000);
              sb.append(ProjectFormTableValue.generateInsertSQLHeader());
            }
          } else {
            // Plain-table records lead with the form value id, the row number and the table value
            // id, in that order, before the data columns.
            int field_value_id = field_values.getInt(0);
            int row_number = field_values.getInt(1);
            int field_table_value_id = field_values.getInt(2);
            for (int i = 3; i < fields.length(); i++) {
              String field_name = fields.getString(i);
              Object obj = field_values.get(i);
              int index = i - 3;
              // A data column beyond the resolved types aborts the whole reply with an exception.
              if (fieldTypes.size() > index) {
                int display_id = generateDisplayId(fieldTypes.get(index));
                if(firstValue){
                  firstValue = false;
                }else{
                  sb.append(", ");
                }
                sb.append(ProjectFormTableValue.generateInsertSQL(project_id,
                        row_number,
                        field_id,
                        field_name,
                        fieldTypes.get(index),
                        fieldIds.get(index),
                        field_value_id,
                        field_table_value_id,
                        page_number,
                        field_order,
                        display_id,
                        obj));
                countVal++;
              } else {
                throw new Exception("Ошибка определения типа!");
              }
            }
            // A batch is flushed once more than 50 values are pending, checked after each record.
            // With 20 data columns, the third record brings the count to 60 and triggers the
            // flush.
            if(countVal > 50){
              Components.sharedProject().getDatabase().executeSQL(sb.toString());
              countVal = 0;
              firstValue = true;
              sb = new StringBuilder(32000);
              sb.append(ProjectFormTableValue.generateInsertSQLHeader());
            }
          }
        }
        // Tuples left from the last partial batch are written here.
        if(!firstValue){
          Components.sharedProject().getDatabase().executeSQL(sb.toString());
        }
        if(!firstRow){
          Components.sharedProject().getDatabase().executeSQL(rb.toString());
        }
        // Row info is rebuilt from the same reply before the semaphore is released.
        createTableRowInfoData(project_id, period_id, field_id, form_ids, fields, values);
        release(sem, null);
  }

  /**
   * Deletes this field's info rows for every given form, then writes one ProjectFormTableRowInfo
   * row per record of the reply. Column 0 is read as the form id and column 1 as the value id. The
   * row number is 0 for row tables and column 2 otherwise. values_not_null is true when any data
   * cell from index 3 is not JSON null, and stays null otherwise.
   */
  void createTableRowInfoData(int project_id, int period_id, int field_id, ArrayList<Integer> form_ids,
                                      JSONArray fields, JSONArray values) throws Exception {
Log.d("myLogs","createTableRowInfoData");
    for (int j = 0; j < form_ids.size(); j++) {
      int form_id = form_ids.get(j);
      String where = "delete from ProjectFormTableRowInfo where project_id=%d and field_id=%d "
                     + "and form_id=%d";
      String sqlDel = String.format(Locale.US, where, project_id, field_id, form_id);
      Components.sharedProject().getDatabase().executeSQL(sqlDel);
    }

    ProjectFormStructure fs = Components.sharedProject()
                                        .getDatabaseHelper()
                                        .findFormStructure(project_id,
                                                           period_id,
                                                           field_id);

    StringBuilder sb = new StringBuilder(32000);
    sb.append(ProjectFormTableRowInfo.generateInsertSQLHeader());
    // The parent structure row is used without a null check, so it must exist.
    int field_type_id = fs.getIntValue("FieldTypeId");

    boolean isRowTable = (field_type_id == 91);
    boolean firstRow = true;
    int countRow = 0;

    for (int j = 0; j < values.length(); j++) {
      JSONArray field_values = values.getJSONArray(j);
      Boolean values_not_null = null;

      int FormId = field_values.getInt(0);
      int row_number = (isRowTable) ? 0 : field_values.getInt(2);
      int field_value_id = field_values.getInt(1);

      // The scan stops at the first non-null data cell.
      for (int i = 3; i < fields.length(); i++) {
        Object obj = field_values.get(i);
        if (obj != JSONObject.NULL) {
          values_not_null = true;
          break;
        }
      }

      if(firstRow){
        firstRow = false;
      }else{
        sb.append(", ");
      }

      sb.append(ProjectFormTableRowInfo.generateInsertSQL(project_id,
                                                          field_value_id,
                                                          field_id,
                                                          row_number,
                                                          FormId,
                                                          values_not_null));
      // Flushes after every 51st tuple. With 120 records, the INSERTs go out after records 51 and
      // 102, and the last 18 are written after the loop.
      countRow++;
      if(countRow > 50){
        countRow = 0;
        Components.sharedProject().getDatabase().executeSQL(sb.toString());
        sb = new StringBuilder(32000);
        sb.append(ProjectFormTableRowInfo.generateInsertSQLHeader());
        firstRow = true;
      }
    }
    if(!firstRow){
      Components.sharedProject().getDatabase().executeSQL(sb.toString());
    }
  }

  /**
   * Refreshes option lists when the key updateFieldList_<project_id> is not current, using the
   * check that takes no timeout, and only while no error is stored. A failure is logged and kept,
   * and the key is stamped after the attempt either way.
   */
  void updateFieldListsIfDirty(boolean include_pre_complete, Project project) {
    String name = String.format(Locale.getDefault(),
            "updateFieldList_%d", project.getIntValue("project_id"));
    if (!Components.sharedProject()
                   .getPreferences()
                   .hasActualDataForKey(include_pre_complete, name) && m_exception == null) {
      try {
        updateFieldLists(project);
      } catch (Exception e) {
        AppLog.writeErrorToLog(e);
        m_exception = e;
      }
      Components.sharedProject().getPreferences().actualDataDateForKey(name);
    }
  }

  /**
   * Fetches the option list of every type 8 field of the current period, first among form
   * structure rows and then among table structure rows. Requests go one at a time, and a stored
   * error stops the loop at once.
   */
  void updateFieldLists(Project project) throws Exception {
    int project_id = project.getIntValue("project_id");
    int period_id = project.getIntValue("current_period_id");

    Vector<DBBase> fields = Components.sharedProject().getDatabase().find("ProjectFormStructure",
        String.format(Locale.US, "project_id=%d and FieldTypeId=%d and period_id=%d",
            project_id, 8, period_id), null);

    for (int i = 0; i < fields.size(); i++) {
      ProjectFormStructure fs = (ProjectFormStructure) fields.get(i);
      int field_id = fs.getIntValue("FieldId");
      final Semaphore sem = new Semaphore(0);
      updateFieldList(sem, project, field_id);
      sem.acquire();
      if (m_exception != null) throw m_exception;
    }
    Vector<DBBase> tablefields = Components.sharedProject().getDatabase().find("ProjectFormTableStructure",
        String.format(Locale.US, "project_id=%d and FieldTypeId=%d and period_id=%d",
            project_id, 8, period_id), null);

    for (int i = 0; i < tablefields.size(); i++) {
      ProjectFormTableStructure fs = (ProjectFormTableStructure) tablefields.get(i);
      int field_id = fs.getIntValue("FieldId");
      final Semaphore sem = new Semaphore(0);
      updateFieldList(sem, project, field_id);
      sem.acquire();
      if (m_exception != null) throw m_exception;
    }
  }

  /**
   * Replaces the option list of one field. Old items are deleted before parsing, so an empty Array
   * leaves the list empty. Each item's Id and Value are inserted together with a lowercase copy of
   * the value made in the default locale.
   */
  void updateFieldList(Semaphore sem, Project project, int field_id, Object result) throws Exception {
    int project_id = project.getIntValue("project_id");

    final String sqlDel = String.format(Locale.US,
            "delete from ProjectFormListItem where project_id=%d and field_id=%d",
            project_id,
            field_id);

    Components.sharedProject().getDatabase().executeSQL(sqlDel);

    final JSONObject jsonObject = (JSONObject) result;
    final JSONArray array = jsonObject.getJSONArray("Array");
    final StringBuilder sb = new StringBuilder(32000);
    sb.append(ProjectFormListItem.generateInsertSQLHeader());
    // Five placeholders, bound per item in the order project, field, id, value and lowercase
    // value.
    sb.append(" (?, ?, ?, ?, ?);");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      String value = object.getString("Value");
      int id = object.getInt("Id");
      Components.sharedProject().getDatabase().executeSQL(sb.toString(),
                                                          project_id,
                                                          field_id,
                                                          id,
                                                          value,
                                                          value.toLowerCase());
    }
    // setFlag1(false) and updateDB run only when items arrived.
    if (array.length() > 0) {
      // Установка флага на сохранение в базе данных
      Components.sharedProject().getDatabase().setFlag1(false);
      Components.sharedProject().getDatabase().updateDB();
    }
    release(sem, null);
  }

  /**
   * Sends the list request for one field id, which may come from a form structure or a table
   * structure.
   */
  void updateFieldList(final Semaphore sem, final Project project, final int form_field_id) {
    Components.sharedProject()
              .getServerManager()
              .updateFieldList(Components.sharedProject().getUserManager().token(),
                               project.getIntValue("project_id"),
                               project.getIntValue("current_period_id"),
                               form_field_id,
                               new CommandSender.Result() {
                                 public void OnResult(Object result) throws Exception {
                                   FormManagerImpl.this.updateFieldList(sem, project, form_field_id, result);
                                 }
                                 public void OnError(Exception exception) {
                                   handleError(sem, null, exception);
                                 }
                               });
  }

  /**
   * Fetches users and role lists when none are stored. Then, when hasMerchandiserValueForForm is
   * false for the given ids, it fetches the form structure and the field values of those forms.
   * Role lists are skipped for role 7 and when isRoleNotClientManager is false; role 6 is not
   * excluded here as it is in updateStructures. Errors are logged and kept, then loadedUsers
   * stamps its key and postAction runs in every case.
   */
  protected void updateUsers(Vector<Integer> ids, CommandSender.Result result) {
    Log.d("myLogs", "updateStructures");
    Project project = Components.sharedProject().getUserManager().getActiveProject();
    try {
      if(!Components.sharedProject().getDatabaseHelper().hasUsers(project.getIntValue("project_id"))) {

        sendStatus("Получение списка пользователей");
        updateUsers(project);

        sendStatus("Получение списка ролей");
        int role_id = project.getIntValue("roleId");
        if (role_id != 7 && Constants.isRoleNotClientManager(role_id)){
          updateUserRoles(project);
        }
      }

      if (!Components.sharedProject()
              .getDatabaseHelper()
              .hasMerchandiserValueForForm(project.getIntValue("project_id"), ids)) {

        sendStatus("Получение структуры анкеты");
        // Gated by the updateProjectSchema key and its timeout, and skipped if an error is already
        // stored.
        updateProjectStructure(project);

        // Copies the Vector into the ArrayList type the value fetch takes.
        ArrayList<Integer> _ids = new ArrayList<>(ids);
        sendStatus("Получение значений анкеты");
        updateFieldValueForForm(project, _ids);
      }

    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    loadedUsers();
    postAction(result);
  }


  /**
   * Waits for the user download and rethrows a stored error.
   */
  public void updateUsers(Project project) throws Exception {
    Semaphore sem = new Semaphore(0);
    updateUsers(sem, project);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * Upserts each user in Array by project_id and Id, updating the first stored match or adding a
   * row, then lets copyObject fill in the rest.
   */
  void updateUsers(Semaphore sem, Project project, Object result) throws Exception {
    int project_id = project.getIntValue("project_id");

    JSONObject jsonObject = (JSONObject) result;
    final JSONArray array = jsonObject.getJSONArray("Array");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      int id = object.getInt("Id");
      Vector<DBBase> users = Components.sharedProject()
              .getDatabase()
              .find("ProjectUser",
                      String.format(Locale.US,
                              "project_id=%d and Id=%d",
                              project_id,
                              id),
                      null);
      ProjectUser user;
      if (!users.isEmpty()) {
        user = (ProjectUser) users.get(0);
      } else {
        user = (ProjectUser) Components.sharedProject()
                .getDatabase()
                .addItem("ProjectUser");
      }
      user.setIntValue("project_id", project_id);
      copyObject(object, user);
      user.save();
    }
    release(sem, null);
  }

  /**
   * Sends the user request. The last-update time in PreferencesData is recorded only after the
   * reply was stored without an exception.
   */
  void updateUsers(final Semaphore sem, final Project project){
    Log.d("myLogs", "FMI_updateUsers");
    String token = Components.sharedProject().getUserManager().token();
    Components.sharedProject().getServerManager()
            .updateUsers(token, project.getIntValue("project_id"), new CommandSender.Result() {
              @Override
              public void OnResult(Object result) throws Exception {
                updateUsers(sem, project, result);
                PreferencesData.updateTimeUsersLasUpdate();
              }

              @Override
              public void OnError(Exception exception) {
                handleError(sem, null, exception);
              }
            });
  }

  /**
   * Calls load() on the navigator, optionally refreshes allowed statuses through the project
   * manager, and fetches a single page of forms without a full sync. The outcome goes straight to
   * the Result: OnError with the stored error, otherwise OnResult(null). If OnResult itself
   * throws, the Result then also receives OnError with that exception.
   */
  protected void updateForms(final boolean include_pre_complete,
                             final boolean allowStatus,
                             final CommandSender.Result result) {
    resetError();
    m_formNavigator.load();

    Project project = Components.sharedProject().getUserManager().getActiveProject();
    try {
      if (allowStatus) {
        Components.sharedProject()
              .getProjectManager()
              .updateProjectFormAllowStatusClient(project);
      }
      updateForms(include_pre_complete, project, false);
    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    if (m_exception != null) {
      result.OnError(m_exception);
    } else {
      try {
        result.OnResult(null);
      } catch (Exception e) {
        AppLog.writeErrorToLog(e);
        result.OnError(e);
      }
    }
  }

  /**
   * Full sync of all pages, with include_pre_complete set to false.
   */
  protected void updateForms(Project project) throws Exception {
    updateForms(false, project, true);
  }

  /**
   * Downloads a project's forms. A full sync refuses to run while hasUnsavingForms reports unsent
   * forms, then clears the navigator, refreshes structures, drops all stored form file rows and
   * pages through the forms. Each page's values, files, tables and comments are fetched before the
   * next page is requested. A non-full sync fetches one page and nothing else.
   */
  protected void updateForms(boolean include_pre_complete, Project project, Boolean full_sync) throws Exception {
    // The error state is cleared here directly, so errors left by earlier calls do not stop this
    // sync.
    m_exception = null;

    if (full_sync){
      if (Components.sharedProject().getDatabaseHelper().hasUnsavingForms(project.getIntValue("project_id"))) {
        throw new Exception(OApplication.getAppContext().getString(R.string.sync_error_not_sent_profiles));
      }
      m_formNavigator.clear();
      // Broadcasts the cleared progress before the first request.
      updateDownloadProgress();
      updateStructures(include_pre_complete, project, new ArrayList<Integer>());
      if (m_exception != null) {
        throw m_exception;
      }
      int project_id = project.getIntValue("project_id");
      // All file rows are removed once up front, because the per-page file step only appends rows.
      String delete = String.format(Locale.US, "delete from ProjectFormFile where project_id=%d", project_id);
      Components.sharedProject().getDatabase().executeSQL(delete);
      // The loop condition compares the navigator's offset with the RowCount taken from the latest
      // page reply.
      do {
        // Each page starts with an empty id list, so the steps below work only on the forms saved
        // from this page.
        m_formNavigator.clearFormIDs();

        sendStatus("Получение анкет");
        Log.d("myLogs", "Получение_анкет_" + project.getStringValue("name"));
        updateProjectForms(project);
        if (m_exception != null) {
          throw m_exception;
        }
        Log.d("myLogs", "FM_2");
        // The ids and statuses that updateProjectForms recorded for this page, paired by position.
        updateValuesForForm(project, m_formNavigator.formIds(), m_formNavigator.statuses());
        Components.sharedProject().getPhotoManager().removeFilesIfNeed();
        Components.sharedProject().getPhotoManager().removeLocalFilesIfNeed();
        Log.d("myLogs", "FM_syncFileCatalog");
        Components.sharedProject().getPhotoManager().syncFileCatalog(this::sendStatus);
        if (m_exception != null) {
          throw m_exception;
        }
        // Получение комментариев
        updateCommentsForForm(project, m_formNavigator.formIds());
        if (m_exception != null) {
          throw m_exception;
        }
      } while (m_formNavigator.offset() < m_formNavigator.countForms());
      // last_update is stamped only when every page succeeded, since any stored error throws
      // before this point.
      project.setDateValue("last_update", new Date());
      project.save();
    } else {
      sendStatus("Получение анкет");
      updateProjectForms(project);
    }
  }

  /**
   * Delegates the assignment to the saver manager. A failure is logged and kept, and postAction
   * runs either way.
   */
  protected void assignUser(int id, Vector<Integer> ids, CommandSender.Result result) {
    try {
      Components.sharedProject().getSaverManager().saveAssignForm(id, ids);
    } catch (Exception exception) {
      AppLog.writeErrorToLog(exception);
      m_exception = exception;
    }

    postAction(result);
  }


  /**
   * Same shape, for saving one value on the given forms.
   */
  protected void saveFieldValue(int id, Vector<Integer> ids, String value,
      CommandSender.Result result) {
    try {
      Components.sharedProject().getSaverManager().saveFieldValue(id, ids, value);
    } catch (Exception exception) {
      AppLog.writeErrorToLog(exception);
      m_exception = exception;
    }
    postAction(result);
  }

  /**
   * Deletes forms one at a time, first on the server, then locally. Each id is looked up as a
   * local form of the given project and period and used without a null check. The local row is
   * removed only after its server delete succeeded, and the loop stops at the first stored error.
   * Forms before that point stay deleted, and the rest are left as they were.
   */
  protected void deleteForms(int project_id, int period_id, final Vector<Integer> ids,
      CommandSender.Result result) {
    for (int index = 0; index < ids.size(); index++) {
      ProjectForm projectForm = Components.sharedProject()
              .getDatabaseHelper()
              .findFormByFormId(project_id, period_id, ids.get(index));
      int form_id = projectForm.getIntValue("FormId");
      try {
        deleteForm(form_id);
      } catch (Exception exception) {
        AppLog.writeErrorToLog(exception);
        m_exception = exception;
      }
      if (m_exception != null) break;
      projectForm.delete();
    }

    postAction(result);
  }

  /**
   * Waits for the server deletion of one form of the active project.
   */
  void deleteForm(int id) throws Exception {
    Project project = Components.sharedProject().getUserManager().getActiveProject();
    Semaphore sem = new Semaphore(0);
    deleteForm(sem, project, id);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * A successful reply carries no data that is used; its handler only releases the semaphore.
   */
  void deleteForm(final Semaphore sem, final Project project, final int id) {
    int project_id = project.getIntValue("project_id");
    Components.sharedProject().getServerManager().deleteForm(Components.sharedProject().getUserManager().token(),
                                                             project_id,
                                                             id,
                                                             new CommandSender.Result() {
                                                               public void OnResult(Object result) throws Exception {
                                                                 FormManagerImpl.this.deleteForm(sem);
                                                               }
                                                               public void OnError(Exception exception) {
                                                                 handleError(sem, null, exception);
                                                               }
                                                             });
  }

  void deleteForm(final Semaphore sem) throws Exception {
    release(sem, null);
  }

  /**
   * Duplicates the forms into new_period_id one at a time, stopping at the first stored error so
   * later ids are not sent.
   */
  protected void duplicateForms(final Vector<Integer> ids, final int new_period_id,
                                             CommandSender.Result result) {
    for (int index = 0; index < ids.size(); index++) {
      int id = ids.get(index);

      try {
        duplicateForm(id, new_period_id);
      } catch (Exception exception) {
        AppLog.writeErrorToLog(exception);
        m_exception = exception;
      }
      if (m_exception != null) break;
    }

    postAction(result);
  }

  /**
   * Waits for one server duplication in the active project.
   */
  void duplicateForm(int form_id, int new_period_id) throws Exception {
    Project project = Components.sharedProject().getUserManager().getActiveProject();
    Semaphore sem = new Semaphore(0);
    duplicateForm(sem, project, form_id, new_period_id);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * The reply is not parsed; success only releases the semaphore.
   */
  void duplicateForm(final Semaphore sem, final Project project, int form_id, int new_period_id) {
    int project_id = project.getIntValue("project_id");
    Components.sharedProject()
              .getServerManager()
              .duplicateForm(Components.sharedProject().getUserManager().token(),
                             project_id,
                             form_id,
                             new_period_id,
                             new CommandSender.Result() {
                               public void OnResult(Object result) throws Exception {
                                 FormManagerImpl.this.duplicateForm(sem);
                               }
                               public void OnError(Exception exception) {
                                 handleError(sem, null, exception);
                               }
                             });
  }

  void duplicateForm(final Semaphore sem) throws Exception {
    release(sem, null);
  }

  /**
   * Marks the active project's key Users<project_id>, for example Users42, as up to date.
   */
  void loadedUsers(){
    int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
    String name = String.format(Locale.getDefault(), "Users%d", project_id);
    Components.sharedProject().getPreferences().actualDataDateForKey(name);
  }

  /**
   * Reports download progress as a local broadcast named updateProjectStatusUpdating carrying the
   * navigator's offset and total; it reaches only receivers inside this app.
   */
  void updateDownloadProgress() {
    Intent intent = new Intent("updateProjectStatusUpdating");
    intent.putExtra("offset", m_formNavigator.offset());
    intent.putExtra("count", m_formNavigator.countForms());
    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
  }

  /**
   * Only rethrows an error already stored by an earlier step and does nothing else.
   */
  void downloadFilesForForm() throws Exception {
    if (m_exception != null) throw m_exception;
  }

  /**
   * Collects file rows for file fields of both structure tables, form fields first and then table
   * fields.
   */
  void updateFileForForm(Project project, ArrayList<Integer> form_ids) throws Exception {
    Log.d("myLogs", "updateFileForFormXX");
    updateFileForForm(project, form_ids, "ProjectFormStructure");
    updateFileForForm(project, form_ids, "ProjectFormTableStructure");
  }

  /**
   * Reads the FieldId of every field of type 11, 12 or 13 in the table whose name is inserted into
   * the query. It then requests the files of all those fields for all given forms in one call. The
   * query filters on the project only, not the period. Failures are logged, kept and rethrown.
   */
  void updateFileForForm(Project project, ArrayList<Integer> form_ids, String fromT)
      throws Exception {
    try {
      int project_id = project.getIntValue("project_id");

      String template = "select FieldId from %s where project_id=%d and (FieldTypeId=%d or FieldTypeId=%d or FieldTypeId=%d) ";
      final String sql = String.format(Locale.US,
              template,
              fromT,
              project_id,
              11,
              12,
              13);

      Log.d("myLogs", "updateFileForFormSQL_" + sql);
      Log.d("myLogs", "updateFileForForm_ids_" + form_ids);

      ArrayList<Integer> ids = new ArrayList<>();
      final Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);

      Log.d("myLogs", "updateFileForForm_count_" + cursor.getCount());

      if (cursor.moveToFirst()) {
        do {
          ids.add(cursor.getInt(0));
        } while (cursor.moveToNext());
      }
      cursor.close();

      Semaphore sem = new Semaphore(0);
      // The callback releases the semaphore. With no file fields, no request is sent, the
      // semaphore is released here and acquire() returns at once.
      if (!ids.isEmpty()) updateFileForForm(sem, project, form_ids, ids);
      else release(sem, null);
      sem.acquire();

    } catch (Exception e) {
      AppLog.writeErrorToLog(e);
      m_exception = e;
    }
    if (m_exception != null) throw m_exception;
  }

  /**
   * Sends the file request; the reply is stored by the three-argument overload.
   */
  void updateFileForForm(final Semaphore sem, final Project project, ArrayList<Integer> form_ids,
      ArrayList<Integer> ids) {
    Components.sharedProject().getServerManager().updateFileForForm(Components.sharedProject().getUserManager().token(),
                                                                    project.getIntValue("project_id"),
                                                                    form_ids,
                                                                    ids,
                                                                    new CommandSender.Result() {
                                                                      public void OnResult(Object result) throws Exception {
                                                                        FormManagerImpl.this.updateFileForForm(sem, project, result);
                                                                      }
                                                                      public void OnError(Exception exception) {
                                                                        handleError(sem, null, exception);
                                                                      }
                                                                    });
  }

  /**
   * Appends one ProjectFormFile row per entry of Array. No rows are deleted here, so callers
   * remove old rows first. BaseItemId and TableFieldId stay null when absent or JSON null, while
   * File, Thumbnail and FileName are required.
   */
  void updateFileForForm(Semaphore sem, Project project, Object result) throws Exception {
    int project_id = project.getIntValue("project_id");

    JSONObject jsonObject = (JSONObject) result;
    final JSONArray array = jsonObject.getJSONArray("Array");

    StringBuilder sb = new StringBuilder(32000);
    sb.append(ProjectFormFile.generateInsertSQLHeader());
    boolean firstValue = true;
    int countVal = 0;
    // index numbers entries across the whole reply and is not reset when a batch is flushed, so
    // the fifty-second entry gets index 51 as the first tuple of the second batch.
    int index = 0;
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);

      int FormId = object.getInt("FormId");
      int FileId = object.getInt("Id");
      int FormFieldId = object.getInt("FormFieldId");

      Integer BaseItemId = null;
      if (object.has("BaseItemId") && !object.isNull("BaseItemId")) {
        BaseItemId = object.getInt("BaseItemId");
      }

      Integer TableFieldId = null;
      if (object.has("TableFieldId") && !object.isNull("TableFieldId")) {
        TableFieldId = object.getInt("TableFieldId");
      }

      String File = object.getString("File");
      String Thumbnail = object.getString("Thumbnail");
      String FileName = object.getString("FileName");

      if(firstValue){
        firstValue = false;
      }else{
        sb.append(", ");
      }

      sb.append(ProjectFormFile.generateInsertSQL(project_id,
              FormId,
              FormFieldId,
              FileId,
              index,
              File,
              Thumbnail,
              FileName,
              TableFieldId,
              BaseItemId));

      countVal++;
      index++;
      // As in the other bulk writers, a batch goes out after 51 tuples and the remainder after the
      // loop.
      if(countVal > 50){
        Components.sharedProject().getDatabase().executeSQL(sb.toString());
        firstValue = true;
        countVal = 0;
        sb = new StringBuilder(32000);
        sb.append(ProjectFormFile.generateInsertSQLHeader());
      }
    }
    if(!firstValue) Components.sharedProject().getDatabase().executeSQL(sb.toString());
    release(sem, null);
  }

  /**
   * Waits for the user-role download and rethrows a stored error.
   */
  public void updateUserRoles(Project project) throws Exception {
    Semaphore sem = new Semaphore(0);
    updateUserRoles(sem, project);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * Same wrapper, for task roles.
   */
  public void updateTaskRoles(Project project) throws Exception {
    Semaphore sem = new Semaphore(0);
    updateTaskRoles(sem, project);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }

  /**
   * The request carries the project's roleId. The roles' update time is recorded only after the
   * reply was stored.
   */
  void updateUserRoles(Semaphore sem, Project project) {
    int project_id = project.getIntValue("project_id");
    int role_id = project.getIntValue("roleId");
    Components.sharedProject()
            .getServerManager()
            .updateUserRoles(Components.sharedProject().getUserManager().token(), project_id, role_id,
                    new CommandSender.Result() {
                      @Override
                      public void OnResult(Object result) throws Exception {
                        updateUserRoles(sem, project, result);
                        PreferencesData.updateTimeRolesLasUpdate();
                      }

                      @Override
                      public void OnError(Exception exception) {
                        handleError(sem, null, exception);
                      }
                    });
  }

  /**
   * Task-role counterpart, recording its own update time.
   */
  void updateTaskRoles(Semaphore sem, Project project) {
    int project_id = project.getIntValue("project_id");
    int role_id = project.getIntValue("roleId");
    Components.sharedProject()
            .getServerManager()
            .updateTaskRoles(Components.sharedProject().getUserManager().token(), project_id, role_id,
                    new CommandSender.Result() {
                      @Override
                      public void OnResult(Object result) throws Exception {
                        updateTaskRoles(sem, project, result);
                        PreferencesData.updateTimeTaskRolesLasUpdate();
                      }

                      @Override
                      public void OnError(Exception exception) {
                        handleError(sem, null, exception);
                      }
                    });
  }

  /**
   * Upserts each task role by project_id and RoleId, mapping the reply's Id to RoleId and Name to
   * RoleName.
   */
  void updateTaskRoles(Semaphore sem, Project project, Object result) throws Exception {
    int project_id = project.getIntValue("project_id");

    JSONObject jsonObject = (JSONObject) result;
    final JSONArray array = jsonObject.getJSONArray("Array");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      int RoleId = object.getInt("Id");
      String RoleName = object.getString("Name");
      Vector<DBBase> roles = Components.sharedProject()
              .getDatabase()
              .find("TaskRole",
                      String.format(Locale.US,
                              "project_id=%d and RoleId=%d",
                              project_id,
                              RoleId),
                      null);
      TaskRole role;
      if (!roles.isEmpty()) {
        role = (TaskRole)roles.get(0);
      } else {
        role = (TaskRole)Components.sharedProject()
                .getDatabase()
                .addItem("TaskRole");
      }
      role.setIntValue("project_id",project_id);
      role.setIntValue("RoleId",RoleId);
      role.setStringValue("RoleName",RoleName);
      role.save();
    }
    release(sem, null);
  }

  /**
   * Upserts each user role by project_id and RoleId, with its name, FieldName and FieldOrder.
   * updateProjectStructure matches these FieldName values, ignoring case, to store FieldTypeId 81,
   * so updateStructures fetches roles before the structure.
   */
  void updateUserRoles(Semaphore sem, Project project, Object result) throws Exception {
    int project_id = project.getIntValue("project_id");

    JSONObject jsonObject = (JSONObject) result;
    final JSONArray array = jsonObject.getJSONArray("Array");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      Log.e("TESTTT ---- ", "ROLE " + object.toString());
      int RoleId = object.getInt("RoleId");
      String RoleName = object.getString("RoleName");
      String FieldName = object.getString("FieldName");
      int FieldOrder = object.getInt("FieldOrder");
      Vector<DBBase> userRoles = Components.sharedProject()
              .getDatabase()
              .find("ProjectUserRole",
                      String.format(Locale.US,
                              "project_id=%d and RoleId=%d",
                              project_id,
                              RoleId),
                      null);
      ProjectUserRole role;
      if (!userRoles.isEmpty()) {
        role = (ProjectUserRole) userRoles.get(0);
      } else {
        role = (ProjectUserRole) Components.sharedProject()
                .getDatabase()
                .addItem("ProjectUserRole");
      }
      role.setIntValue("project_id",project_id);
      role.setIntValue("RoleId",RoleId);
      role.setStringValue("FieldName",FieldName);
      role.setStringValue("RoleName",RoleName);
      role.setIntValue("FieldOrder",FieldOrder);
      role.save();
    }
    release(sem, null);
  }

  /**
   * Waits for the server to store a file title. Both handlers only release the semaphore and
   * record nothing, so the final check throws only an error left by earlier work.
   */
  protected void setFileTitle(int project_id, int period_id, int file_id, String title) throws Exception {
    Semaphore sem = new Semaphore(0);
    setFileTitle(sem, project_id, period_id, file_id, title);
    sem.acquire();
    if (m_exception != null) throw m_exception;
  }


  void setFileTitle(final Semaphore sem, int project_id, int period_id, int file_id,
                               String title) {
    Components.sharedProject()
            .getServerManager()
            .setFileTitle(Components.sharedProject().getUserManager().token(), project_id, period_id, file_id,
                    title, new CommandSender.Result() {
                      @Override
                      public void OnResult(Object result) throws Exception {
                        sem.release();
                      }

                      @Override
                      public void OnError(Exception exception) {
                        sem.release();
                      }
                    });
  }

  /**
   * For role 6 only, refreshes the comments of each listed form that is stored locally with
   * StatusId 4. Other forms and forms not found locally are skipped.
   */
  void updateCommentsForForm(Project project, ArrayList<Integer> ids) throws Exception {
    if (project.getIntValue("roleId") == 6) {
      int project_id = project.getIntValue("project_id");
      int period_id = project.getIntValue("current_period_id");

      for (int i = 0; i < ids.size(); i++) {
        ProjectForm pf = Components.sharedProject()
                .getDatabaseHelper()
                .findFormByFormId(project_id,
                        period_id,
                        ids.get(i));
        if ((pf != null) &&
                (pf.getIntValue("StatusId") == 4)) {
          Components.sharedProject().getCommentsManager().updateComments(project, ids.get(i));
        }
      }
    }
  }

  /**
   * Maps a field type to the display id used for table structure rows and table values. For
   * example, type 11 gives 25, and any type without a case, such as 9, 10 or 91, gives 0.
   */
  int generateDisplayId(int field_type_id) {
    int display_id = 0;
    switch (field_type_id) {
    case 1:
      display_id = 5;
      break;
    case 2:
      display_id = 7;
      break;
    case 3:
      display_id = 19;
      break;
    case 4:
      display_id = 20;
      break;
    case 5:
      display_id = 4;
      break;
    case 6:
      display_id = 21;
      break;
    case 7:
      display_id = 22;
      break;
    case 8:
      display_id = 6;
      break;
    case 11:
      display_id = 25;
      break;
    case 12:
      display_id = 26;
      break;
    case 13:
      display_id = 27;
      break;
    }
    return display_id;
  }

  /**
   * Maps a field type to the display id of top-level structure rows. For example, type 9 gives 1,
   * type 91 gives -2, and any type without a case, such as 10, gives 0.
   */
  int generateExtraFields(int field_type_id) {
    int extra_fields = 0;
    switch (field_type_id) {
    case 1:
      extra_fields = 14;
      break;
    case 2:
      extra_fields = 18;
      break;
    case 3:
      extra_fields = 15;
      break;
    case 4:
      extra_fields = 17;
      break;
    case 5:
      extra_fields = 23;
      break;
    case 6:
      extra_fields = 16;
      break;
    case 7:
      extra_fields = 10;
      break;
    case 8:
      extra_fields = 9;
      break;
    case 9:
      extra_fields = 1;
      break;
    case 11:
      extra_fields = 11;
      break;
    case 12:
      extra_fields = 12;
      break;
    case 13:
      extra_fields = 13;
      break;
    case 91:
      extra_fields = -2;
      break;
    }
    return extra_fields;
  }
}
