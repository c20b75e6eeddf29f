package com.teltaren.client.ui.activities.project.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.MenuBaseActivity;
import com.teltaren.client.ui.activities.dialogs.AssignDialog;
import com.teltaren.client.ui.activities.dialogs.DuplicateDialog;
import com.teltaren.client.ui.activities.dialogs.FillValueDialog;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.forms.adapter.FormsAdapter;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.ModifyTempTables;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Common base of the project screens: forms list state, list/map tabs, filter icon, sync hint and
 * the selected-forms mode with its right menu.
 */
public abstract class ProjectFormsBaseActivity extends MenuBaseActivity implements ModifyTempTables {

    private static final String TAG = "ProjectFormsBaseActivity";
    private static final int RMENU_ASSIGN = 1;
    private static final int RMENU_FILL_VALUE = 2;
    private static final int RMENU_DUPLICATE = 3;
    private static final int RMENU_DELETE = 4;

    /** Last resumed project screen. */
    protected static Activity currentActivity;

    protected FormsAdapter m_formsAdapter = null;
    /** 0 = list, 1 = map, -1 = not chosen. */
    protected int m_currentMode = 0;
    protected int m_activeFormIndex = -1;
    protected boolean m_isMerchandiser = false;
    protected boolean m_isErrorHappened = false;
    protected boolean m_isSearchMode = false;
    protected boolean m_isUpdatingForms = false;
    protected int m_totalItemCountChecked = 0;
    protected boolean m_mapHasBeenInitializated = false;

    /** Reads the active project and the saved list/map mode; false when no project is active. */
    boolean preInit() {
        Project project = getActiveProject();
        if (project == null) return false;
        m_isMerchandiser = project.getIntValue("roleId") == 6;
        m_currentMode = getPreferences().getInt("forms_show_mode");
        return true;
    }

    void reloadForms() {
    }

    void updateFormsInBackground() {
    }

    void updateMap() {
    }

    protected void refreshForms(String callChain, Boolean updatePeriod) {
        refreshAllprojectAndSave(callChain + ", ProjectFormsBaseActivity.refreshForms");
    }

    protected void hintSyncActive() {
        Toast.makeText(this, R.string.sync_already_begun, Toast.LENGTH_LONG).show();
    }

    /** Shows the list page (tab1Layout) or the map page (tab2Layout) for m_currentMode and marks the active tab. */
    protected void loadTab() {
        boolean isMap = m_currentMode == 1;
        setSelected(R.id.btnFormMode, !isMap);
        setSelected(R.id.btmMapMode, isMap);
        setVisible(R.id.tab1Layout, !isMap);
        setVisible(R.id.tab2Layout, isMap);
        if (isMap) updateMap();
    }

    private void setSelected(int id, boolean selected) {
        View view = findViewById(id);
        if (view != null) view.setSelected(selected);
    }

    private void setVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Tints the filter button while a forms filter (or on the tasks screen a user filter) is set. */
    protected void updateFilterIcon() {
        ImageButton filterButton = findViewById(R.id.filterImageButton);
        Project project = getActiveProject();
        if (filterButton == null || project == null) return;
        boolean active;
        if (this instanceof ProjectTasksActivity) {
            active = PreferencesData.getFilterTaskUserId() != -1;
        } else {
            active = !project.getStringValue("selectedStatus").isEmpty()
                    || Components.sharedProject().getDatabaseHelper().findFormFilterByProject(
                    project.getIntValue("project_id"), project.getIntValue("current_period_id")) != null;
        }
        if (active) {
            filterButton.setColorFilter(ContextCompat.getColor(this, R.color.colorRed));
        } else {
            filterButton.clearColorFilter();
        }
    }

    protected int countForms() {
        double latitude = 0;
        double longitude = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            latitude = extras.getDouble("base_latitude");
            longitude = extras.getDouble("base_longitude");
        }
        return FormsCursorGenerator.countForms(getActiveProject(), latitude, longitude);
    }

    protected void updateLastUpdate() {
        TextView lastSyncTextView = findViewById(R.id.lastSyncTextView);
        Project project = getActiveProject();
        if (lastSyncTextView == null || project == null) return;
        Date lastUpdate = project.getDateValue("last_update");
        if (lastUpdate != null) {
            lastSyncTextView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(lastUpdate));
        }
    }

    private Vector<Integer> selectedForms() {
        return m_formsAdapter != null ? m_formsAdapter.selectedItems() : new Vector<>();
    }

    /** The back and right-menu buttons of the header are shown while forms are selected. */
    protected void setupSelectedFormsMode() {
        int visibility = selectedForms().isEmpty() ? View.GONE : View.VISIBLE;
        View backMenuButton = findViewById(R.id.backMenuButton);
        if (backMenuButton != null) backMenuButton.setVisibility(visibility);
        View rightMenuButton = findViewById(R.id.rightMenuImageButton);
        if (rightMenuButton != null) rightMenuButton.setVisibility(visibility);
    }

    protected void clearSelection() {
        if (m_formsAdapter != null) {
            m_formsAdapter.clear();
            m_formsAdapter.notifyDataSetChanged();
        }
        setupSelectedFormsMode();
    }

    /** Actions on the selected forms. */
    protected void showRightMenu() {
        if (selectedForms().isEmpty()) return;
        ListEnumPopupDialog menu = new ListEnumPopupDialog();
        menu.setType(ListEnumPopupDialog.LIST_POPUP_TYPE_RMENU);
        menu.addStringValue(RMENU_ASSIGN, getString(R.string.rmenu_assign));
        menu.addStringValue(RMENU_FILL_VALUE, getString(R.string.rmenu_fill_value));
        menu.addStringValue(RMENU_DUPLICATE, getString(R.string.rmenu_duplicate));
        menu.addStringValue(RMENU_DELETE, getString(R.string.rmenu_delete));
        menu.setOwnerView(findViewById(R.id.rightMenuImageButton), findViewById(R.id.topLayout));
        menu.setDelegate((value, item) -> {
            if (item == null) return;
            Vector<Integer> formIds = new Vector<>(selectedForms());
            switch (item.getInt("id")) {
                case RMENU_ASSIGN:
                    openPeopleAssignDialog("ProjectFormsBaseActivity.showRightMenu", formIds);
                    break;
                case RMENU_FILL_VALUE:
                    openFillValueDialog(formIds);
                    break;
                case RMENU_DUPLICATE:
                    openDuplicateDialog(formIds);
                    break;
                case RMENU_DELETE:
                    showAlert(getString(R.string.question), getString(R.string.delete_forms_question), getString(R.string.cancel), getString(R.string.yes), which -> {
                        if (which == 0) deleteForms(formIds);
                    });
                    break;
            }
        });
        menu.show(getSupportFragmentManager(), "right_menu");
    }

    /** Loads the project's users and roles (FormManager.updateUsersInBackground), then shows AssignDialog. */
    protected void openPeopleAssignDialog(String callChain, Vector<Integer> formIds) {
        AppLog.writeToLog(TAG, "openPeopleAssignDialog from " + callChain);
        showDataReceivingDialog();
        Components.sharedProject().getFormManager().updateUsersInBackground(formIds, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                hideDialog();
                showAssignDialog(formIds);
            }

            @Override
            public void OnError(Exception e) {
                checkExceptionAndHideDialog(e);
            }
        });
    }

    private void showAssignDialog(Vector<Integer> formIds) {
        openDialog(() -> {
            AssignDialog dialog = new AssignDialog();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setFormIds(formIds);
            dialog.setDelegate(res -> {
                if (res == AssignDialog.AssignDialogDelegate.RESULT_OK) {
                    clearSelection();
                    reloadForms();
                }
            });
            dialog.show(getSupportFragmentManager(), "assign_dialog");
            dialog.setCancelable(false);
        });
    }

    /** Loads the form structure (its fields to fill), then shows FillValueDialog. */
    private void openFillValueDialog(Vector<Integer> formIds) {
        showDataReceivingDialog();
        Components.sharedProject().getFormManager().updateStructureInBackground(new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                hideDialog();
                showFillValueDialog(formIds);
            }

            @Override
            public void OnError(Exception e) {
                checkExceptionAndHideDialog(e);
            }
        });
    }

    private void showFillValueDialog(Vector<Integer> formIds) {
        openDialog(() -> {
            FillValueDialog dialog = new FillValueDialog();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setForm_ids(formIds);
            dialog.setDelegate(() -> {
                clearSelection();
                updateFormsInBackground();
            });
            dialog.show(getSupportFragmentManager(), "fill_value_dialog");
            dialog.setCancelable(false);
        });
    }

    /** Asks the number of copies, duplicates the forms on the server, then loads the list from it again. */
    private void openDuplicateDialog(Vector<Integer> formIds) {
        openDialog(() -> {
            DuplicateDialog dialog = new DuplicateDialog();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            dialog.setDelegate((res, count) -> Components.sharedProject().getFormManager()
                    .duplicateFormsBackground(formIds, count, massActionResult(this::updateFormsInBackground)));
            dialog.show(getSupportFragmentManager(), "duplicate_dialog");
        });
    }

    /** Deletes the forms on the server; each local row goes after its server delete. */
    private void deleteForms(Vector<Integer> formIds) {
        Project project = getActiveProject();
        Components.sharedProject().getFormManager().deleteFormsBackground(project.getIntValue("project_id"),
                project.getIntValue("current_period_id"), formIds, massActionResult(this::reloadForms));
    }

    /** Shows the progress; when the action is done, clears the selection and reloads the list. */
    private CommandSender.Result massActionResult(Runnable reload) {
        showDataReceivingDialog();
        return new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                hideDialog();
                clearSelection();
                reload.run();
            }

            @Override
            public void OnError(Exception e) {
                checkExceptionAndHideDialog(e);
            }
        };
    }
}
