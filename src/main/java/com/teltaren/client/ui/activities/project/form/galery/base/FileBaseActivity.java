/*
 * Base for the photo and video viewers: holds the current file id, editing flag, field precision,
 * form id and screen start time that subclasses fill from their intent extras. setupControls
 * decides whether deletion is offered and wires the delete confirmation. On confirmation, the
 * file's local copies are removed, form table values pointing at it are cleared, and its
 * ProjectFormFile rows are marked removed before the screen closes. continueTimerForm writes into
 * the form's timeChronometer, based on the start time recorded by the first onStart.
 */
package com.teltaren.client.ui.activities.project.form.galery.base;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.ui.activities.base.BaseActivity;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * Базовое Activity отображения файлов.
 *
 */
public class FileBaseActivity extends BaseActivity {
    /** {@link Log} tag. */
    private static final String TAG = FileBaseActivity.class.getSimpleName();

    /** Идентификатор файла. */
    protected int m_file_id = 0;

    /** Включить режим редактора. */
    protected boolean m_editing = true;

    /** Точность. */
    protected int field_precision = 0;

    /** Время создания контекста активити. */
    protected long startActivity = 0;

    /** Идентификатор формы. */
    protected int m_form_id = 0;

    /**
     * Настройка эл-ов интерфейса.
     */
    protected void setupControls() {
        // The attention text is optional in the layout and checked for null; the delete button is
        // expected to exist.
        final TextView tvAttention = findViewById(R.id.tvAttention);
        final ImageButton deleteFileButton = findViewById(R.id.deleteFileImageButton);
        // The button is disabled as well as hidden when not editing, and enabled in editing mode
        // even if a precision rule then hides it.
        deleteFileButton.setEnabled(m_editing);

        if (m_editing) {
            // In editing mode, the field precision decides: AILET, camera-recognize and
            // smart-recognize fields hide delete and show a prohibition message, and any other
            // precision shows delete and hides the message.
            if (field_precision == Constants.PRECISION_AILET) {
                deleteFileButton.setVisibility(View.GONE);
                if (tvAttention != null) {
                    tvAttention.setText(R.string.prohibition_ailet_deletion);
                    tvAttention.setVisibility(View.VISIBLE);
                }
            } else if (field_precision == Constants.PRECISION_CAMERA_RECOGNIZE || field_precision == Constants.PRECISION_SMART_RECOGNIZE) {
                deleteFileButton.setVisibility(View.GONE);
                if (tvAttention != null) {
                    tvAttention.setText(R.string.prohibition_deletion);
                    tvAttention.setVisibility(View.VISIBLE);
                }
            } else {
                deleteFileButton.setVisibility(View.VISIBLE);
                if (tvAttention != null) {
                    tvAttention.setVisibility(View.GONE);
                }
            }
        } else {
            deleteFileButton.setVisibility(View.GONE);
        }

        // Reads m_file_id when the dialog is answered, not when the listener is attached, so a
        // pager that changed the id deletes the photo currently shown.
        deleteFileButton.setOnClickListener(v -> showAlert(
                getString(R.string.delete_file_question),
                null,
                "Нет",
                "Да",
                optionId -> {
                    // Only option 0 performs the deletion; any other answer does nothing.
                    if (optionId == 0) {
                        continueTimerForm();

                        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                        // Unlike the viewers' lookups, this one has no is_thumbnail filter, so
                        // thumbnail copies are removed too.
                        final Vector<DBBase> localFiles = Components.sharedProject().getDatabase().find(
                                "LocalFile",
                                String.format(Locale.US, "file_id=%d and project_id=%d", m_file_id, activeProject.getIntValue("project_id")),
                                null
                        );

                        final Vector<DBBase> projectFormFiles = Components.sharedProject().getDatabase().find(
                                "ProjectFormFile",
                                String.format(Locale.US, "FileId=%d and project_id=%d", m_file_id, activeProject.getIntValue("project_id")),
                                null
                        );

                        for (int i = 0; i < localFiles.size(); i++) {
                            final LocalFile fileRecord = (LocalFile) localFiles.get(i);
                            final String path = fileRecord.getStringValue("path");
                            // A file on disk is deleted only when its path contains the app's
                            // package name. The LocalFile row is deleted in every case, whether or
                            // not the disk delete succeeded.
                            if (path != null && path.contains("com.teltaren.client")) {
                                File imgFile = new File(path);

                                if (imgFile.exists()) {
                                    if (imgFile.delete()) {
                                        Log.d(TAG, "FileBaseActivity.setupControls imgFile Удален");
                                    } else {
                                        Log.d(TAG, "FileBaseActivity.setupControls imgFile Ошибка при удалении");
                                    }
                                }
                            }
                            fileRecord.delete();
                        }

                        // Finds table cells of field types 11, 12 and 13 whose ValueInt holds this
                        // file id.
                        Vector<DBBase> projectFormTableValue = Components.sharedProject().getDatabase().find(
                                "ProjectFormTableValue",
                                String.format(
                                        Locale.US,
                                        "ValueInt=%d and project_id=%d and (FieldTypeId=%d or FieldTypeId=%d or FieldTypeId=%d)",
                                        m_file_id,
                                        activeProject.getIntValue("project_id"),
                                        11,
                                        13,
                                        12
                                ),
                                null
                        );

                        // Each matching cell is reset to 0 and flagged both dirty and
                        // need_to_send_null, so the cleared value is marked for sending.
                        for (int j = 0; j < projectFormTableValue.size(); j++) {
                            ProjectFormTableValue projectFormTableValueRecord = ((ProjectFormTableValue) projectFormTableValue.get(j));
                            projectFormTableValueRecord.setIntValue("dirty", 1);
                            projectFormTableValueRecord.setIntValue("need_to_send_null", 1);
                            projectFormTableValueRecord.setIntValue("ValueInt", 0);
                            projectFormTableValueRecord.save();
                        }

                        // ProjectFormFile rows are only flagged removed, not deleted. The viewers'
                        // queries filter on removed=0, so the file disappears from them, while the
                        // row's data stays available for the dirty marking and log line.
                        for (int i = 0; i < projectFormFiles.size(); i++) {
                            final ProjectFormFile fileRecord = (ProjectFormFile) projectFormFiles.get(i);
                            final int formId = fileRecord.getIntValue("FormId");
                            final int parentId = fileRecord.getIntValue("parent_id");
                            final int rowId = fileRecord.getIntValue("row_id");
                            final int basItemId = fileRecord.getIntValue("baseitem_id");
                            final String file = fileRecord.getStringValue("File");
                            final int fieldId = fileRecord.getIntValue("FieldId");

                            // Marks the owning table row dirty for the active project's current
                            // period.
                            FormControlHelper.setTableRowDirty(
                                    activeProject.getIntValue("project_id"),
                                    activeProject.getIntValue("current_period_id"),
                                    formId,
                                    parentId,
                                    rowId,
                                    basItemId
                            );

                            fileRecord.setIntValue("removed", 1);
                            fileRecord.save();

                            AppLog.writeToLog(
                                    "tag",
                                    String.format(
                                            Locale.getDefault(),
                                            "Photo was been removed by user: (form_id: %d, field_id: %d, parent_id: %d,  file_id: %d, row_id: %d, baseitem_id: %d, path: %s)", formId, fieldId, parentId, m_file_id, rowId, basItemId, file
                                    )
                            );
                        }

                        // Closes the viewer after all records are updated, so the remaining photos
                        // are not shown again here.
                        finish();
                    }
                }
        ));
    }

    /**
     * Looks up the form by the active project, its current period and m_form_id. If no form is
     * found, nothing is changed.
     */
    protected void continueTimerForm() {
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        //Получаем активный проект
        int project_id = activeProject.getIntValue("project_id");
        int period_id = activeProject.getIntValue("current_period_id");
        //Ищем форму в базе данных
        ProjectForm formRecord = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, period_id, m_form_id);

        if (formRecord != null) {
            long chronoDelta = startActivity - SystemClock.elapsedRealtime();
            formRecord.setLongValue("timeChronometer", (int) (formRecord.getLongValue("timeChronometer") + chronoDelta + 500));
            formRecord.save();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only the first onStart records the time, so returning to the screen keeps the original
        // start time; 0 means not yet started.
        if (startActivity == 0) {
            startActivity = SystemClock.elapsedRealtime();
        }
    }
}
