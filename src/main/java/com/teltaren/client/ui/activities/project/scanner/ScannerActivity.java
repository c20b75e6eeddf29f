/*
 * Runs a camera barcode scanner and returns a scanned code to the calling screen as field_id and
 * barcode extras. The extras choose the mode: with isNotTableFilterScanner set, QR codes are
 * accepted too and any code is returned at once. Otherwise the code must pass
 * FormCursorGenerator's table filter, is saved through the saver manager and returned, while a
 * rejected code shows an alert and scanning resumes. The camera runs only between onResume and
 * onPause, and every exit path calls continueTimerForm before finishing.
 */
package com.teltaren.client.ui.activities.project.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.zxing.view.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    /**
     * время начала активности
     */
    long startActivity = 0;
    /**
     * для прохода фильтра
     */
    int form_id = 0;
    /**
     * Identifies the field the scan fills; it is echoed back unchanged in the result extras.
     */
    int field_id = 0;
    /**
     * родительский field_id
     */
    int parent_id = 0;
    /**
     * заполнение в родительской ячейке (стоит ли проверка фильтра по таблицам или нет)
     */
    boolean isNotTableFilterScanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_new);

        // The callback field is initialised before onCreate runs, so it exists when registered
        // here; the on-screen back button reuses it, so both exits update the form timer.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        contentFrame.addView(mScannerView);


        Bundle arguments = getIntent().getExtras();
        // Without extras the ids stay 0 and the table-filter mode is used.
        if(arguments != null) {
            field_id = arguments.getInt("field_id");
            isNotTableFilterScanner = arguments.getBoolean("isNotTableFilterScanner");
            form_id = arguments.getInt("form_id");

        }

        List<BarcodeFormat> formats = new ArrayList<>();  // Build list of formats to scann

        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.RSS_14);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.ITF);
        formats.add(BarcodeFormat.CODABAR);
        formats.add(BarcodeFormat.DATA_MATRIX);
        formats.add(BarcodeFormat.PDF_417);

        // QR codes are accepted only in the direct-return mode; the table-filter mode reads just
        // the formats listed above.
        if (isNotTableFilterScanner){
            formats.add(BarcodeFormat.QR_CODE);
        }

        mScannerView.setFormats(formats);

        ImageButton backButton = findViewById(R.id.backButton);
        if(backButton !=null) {
            backButton.setOnClickListener(v -> exitOnBackPressed.handleOnBackPressed());
        }
    }

    @Override
    public void onStart() {
        // startActivity is set only on the first start, so coming back from the background does
        // not reset the recorded start time.
        super.onStart();

        //  время начала активности
        if (startActivity == 0)
            startActivity = SystemClock.elapsedRealtime();
    }

    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            Log.d("myLogs", "handleOnBackPressed");
            continueTimerForm();
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish();
        }
    };

    @Override
    public void handleResult(Result rawResult) {
        String barcode = rawResult.getText();
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");

        if (isNotTableFilterScanner){
            Log.d("myLogs","SCANER_OK_in_FIELDTYPE_TEXT");
            Intent intent = new Intent();
            intent.putExtra("field_id", field_id);
            intent.putExtra("barcode", barcode);
            intent.putExtra("isNotTableScanner",true);
            setResult(RESULT_OK, intent);

            continueTimerForm();
            finish();
        }else
        {
            // Only codes the table filter accepts for this field and form are saved and returned.
            boolean isFilter = FormCursorGenerator.isTableFilterCorrect(field_id, form_id, barcode);
            if (isFilter) {
                // сохранение закрашенной строки
                Components.sharedProject().getSaverManager().setScannerValue(projectId, field_id, barcode);
                Log.d("myLogs","SCANER_OK");
                Intent intent = new Intent();
                intent.putExtra("field_id", field_id);
                intent.putExtra("barcode", barcode);
                setResult(RESULT_OK, intent);

                continueTimerForm();
                finish();

            } else {
                // The alert's callback calls resumeCameraPreview so scanning continues after the
                // rejected code; the activity stays open.
                showAlertLock(getString(R.string.warning),
                        getString(R.string.product_not_found, barcode),
                        getString(R.string.ok),
                        dialog -> {
                            mScannerView.resumeCameraPreview(ScannerActivity.this);
                        }
                        );
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set again on every resume, before the camera starts.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    /**
     * Продолжение таймера
     */
    void continueTimerForm() {
        // проверка наличие формы в категориях формы решений
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int projectId = project.getIntValue("project_id");
        int periodId = project.getIntValue("current_period_id");

        // The form is looked up by project, current period and form_id; when none matches, nothing
        // is written.
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, form_id);
        if (form != null) {
            // время после закрытия окна
            long endActivity = (startActivity - SystemClock.elapsedRealtime());
            long sumTimerLong = form.getLongValue("timeChronometer");
            form.setLongValue("timeChronometer", (int)(sumTimerLong + endActivity + 500));
            form.save();
        }
    }

}
