package com.teltaren.client.ui.activities.project.form;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.data.FormEventType;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormComment;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectHistoryTable;
import com.teltaren.client.main.db.coredata.RecognizePanel;
import com.teltaren.client.main.project.FormManager;
import com.teltaren.client.main.project.cursors.CommentsCursorGenerator;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.main.services.LocationUpdatesService;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.AddCommentDialog;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.form.adapters.FieldsAdapter;
import com.teltaren.client.ui.activities.project.form.adapters.InitEditMode;
import com.teltaren.client.ui.activities.project.form.adapters.impl.FieldsAdapterImpl;
import com.teltaren.client.ui.activities.project.form.audio.AudioRecordActivity;
import com.teltaren.client.ui.activities.project.form.extra.FormVerify;
import com.teltaren.client.ui.activities.project.form.galery.GalleryActivity;
import com.teltaren.client.ui.activities.project.scanner.ScannerActivity;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.ModifyTempTables;
import com.teltaren.client.util.UtilKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * The form editor (extras "form_id", "page"): one page of the form's fields in a FieldsAdapter,
 * the form timer, the FormVerify check, saving (status 9) and sending through SaverManager, the
 * recognition panel and the Ailet report import.
 */
public class FormActivity extends BaseActivity implements ModifyTempTables, FieldsAdapterImpl.FieldsAdapterDelegate {

    private static final String TAG = "FormActivity";
    /**
     * These request codes are local. The location and recognition results use codes from
     * Constants.
     */
    private static final int REQUEST_PHOTO = 1, REQUEST_VIDEO = 2, REQUEST_AUDIO = 3, REQUEST_SCANNER = 4, REQUEST_BARCODE = 5,
            REQUEST_PERMISSIONS = 6;

    public int formId = 0;
    public int fieldId = 0;
    public int m_form_id = 0;
    public boolean isLostInternet = false;
    public ImageButton ibRecognizeState;
    /**
     * SystemClock.elapsedRealtime when the screen was left for a permission dialog. 0 means it is
     * not set, and onResume resets it to 0 once used.
     */
    public long whenExitActivityTime = 0;

    final RecognitionInfoPanel recognitionInfoPanel = new RecognitionInfoPanel();
    boolean m_panelReady = false;
    int m_project_id, m_period_id, m_page, m_status;
    FieldsAdapter m_adapter;
    ListView m_listView;
    Chronometer m_chronometer;
    /**
     * Page numbers in ascending order, refilled by reloadForm.
     */
    final ArrayList<Integer> m_pages = new ArrayList<>();
    /**
     * The row whose activity result is awaited. onActivityResult drops results while it is null.
     */
    FieldsAdapterImpl.Row m_pendingRow;
    Runnable m_afterPermission;
    /**
     * m_closed stops onResume and onPause from touching the timer once the form is closed.
     * m_geoChecked and m_sendAfterGeo carry a save across LocationWaitActivity.
     */
    boolean m_changed, m_closed, m_geoChecked, m_sendAfterGeo, m_firstOpen;

    /**
     * registerForActivityResult has to be called before the activity is created, so this is a
     * field initializer.
     */
    public ActivityResultLauncher<Intent> ailetIntegrationResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getData() != null) {
                    new AiletIntegration(this, m_form_id).execute(result.getData());
                    m_adapter.requery();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras both the form and the page stay 0.
            m_form_id = extras.getInt("form_id");
            m_page = extras.getInt("page");
        }
        formId = m_form_id;
        Project project = getActiveProject();
        ProjectForm form = project == null ? null : getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"),
                project.getIntValue("current_period_id"), m_form_id);
        if (form == null) {
            Toast.makeText(this, R.string.not_found_form_update_project, Toast.LENGTH_LONG).show();
            // m_closed makes onResume and onPause skip the timer. onDestroy finds m_panelReady
            // false and m_adapter null.
            m_closed = true;
            finish();
            return;
        }
        m_project_id = project.getIntValue("project_id");
        m_period_id = project.getIntValue("current_period_id");
        m_status = form.getIntValue("StatusId");
        // InitEditMode is static and shared with other adapters; closeForm sets it back to 0, 0.
        InitEditMode.init(m_status, form.getIntValue("editing"));
        boolean editing = !InitEditMode.builder().isNotEdit();
        AppLog.writeToLog("open_form_id", "open_form_id: " + m_form_id + " (FormActivity)");
        // These keep the open form and page until closeForm sets them back to 0.
        getPreferences().putInt("open_form_id", m_form_id);
        getPreferences().putInt("open_page", m_page);

        FormManager formManager = Components.sharedProject().getFormManager();
        formManager.prepareForm(m_project_id, m_period_id);
        // A first open means editable, in a check status, and with no creation date yet.
        // firstOpenForm runs only after the Temp_ tables are filled in reloadForm.
        m_firstOpen = editing && Constants.isCheckStatus(m_status) && TextUtils.isEmpty(formManager.getDateCreated(m_project_id, m_form_id));
        requestSingleLocation(true);

        ((TextView) findViewById(R.id.titleTextView)).setText(form.getStringValue("Title"));
        m_chronometer = findViewById(R.id.chronometer);
        m_listView = findViewById(R.id.fieldsListView);
        // The adapter starts without a cursor. The filter query reads m_page each time it runs, so
        // showPage only has to change m_page and requery.
        m_adapter = new FieldsAdapter(this, null);
        m_adapter.setActivity(this);
        m_adapter.setEditing(editing);
        m_adapter.setForm_ids(new Vector<>(Collections.singletonList(m_form_id)));
        m_adapter.setDelegate(this);
        m_adapter.setFilterQueryProvider(constraint -> FieldsAdapterImpl.formCursor(m_project_id, m_period_id, m_form_id, m_page));
        m_listView.setAdapter(m_adapter);

        findViewById(R.id.backButton).setOnClickListener(v -> exitForm());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitForm();
            }
        });
        View saveButton = findViewById(R.id.saveButton);
        View sendButton = findViewById(R.id.sendButton);
        saveButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(v -> saveForm(false));
        sendButton.setOnClickListener(v -> saveForm(true));
        findViewById(R.id.pageButton).setOnClickListener(this::showPages);
        View commentsButton = findViewById(R.id.commentsButton);
        commentsButton.setVisibility(Components.sharedProject().getCommentsManager().canShowComments(m_form_id) ? View.VISIBLE : View.GONE);
        commentsButton.setOnClickListener(v -> showComments());

        ibRecognizeState = findViewById(R.id.ibRecognizeState);
        ibRecognizeState.setOnClickListener(v -> toggleRecognitionPanel());
        recognitionInfoPanel.init(this);
        // This is set only after init, so onDestroy never destroys a panel that was never set up.
        m_panelReady = true;
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Models.RecognitionItemInfo item = UtilKt.findRecognizePanel(recognitionInfoPanel.listPanels,
                        intent.getIntExtra("formId", 0), intent.getIntExtra("fieldId", 0));
                if (item != null) {
                    recognitionInfoPanel.doRequestRecognize(item);
                }
            }
        }, new IntentFilter("uploadPhotoForRecognizeToServer"));
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    recognitionInfoPanel.receivedError(new JSONObject(intent.getStringExtra("data")));
                } catch (JSONException e) {
                    AppLog.writeErrorToLog(TAG, e);
                }
            }
        }, new IntentFilter("receivedErrorRequestImageRecognition"));
        recognitionInfoPanel.startRecognitionOnStartForm();

        reloadForm();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_closed) return;
        ProjectForm form = findForm();
        long now = SystemClock.elapsedRealtime();
        // timeChronometer holds the negative elapsed milliseconds. For example, a stored -90000
        // puts the base 90 s before now, and the timer shows 1:30.
        long base = now + (form != null ? form.getLongValue("timeChronometer") : 0);
        // time spent in a permission dialog counts as form time
        if (whenExitActivityTime > 0) {
            // For example, a screen left at 100000 and resumed at 130000 moves the base 30000 ms
            // earlier.
            base -= now - whenExitActivityTime;
            whenExitActivityTime = 0;
        }
        m_chronometer.setBase(base);
        m_chronometer.start();
        // The cursor is null until the first showPage.
        if (m_adapter.getCursor() != null) {
            m_adapter.requery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!m_closed) {
            // The timer is saved on every pause, so the time survives if the activity is killed.
            saveChronometerForForm("timeChronometer");
            m_chronometer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        if (m_panelReady) {
            recognitionInfoPanel.destroy();
        }
        if (m_adapter != null) {
            m_adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    ProjectForm findForm() {
        return getDatabaseHelper().findFormByFormId(m_project_id, m_period_id, m_form_id);
    }

    /** Stores the timer as the negative elapsed milliseconds, the form the other screens add to. */
    public void saveChronometerForForm(String key) {
        ProjectForm form = findForm();
        if (form != null && m_chronometer != null) {
            // This gives base minus now. A base 90 s in the past is stored as -90000.
            form.setLongValue(key, m_chronometer.getBase() - SystemClock.elapsedRealtime());
            form.save();
        }
    }

    @Override
    public void didChangeValue() {
        m_changed = true;
    }

    /** Refills the Temp_ structure tables for this form and shows the page once they are filled. */
    void reloadForm() {
        try {
            // This deletes every row of the table, not only this form's, before the refill.
            Components.sharedProject().getDatabase().executeSQL("delete from Temp_ProjectFormStructure");
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        fillTempTables(m_form_id);
        // fillTempTables fills the tables on a thread of its own
        new Thread(() -> {
            ArrayList<Integer> pages = new ArrayList<>();
            for (int i = 0; i < 50 && pages.isEmpty(); i++) {
                SystemClock.sleep(100);
                Cursor c = FieldsAdapterImpl.query("select distinct page_number from Temp_ProjectFormStructure where project_id=? and period_id=?"
                        + " order by page_number", m_project_id, m_period_id);
                while (c != null && c.moveToNext()) {
                    pages.add(c.getInt(0));
                }
                if (c != null) c.close();
            }
            runOnUiThread(() -> {
                // The poll can end after the form was closed.
                if (isFinishing()) return;
                // its empty table rows are built from the Temp_ tables
                if (m_firstOpen) {
                    m_firstOpen = false;
                    Components.sharedProject().getFormManager().firstOpenForm(this, m_project_id, m_period_id, m_form_id);
                }
                m_pages.clear();
                m_pages.addAll(pages);
                // The requested page is kept if it exists or if no pages were found; otherwise the
                // first page is shown.
                showPage(m_pages.isEmpty() || m_pages.contains(m_page) ? m_page : m_pages.get(0));
            });
        }).start();
    }

    void showPage(int page) {
        m_page = page;
        if (!m_closed) {
            getPreferences().putInt("open_page", page);
        }
        Button pageButton = findViewById(R.id.pageButton);
        // The page button is shown only when there is more than one page.
        pageButton.setVisibility(m_pages.size() > 1 ? View.VISIBLE : View.GONE);
        pageButton.setText(pageTitle(page));
        m_adapter.requery();
    }

    /** Page n > 0 starts at the n-th field of type 10, whose name is the page title. */
    String pageTitle(int page) {
        String title = null;
        if (page > 0) {
            Cursor c = FieldsAdapterImpl.query("select AlternativeName from ProjectFormStructure where project_id=? and period_id=?"
                    + " and FieldTypeId=10 order by FieldOrder limit 1 offset ?", m_project_id, m_period_id, page - 1);
            title = c != null && c.moveToFirst() ? c.getString(0) : null;
            if (c != null) c.close();
        }
        return title != null ? title : page == 0 ? getString(R.string.form_page_main) : String.valueOf(page);
    }

    void showPages(View owner) {
        ListEnumPopupDialog dialog = new ListEnumPopupDialog();
        for (int page : m_pages) {
            dialog.addStringValue(page, pageTitle(page));
        }
        dialog.setType(ListEnumPopupDialog.LIST_POPUP_TYPE_PAGE_MENU);
        dialog.setValue(m_page);
        dialog.setOwnerView(owner, findViewById(R.id.topLayout));
        dialog.setDelegate((i, item) -> showPage(item.getInt("id")));
        dialog.show(getSupportFragmentManager(), "form_pages");
    }

    /** A list field with BranchSettings changes which fields the form shows. */
    public void afterListChanged(int changedFieldId) {
        ProjectFormStructure structure = getDatabaseHelper().findFormStructure(m_project_id, m_period_id, changedFieldId);
        if (structure != null && !TextUtils.isEmpty(structure.getStringValue("BranchSettings"))) {
            reloadForm();
        }
    }

    void exitForm() {
        // No question is asked when the form is read-only or nothing changed.
        if (InitEditMode.builder().isNotEdit() || !m_changed) {
            closeForm();
            // left without saving: reported in partner mode only
            NaimixActivity.updateFormStatus(m_form_id, Constants.NAIMIX_FORM_STATE_EXIT_WITHOUT_SAVING);
            finish();
            return;
        }
        showAlert(getString(R.string.question), getString(R.string.form_exit_question), getString(R.string.cancel), getString(R.string.yes), which -> {
            // Only which 0 closes the form; any other answer keeps it open. FORM_CLOSE history is
            // written on this path only.
            if (which == 0) {
                addHistory(FormEventType.FORM_CLOSE);
                closeForm();
                NaimixActivity.updateFormStatus(m_form_id, Constants.NAIMIX_FORM_STATE_EXIT_WITHOUT_SAVING);
                finish();
            }
        });
    }

    void closeForm() {
        // The timer is saved before m_closed is set, because onPause skips saving once the form is
        // closed.
        saveChronometerForForm("timeChronometer");
        m_closed = true;
        // the edit mode is static: other adapters (the fill-value dialog's) are editable again
        InitEditMode.init(0, 0);
        getPreferences().putInt("open_form_id", 0);
        getPreferences().putInt("open_page", 0);
    }

    void addHistory(FormEventType type) {
        ProjectForm form = findForm();
        String title = form != null ? form.getStringValue("Title") : "";
        try {
            ProjectHistoryTable.addOrUpdateItem(m_project_id, m_form_id, title.replace(m_form_id + ", ", ""), 0, type);
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
    }

    /**
     * Checks every page with FormVerify (showing the first error on its page), asks for the location
     * check where the project needs it, then stores the form as saved and, for send, sends it.
     */
    void saveForm(boolean send) {
        // Without a cursor no page has been shown yet, and nothing is saved.
        if (m_adapter.getCursor() == null) return;
        hideKeyboard();
        Project project = getActiveProject();
        // Every page is checked, not only the shown one, and the first error stops the save.
        for (int page : m_pages) {
            Cursor c = FieldsAdapterImpl.formCursor(m_project_id, m_period_id, m_form_id, page);
            Bundle error = new FormVerify().verifyValues(project, m_form_id, m_status, c);
            // The cursor is closed here unless verifyValues already closed it.
            if (!c.isClosed()) c.close();
            if (error != null) {
                if (page != m_page) showPage(page);
                m_listView.setSelection(error.getInt("index"));
                showAlert(getString(R.string.error), error.getString("message"));
                return;
            }
        }
        // The location check runs at most once per save. onActivityResult sets m_geoChecked and
        // calls saveForm again with the stored send flag.
        if (!m_geoChecked && project.getBooleanValue("allowMobAlwaysLocationEnd") && project.getIntValue("roleId") == 6
                && (m_status == Constants.STATUS_ID_NO_FILLED || m_status == Constants.STATUS_ID_EDITING)) {
            m_sendAfterGeo = send;
            Intent intent = new Intent(this, LocationWaitActivity.class);
            intent.putExtra("form_id", m_form_id);
            intent.putExtra("for_save_form", true);
            startActivityForResult(intent, Constants.GEO_FOR_SAVE_CODE);
            return;
        }
        recognitionInfoPanel.stopRecognitionOnSaveForm(project);
        FormManager formManager = Components.sharedProject().getFormManager();
        formManager.firstSaveForm(m_project_id, m_period_id, m_form_id);
        formManager.setStatus(m_project_id, m_period_id, m_form_id, Constants.STATUS_ID_EDITING);
        requestSingleLocation(false);
        addHistory(FormEventType.FORM_SAVE);
        // The form is marked closed before finishing or sending, so neither onPause nor onResume
        // touches the timer afterwards.
        closeForm();
        if (!send) {
            finish();
            return;
        }
        showDataSendingDialog();
        // The call takes no form id; it works on the whole project and period.
        Components.sharedProject().getSaverManager().saveFormsInBackground(m_project_id, m_period_id, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                runOnUiThread(() -> {
                    hideDialog();
                    finish();
                });
            }

            @Override
            public void OnError(Exception e) {
                runOnUiThread(() -> {
                    hideDialog();
                    // By now the form is already stored as saved, and the screen closes after the
                    // alert.
                    showAlert(getString(R.string.error), e.getMessage(), getString(R.string.ok), null, which -> finish());
                });
            }
        });
    }

    /** One location fix for the form, taken by the work-day location service. */
    void requestSingleLocation(boolean onOpenForm) {
        // A fix is requested only while a work day is active.
        if (Components.sharedProject().getWorkManager().isWorkDayActive()) {
            Intent intent = new Intent(this, LocationUpdatesService.class);
            intent.setAction("requestSingleUpdate");
            intent.putExtra("FormId", m_form_id);
            intent.putExtra("project_id", m_project_id);
            intent.putExtra("onOpenForm", onOpenForm);
            startService(intent);
        }
    }

    void showComments() {
        Components.sharedProject().getCommentsManager().updateComments(m_form_id, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                runOnUiThread(FormActivity.this::showCommentsDialog);
            }

            @Override
            public void OnError(Exception e) {
                // If the update fails, the stored comments are shown anyway.
                runOnUiThread(FormActivity.this::showCommentsDialog);
            }
        });
    }

    void showCommentsDialog() {
        StringBuilder text = new StringBuilder();
        Cursor c = CommentsCursorGenerator.commentsCursor(m_project_id, m_form_id);
        while (c.moveToNext()) {
            text.append(c.getString(5)).append(" (").append(c.getString(6)).append("), ").append(c.getString(3))
                    .append('\n').append(c.getString(4)).append("\n\n");
        }
        c.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.form_comments)
                .setMessage(text.length() > 0 ? text.toString().trim() : getString(R.string.form_no_comments))
                .setNegativeButton(R.string.close, null);
        // Replying is offered only in edit mode.
        if (!InitEditMode.builder().isNotEdit()) {
            builder.setPositiveButton(R.string.form_answer, (d, w) -> addComment());
        }
        builder.show();
    }

    /** A new comment is kept unsent (upload_status 0) and goes out with the form. */
    void addComment() {
        AddCommentDialog dialog = new AddCommentDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
        dialog.setDelegate(new AddCommentDialog.InProcessSetDialogDelegate() {
            @Override
            public void OnSetCommentForForm(String comment) {
                ProjectFormComment answer = Components.sharedProject().getCommentsManager().commentToAnswer(m_form_id);
                ProjectFormComment item = (ProjectFormComment) Components.sharedProject().getDatabase().addItem("ProjectFormComment");
                item.setIntValue("project_id", m_project_id);
                item.setIntValue("form_id", m_form_id);
                // IdParent is 0 when there is no comment to answer.
                item.setIntValue("IdParent", answer != null ? answer.getIntValue("IdComment") : 0);
                item.setStringValue("TextComment", comment);
                item.setStringValue("DateComment", DBBase.stringFromDate(new Date()));
                item.setIntValue("upload_status", 0);
                item.save();
                // Marking the form changed makes exitForm ask before leaving.
                m_changed = true;
            }

            @Override
            public void OnClose() {
            }

            @Override
            public void OnAddImage() {
            }
        });
        dialog.show(getSupportFragmentManager(), "add_comment");
    }

    /**
     * If any permission is missing, the whole set is requested again and the action waits in
     * m_afterPermission.
     */
    void withPermissions(String[] permissions, Runnable action) {
        for (String permission : permissions) {
            if (Constants.isNotGranted(this, permission)) {
                m_afterPermission = action;
                requestPermissionsAlert(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        action.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The action is cleared in every case. It runs only when every permission was granted.
        if (requestCode == REQUEST_PERMISSIONS && m_afterPermission != null) {
            Runnable action = m_afterPermission;
            m_afterPermission = null;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return;
            }
            action.run();
        }
    }

    /** Photo, video or audio field: camera, recorder or the Ailet visit (Precision 20). */
    public void openFileField(FieldsAdapterImpl.Row r) {
        // m_pendingRow is set before launching, and the result is applied to this row.
        m_pendingRow = r;
        fieldId = r.fieldId;
        // An Ailet field opens the Ailet visit with no permission request here.
        if (r.precision == Constants.PRECISION_AILET) {
            ailetCamera(m_form_id, "ACTION_VISIT");
            return;
        }
        // A photo needs the camera, a video needs the camera and the microphone, and anything else
        // (audio) needs the microphone.
        String[] permissions = r.type == Constants.FIELDTYPE_PHOTOUPLOADER ? new String[]{Manifest.permission.CAMERA}
                : r.type == Constants.FIELDTYPE_VIDEOUPLOADER ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        withPermissions(permissions, () -> {
            Intent intent;
            int request;
            if (r.type == Constants.FIELDTYPE_PHOTOUPLOADER) {
                intent = new Intent(this, PhotoMakeActivity2.class);
                intent.putExtra("form_id", m_form_id);
                intent.putExtra("field_id", r.fieldId);
                intent.putExtra("parent_id", r.parentId);
                intent.putExtra("row_id", r.rowId);
                intent.putExtra("baseitem_id", r.baseItemId);
                intent.putExtra("maxFileCount", r.maxLength);
                intent.putExtra("alternativeRowName", r.name);
                // Recognition applies only to top-level fields (parentId 0) with a recognize
                // precision. Its result goes to the recognition panel.
                boolean recognize = r.parentId == 0
                        && (r.precision == Constants.PRECISION_CAMERA_RECOGNIZE || r.precision == Constants.PRECISION_SMART_RECOGNIZE);
                request = recognize ? Constants.REQUEST_CODE_CAMERA_RECOGNITION : REQUEST_PHOTO;
            } else if (r.type == Constants.FIELDTYPE_VIDEOUPLOADER) {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Constants.LIMIT_VIDEO_SECONDS);
                request = REQUEST_VIDEO;
            } else {
                intent = new Intent(this, AudioRecordActivity.class);
                intent.putExtra("filename", Utils.getFilePath(this) + "/" + Utils.generateUniqualName() + Constants.AUDIO_EXT);
                intent.putExtra("form_id", m_form_id);
                intent.putExtra("field_id", r.fieldId);
                request = REQUEST_AUDIO;
            }
            startActivityForResult(intent, request);
        });
    }

    /** Files of a field; for an Ailet field the Ailet summary report. */
    public void openGallery(FieldsAdapterImpl.Row r) {
        if (r.precision == Constants.PRECISION_AILET) {
            ailetCamera(m_form_id, "ACTION_SUMMARY_REPORT");
            return;
        }
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("form_id", m_form_id);
        intent.putExtra("field_id", r.fieldId);
        intent.putExtra("tab", r.type == Constants.FIELDTYPE_AUDIOUPLOADER ? GalleryActivity.GALLERY_MODE_AUDIOS
                : r.type == Constants.FIELDTYPE_VIDEOUPLOADER ? GalleryActivity.GALLERY_MODE_VIDEOS : GalleryActivity.GALLERY_MODE_PHOTOS);
        startActivity(intent);
    }

    public void openTableSettings(FieldsAdapterImpl.Row r) {
        Intent intent = new Intent(this, TableSettingsActivity.class);
        intent.putExtra("form_id", m_form_id);
        intent.putExtra("field_id", r.fieldId);
        startActivity(intent);
    }

    /**
     * Barcode into a text field, or the scanner filter of a table; a table that has one shows it
     * first (BarcodeActivity) and scans again on "replace".
     */
    public void openScanner(FieldsAdapterImpl.Row r, boolean forField) {
        m_pendingRow = r;
        // Table info is looked up only for a table filter scan, never for a text field.
        ProjectFormTableInfo info = forField ? null : getDatabaseHelper().findFormTableInfo(m_project_id, r.fieldId);
        String barcode = info != null ? info.getStringValue("ScannerValue") : null;
        // A saved barcode is shown first. The REQUEST_BARCODE result clears it and scans again.
        if (!TextUtils.isEmpty(barcode)) {
            Intent intent = new Intent(this, BarcodeActivity.class);
            intent.putExtra("barcode", barcode);
            intent.putExtra("form_id", m_form_id);
            startActivityForResult(intent, REQUEST_BARCODE);
            return;
        }
        withPermissions(new String[]{Manifest.permission.CAMERA}, () -> {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("field_id", r.fieldId);
            intent.putExtra("form_id", m_form_id);
            intent.putExtra("isNotTableFilterScanner", forField);
            startActivityForResult(intent, REQUEST_SCANNER);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK;
        if (requestCode == Constants.GEO_FOR_SAVE_CODE) {
            // If the location check is refused, nothing is saved, and the user can press save
            // again.
            if (ok) {
                m_geoChecked = true;
                saveForm(m_sendAfterGeo);
            }
            return;
        }
        FieldsAdapterImpl.Row r = m_pendingRow;
        if (r == null) return;
        boolean filled = false;
        if (requestCode == REQUEST_PHOTO) {
            // Code 20 from the photo screen counts as filled, just like RESULT_OK.
            filled = ok || resultCode == 20;
        } else if (requestCode == Constants.REQUEST_CODE_CAMERA_RECOGNITION && ok && data != null) {
            recognitionInfoPanel.sendPhotoForRecognize(data);
            filled = true;
        } else if (requestCode == REQUEST_VIDEO && ok && data != null && data.getData() != null) {
            Components.sharedProject().getMediaManager().saveVideo(m_form_id, r.fieldId, r.parentId, r.rowId, r.baseItemId, 0,
                    new File(Utils.copyFileFromUri(data.getData())));
            filled = true;
        } else if (requestCode == REQUEST_AUDIO && ok && data != null) {
            // The extra can hold several paths joined by ';'. A missing extra becomes the text
            // "null", which is not an existing file, so nothing is saved.
            for (String path : String.valueOf(data.getStringExtra("filename")).split(";")) {
                if (!path.isEmpty() && new File(path).exists()) {
                    Components.sharedProject().getMediaManager().saveAudio(m_form_id, r.fieldId, r.parentId, r.rowId, r.baseItemId, 0, path);
                    filled = true;
                }
            }
        } else if (requestCode == REQUEST_SCANNER && ok && data != null && data.getBooleanExtra("isNotTableScanner", false)) {
            m_adapter.putText(r, data.getStringExtra("barcode"));
        } else if (requestCode == REQUEST_BARCODE && ok) {
            Components.sharedProject().getSaverManager().setScannerValue(m_project_id, r.fieldId, null);
            openScanner(r, false);
        }
        // Any filled media field gets its value written and marks the form changed.
        if (filled) {
            FormControlHelper.putValue(m_project_id, m_period_id, m_form_id, r.fieldId, r.parentId, r.rowId, r.baseItemId, r.type, 0);
            m_changed = true;
        }
    }

    public void setMainIconRecognize() {
        ArrayList<Models.RecognitionItemInfo> list = recognitionInfoPanel.listPanels;
        ibRecognizeState.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        // The error icon wins over the done icon. Any other mix shows the sync icon.
        ibRecognizeState.setImageResource(UtilKt.findRecognizePanelInErrorState(list) != null ? android.R.drawable.ic_dialog_alert
                : UtilKt.checkRecognizePanelAllStateDone(list) ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_popup_sync);
    }

    /** Shows or hides the panel; after a lost connection it resumes the recognition first. */
    void toggleRecognitionPanel() {
        BottomSheetBehavior<?> sheet = recognitionInfoPanel.bottomSheetBehavior;
        // A tap hides a visible panel. On a hidden panel after a lost connection, it restarts
        // recognition instead of opening and clears the flag, so the next tap opens it.
        if (sheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (isLostInternet) {
            isLostInternet = false;
            recognitionInfoPanel.restartRecognitionProcess(true);
        } else {
            sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void cancelRecognition(Models.RecognitionItemInfo item) {
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("RecognizePanel", "formId=? and fieldId=?",
                new String[]{String.valueOf(item.getFormId()), String.valueOf(item.getFieldId())});
        // The stored task is cancelled only if its row exists. The item leaves the list either
        // way.
        if (!rows.isEmpty()) {
            recognitionInfoPanel.cancelRecognizeTask((RecognizePanel) rows.get(0));
        }
        recognitionInfoPanel.listPanels.remove(item);
        if (recognitionInfoPanel.rvPanel != null && recognitionInfoPanel.rvPanel.getAdapter() != null) {
            recognitionInfoPanel.rvPanel.getAdapter().notifyDataSetChanged();
        }
        setMainIconRecognize();
    }

    /**
     * Recognition result: each element of "Fields" is a table field (FieldId) whose "Values" are
     * cells {BaseItemId, FieldId, Value}, written by the type of their column.
     */
    public void updateTableValueAfterRecognition(Object data, int formId) {
        try {
            JSONArray fields = ((JSONObject) data).getJSONArray("Fields");
            for (int i = 0; i < fields.length(); i++) {
                int tableId = fields.getJSONObject(i).getInt("FieldId");
                JSONArray values = fields.getJSONObject(i).optJSONArray("Values");
                for (int j = 0; values != null && j < values.length(); j++) {
                    JSONObject cell = values.getJSONObject(j);
                    int columnId = cell.getInt("FieldId");
                    int baseItemId = cell.getInt("BaseItemId");
                    ProjectFormTableStructure column = getDatabaseHelper().findFormTableStructure(m_project_id, m_period_id, columnId, tableId);
                    // Unknown columns and null values are skipped.
                    if (column == null || cell.isNull("Value")) continue;
                    int rowId = FieldsAdapterImpl.tableRowId(m_project_id, formId, tableId, baseItemId);
                    int type = column.getIntValue("FieldTypeId");
                    if (type == Constants.FIELDTYPE_INT || type == Constants.FIELDTYPE_LIST) {
                        FormControlHelper.putValue(m_project_id, m_period_id, formId, columnId, tableId, rowId, baseItemId, cell.getInt("Value"));
                    } else if (type == Constants.FIELDTYPE_FLOAT) {
                        // The double is narrowed to float.
                        FormControlHelper.putValue(m_project_id, m_period_id, formId, columnId, tableId, rowId, baseItemId, (float) cell.getDouble("Value"));
                    } else if (type == Constants.FIELDTYPE_BIT) {
                        // This accepts a boolean or a number, so 1 gives true and 0 gives false.
                        Boolean value = cell.optBoolean("Value", cell.optInt("Value") == 1);
                        FormControlHelper.putValue(m_project_id, m_period_id, formId, columnId, tableId, rowId, baseItemId, value);
                    } else {
                        FormControlHelper.putValue(m_project_id, m_period_id, formId, columnId, tableId, rowId, baseItemId, cell.getString("Value"));
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.writeErrorToLog(TAG, e);
        }
    }

    /** Recomputes the "has filled values" state of every record of a table and redraws the form. */
    public void checkRowTable(Integer fieldId) {
        // Each distinct record of the table, as a RowId and BaseItem_Id pair, is rechecked.
        Cursor c = FieldsAdapterImpl.query("select distinct RowId, BaseItem_Id from ProjectFormTableValue where project_id=? and FormId=? and parent_id=?",
                m_project_id, m_form_id, fieldId);
        while (c != null && c.moveToNext()) {
            FormControlHelper.setTableRowDirty(m_project_id, m_period_id, m_form_id, fieldId, c.getInt(0), c.getInt(1));
        }
        if (c != null) c.close();
        m_adapter.requery();
    }
}
