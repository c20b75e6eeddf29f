/*
 * Builds the filter bar of a project forms screen, where the period, status and photo buttons each
 * open a ListEnumPopupDialog and the choice is stored on the active Project record before the
 * matching label is refreshed. Each button click sets the shared m_openingDialog flag, and the
 * dialog's dismiss listener or delegate clears it, so a second tap cannot stack a second popup. A
 * period change for most roles clears forms and filters, saves the new period, sets the
 * needToUpdateForms preference and sends a local "didPeriodChange" broadcast. For role 6 it goes
 * through a confirmation alert, then a background save of the old period's forms, then a
 * background project update that rolls the period back on failure.
 */
package com.teltaren.client.ui.activities.project.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectPeriod;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.AddFilterFieldDialog;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsFilterActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Subclasses call the setup methods after their layout is inflated, because each one looks up
 * views such as periodButton, statusButton, photoButton and topLayout by id.
 */
public class ProjectFilterBaseActivity extends BaseActivity {

    private static final String TAG = ProjectFilterBaseActivity.class.getCanonicalName();

    /**
     * Holds the most recently created filter-criteria dialog; each call to showAddFilterCriteria
     * replaces it.
     */
    AddFilterFieldDialog m_addFilterFieldDialog = null;

    /**
     * Both uploadUnsavingForms and updateMerchandiserForms check this flag before starting, and
     * they reset it to false when a background step ends or fails.
     */
    Boolean m_isUpdatingForms = false;

    /**
     * Wires the period button and then fills the period label at once from the saved
     * current_period_id.
     */
    protected void setupPeriodDropdown() {
        findViewById(R.id.periodButton).setOnClickListener(view -> {
            if (!m_openingDialog) {
                m_openingDialog = true;
                showPeriodList();
            }
        });

        loadPeriod();
    }

    /**
     * The screen value is passed through to the status dialog's type, so different screens can
     * offer different status lists.
     */
    protected void setupStatusDropdown(int screen) {
        findViewById(R.id.statusButton).setOnClickListener(view -> {
            Log.d("myLogs", "OPEN_STATUS_FILTER");
            if (!m_openingDialog) {
                m_openingDialog = true;
                showStatusList(screen);
            }
        });

        udpateStatuses();
    }

    /**
     * Turns the project's selectedStatus string, a list of ids each followed by ';', into the
     * button label; an empty result falls back to the all-statuses label.
     */
    protected void udpateStatuses() {
        Button statusBtn = (Button) findViewById(R.id.statusButton);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        String statusString = "Все статусы";


        if (project != null) {
            String selectedStatusString = project.getStringValue("selectedStatus");
            int prId = project.getIntValue("project_id");
            int roleId = project.getIntValue("roleId");

            // A missing or empty selection yields an empty string here, which the last line
            // replaces with the all-statuses label.
            if (selectedStatusString == null || selectedStatusString.isEmpty())
                statusString = "";
            else if (selectedStatusString.equals("1;2;3;4;7;8;") ||
                    (roleId == 6 && selectedStatusString.equals("1;4;9;"))) {
                statusString = "Все статусы";
            } else {
                // For most roles the ids map to fixed labels, and unknown ids are skipped; e.g.
                // "1;3;" splits into "1" and "3", builds "Не заполнена, Проверена, ", and the
                // trailing ", " is cut off.
                if (roleId != 7 && !Constants.isClientManager(roleId)) {
                    String[] selectedStatusArray = selectedStatusString.split(";");
                    StringBuilder statusStringBuilder = new StringBuilder();
                    for (String selectedStatusId : selectedStatusArray) {
                        switch (selectedStatusId) {
                            case "1":
                                statusStringBuilder.append("Не заполнена, ");

                                break;
                            case "2":
                                statusStringBuilder.append("Заполнена, ");

                                break;
                            case "3":
                                statusStringBuilder.append("Проверена, ");

                                break;
                            case "4":
                                statusStringBuilder.append("На доработке, ");

                                break;
                            case "7":
                                statusStringBuilder.append("Принята, ");

                                break;
                            case "8":
                                statusStringBuilder.append("Отклонена, ");
                                break;
                            case "9":
                                statusStringBuilder.append("Не отправлена, ");
                                break;
                        }
                    }

                    // If no id matched, the builder holds at most nothing, so the label becomes
                    // empty and the fallback applies.
                    if (statusStringBuilder.toString().length() > 2) {
                        statusString = statusStringBuilder.substring(0, statusStringBuilder.toString().length() - 2);
                    } else {
                        statusString = "";
                    }

                } else {// client managers and role 7: names come from the database
                    // The ids become a comma list for the database lookup; e.g. "5;6;" turns into
                    // "5,6," and then the last separator is dropped to give "5,6".
                    selectedStatusString = selectedStatusString.replaceAll(";", ",");
                    selectedStatusString = selectedStatusString.substring(0, selectedStatusString.length() - 1);

                    statusString = Components.sharedProject().getDatabase().getSelectedStatusName(prId, selectedStatusString);
                }
            }
        }
        // Any empty result from the branches above, including a null project, shows the
        // all-statuses label.
        statusBtn.setText(!statusString.isEmpty() ? statusString : "Все статусы");
    }

    /**
     * Wires the photo button and sets its label from current_photo_filter, which is 0 when there
     * is no active project.
     */
    protected void setupPhotoDropdown() {
        TextView photoTextView = (TextView) findViewById(R.id.photoButton);

        photoTextView.setOnClickListener(view -> {
            if (!m_openingDialog) {
                m_openingDialog = true;
                showPhotoList();
            }
        });

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int photoFilterType = 0;
        if (project != null) {
            photoFilterType = project.getIntValue("current_photo_filter");
        }

        // Only values 0, 1 and 2 have labels (all forms, with photo, without photo); any other
        // value leaves the button text as the layout set it.
        if (photoFilterType == 0)
            photoTextView.setText("Все анкеты");
        else if (photoFilterType == 1)
            photoTextView.setText("С фото");
        else if (photoFilterType == 2)
            photoTextView.setText("Без фото");
    }

    /**
     * Returns early with no active project, leaving periodTextView unchanged.
     */
    void loadPeriod() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null)
            return;

        int currentPeriodId = project.getIntValue("current_period_id");
        DatabaseManager global_db = Components.sharedProject().getDatabase();
        // Locale.US keeps the %d id in ASCII digits so the SQL stays valid under any device
        // locale.
        String query = String.format(Locale.US, "select name from ProjectPeriod where period_id=%d", currentPeriodId);
        Cursor cursor = global_db.getCursor(query);
        String periodName = "";
        // An id with no matching ProjectPeriod row leaves the label empty.
        if (cursor.moveToFirst())
            periodName = cursor.getString(0);

        cursor.close();

        ((TextView) findViewById(R.id.periodTextView)).setText(periodName);
    }

    /**
     * Lists the project's periods newest first and applies the picked one, with a different path
     * for role 6.
     */
    void showPeriodList() {
        // The cast runs as soon as the method is entered, so this method is only usable when the
        // instance is a ProjectFormsFilterActivity, whose updateList is called after a choice.
        ProjectFormsFilterActivity activity = (ProjectFormsFilterActivity) this;

        openDialog(() -> {
            ArrayList<Bundle> items = new ArrayList<>();
            Project project = Components.sharedProject().getUserManager().getActiveProject();
            DatabaseManager global_db = Components.sharedProject().getDatabase();

            // This is only the WHERE clause body; global_db.find adds the table, and the order by
            // period_id DESC puts the newest period first.
            String query = String.format(Locale.US, "project_id=%d order by period_id DESC",
                    new Object[]{project.getIntValue("project_id")});

            Vector<DBBase> periods = global_db.find("ProjectPeriod", query, null);

            for (int i = 0; i < periods.size(); i++) {
                ProjectPeriod period = (ProjectPeriod) periods.get(i);
                Bundle bundle = new Bundle();
                // The first character of each period name is upper-cased for display; e.g. "march"
                // becomes "March".
                bundle.putString("name", period.getStringValue("name").substring(0, 1).toUpperCase() + period.getStringValue("name").substring(1));
                bundle.putInt("id", period.getIntValue("period_id"));
                items.add(bundle);
            }

            //show dialog
            ListEnumPopupDialog dialog = new ListEnumPopupDialog();

            // Dismissing without a choice must also clear the flag, or the period button would
            // stay locked.
            dialog.onDismissListener(() -> m_openingDialog = false);
            dialog.setType(0);
            dialog.setOwnerView(findViewById(R.id.periodLinearLayout), findViewById(R.id.topLayout));
            dialog.setItems(items);
            int currentPeriodId = project.getIntValue("current_period_id");

            DatabaseManager global_db2 = Components.sharedProject().getDatabase();
            String query2 = String.format(Locale.US, "select name from ProjectPeriod where period_id=%d", currentPeriodId);
            Cursor cursor = global_db2.getCursor(query2);
            String periodName = "";
            if (cursor.moveToFirst())
                periodName = cursor.getString(0);
            else
                periodName = "";
            cursor.close();
            // The dialog is given the current period's name, looked up again here by id, so it can
            // mark the active entry.
            dialog.setValue(periodName);
            dialog.setDelegate((dialog1, object) -> {
                Log.d("myLogs", "СМЕНА_ПЕРИОДА");
                m_openingDialog = false;

                if (object != null) {
                    int roleId = project.getIntValue("roleId");

                    Log.d("myLogs", "СМЕНА_ПЕРИОДА");

                    // Role 6 does not switch at once: it first shows a confirmation that leads to
                    // a full upload and project update.
                    if (roleId == 6) {
                        setPeriodForMerchandiserAlert(project, object);

                    } else {
                        try {
                            Components.sharedProject().getFormManager().clearForms();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        Components.sharedProject().getFilterManager().clearFilters();

                        setPeriod(project, object);
                    }

                    // updateList runs right after the choice in both branches, so for role 6 it
                    // runs before the confirmation and the background update have finished.
                    activity.updateList();
                }
            });

            dialog.show(getSupportFragmentManager(), "list_dialog");
        });
    }

    /**
     * Only the bt1Button applies the change; cancelling or tapping outside just closes the alert
     * and keeps the old period.
     */
    void setPeriodForMerchandiserAlert(Project project, Bundle object) {
        final AlertDialog dialog = new AlertDialog.Builder(ProjectFilterBaseActivity.this).create();
        dialog.setCancelable(true);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_dialog, null);
        dialog.setView(dialogLayout);

        TextView messageTextView = (TextView) dialogLayout.findViewById(R.id.messageTextView);
        TextView bt1Button = (TextView) dialogLayout.findViewById(R.id.bt1Button);

        messageTextView.setText(R.string.change_period_alert);
        bt1Button.setText(R.string.full_sync);

        // The alert is dismissed right after the upload starts, so it does not wait for the
        // background work.
        dialogLayout.findViewById(R.id.bt1Button).setOnClickListener(v -> {
            setPeriodForMerchandaizer(project, object);
            dialog.dismiss();
        });

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * The delegate ignores the picked object and rebuilds the label from the project's stored
     * selectedStatus through udpateStatuses.
     */
    void showStatusList(int type) {
        openDialog(() -> {
            ListEnumPopupDialog dialog = new ListEnumPopupDialog();
            Log.d("myLogs", "typeX_"+type);
            dialog.setType(type);
            dialog.setOwnerView(findViewById(R.id.statusLinearLayout), findViewById(R.id.topLayout));
            Project project = Components.sharedProject().getUserManager().getActiveProject();
            // The dialog is seeded from the integer current_show_statuses, while the label is
            // built from the selectedStatus string.
            dialog.setValue(project.getIntValue("current_show_statuses"));

            dialog.onDismissListener(() -> m_openingDialog = false);
            dialog.setDelegate((dialog1, object) -> {
                m_openingDialog = false;
                udpateStatuses();
            });

            dialog.show(getSupportFragmentManager(), "list_dialog");
        });
    }

    /**
     * Type 2 selects the photo option list; a choice stores its index as current_photo_filter,
     * matching the 0/1/2 labels in setupPhotoDropdown.
     */
    void showPhotoList() {
        openDialog(() -> {
            ListEnumPopupDialog dialog = new ListEnumPopupDialog();
            dialog.setType(2);
            dialog.setOwnerView(findViewById(R.id.photoLinearLayout), findViewById(R.id.topLayout));

            Project project = Components.sharedProject().getUserManager().getActiveProject();
            dialog.setValue(project.getIntValue("current_photo_filter"));

            dialog.onDismissListener(() -> m_openingDialog = false);
            dialog.setDelegate((dialog1, object) -> {
                m_openingDialog = false;

                if (object != null) {
                    String photoName = object.getString("name");
                    ((Button) findViewById(R.id.photoButton)).setText(photoName);

                    // The index is saved before the forms are cleared, so the next form load sees
                    // the new photo filter.
                    project.setIntValue("current_photo_filter", object.getInt("index"));
                    project.save();
                    // A failure while clearing forms is only logged; the new filter value stays
                    // saved.
                    try {
                        Components.sharedProject().getFormManager().clearForms();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });

            dialog.show(getSupportFragmentManager(), "list_dialog");
        });
    }

    /**
     * The dialog is made non-cancelable right after show, so the user has to close it through its
     * own buttons.
     */
    protected void showAddFilterCriteria(int filterId, AddFilterFieldDialog.AddFilterFieldDialogDelegate delegate) {
        openDialog(() -> {
            try {
                m_addFilterFieldDialog = new AddFilterFieldDialog();

                m_addFilterFieldDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
                m_addFilterFieldDialog.setDelegate(delegate);
                m_addFilterFieldDialog.setFilterId(filterId);
                m_addFilterFieldDialog.show(getSupportFragmentManager(), "popup_dialog");
                m_addFilterFieldDialog.setCancelable(false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Applies a period picked from the list: updates the label, saves the id, sets
     * needToUpdateForms, sends the local "didPeriodChange" broadcast to listeners in the app, then
     * refreshes the status label.
     */
    void setPeriod(Project project, Bundle object) {
        int periodId = object.getInt("id");
        String periodName = object.getString("name");
        ((TextView) findViewById(R.id.periodTextView)).setText(periodName);

        project.setIntValue("current_period_id", periodId);
        project.save();

        // The flag and broadcast let other screens know their form lists belong to the old period.
        Components.sharedProject().getPreferences().putBoolean("needToUpdateForms", true);
        Intent intent = new Intent("didPeriodChange");
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
        udpateStatuses();
    }

    /**
     * Saves the id only, with no label change, preference or broadcast; updateMerchandiserForms
     * uses it for the temporary switch and for rolling back.
     */
    void setPeriod(Project project, int periodId) {
        project.setIntValue("current_period_id", periodId);
        project.save();
    }

    /**
     * Entry point after the role 6 confirmation; it logs and hands off to the upload step.
     */
    void setPeriodForMerchandaizer(Project project, Bundle object) {
        AppLog.writeToLog("TAG", "change period");
        AppLog.writeToLog("SaveForms", "InBackground from -  setPeriodForMerchandaizer");
        uploadUnsavingForms(project, object);
    }

    /**
     * First step of the role 6 change: forms are saved for the still-current period before any
     * switch, and a failure leaves the period untouched.
     */
    void uploadUnsavingForms(Project project, Bundle item) {
        if (!m_isUpdatingForms) {
            showDataSendingDialog();
            AppLog.writeToLog("saveFormsInBackground_TAG", "uploadUnsavingForms");

            // current_period_id is read here, before setPeriod runs, so the upload targets the
            // period being left.
            Components.sharedProject().getSaverManager().saveFormsInBackground(
                    project.getIntValue("project_id"),
                    project.getIntValue("current_period_id"),
                    new CommandSender.Result() {
                        @Override
                        public void OnResult(Object result) {
                            hideDialog();

                            // The update continues only when the background manager reports
                            // active; otherwise the dialog is hidden and the old period stays.
                            if (Components.sharedProject().getBackgroundManager().getActive()) {
                                updateMerchandiserForms(project, item);
                            }
                        }

                        @Override
                        public void OnError(Exception error) {
                            // Errors are shown to the user and written to AppLog; the period is
                            // not changed on this path.
                            hideDialog();

                            Log.e(TAG, error.getMessage(), error);
                            showAlert(getString(R.string.error), error.getMessage());

                            AppLog.writeErrorToLog(error);
                            m_isUpdatingForms = false;
                        }
                    }
            );
        } else {
            Toast.makeText(this, R.string.wait_sending_form_process, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the role 6 change: switches the saved period id, clears local forms and
     * updates the project in the background, restoring the previous id if any step fails.
     */
    void updateMerchandiserForms(Project project, Bundle item) {
        if (!m_isUpdatingForms) {
            showDataReceivingDialog(getString(R.string.loading_data), getString(R.string.update_project));

            // The old id is kept so both failure paths can restore it.
            int lastPeridId = project.getIntValue("current_period_id");
            // The new id is saved before updateProjectInBackground, so the project update runs
            // against the new period.
            setPeriod(project, item.getInt("id"));

            // If clearing forms throws, the update is not started, and the period goes back to
            // lastPeridId.
            try {
                Components.sharedProject().getFormManager().clearForms();
            } catch (Exception e) {
                hideDialog();

                Log.e(TAG, e.getMessage(), e);
                showAlert(getString(R.string.error), e.getMessage());

                AppLog.writeErrorToLog(e);
                m_isUpdatingForms = false;

                setPeriod(project, lastPeridId);
                return;
            }

            boolean isMerchandiser = project.getIntValue("roleId") == 6;
            // Role 6 is passed as the merchandiser flag, which is true whenever this path is
            // reached from showPeriodList.
            Components.sharedProject().getProjectManager().updateProjectInBackground(project, isMerchandiser,
                    new CommandSender.Result() {
                        @Override
                        public void OnResult(Object result) {
                            hideDialog();
                            // Only on success does the full setPeriod run, updating the label,
                            // sending the broadcast and refreshing statuses.
                            setPeriod(project, item);
                            m_isUpdatingForms = false;
                        }

                        @Override
                        public void OnError(Exception error) {
                            hideDialog();

                            Log.e(TAG, error.getMessage(), error);
                            showAlert(getString(R.string.error), error.getMessage());

                            AppLog.writeErrorToLog(error);
                            m_isUpdatingForms = false;

                            // The rollback uses the id-only overload, so no broadcast is sent and
                            // the label keeps the old period name.
                            setPeriod(project, lastPeridId);
                        }
                    }
            );
        } else {
            // Shown when m_isUpdatingForms is already set, so no second update starts.
            Toast.makeText(this, getString(R.string.wait_sending_form_process), Toast.LENGTH_LONG).show();
        }
    }
}
