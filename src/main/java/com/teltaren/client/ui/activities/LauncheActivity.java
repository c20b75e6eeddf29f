/*
 * Splash screen that decides where the app opens after a short delay. onCreate records the
 * installed version code in the shared project and preferences, logs the incoming extras, and
 * takes an alert title and message either from a JSON push body or from the explicit alert keys.
 * Each onStart calls startApp, which after 500 ms resumes an unfinished sync when edit_server_id
 * is stored, or else connects to the active server and opens projects (or the deep-link screen)
 * for a logged-in user, or the login screen otherwise. A stored alert is shown first, and the next
 * screen opens when it is dismissed.
 */
package com.teltaren.client.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.UpdateType;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.project.form.DeepLinkActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class LauncheActivity extends BaseActivity {
    /**
     * Extra holding a JSON string with "Header" and "Message" fields.
     */
    public final static String PUSH_MESSAGE_BUNDLE_KEY = "PUSH_MESSAGE_BUNDLE_KEY";
    public final static String PUSH_ALERT_TITLE_BUNDLE_KEY = "PUSH_ALERT_TITLE_BUNDLE_KEY";
    public final static String PUSH_ALERT_MESSAGE_BUNDLE_KEY = "PUSH_ALERT_MESSAGE_BUNDLE_KEY";
    private TextView errorTextView;
    /**
     * Delay in milliseconds before startApp routes to the next screen.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 500;
    /**
     * Set in onCreate from the intent; a non-empty value makes startApp show an alert before
     * moving on.
     */
    private String intentTitle = null;
    private String intentMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_canShowLogAlert = false;
        setContentView(R.layout.activity_launche);

        errorTextView = findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        // Firebase is initialised here before any push or token work later in the app.
        FirebaseApp.initializeApp(this);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Saved to preferences under "version" so WorkService can restore it with
            // getInt("version").
            int version = pInfo.versionCode;
            Components.sharedProject().setVersion(version);
            // The preferences store may be null at this point, in which case only the project gets
            // the version.
            if (Components.sharedProject().getPreferences() != null) {
                Components.sharedProject().getPreferences().putInt("version", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Object value = extras.get(key);
                if (value != null) {
                    AppLog.writeToLog("LauncheActivity", String.format("onCreate: %s %s (%s)", key,
                            value, value.getClass().getName()));
                }
            }
        }
        // Проверяем, есть ли полученное сообщение
        String messageBody = null;
        // PUSH_MESSAGE_BUNDLE_KEY wins when both keys are present; "TypeMessage" arrives as a push
        // data key copied into the launch intent.
        if (this.getIntent().hasExtra(PUSH_MESSAGE_BUNDLE_KEY)) messageBody = this.getIntent().getStringExtra(PUSH_MESSAGE_BUNDLE_KEY);
        else if (this.getIntent().hasExtra("TypeMessage")) messageBody = this.getIntent().getStringExtra("TypeMessage");

        if (messageBody != null) {
            JSONObject json = null;
            try {
                // getString throws when a field is missing, so with "Header" present but "Message"
                // missing the title is set and the message stays null.
                json = new JSONObject(messageBody);
                intentTitle = json.getString("Header");
                intentMessage = json.getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only used when no JSON body was found; the message may be null if just the title key
            // is present.
            if (this.getIntent().hasExtra(PUSH_ALERT_TITLE_BUNDLE_KEY)) {
                this.intentTitle = this.getIntent().getStringExtra(PUSH_ALERT_TITLE_BUNDLE_KEY);
                this.intentMessage = this.getIntent().getStringExtra(PUSH_ALERT_MESSAGE_BUNDLE_KEY);
            }
        }
    }

    /**
     * Extras of a new intent are only logged; intentTitle and intentMessage keep the values read
     * in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Object value = extras.get(key);
                if (value != null) {
                    AppLog.writeToLog("LauncheActivity", String.format("onNewIntent: %s %s (%s)", key,
                            value, value.getClass().getName()));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("myLogs", "LA_onActivityResult");

        AppLog.writeToLog("UPDATE_UN", "resultCode " + resultCode + " data " + data);
        if (requestCode == UpdateType.FLEXIBLE.requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routing is scheduled on every start, not only on the first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        startApp();
    }

    private void startApp() {
        Log.d("myLogs", "startApp");

        (new Handler()).postDelayed(() -> {

            // A stored edit_server_id marks a sync left unfinished, which takes priority over
            // normal routing.
            int server_id = getPreferences().getInt("edit_server_id", -1);
            if (server_id != -1) { //востановление синхронизации

                restoreSync();
            } else {
                User user = Components.sharedProject().getUserManager().getActiveUser();
                Server server = Components.sharedProject().getUserManager().getActiveServer();
                errorTextView.setVisibility(View.GONE);
                // Both an active user and an active server are needed to skip the login screen.
                if ((user != null) && (server != null)) {
                    Log.d("myLogs", "SERVER_XXX" + server.getStringValue("name"));

                    // Connects the shared server manager before leaving the splash, so later
                    // screens find it connected.
                    Components.sharedProject().getServerManager().connectToMainSoket(server, false);

                    AppLog.writeSpecialInfo();

                    // Called on each launch with a logged-in user, before any screen change.
                    Components.sharedProject().getWorkManager().checkStartDay();

                    // When an alert was delivered it must be dismissed before the projects screen
                    // opens, and the deep-link check below is skipped.
                    if (intentTitle != null && !intentTitle.isEmpty()) {
                        showAlert(this.intentTitle, intentMessage, "OK", null, null,
                                dialog -> {

                                    goToActivity(ProjectsActivity.class);
                                });
                    }
                    else {
                        String strNaimix = Components.sharedProject().getPreferences().getString("naimixData");
                        // An empty naimixData value opens projects; any stored value sends the
                        // user to DeepLinkActivity instead.
                        if (strNaimix.isEmpty()) {
                            goToActivity(ProjectsActivity.class);
                        }
                        else {

                            goToActivity(DeepLinkActivity.class);
                        }
                    }
                } else {
                    // Without a logged-in user the alert is still shown, then the login screen
                    // opens.
                    if (intentTitle != null && !intentTitle.isEmpty()) {
                        showAlert(this.intentTitle, intentMessage, "OK", null, null,
                                dialog -> goToActivity(LoginActivity.class));
                    }
                    else {
                        goToActivity(LoginActivity.class);
                    }
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Opens the given screen and finishes the splash so Back does not return to it.
     */
    private void goToActivity(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        // Zero animations make the move from the splash appear instant.
        this.overridePendingTransition(0, 0);
        finish();
    }
}
