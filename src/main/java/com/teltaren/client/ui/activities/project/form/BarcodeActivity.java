/*
 * Shows a barcode passed in the launching Intent, both as text and as a generated bitmap. The
 * Replace button returns RESULT_OK, and the back action closes without setting a result. Both
 * paths first update the form's stored "timeChronometer" through continueTimerForm, using the
 * start time recorded in onStart. Tapping the image closes the screen without that update.
 */
package com.teltaren.client.ui.activities.project.form;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.util.BarcodeCreator;

public class BarcodeActivity extends AppCompatActivity {
    private static final String TAG = "BarcodeActivity";
    /**
     * Zero until the first onStart, then the elapsedRealtime value of that first start.
     */
    long _startActivity = 0;
    int form_id = 0;


    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d("myLogs", "handleOnBackPressed");
            continueTimerForm();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        // Registered without a lifecycle owner, so the callback stays active for the activity's
        // whole life.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String barcode = extras.getString("barcode");
            // getInt returns 0 when "form_id" is absent, and then no form is found in
            // continueTimerForm.
            form_id = extras.getInt("form_id");

            TextView tvBarcode = (TextView) findViewById(R.id.textView);
            tvBarcode.setText(barcode);

            ImageView imageView = findViewById(R.id.imageView);

            Bitmap bmp = null;

            if (barcode != null) {
                try {
                    // A failed or missing barcode leaves bmp null, so the image stays empty and
                    // has no click handler.
                    bmp = new BarcodeCreator(this).createBarcodeBitmap(barcode);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (bmp != null) {

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                float maxHeight = dm.heightPixels * 0.8f;
                final float ratio = bmp.getHeight() / (float) bmp.getWidth();

                // Fits the image to 90% of the screen width, capped at 80% of the height. For
                // example, a 1080×1920 screen and a 600×200 bitmap give ratio 0.333, so
                // 1080·0.9·0.333 ≈ 324, which is below the 1536 cap. A zero ratio falls back to
                // the cap.
                int minHeight = (int) (ratio > 0 ? ((float) screenWidth * 0.9f * ratio) : maxHeight);

                imageView.setMinimumHeight((int) Math.min(minHeight, maxHeight));
                imageView.setImageBitmap(bmp);


                imageView.setOnClickListener(view -> finish());
            }
        }

        Button btnReplace = (Button) findViewById(R.id.btnReplace);

        btnReplace.setOnClickListener(view -> {
            Log.d(TAG, "BarcodeAlert_Replace_CLICK!");

            Intent intent = new Intent();
            // The empty Intent carries no data; the caller only checks for RESULT_OK.
            setResult(RESULT_OK, intent);

            continueTimerForm();
            finish();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard keeps the first start time when the activity is stopped and started again.
        if (_startActivity == 0) {
            _startActivity = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Finds the form by active project, current period and form_id, adjusts its "timeChronometer"
     * by a value computed from _startActivity and the current elapsed time plus 500, and saves it.
     * Nothing happens without an active project or a matching form.
     */
    void continueTimerForm() {
        Project p = Components.sharedProject().getUserManager().getActiveProject();
        if (p != null) {
            int project_id = p.getIntValue("project_id");
            int period_id = p.getIntValue("current_period_id");

            ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(
                    project_id,
                    period_id,
                    form_id
            );

            if (form != null) {
                long time_workField = _startActivity - SystemClock.elapsedRealtime();
                form.setLongValue("timeChronometer", (int) (form.getLongValue("timeChronometer") + time_workField + 500));
                form.save();
            }
        }
    }
}
