/*
 * Shows the name of the single project report whose id arrives as the "id" intent extra, looked up
 * through the database helper; when the intent has no extras, the name view is left unset.
 */
package com.teltaren.client.ui.activities.project;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.ProjectReport;
import com.teltaren.client.ui.activities.base.BaseActivity;

public class ProjectReviewReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_review_report);
        Log.d("myLogs", "ProjectReviewReportActivity_onCreate");
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt yields 0 when the "id" key is missing from extras that do exist.
            final int report_id = extras.getInt("id");
            final ProjectReport report = Components.sharedProject().getDatabaseHelper().findReportById(report_id);
            ((TextView) findViewById(R.id.nameTextView)).setText(report.getStringValue("name"));
        }
    }
}
