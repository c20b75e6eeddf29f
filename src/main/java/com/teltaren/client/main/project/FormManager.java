/*
 * Manages project forms on the device: it starts background work that refreshes forms, values,
 * structure and users through the inherited FormManagerImpl operations, and it prepares local
 * database rows when a form is opened or saved. The background wrappers clear the shared
 * m_exception before they start a thread, and the full form refresh reports success or failure
 * through a "didFormUpdated" local broadcast. Opening a form writes the current date into its date
 * fields, and for a form with StatusId 1 it also fills missing table-value rows in one SQLite
 * transaction. Saving a form writes its update-date fields. Project data is read through
 * Components.sharedProject() and the active project.
 */
package com.teltaren.client.main.project;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.main.project.impl.FormManagerImpl;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executors;

public class FormManager extends FormManagerImpl {

	private static final String TAG = FormManager.class.getSimpleName();

	/**
	 * Calls resetError, then clears the active project's local forms through the inherited
	 * overload. Nothing happens when there is no active project. For role 6 the forms are kept,
	 * but the filter manager is still told to reload.
	 */
	public void clearForms() throws Exception {
		resetError();
		Project project = Components.sharedProject().getUserManager().getActiveProject();

		if (project != null) {

			if (project.getIntValue("roleId") != 6) {
				clearForms(project);
			}
			Components.sharedProject().getFilterManager().needFormReload();
		}
	}

	/**
	 * Shorthand for a refresh with firstlyReset false and no completion callback.
	 */
	public void updateFormsInBackground(Boolean firstlyClear) {
		updateFormsInBackground(false, firstlyClear, null);
	}

	/**
	 * firstlyClear is unboxed, so it must not be null. The clear step runs synchronously on the
	 * caller's thread. If it fails, a "didFormUpdated" broadcast carrying the exception under
	 * "error" is sent and no thread is started.
	 */
	public void updateFormsInBackground(boolean firstlyReset, Boolean firstlyClear, CommandSender.Result callback) {
		m_exception = null;

		if (firstlyClear) {
			try {
				clearForms();
			} catch (Exception exception) {
				Intent intent = new Intent("didFormUpdated");
				intent.putExtra("error", exception);

				LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);

				return;
			}
		}

		// The wakelock taken here is released in both OnResult and OnError, so every outcome of
		// updateForms must reach one of them.
		Components.startThread(() -> {
			Components.sharedProject().getWakelockManager().lock();

			// Read once, so the timestamp key in OnResult refers to the project that was active
			// when the update began, even if the user switches projects meanwhile.
			final Project project = Components.sharedProject().getUserManager().getActiveProject();

			updateForms(firstlyReset, firstlyClear.booleanValue(), new CommandSender.Result() {
				@Override
				public void OnResult(Object key) {
					Components.sharedProject().getWakelockManager().unlock();

					// Per-project key: project_id 12 gives "forms_project_id12", which stores the
					// time of the last successful refresh.
					String prefKey = String.format(Locale.getDefault(), "forms_project_id%d",
							project.getIntValue("project_id"));
					Components.sharedProject().getPreferences().putDate(prefKey, new Date());
					// Carries no "error" extra, which is how listeners tell this success broadcast
					// apart from the failure broadcasts.
					Intent intent = new Intent("didFormUpdated");
					LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);

					Components.sharedProject().getFilterManager().setFormLoaded();

					if (callback != null) {
						// The caller's callback runs only on success and is posted to the main
						// thread. Failures reach listeners only through the broadcast.
						runInMain(callback);
					}
				}

				@Override
				public void OnError(Exception e) {
					// On failure no timestamp is stored and setFormLoaded is not called, so the
					// filter manager is not told the forms are loaded.
					Components.sharedProject().getWakelockManager().unlock();

					Intent intent = new Intent("didFormUpdated");
					intent.putExtra("error", e);

					LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
				}
			});
		});
	}

	/**
	 * Wraps the single form id in a one-element list and pairs it with page number 1 before
	 * calling the list-based inherited update.
	 */
	public void updateValuesForFormInBackground(boolean firstlyReset, int formId, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> {
			ArrayList<Integer> formIds = new ArrayList<>();
			formIds.add(formId);

			ArrayList<Integer> page_numbers = new ArrayList<>();
			page_numbers.add(1);

			updateValuesForForm(firstlyReset, formIds, page_numbers, callback);
		});
	}

	/**
	 * Like the other wrappers below, it clears m_exception on the calling thread, then runs the
	 * inherited operation on a thread from Components.startThread. The callback is passed through
	 * unchanged.
	 */
	public void updateStructureInBackground(CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> updateStructure(callback));
	}

	public void updateUsersInBackground(Vector<Integer> formIds, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> updateUsers(formIds, callback));
	}

	public void deleteFormsBackground(int project_id, int period_id, Vector<Integer> formIds, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> deleteForms(project_id, period_id, formIds, callback));
	}

	public void assignUserInBackground(int fieldId, Vector<Integer> formIds, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> assignUser(fieldId, formIds, callback));
	}

	public void saveFieldValueInBackground(int project_id, Vector<Integer> formIds, String fieldName, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> saveFieldValue(project_id, formIds, fieldName, callback));
	}

	public void duplicateFormsBackground(Vector<Integer> formIds, int yearMonth, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> duplicateForms(formIds, yearMonth, callback));
	}

	/**
	 * Asks the preferences whether data stored under "updateFieldList_<project_id>" is current,
	 * with firstlyReset passed through. The check is evaluated once for the log line and again for
	 * the return value.
	 */
	public Boolean hasFieldList (boolean firstlyReset, Project project) {
		String key = String.format(Locale.getDefault(),
				"updateFieldList_%d", project.getIntValue("project_id"));
		Log.d("myLogs", "hasFieldList_" + key);
		Log.d("myLogs", "hasFieldList_" + Components.sharedProject().getPreferences().hasActualDataForKey(firstlyReset, key));
		return Components.sharedProject().getPreferences().hasActualDataForKey(firstlyReset, key);
	}

	/**
	 * Uses the active project's current_period_id and passes null as the first argument. The
	 * active project must exist, because it is dereferenced.
	 */
	public void updateProjectFields(CommandSender.Result callback) {
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		int periodId = project.getIntValue("current_period_id");
		updateProjectFormFields(null, project, periodId, callback);
	}

	/**
	 * Writes the status in two independent places: StatusId on the ProjectForm row, if one is
	 * found, and ValueInt of the form's 'Status_Id' value row. A missing record on either side is
	 * skipped, and only the first matching value row is changed.
	 */
	public void setStatus(int projectId, int periodId, int formId, int statusId) {
		Log.d("myLogs", "setStatus");
		ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, formId);
		if (projectForm != null) {
			projectForm.setIntValue("StatusId", statusId);
			projectForm.save();
		}

		String selection = String.format(Locale.US,
				"project_id=%d and FormId=%d and Field='Status_Id'",
				projectId, formId);
		Vector<DBBase> statusItems =
				Components.sharedProject().getDatabase().find("ProjectFormValue", selection, null);
		if (!statusItems.isEmpty()) {
			ProjectFormValue projectFormValue = (ProjectFormValue)statusItems.get(0);
			projectFormValue.setIntValue("ValueInt", statusId);
			projectFormValue.save();
		}
	}

	/**
	 * For every table field (FieldTypeId 9) of the project and period, ensures a
	 * ProjectFormTableInfo row exists with empty FilterValues. Existing rows are left untouched,
	 * so repeated calls add no duplicates. The existence check matches on project and field only,
	 * not on period.
	 */
	public void prepareForm(int projectId, int periodId) {
		String sql = String.format(Locale.US,
				"select FieldId from ProjectFormStructure where project_id=%d and FieldTypeId=%d and period_id=%d",
				projectId, 9, periodId);
		Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
		if (cursor.moveToFirst()) {
			do {
				int fieldId = cursor.getInt(0);

				Vector<DBBase> objects = Components.sharedProject().getDatabase().find("ProjectFormTableInfo",
						String.format(Locale.US,
								"project_id=%d and field_id=%d", projectId, fieldId), null);
				if (objects.isEmpty()) {
					ProjectFormTableInfo item = (ProjectFormTableInfo) Components.sharedProject()
							.getDatabase().addItem("ProjectFormTableInfo");
					item.setIntValue("field_id", fieldId);
					item.setIntValue("project_id", projectId);
					item.setStringValue("FilterValues", "");
					item.save();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Writes the current date into every FieldParam 1 field of types 6 and 7 and into DateCreated.
	 * It then starts filling empty table rows for forms with StatusId 1 and starts audio recording
	 * for the form.
	 */
	public void firstOpenForm(Activity activity, int projectId, int periodId, int formId) {
		Log.d("myLogs", "firstOpenForm");
		Vector<DBBase> coordinatorIds = Components.sharedProject().getDatabase().find("ProjectFormStructure",
				String.format(Locale.US,
						"project_id=%d and FieldTypeId=%d and FieldParam=1 and period_id=%d",
						projectId, 6, periodId), null);
		for (int coordinatorInd = 0; coordinatorInd < coordinatorIds.size(); coordinatorInd++) {
			ProjectFormStructure projectFormStructure = (ProjectFormStructure) coordinatorIds.get(coordinatorInd);
			int fieldId = projectFormStructure.getIntValue("FieldId");
			FormControlHelper.putValue(projectId, periodId, formId, fieldId, 0, 0, 0, new Date());
		}
		Vector<DBBase> dateIds = Components.sharedProject().getDatabase().find("ProjectFormStructure",
				String.format(Locale.US,
						"project_id=%d and FieldTypeId=%d and FieldParam=1 and period_id=%d",
						projectId, 7, periodId), null);
		for (int coordinatorInd = 0; coordinatorInd < dateIds.size(); coordinatorInd++) {
			ProjectFormStructure projectFormStructure = (ProjectFormStructure) dateIds.get(coordinatorInd);
			int fieldId = projectFormStructure.getIntValue("FieldId");
			FormControlHelper.putValue(projectId, periodId, formId, fieldId, 0, 0, 0, new Date());
		}
		setDateCreated(projectId, periodId, formId);

		ProjectForm projectForm = Components.sharedProject().getDatabaseHelper()
				.findFormByFormId(projectId, periodId, formId);
		if (projectForm != null && projectForm.getIntValue("StatusId") == 1) {
			// The bulk insert runs on its own thread, so the caller does not wait for it and audio
			// recording starts alongside it. Exceptions thrown from it are only logged.
			new Thread(() -> {
				try {
					insertEmptyDataForTablesNew(projectId, periodId, formId);
				} catch (Exception exception) {
					Log.e(TAG, exception.getMessage(), exception);
				}
			}).start();
		}
		Components.sharedProject().getAudioRecordManager().startRecord(activity, projectId, periodId,
				formId);
	}


	/**
	 * Looks up the FieldId of the DateCreated structure field. If no such row exists, fieldId
	 * stays 0 and the date is still written under field 0.
	 */
	void setDateCreated(int projectId, int periodId, int formId) {
		String sql = String.format(Locale.US,
				"select FieldId from ProjectFormStructure where project_id=%d and FieldName='DateCreated' and period_id=%d",
				projectId, periodId);
		Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
		int fieldId = 0;
		if (cursor.moveToFirst()) {
			fieldId = cursor.getInt(0);
			cursor.close();
		}
		Log.d("myLogs", "setDateCreated_" + projectId + "_" + periodId + "_" + formId + "_" + fieldId);
		FormControlHelper.putValue(projectId, periodId, formId, fieldId, 0, 0, 0, new Date());
	}

	/**
	 * Returns the raw ValueDate text of the first DateCreated value for the form, or "" when there
	 * is none. The lookup does not filter by period.
	 */
	public String getDateCreated(int projectId, int formId) {

		String sql = String.format(Locale.US, "select ValueDate\n" +
				"from ProjectFormValue\n" +
				"where project_id=%d and FormId=%d and Field='DateCreated'\n", projectId, formId);
		Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
		String dateCreated = "";
		if (cursor.moveToFirst()) {
			dateCreated = cursor.getString(0);
			cursor.close();
		}

		return dateCreated;
	}

	/**
	 * When the period has no DateUpdated structure field, it inserts a placeholder structure row
	 * with FieldId -1 and writes the date under -1. Later calls find that row and reuse -1, so the
	 * placeholder is created only once per project and period.
	 */
	void setDateUpdated(int projectId, int periodId, int formId) {
		int fieldId;
		String sql = String.format(Locale.US,
				"select FieldId from ProjectFormStructure where project_id=%d and FieldName='DateUpdated' and period_id=%d",
				projectId, periodId);
		Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
		if (cursor.moveToFirst()) {
			fieldId = cursor.getInt(0);
		} else {
			fieldId = -1;
			ProjectFormStructure projectFormStructure = (ProjectFormStructure) Components.sharedProject().getDatabase().addItem("ProjectFormStructure");
			projectFormStructure.setIntValue("project_id", projectId);
			projectFormStructure.setIntValue("period_id", periodId);
			projectFormStructure.setStringValue("FieldName", "DateUpdated");
			projectFormStructure.setIntValue("FieldId", -1);
			projectFormStructure.save();
		}
		cursor.close();
		FormControlHelper.putValue(projectId, periodId, formId, fieldId, 0, 0, 0, new Date());
	}

	/**
	 * Reads the active project's roleId and the form's StatusId, which is 0 when the form is
	 * missing. Only status 1, or role 6 with status 9, writes the FieldParam 2 date fields of type
	 * 7 and ends the audio recording. For example, role 3 with status 9 gets only the DateUpdated
	 * write at the end, which every call performs.
	 */
	public void firstSaveForm(int projectId, int periodId, int formId) {
		Log.d("myLogs", "firstSaveForm");
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		int roleId = project.getIntValue("roleId");
		int statusId = 0;
		ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, formId);
		if (projectForm != null) {
			statusId = projectForm.getIntValue("StatusId");
		}
		if ((roleId == 6 && statusId == 9)
				|| statusId == 1) {
			Vector<DBBase> dateUpdatedIds = Components.sharedProject().getDatabase().find("ProjectFormStructure",
					String.format(Locale.US,
							"project_id=%d and FieldTypeId=%d and FieldParam=2 and period_id=%d",
							projectId, 7, periodId), null);
			for (int dateInd = 0; dateInd < dateUpdatedIds.size(); dateInd++) {
				ProjectFormStructure projectFormStructure = (ProjectFormStructure) dateUpdatedIds.get(dateInd);
				int fieldId = projectFormStructure.getIntValue("FieldId");
				FormControlHelper.putValue(projectId, periodId, formId, fieldId, 0, 0, 0, new Date());
			}
			Components.sharedProject().getAudioRecordManager().endRecord(projectId, periodId, formId);
		}
		setDateUpdated(projectId, periodId, formId);
	}

	/**
	 * Runs the four-argument overload on a background thread. A failure is logged and kept in
	 * m_exception, and postAction(callback) is reached in both cases.
	 */
	public void setFileTitle(int projectId, int periodId, int formId, String filename, CommandSender.Result callback) {
		m_exception = null;

		Components.startThread(() -> {
			try {
				setFileTitle(projectId, periodId, formId, filename);
			} catch (Exception e) {

				Log.e(TAG, e.getMessage(), e);
				AppLog.writeErrorToLog(e);

				m_exception = e;
			}

			postAction(callback);
		});
	}

	/**
	 * Uses the "noShowAll" preference to set the open flag: false sets open=0 and true sets
	 * open=1. Table rows are updated for this form only, while activity and link-field rows are
	 * updated for the whole project. The form's open time is recorded first, and any exception is
	 * only logged.
	 */
	public void preparyOpenForm(int projectId, int formId) {

		try {
			Boolean noShowEmptyDataRows = Components.sharedProject().getPreferences().getBoolean("noShowAll");
			PreferencesData.updateOpenFormTimeInfo(projectId, formId);
			if (!noShowEmptyDataRows) {
				String query = String.format(Locale.US, "update ProjectFormTableRow set open=0 where project_id=%d and form_id=%d", projectId, formId);
				Components.sharedProject().getDatabase().executeSQL(query);
				query = String.format(Locale.US, "update ProjectFormTableFieldActivity set open=0 where project_id=%d ", projectId);
				Components.sharedProject().getDatabase().executeSQL(query);
				query = String.format(Locale.US, "update ProjectFormTableLinkField set open=0 where project_id=%d ", projectId);
				Components.sharedProject().getDatabase().executeSQL(query);
			} else {
				String query = String.format(Locale.US, "update ProjectFormTableRow set open=1 where project_id=%d and form_id=%d", projectId, formId);
				Components.sharedProject().getDatabase().executeSQL(query);
				query = String.format(Locale.US, "update ProjectFormTableFieldActivity set open=1 where project_id=%d ", projectId);
				Components.sharedProject().getDatabase().executeSQL(query);
				query = String.format(Locale.US, "update ProjectFormTableLinkField set open=1 where project_id=%d ", projectId);
				Components.sharedProject().getDatabase().executeSQL(query);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends the status to the server only when the stored "naimixData" JSON is non-empty and
	 * parses, and an active server and project both exist. Otherwise nothing happens. The request
	 * runs on a new single-thread executor, and its result is only logged.
	 */
	public void updateFormStatusInNaimixMode(int formId, int statusId) {
		String naimixDataJson = Components.sharedProject().getPreferences().getString("naimixData");
		Models.NaimixData naimixData = null;
		if (!naimixDataJson.isEmpty()) {
			naimixData = new Gson().fromJson(naimixDataJson, Models.NaimixData.class);
		}
		Server server = Components.sharedProject().getUserManager().getActiveServer();
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		if (server != null && project != null && naimixData != null) {
			Executors.newSingleThreadExecutor().execute(() -> Components.sharedProject().getServerManager().updateFormStatus(server.getIntValue("server_id"),
					project.getIntValue("project_id"), formId, statusId, new CommandSender.Result() {
						@Override
						public void OnResult(Object o) {
							Log.d("myLogs", "ОБНОВИЛИ_СТАТУС_АНКЕТЫ");
						}

						@Override
						public void OnError(Exception e) {
							Log.d("myLogs", "ОШИБКА_при_обновлении");
							Log.e(TAG, e.getMessage(), e);
						}
					}));
		}
	}

	/**
	 * Returns one Bundle per editable field (ReadOnlyField=0) of the active project's current
	 * period whose ShownInTarget is 1 or null. Bundles hold "name" from AlternativeName,
	 * "fieldName" and "FieldTypeId".
	 */
	public ArrayList<Bundle> getFillValues() {
		ArrayList<Bundle> fields = new ArrayList<>();
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		int periodId = project.getIntValue("current_period_id");
		int projectId = project.getIntValue("project_id");
		// Appended to the WHERE clause so the five role-id fields never appear in the list.
		String additional = " and FieldName != 'Coordinator_Id' and FieldName != 'Merchandiser_Id' and FieldName != 'Supervisor_Id'"
				+ " and FieldName != 'QualityControler_Id' and FieldName != 'ClientManager_Id'";
		Vector<DBBase> items = Components.sharedProject().getDatabase()
				.find("ProjectFormStructure",
						String.format(Locale.US,
						"project_id=%d and period_id=%d and (ShownInTarget=1 or ShownInTarget is null) and ReadOnlyField=0 %s",
								projectId, periodId, additional), null);
		for (int itemInd = 0; itemInd < items.size(); itemInd++) {
			ProjectFormStructure projectFormStructure = (ProjectFormStructure)items.get(itemInd);
			Bundle bundle = new Bundle();
			bundle.putString("name", projectFormStructure.getStringValue("AlternativeName"));
			bundle.putString("fieldName", projectFormStructure.getStringValue("FieldName"));
			bundle.putInt("FieldTypeId", projectFormStructure.getIntValue("FieldTypeId"));
			fields.add(bundle);
		}
		return fields;
	}

	/**
	 * Inside one transaction, finds for each table field (FieldTypeId 9) the (base item, column)
	 * pairs that have no ProjectFormTableValue yet for this form. It inserts them in a single
	 * multi-row INSERT per table.
	 */
	public void insertEmptyDataForTablesNew(int projectId, int periodId, int formId) throws Exception {
		Log.d("myLogs", "insertEmptyDataForTablesNew");
		long t = System.currentTimeMillis();
		SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
		db.beginTransaction();
		try {
			Vector<DBBase> parentTables = Components.sharedProject().getDatabase().find("ProjectFormStructure",
					String.format(Locale.US,
							"project_id=%d and FieldTypeId=%d and period_id=%d",
							projectId, 9, periodId), null);
			for (int indTable = 0; indTable < parentTables.size(); indTable++) {
				ProjectFormStructure tableStruct = (ProjectFormStructure) parentTables.get(indTable);
				int parentId = tableStruct.getIntValue("FieldId");
				Log.d("myLogs", "parent_field_id_" + parentId);
				// Stays empty when neither HasLinks nor HasActivities is 1, and that table is then
				// skipped.
				String queryTable = "";
				if (tableStruct.getIntValue("HasLinks") == 1) {
					// Only link rows whose value matches the form's own value of the field named
					// by LinksFieldName are joined. The match is case-insensitive, against the
					// lowered column or the lowered raw value. The rows produced therefore depend
					// on what the form currently holds, and formId is used twice.
					queryTable = String.format(Locale.US, "select f.project_id, f.period_id, f.FieldTypeId, f.FieldId, f.HasActivities, f.HasLinks, f.LinksFieldName, \n" +
							"a.baseitem_id, t.fieldId, pfs.page_number, pfs.FieldTypeId, pfts.FieldName, pfts.FieldTypeId, \n" +
							"pfts.display_id, tv.id\n" +
							"from Temp_ProjectFormStructure f \n" +
							"inner join ProjectFormTableLinkField a on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id \n" +
							"inner join ProjectFormValue v on v.project_id=a.project_id and lower(v.Field)=lower(f.LinksFieldName) and (v.ValueStringLower=a.valueLower or lower(v.ValueString)=lower(a.value)) and v.FormId=%d  \n" +
							"inner join Temp_ProjectFormTableStructure t on f.project_id=t.project_id and f.FieldId=t.parent_id\n" +
							"left join ProjectFormStructure pfs on f.project_id=pfs.project_id and t.fieldId=pfs.FieldId and f.period_id=pfs.period_id \n" +
							"left join ProjectFormTableStructure pfts on pfts.project_id=f.project_id and pfts.FieldId=t.fieldId and pfts.parent_id=f.FieldId and pfts.period_id=f.period_id\n" +
							"left join ProjectFormTableValue tv on tv.project_id=f.project_id and tv.formId=%d and tv.parent_id=f.FieldId \n" +
							"	and tv.baseitem_id=a.baseitem_id and tv.fieldId=t.fieldId\n" +
							"where f.FieldId=%d and tv.id is null", formId, formId, parentId);
				}
				// The activity query replaces the link query when both flags are set
				if (tableStruct.getIntValue("HasActivities") == 1) {
					// Joins every activity row of the table field, regardless of the form's
					// values. formId is used only in the existence check.
					queryTable = String.format(Locale.US, "select f.project_id, f.period_id, f.FieldTypeId, f.FieldId, f.HasActivities, f.HasLinks, f.LinksFieldName, \n" +
							"a.baseitem_id, t.fieldId, pfs.page_number, pfs.FieldTypeId, pfts.FieldName, pfts.FieldTypeId, \n" +
							"pfts.display_id, tv.id\n" +
							"from Temp_ProjectFormStructure f \n" +
							"inner join ProjectFormTableFieldActivity a on f.project_id=a.project_id and f.period_id=a.period_id and f.FieldId=a.field_id \n" +
							"inner join Temp_ProjectFormTableStructure t on f.project_id=t.project_id and f.FieldId=t.parent_id\n" +
							"left join ProjectFormStructure pfs on f.project_id=pfs.project_id and t.fieldId=pfs.FieldId and f.period_id=pfs.period_id \n" +
							"left join ProjectFormTableStructure pfts on pfts.project_id=f.project_id and pfts.FieldId=t.fieldId and pfts.parent_id=f.FieldId and pfts.period_id=f.period_id\n" +
							"left join ProjectFormTableValue tv on tv.project_id=f.project_id and tv.formId=%d and tv.parent_id=f.FieldId \n" +
							"	and tv.baseitem_id=a.baseitem_id and tv.fieldId=t.fieldId\n" +
							"where f.FieldId=%d and tv.id is null", formId, parentId);
				}
				Cursor cursor = null;
				if (!queryTable.isEmpty()) {
					cursor = Components.sharedProject().getDatabase().getCursor(queryTable);
				}
				if (cursor != null && cursor.moveToFirst()) {

					StringBuilder query = new StringBuilder();
					do {
						// Column 8 (t.fieldId) is written into FieldId, and column 10
						// (pfs.FieldTypeId) into FieldOrder. The RowId column always receives 0.
						int baseItemId = cursor.getInt(7);
						int rowId = cursor.getInt(8);
						int pageNumber = cursor.getInt(9);
						int fieldOrder = cursor.getInt(10);
						String field = cursor.getString(11);
						int fieldTypeId = cursor.getInt(12);
						int displayId = cursor.getInt(13);
						Integer typeNumber = null;
						// Column type 5 gets ValueInt 2. Otherwise typeNumber stays null, which
						// concatenates as the text null and reaches SQL as NULL.
						if (fieldTypeId == 5) {
							typeNumber = 2;
						}
						// Single quotes in the name are doubled for the SQL literal, so O'Neil
						// becomes 'O''Neil'. For example, project 12, form 5, column 7, parent 3,
						// base item 40, page 2, order 4, field Price, type 5 and display 1 give
						// (12,5,7,0,1,1,3,0,40,2,4,'Price',5,1,2,null,null,null),
						query.append("(").append(projectId + "," + formId + "," + rowId + "," + 0 + "," +
								1 + "," + 1 + "," + parentId + ","
								+ 0 + "," + baseItemId + "," + pageNumber + "," + fieldOrder + ","
								+ "'" + (field != null ? field.replace("'", "''") : null) + "'" + "," + fieldTypeId + "," + displayId + "," + typeNumber
								+ "," + null + "," + null + "," + null);
						query.append("),");
						// On the last row, the trailing comma is trimmed and the whole batch runs
						// as one statement.
						if (!cursor.moveToNext()) {
							if (query.length() > 0) {
								String insertQuery = String.format(Locale.getDefault(),
										"Insert \n" +
												"into ProjectFormTableValue\n" +
												"(project_id,FormId,FieldId,is_empty,dirty,is_new," +
												"parent_id,RowId,BaseItem_Id,page_number,FieldOrder,Field,FieldTypeId,display_id,ValueInt,ValueString,ValueFloat,ValueDate)" +
												"\nValues %s",
										new StringBuilder(query.substring(0, query.length() - 1)));

								Components.sharedProject().getDatabase().executeSQL(insertQuery);
							}
							break;
						}
					}while (true);
						cursor.close();
					}
				}
			// Reached only if no exception was thrown, so the inserts are committed only when
			// every table succeeded.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// A caught failure is written to the app log and is not rethrown. endTransaction then
			// rolls back every table's inserts.
			AppLog.writeToLog("TAG", e.getMessage());
		} finally {
			db.endTransaction();
		}
		long finalT = System.currentTimeMillis();
		Log.d("myLogs", "insertEmptyDataForTables_" + (finalT - t) + "ms");
	}
}
