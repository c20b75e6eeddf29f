/*
 * Turns a push-message payload into the screen or web page it points to, then closes itself. The
 * JSON string arrives in the launch intent's extras, and its TypeId field selects a branch in
 * onCreate. Most branches either open an activity for a locally stored task or form, or build a
 * browser URL from the active server and session token. When the task or form isn't stored locally
 * yet, the branch starts a background refresh and returns early; its callback then opens the
 * target and finishes this activity.
 */
package com.teltaren.client.ui.activities.push;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.project.task.TaskActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushProcessActivity extends BaseActivity {
	public static final String TAG = "PushProcessActivity";

	/**
	 * Extras key under which the launcher of this activity must put the raw push JSON string.
	 */
	public static final String PUSH_MESSAGE_BUNDLE_KEY = "PUSH_MESSAGE_BUNDLE_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_process);

		// Without extras nothing is parsed or started, and finish is never called, so the activity
		// stays on its layout.
		Bundle b = getIntent().getExtras();

		if (b != null) {
			String msg = b.getString(PUSH_MESSAGE_BUNDLE_KEY);

			Intent intent = null;

			try {
				// A missing message becomes an empty string; org.json rejects that with a
				// JSONException, which the catch below logs. The activity then closes without
				// opening anything.
				JSONObject push_obj = new JSONObject(msg != null ? msg : "");

				// Any required key missing from the payload also throws into the same catch,
				// before an intent is built.
				switch (push_obj.getInt("TypeId")) {
					case 3:
					{
						int projectId = push_obj.getInt("ProjectId");
						final int taskId = push_obj.getInt("TaskId");
						final Integer formId;

						if (push_obj.has("FormId"))
							formId = push_obj.getInt("FormId");
						else
							formId = null;

						// The project is activated before the local lookup, and before the
						// refresh, so both act on the project named in the push.
						Components.sharedProject().getUserManager().setActiveProjectId(projectId);

						if (Components.sharedProject().getDatabaseHelper().findTaskByTaskId(projectId, taskId) != null) {
							intent = new Intent(PushProcessActivity.this, TaskActivity.class);

							intent.putExtra("task_id", taskId);

							if (formId != null)
								intent.putExtra("form_id", formId);

							// The break leaves the switch to the shared startActivity and finish
							// at the end.
							break;
						}

						// The task is not stored locally yet: refresh tasks first, then open it
						Components.sharedProject().getTaskManager().updateTasksInBackground(new CommandSender.Result() {
							public void OnResult(Object param) {
								Intent intent = new Intent(PushProcessActivity.this, TaskActivity.class);

								intent.putExtra("task_id", taskId);

								if (formId != null)
									intent.putExtra("form_id", formId);

								startActivity(intent);
								finish();
							}

							// On failure the alert's button callback closes this activity, so the
							// user is not left on a blank screen.
							public void OnError(Exception e) {
								String message = e.getLocalizedMessage();

								showAlert(
										getString(R.string.error),
										message,
										"OK",
										null,
										which -> finish()
								);
							}

						});

						// Returning skips the final finish, which keeps this activity alive until
						// one of the callbacks runs.
						return;
					}

					case 1:
					case 2:
					case 7:
					{
						int ProjectId = push_obj.getInt("ProjectId");
						final int FormId = push_obj.getInt("FormId");
						int PeriodId = push_obj.getInt("PeriodId");

						Components.sharedProject().getUserManager().setActiveProjectId(ProjectId);
						Project project = Components.sharedProject().getUserManager().getActiveProject();

						// The push's period is saved as the project's current period before the
						// form lookup and the project update use it.
						project.setIntValue("current_period_id", PeriodId);

						project.save();

						// The form is looked up by project, period and form id together; a match
						// opens it at its first page.
						if (Components.sharedProject().getDatabaseHelper().findFormByFormId(ProjectId, PeriodId, FormId) != null) {
							intent = new Intent(PushProcessActivity.this, FormActivity.class);
							intent.putExtra("form_id", FormId);
							intent.putExtra("page", 0);
							break;
						}

						showDataReceivingDialog(getString(R.string.loading_data), getString(R.string.update_project));

						// The form is not stored locally yet: update the project first, then open it
						Components.sharedProject().getProjectManager().updateProjectInBackground(project, true, new CommandSender.Result() {
							public void OnResult(Object param) {
								hideDialog();

								Intent intent = new Intent(PushProcessActivity.this, FormActivity.class);
								intent.putExtra("form_id", FormId);
								intent.putExtra("page", 0);

								startActivity(intent);
								finish();
							}

							// Unlike the task branch, the error path only shows an alert and does
							// not call finish, so the activity stays open behind it.
							public void OnError(Exception e) {
								hideDialog();

								Log.e(TAG, e.getMessage(), e);
								showAlert(getString(R.string.error), e.getMessage());

								AppLog.writeErrorToLog(e);
							}
						});
						return;
					}

					case 5:
					case 6:
					{
						// Types 5 and 6 open the server's help page in a browser, passing the
						// request id and the user's session token as query parameters.
						String RequestId = push_obj.getString("RequestId");
						intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(
										String.format(
												"https://%s/help/helpdesc.aspx?req=%s&token=%s",
												Components.sharedProject().getUserManager().getActiveServer().getStringValue("url"),
												RequestId,
												Components.sharedProject().getUserManager().token()
										)
								)
						);
						break;
					}

					case 8:
					{
						int ProjectId = push_obj.getInt("ProjectId");

						Components.sharedProject().getUserManager().setActiveProjectId(ProjectId);
						Project project_for_wd = Components.sharedProject().getUserManager().getActiveProject();

						// A roleId of 6 opens the in-app forms list; any other role gets the
						// project's work-day page on the server.
						if (project_for_wd.getIntValue("roleId") == 6) {
							intent = new Intent(PushProcessActivity.this, ProjectFormsActivity.class);
							break;
						}

						intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(
										String.format(
												"https://%s/Projects/WorkDay.aspx?p=%s&token=%s",
												Components.sharedProject().getUserManager().getActiveServer().getStringValue("url"),
												ProjectId,
												Components.sharedProject().getUserManager().token()
										)
								)
						);
						break;
					}

					default:
						// Unrecognised type ids fall back to the launcher screen.
						intent = new Intent(PushProcessActivity.this, LauncheActivity.class);
						break;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				AppLog.writeErrorToLog(TAG, e);
			}

			if (intent != null)
				startActivity(intent);

			finish();
		}
	}

}
