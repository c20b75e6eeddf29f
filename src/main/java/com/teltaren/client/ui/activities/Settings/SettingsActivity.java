package com.teltaren.client.ui.activities.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.LoginActivity;
import com.teltaren.client.ui.activities.base.BaseActivity;

/**
 * Account settings: password and e-mail change, logout, sending the logs or the database, and the
 * auto-sync time.
 */
public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.autoSyncLayout).setOnClickListener(v -> showAlertAutoSync());
        findViewById(R.id.changePasswordButton).setOnClickListener(v -> showChangePassword());
        findViewById(R.id.changeEmailButton).setOnClickListener(v -> showChangeEmail());
        findViewById(R.id.sendLogsButton).setOnClickListener(v -> sendLog());
        findViewById(R.id.sendDbButton).setOnClickListener(v -> sendDB());
        findViewById(R.id.logoutButton).setOnClickListener(v -> showAlert(getString(R.string.settings_logout_question), null,
                getString(R.string.cancel), getString(R.string.yes), which -> {
                    // Only result 0 logs the user out; any other button leaves the session as it
                    // is.
                    if (which == 0) logout();
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shown values are refreshed every time the screen comes back.
        updateInfo();
    }

    /** The auto-sync dialog is gone when the window gets the focus back. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) updateInfo();
    }

    private void updateInfo() {
        // A missing user or server is shown as empty text.
        User user = getUserManager().getActiveUser();
        Server server = getUserManager().getActiveServer();
        ((TextView) findViewById(R.id.userNameTextView)).setText(user != null ? user.getStringValue("name") : "");
        ((TextView) findViewById(R.id.emailTextView)).setText(user != null ? user.getStringValue("email") : "");
        ((TextView) findViewById(R.id.serverNameTextView)).setText(server != null ? server.getStringValue("name") : "");

        String time = getPreferences().getString("autoSyncTime");
        // An empty value, "deny" and "not_configure" all show as off. Any other stored value is
        // shown exactly as it is.
        boolean notSet = time.isEmpty() || time.equals("deny") || time.equals("not_configure");
        ((TextView) findViewById(R.id.autoSyncTextView)).setText(notSet ? getString(R.string.settings_auto_sync_off) : time);
    }

    /**
     * Fields are added in call order, so the first one added appears at the top.
     */
    private EditText addInput(LinearLayout layout, int hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        layout.addView(editText);
        return editText;
    }

    private void showChangePassword() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText current = addInput(layout, R.string.settings_current_password, passwordType);
        EditText changed = addInput(layout, R.string.settings_new_password, passwordType);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_change_password)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String newPassword = changed.getText().toString();
                    // An empty new password closes the dialog without a request. The current
                    // password is checked only by the server.
                    if (newPassword.isEmpty()) return;
                    showDataSendingDialog();
                    getUserManager().changePassword(current.getText().toString(), newPassword,
                            accountResult("password", newPassword, R.string.settings_password_changed));
                })
                .show();
    }

    private void showChangeEmail() {
        LinearLayout layout = new LinearLayout(this);
        EditText email = addInput(layout, R.string.settings_new_email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_change_email)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The e-mail is trimmed, but passwords are not, so spaces in a password are
                    // kept.
                    String newEmail = email.getText().toString().trim();
                    if (newEmail.isEmpty()) return;
                    // The progress dialog is shown before the request. Both result paths below
                    // hide it.
                    showDataSendingDialog();
                    getUserManager().changeEmail(newEmail, accountResult("email", newEmail, R.string.settings_email_changed));
                })
                .show();
    }

    /**
     * On success the new value is kept in the user row; a new password also in the preference a
     * server switch logs in again with.
     */
    private CommandSender.Result accountResult(String column, String value, int doneMessage) {
        return new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                // The callback may come on another thread, so views are touched only through
                // runOnUiThread.
                runOnUiThread(() -> {
                    hideDialog();
                    User user = getUserManager().getActiveUser();
                    if (user != null) {
                        // column names the field of the user row: "password" or "email".
                        user.setStringValue(column, value);
                        user.save();
                    }
                    // Without this, a later server switch would log in again with the old
                    // password.
                    if (column.equals("password")) getPreferences().putString("user_password", value);
                    updateInfo();
                    showAlert(null, getString(doneMessage), getString(R.string.ok));
                });
            }

            @Override
            public void OnError(Exception ex) {
                AppLog.writeErrorToLog(TAG, ex);
                runOnUiThread(() -> {
                    hideDialog();
                    showAlert(getString(R.string.error), ex.getLocalizedMessage());
                });
            }
        };
    }

    private void logout() {
        AppLog.writeToLog(TAG, "logout");
        showDataSendingDialog();
        getUserManager().logout(new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                runOnUiThread(() -> {
                    hideDialog();
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    // Clearing the task removes the settings screens, so Back does not return to
                    // them after logout.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void OnError(Exception ex) {
                AppLog.writeErrorToLog(TAG, ex);
                runOnUiThread(() -> {
                    hideDialog();
                    showAlert(getString(R.string.error), ex.getLocalizedMessage());
                });
            }
        });
    }
}
