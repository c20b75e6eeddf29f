/*
 * Shows a push alert or handles a tap on a foreground notification, then finishes, with no layout
 * of its own. With a title extra, it shows an OK alert that finishes on dismissal. With the
 * foreground flag, it opens the launcher only if it is the task's root, then finishes at once.
 * With neither, it finishes immediately.
 */
package com.teltaren.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.teltaren.client.ui.activities.base.BaseActivity;

public class NotificationAlertActivity extends BaseActivity {
    public final static String FROM_FOREGROUND_BUNDLE_KEY = "FROM_FOREGROUND_BUNDLE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("PUSH_ALERT_TITLE_BUNDLE_KEY")) {
            showAlert(getIntent().getStringExtra("PUSH_ALERT_TITLE_BUNDLE_KEY"), getIntent().getStringExtra("PUSH_ALERT_MESSAGE_BUNDLE_KEY"), "OK", null, null, which -> finishActivity());
        }

        if (getIntent().hasExtra(FROM_FOREGROUND_BUNDLE_KEY) && getIntent().getBooleanExtra(FROM_FOREGROUND_BUNDLE_KEY, false)) {
            if (isTaskRoot()) // no other screen of the app is open in this task, so open the launcher
            {
                Intent i = new Intent(this, LauncheActivity.class);
                startActivity(i);
            }
            finishActivity();
        } else if (!getIntent().hasExtra("PUSH_ALERT_TITLE_BUNDLE_KEY")) {
            finishActivity();
        }
    }

    private void finishActivity() {
        finish();

    }
}
