/*
 * Lets the user filter tasks by a task role and then by a subordinate within that role, storing
 * both choices in PreferencesData and showing a "found tasks" count after each change. onCreate
 * builds the role chooser before the subordinate chooser, because the role step can clear the
 * stored user choice when the saved role is no longer in the project. Both selections live in
 * fields where -1 means no role or all users. Every role change clears the user choice. The count
 * is fetched by a background update whose result is posted back to the UI thread.
 */
package com.teltaren.client.ui.activities.project.task;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectUser;
import com.teltaren.client.main.db.coredata.TaskRole;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.components.PreferencesData;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTaskSubordinatesFilterActivity extends BaseActivity {
    private Button subordinateButton;
    private Button roleListButton;
    private TextView foundTasksTextView;
    private ViewFlipper countViewFlipper;
    /**
     * Stays -1 when there is no active project or the project has no roles, so the subordinate
     * list then queries RoleId=-1.
     */
    private int selectedRoleId = -1;
    /**
     * -1 matches the "all" entry added at the top of the subordinate list.
     */
    private int selectedUserId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("myLogs", "ProjectTaskSubordinatesFilterActivity_onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_task_subordinates_filter_new);
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        subordinateButton = findViewById(R.id.subordinateButton);
        roleListButton = findViewById(R.id.roleListButton);
        foundTasksTextView = findViewById(R.id.foundTasksTextView);

        // Without an active project the role button gets no click listener and keeps its layout
        // text.
        if (project != null) {
            handleRole(project);
        }
        // Runs after handleRole so it reads the user id preference after any reset made by the
        // role fallback.
        handleSubordinate();
        updateTaskCount();
    }

    void handleRole(Project project) {
        int projectId = project.getIntValue("project_id");

        ListEnumPopupDialog dialog = new ListEnumPopupDialog();
        // One dialog instance is filled here and reused on every click, so the role entries are
        // fixed when the activity is created.
        Vector<DBBase> roles = Components.sharedProject().getDatabase().find("TaskRole", String.format(Locale.US, "project_id=%d", projectId), null);

        // An empty role list also leaves the role button without a listener.
        if (roles.isEmpty()) {
            return;
        }

        selectedRoleId = PreferencesData.getFilterTaskUserRole();
        boolean roleFound = false;
        // Every role is added to the dialog, but only the first role whose id matches the stored
        // id sets the button text.
        for (int i = 0; i < roles.size(); i++) {
            TaskRole role = (TaskRole) roles.get(i);
            int id = role.getIntValue("RoleId");
            String name = role.getStringValue("RoleName");
            if (!roleFound && id == selectedRoleId) {
                roleListButton.setText(name);
                roleFound = true;
            }
            dialog.addStringValue(id, name);
        }

        // Example: stored role 7 with project roles 3 and 5 selects role 3, saves it, resets the
        // user filter and requests a new count.
        if (!roleFound) {
            if (!roles.isEmpty()) {
                TaskRole role = (TaskRole) roles.get(0);
                int id = role.getIntValue("RoleId");
                String name = role.getStringValue("RoleName");
                selectedRoleId = id;
                PreferencesData.setFilterTaskUserRole(id);
                resetSubordinateFilter();
                updateTaskCount();
                roleListButton.setText(name);
            }
        }

        roleListButton.setOnClickListener(v -> openDialog(() -> {
            dialog.setType(3);
            dialog.setOwnerView(roleListButton, findViewById(R.id.topLayout));
            dialog.setDelegate((requestCode, data) -> {
                // Null data means the dialog closed without a choice, so the selection and
                // preferences stay unchanged.
                if (data != null) {
                    roleListButton.setText(data.getString("name"));
                    selectedRoleId = data.getInt("id");
                    PreferencesData.setFilterTaskUserRole(selectedRoleId);
                    resetSubordinateFilter();
                    updateTaskCount();
                }
            });
            dialog.show(getSupportFragmentManager(), "roles_dialog");
        }));
    }

    /**
     * Sets the button text, the field and the preference back to "all" together so the three never
     * disagree.
     */
    private void resetSubordinateFilter() {
        subordinateButton.setText(getString(R.string.all));
        selectedUserId = -1;
        PreferencesData.setFilterTaskUserId(selectedUserId);
    }

    void handleSubordinate() {
        selectedUserId = PreferencesData.getFilterTaskUserId();
        // When no ProjectUser row matches the stored id, the else branch falls back to "all" and
        // writes -1 back.
        Vector<DBBase> projectUserVector = Components.sharedProject().getDatabase().find("ProjectUser", String.format(Locale.US, "UserIntId=%d", selectedUserId), null);

        if ((projectUserVector != null) && !projectUserVector.isEmpty()) {
            ProjectUser projectUser = (ProjectUser) projectUserVector.get(0);
            String userName = projectUser.getStringValue("FullName");
            subordinateButton.setText(userName);
        } else {
            resetSubordinateFilter();
        }

        subordinateButton.setOnClickListener(v -> openDialog(() -> {
            // Users are queried again on each click with the current selectedRoleId, so the list
            // follows the latest role choice and is sorted by name without regard to case.
            Vector<DBBase> foundUsers = Components.sharedProject().getDatabase().find("ProjectUser",
                    String.format(Locale.US, "RoleId=%d order by lower(FullName)", selectedRoleId), null);
            ListEnumPopupDialog dialog = new ListEnumPopupDialog();
            //add the "all" entry
            dialog.addStringValue(-1, getString(R.string.all));

            for (int i = 0; i < foundUsers.size(); i++) {
                ProjectUser user = (ProjectUser) foundUsers.get(i);
                int id = user.getIntValue("UserIntId");
                String name = user.getStringValue("FullName");
                dialog.addStringValue(id, name);
            }
            dialog.setType(3);
            dialog.setOwnerView(subordinateButton, findViewById(R.id.topLayout));
            dialog.setDelegate((requestCode, data) -> {
                if (data != null) {
                    subordinateButton.setText(data.getString("name"));

                    selectedUserId = data.getInt("id");
                    PreferencesData.setFilterTaskUserId(selectedUserId);
                    updateTaskCount();
                }
            });
            dialog.show(getSupportFragmentManager(), "list_dialog");
        }));
    }

    private void updateTaskCount() {
        // The count shown is the length of the "Array" field in the JSON result.
        Components.sharedProject().getTaskManager().updateSubTasksInBackground(new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                // The views are updated through runOnUiThread because the callback is not assumed
                // to run on the UI thread.
                runOnUiThread(() -> {
                    try {
                        if (data != null) {
                            JSONObject jsonObject = (JSONObject) data;
                            JSONArray array = jsonObject.getJSONArray("Array");
                            if (foundTasksTextView != null) {
                                // Example: a result whose Array holds 4 entries shows the found
                                // string formatted with 4.
                                foundTasksTextView.setText(getString(R.string.found, array.length()));
                            }
                        } else {
                            // Null data and malformed JSON both show a count of 0 instead of
                            // leaving the old number.
                            taskCountError();
                        }
                    } catch (JSONException e) {
                        taskCountError();
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void OnError(Exception e) {
                // An error also shows 0, and taskCountError posts that change to the UI thread
                // itself.
                taskCountError();
            }
        });
    }

    private void taskCountError() {
        runOnUiThread(() -> {
            if (foundTasksTextView != null) {
                foundTasksTextView.setText(getString(R.string.found, 0));
            }
            if (countViewFlipper != null) {
                countViewFlipper.setDisplayedChild(0);
            }
        });
    }
}
