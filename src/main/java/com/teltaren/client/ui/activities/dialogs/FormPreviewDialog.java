/*
 * Shows a read-only summary of the form m_formId as name and value rows: the active server and
 * project first, then each field read from a preview cursor. One field, named by a form structure
 * lookup, is treated as an attached PDF: it is shown as a thumbnail that opens a PDF viewer
 * instead of as a row. Rows are built on a worker thread, each view change is posted to the main
 * looper, and the progress bar is hidden last. setOnlyShow, setFormId and setDelegate must be
 * called before the view is created. The full layout adds an OK button that opens the form if it
 * is stored; the show-only layout instead counts taps on the id label.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.CatalogFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;
import com.teltaren.client.util.ViewUtilKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormPreviewDialog extends BaseDialog {
    private static final String TAG = FormPreviewDialog.class.getSimpleName();

    /**
     * OnClose is sent on cancel and when OK finds no stored form; OnOpenForm is sent only when OK
     * finds the form.
     */
    public interface FormPreviewDialogDelegate {
        void OnClose();

        void OnOpenForm();
    }

    FormPreviewDialogDelegate m_delegate = null;
    /**
     * Chooses both the layout and which buttons get wired up; onCreateView reads it, so it must be
     * set before the dialog is shown.
     */
    Boolean m_bOnlyShow = false;

    public void setOnlyShow(Boolean bOnyShow) {
        m_bOnlyShow = bOnyShow;
    }

    private int layoutRes() {
        if (m_bOnlyShow) {
            return R.layout.popup_preview_form_only;
        } else {
            return R.layout.popup_preview_form;
        }
    }

    int m_formId = 0;

    /**
     * FieldName of the structure field that holds the PDF; stays null when no such structure field
     * exists.
     */
    private String fieldNamePdfFile;
    /**
     * Set from the PDF field's row and used to look up the catalog file; -1 means no PDF row was
     * found, and the PDF area is then not shown.
     */
    private int idPdfFile = -1;

    public FormPreviewDialog() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().setGravity(Gravity.CENTER);
            }
        }

        // Uses the same sizing as the fill value dialog: screen width minus 40 dp and height minus
        // 80 dp, for example 1000 x 1760 px on a 1080 x 1920 screen at density 2.0.
        final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        View rootView = inflater.inflate(layoutRes(), container);

        LinearLayout bodyLayout = (LinearLayout) rootView.findViewById(R.id.bodyLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bodyLayout.getLayoutParams();

        DisplayMetrics metrics = OApplication.getAppContext().getResources().getDisplayMetrics();
        params.width = metrics.widthPixels - (int) (40 * scale);
        params.height = metrics.heightPixels - (int) (80 * scale);
        bodyLayout.setLayoutParams(params);

        // Cancel dismisses and reports OnClose in both layouts.
        View bt = rootView.findViewById(R.id.cancelButton);
        bt.setOnClickListener((View.OnClickListener) view -> {
            dismiss();

            if (m_delegate != null)
                m_delegate.OnClose();
        });

        if (!m_bOnlyShow) {
            bt = rootView.findViewById(R.id.okButton);
            // OK dismisses first, then looks the form up again in the current period. With no
            // active project or no stored form the delegate gets OnClose; OnOpenForm is sent only
            // when the form is found.
            bt.setOnClickListener((View.OnClickListener) view -> {
                dismiss();

                if (m_delegate != null) {
                    Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                    ProjectForm projectForm = null;

                    if (activeProject != null) {
                        int project_id = activeProject.getIntValue("project_id");
                        final int current_period_id = activeProject.getIntValue("current_period_id");

                        projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, current_period_id, m_formId);
                    }

                    if (projectForm == null) {
                        // Если ничего не нашли (в БД нет такой анкеты)
                        m_delegate.OnClose();
                    } else {
                        m_delegate.OnOpenForm();
                    }
                }
            });
        } else {
            // In show-only mode, when checkAiletFieldExist is true, each tap on the id label bumps
            // a counter kept on the activity, so the count carries across dialogs shown by the
            // same activity. From the tenth tap on, every tap writes a log line and shows a toast.
            boolean ailetCheckExists = Components.sharedProject().getDatabaseHelper().checkAiletFieldExist();
            if (ailetCheckExists) {

                View finalRootView = rootView;
                rootView.findViewById(R.id.formIdTextView).setOnClickListener(v -> {
                    BaseActivity baseActivity = (BaseActivity) requireActivity();
                    baseActivity.ailetReportExecuteCounter++;
                    Log.d("myLogs", "X_" + baseActivity.ailetReportExecuteCounter);
                    if (baseActivity.ailetReportExecuteCounter >= 10) {
                        AppLog.writeToLog("AILET_LOG", "Проверка отключена пользователем 10 нажатий");
                        Toast.makeText(finalRootView.getContext(), R.string.ailet_check_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }

        // Loading starts on a worker thread, so the view is returned at once and filled in as the
        // posted updates arrive.
        loadFormParamsInBackground(inflater, rootView);

        lockButtons();
        return rootView;
    }

    public void setFormId(int formId) {
        m_formId = formId;
    }

    public void setDelegate(FormPreviewDialogDelegate delegate) {
        m_delegate = delegate;
    }

    /**
     * Runs loadFormParams on a new thread; it reads the database there and hands each view update
     * to the main looper.
     */
    void loadFormParamsInBackground(final LayoutInflater inflater, final View rootView) {
        new Thread(() -> loadFormParams(inflater, rootView)).start();
    }


    void loadFormParams(final LayoutInflater inflater, View rootView) {
        final LinearLayout itemsLayout = (LinearLayout) rootView.findViewById(R.id.itemsLayout);
        final View pdfLayout = rootView.findViewById(R.id.pdfLayout);
        final TextView pdfNameTextView = (TextView) rootView.findViewById(R.id.pdfNameTextView);
        final ImageView pdfPreviewImageView = (ImageView) rootView.findViewById(R.id.pdfPreviewImageView);

        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = activeProject.getIntValue("project_id");
        final int current_period_id = activeProject.getIntValue("current_period_id");

        // The PDF field's name comes from the current period's form structure. When none is found,
        // fieldNamePdfFile stays null, no cursor row matches it, idPdfFile stays -1 and every row
        // is listed.
        final ProjectFormStructure formStructureFieldParam3000 = Components.sharedProject().getDatabaseHelper().
                findFormStructureFieldParam3000(project_id, current_period_id);
        if (formStructureFieldParam3000 != null) {
            fieldNamePdfFile = formStructureFieldParam3000.getStringValue("FieldName");
        }

        final ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, current_period_id, m_formId);

        final List<Bundle> items = new ArrayList<Bundle>();

        // The server row is added only when there is an active server, and the project row always
        // follows, so server and project come before any field.
        Bundle serverItem = new Bundle();
        Server activeServer = Components.sharedProject().getUserManager().getActiveServer();
        if (activeServer != null) {
            serverItem.putString("name", "Сервер");
            serverItem.putString("value", activeServer.getStringValue("name"));
            serverItem.putBoolean("isPhone", false);
            items.add(serverItem);
        }


        Bundle projectItem = new Bundle();
        projectItem.putString("name", "Проект");
        projectItem.putString("value", Components.sharedProject().getUserManager().getActiveProject().getStringValue("name"));
        projectItem.putBoolean("isPhone", false);
        items.add(projectItem);

        if (form != null) {
            //add opened form ID at the top
            TextView formIdTextView = (TextView) rootView.findViewById(R.id.formIdTextView);
            // The TextView may be touched only on the UI thread, so the update is posted to the
            // main looper.
            new Handler(OApplication.getAppContext().getMainLooper()).post(() -> formIdTextView.setText(String.format(Locale.getDefault(), "ID: %d", m_formId)));

            // Walks the preview cursor, taking the field name from column 1 and skipping rows
            // where it is null; the row matching the PDF field name also stores column 4 in
            // idPdfFile.
            Cursor cursor = FormCursorGenerator.formPreview(Components.sharedProject().getUserManager().getActiveProject(), m_formId);
            if (cursor.moveToFirst()) {
                String fieldName;

                do {
                    fieldName = cursor.getString(1);
                    if (fieldName != null) {
                        if (fieldName.equals(fieldNamePdfFile)) {
                            idPdfFile = cursor.getInt(4);
                        }

                        // The status field is matched case-insensitively. When the form's StatusId
                        // is 9, its row shows the fixed text below instead of the cursor value;
                        // otherwise it is built like any other row.
                        if (fieldName.equalsIgnoreCase("статус анкеты")) {
                            int statusFid = form.getIntValue("StatusId");
                            if (statusFid == 9) {
                                Bundle item = new Bundle();
                                item.putString("name", "Статус анкеты");
                                item.putString("value", "Не отправлена");
                                item.putBoolean("isPhone", false);
                                items.add(item);
                            } else {
                                Bundle item = new Bundle();
                                item.putString("name", fieldName);
                                item.putString("value", FormControlHelper.valueToString(cursor));
                                item.putBoolean("isPhone", cursor.getInt(16) == 1000);
                                items.add(item);
                            }

                        } else {
                            Bundle item = new Bundle();
                            item.putString("name", fieldName);
                            item.putString("value", FormControlHelper.valueToString(cursor));
                            // column 16 holds the control type; 1000 is a phone number field
                            item.putBoolean("isPhone", cursor.getInt(16) == 1000);
                            items.add(item);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // The preview cursor is opened and closed only when the form was found.
            cursor.close();
        }

        // Decides the PDF area on the main thread: it is shown when a PDF row was found, then
        // hidden again if the catalog file has no existing preview image. The thumbnail click
        // opens the full file only when file_path is set.
        Handler handler = new Handler(OApplication.getAppContext().getMainLooper());
        Log.d("myLogs", "idPdfFile_" + idPdfFile);
        handler.post(() -> {
            if (idPdfFile >= 0) {
                pdfLayout.setVisibility(View.VISIBLE);
                pdfNameTextView.setText(fieldNamePdfFile);

                CatalogFile file = Components.sharedProject().getDatabaseHelper().findOptimaFileByID(idPdfFile);
                // Either path becomes null when the catalog record or its column is missing; a
                // null preview hides the area, and a null file path makes the click do nothing.
                final File filePreview = (file != null && file.getStringValue("file_preview_path") != null) ?
                        new File(file.getStringValue("file_preview_path")) : null;
                final File filePath = (file != null && file.getStringValue("file_path") != null) ?
                        new File(file.getStringValue("file_path")) : null;

                if (filePreview != null && filePreview.exists()) {
                    // getActivity returns null once the dialog is detached, and the thumbnail is
                    // then not loaded.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            Glide.with(pdfPreviewImageView).load(Uri.fromFile(filePreview)).into(pdfPreviewImageView);

                            pdfLayout.setOnClickListener(v -> {
                                if (filePath != null) {
                                    showPDFAlert(filePath);
                                }
                            });
                        });
                    }
                } else {
                    pdfLayout.setVisibility(View.GONE);
                }
            }
        });

        // Builds one row view per item, skipping the PDF field's row because the PDF area shows
        // it. Views are inflated off the main thread but are added to itemsLayout only through
        // posted tasks.
        for (final Bundle item : items) {
            if (item.getString("name") != null && !item.getString("name").equals(fieldNamePdfFile)) {
                LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.row_form_param, null);

                String value = item.getString("value");
                TextView nameTextView = (TextView) itemLayout.findViewById(R.id.nameTextView);
                TextView valueTextView = (TextView) itemLayout.findViewById(R.id.valueTextView);

                // A phone field with a non-empty value is styled as a link with a phone icon and
                // starts a phone intent on tap; an empty value stays plain text.
                if (item.getBoolean("isPhone") && value != null && !value.isEmpty()) {
                    ViewUtilKt.textColor(valueTextView, R.color.colorLink);
                    ViewUtilKt.drawablesEnd(valueTextView, R.drawable.ic_baseline_phone_24);
                    valueTextView.setOnClickListener(v -> ViewUtilKt.startPhoneIntent(v, value, ""));
                }

                nameTextView.setText(item.getString("name"));
                valueTextView.setText(value);

                // Each row is posted separately. The main looper runs posts in order, so rows
                // appear in list order, and an addView failure is logged without stopping the
                // later rows.
                Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
                mainHandler.post(() -> {
                    try {
                        itemsLayout.addView(itemLayout);
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        }

        // Posted after all the row tasks, so the progress bar is hidden only after every row has
        // been added.
        Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
        mainHandler.post(() -> {
            try {
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.statusProgressBar);
                progressBar.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                Log.e(TAG, e.getMessage(), e);
            }
        });

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Opens the PDF in its own AlertDialog with a scroll handle; its close button dismisses only
     * that alert and leaves the preview dialog open.
     */
    public void showPDFAlert(File file) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        int dialogResId = R.layout.popup_dialog_pdf;
        View view = requireActivity().getLayoutInflater().inflate(dialogResId, null);
        dialogBuilder.setView(view);


        PDFView pdfView = (PDFView) view.findViewById(R.id.pdfView);
        pdfView.fromFile(file)
                .scrollHandle(new DefaultScrollHandle(getActivity()))
                .load();

        AlertDialog dialog = dialogBuilder.create();
        view.findViewById(R.id.bt1Button).setOnClickListener(v ->
                dialog.dismiss()
        );
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        dialog.show();

        // Screen size is read after show, and the PDF view gets a minimum height of 80% of the
        // screen height, for example 1536 px on a 1920 px tall screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        // Устанавливаем допустимую ширину и высоту для диалогового окна
        int dialogHeight = (int) (height * 0.8f);
        pdfView.setMinimumHeight(dialogHeight);

        int dialogWidth = (int) (width * 0.9f);
        layoutParams.width = dialogWidth;
    }
}
