/*
 * Shows one stored test: it takes test_id from the extras, looks the test up, and puts its name in
 * the caption and its Url in the WebView. When the extras are missing, id 0 is looked up; when no
 * test is found, both views keep their layout state.
 */
package com.teltaren.client.ui.activities.project.test;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.ProjectTest;
import com.teltaren.client.ui.activities.base.BaseActivity;

public class ProjectTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_test_new);

        loadControls();
    }

    void loadControls () {
        TextView captionTextView = findViewById(R.id.captionTextView);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        int test_id = 0;
        if (b != null) {
            test_id = b.getInt("test_id");
        }

        ProjectTest test = Components.sharedProject().getDatabaseHelper().findTest(test_id);
        if (test != null)
            captionTextView.setText(test.getStringValue("TestName"));
        WebView webView = findViewById(R.id.webView);
        if (test != null) {
            String url = test.getStringValue("Url");

            webView.loadUrl(url);
        }
    }

}
