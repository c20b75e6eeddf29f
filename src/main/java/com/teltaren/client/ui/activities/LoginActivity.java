/*
 * Drives sign-in from entering credentials to starting the first sync. login checks the two text
 * fields and sends them through the server manager. The result carries a Server array that
 * showList stores as local Server rows. With one server, that server becomes active and a sync
 * starts after a half-second delay. With several, a popup list lets the user pick one, and the
 * pick is matched back to its JSON entry by ServerName before startSync runs. startSync shows a
 * progress dialog, connects the socket to the active server and passes the chosen JSON to the user
 * manager's onLogin, whose callback ends the sync and may offer an app update.
 */
package com.teltaren.client.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.ListValuesPopupDialog;
import com.teltaren.client.util.SyncNotification.SyncNotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();


    /**
     * The layout must be inflated before loadControls, because loadControls looks up its buttons
     * and fields by id and would otherwise get null views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        loadControls();

    }


    /**
     * An empty list returns early, so the Server table keeps its old rows. Otherwise the table is
     * wiped first, so only the servers just returned remain. callChain only gathers a trace of
     * callers, which is passed on to onLogin.
     */
    void showList(String callChain, List<JSONObject> servers) {
        if (servers.isEmpty())
            return;

        try {
            Components.sharedProject().getDatabase().executeSQL("delete from Server");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        // With a single server there is nothing to choose, so it is stored, made active by name
        // and synced without showing a dialog.
        if (servers.size() == 1) {
            try {
                JSONObject item = servers.get(0);
                String serverName = item.getString("ServerName");
                addServer(item);
                Components.sharedProject().getUserManager().setActiveServer(serverName);
                // Clears the shared m_openingDialog flag on this path too, matching what the list
                // delegate does once a choice is made.
                m_openingDialog = false;
                // The sync is posted 500 ms later on the main looper instead of running inline.
                new Handler(OApplication.getAppContext().getMainLooper()).postDelayed(() -> startSync(callChain + ", LoginActivity.showList", item), 500);
            } catch (Exception ex) {
                AppLog.writeErrorToLog(ex);
            }
        } else {

            // With several servers, every entry is stored and turned into a bundle holding its
            // name and id for the list dialog.
            openDialog(() -> {

                ArrayList<Bundle> list = new ArrayList<Bundle>();

                for (int i = 0; i < servers.size(); i++) {
                    JSONObject item = servers.get(i);

                    Bundle bundle = new Bundle();

                    try {
                        String serverName = item.getString("ServerName");
                        int serverId = item.getInt("ServerId");
                        Log.d("myLogs", "XCVB_" + serverName);
                        addServer(item);
                        bundle.putString("name", serverName);
                        bundle.putInt("id", serverId);
                    } catch (JSONException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }

                    // A bundle is added even when parsing throws, so list positions stay aligned
                    // with servers, although such a row carries no name or id.
                    list.add(bundle);

                }

                ListValuesPopupDialog frag = new ListValuesPopupDialog();

                frag.setItems(list);

                // The delegate receives the chosen bundle. A null bundle only clears the flag and
                // starts nothing.
                frag.setDelegate((n, bundle) -> {

                    m_openingDialog = false;

                    if (bundle != null) {

                        for (int i = 0; i < servers.size(); i++) {
                            JSONObject item = servers.get(i);

                            try {
                                Log.d("myLogs", "LA_" + item.getString("ServerName") + "_" + bundle.getString("name"));
                                // Entries are matched by ServerName, not by id, so the first entry
                                // with that name wins, and the break stops after one sync is
                                // started.
                                if (item.getString("ServerName").equals(bundle.getString("name"))) {
                                    String serverName = bundle.getString("name");
                                    AppLog.writeToLog(TAG, "serverName " + serverName);
                                    Components.sharedProject().getUserManager().setActiveServer(serverName);
                                    startSync(callChain + ", (open list_dialog)LoginActivity.showList", item);
                                    break;
                                }
                            } catch (JSONException ex) {
                                AppLog.writeErrorToLog(ex);
                            }

                        }
                    }

                });

                frag.show(getSupportFragmentManager(), "list_dialog");

            });
        }
    }

    /**
     * All four fields are read before addItem, so a JSON entry missing any of them throws before a
     * row is created and no partial Server record is saved. The error is only logged.
     */
    private void addServer(JSONObject server) {
        try {
            String serverName = server.getString("ServerName");
            String serverUrl = server.getString("ServerUrl");
            String serverAdress = server.getString("ServerAddress");
            int serverId = server.getInt("ServerId");

            Server s = (Server) Components.sharedProject().getDatabase().addItem("Server");

            s.setStringValue("name", serverName);
            s.setStringValue("url", serverUrl);
            s.setStringValue("address", serverAdress);
            s.setIntValue("server_id", serverId);
            s.save();
        } catch (JSONException ex) {
            AppLog.writeErrorToLog(ex);
        }

    }

    /**
     * The server argument is the raw JSON entry handed to onLogin. The socket, however, connects
     * to whatever the user manager holds as active, so setActiveServer must run before this call,
     * as both showList paths do.
     */
    private void startSync(String callChain, JSONObject server) {
        Log.d("myLogs", "СТАРТ_СИНХРЫ_после_авторизации");

        Server selectedServer = Components.sharedProject().getUserManager().getActiveServer();
        showDataReceivingDialog(getString(R.string.auth));
        new SyncNotificationHelper().sendSyncProcess();
        Components.sharedProject().getServerManager().connectToMainSoket(selectedServer, false);

        try {
            Components.sharedProject().getUserManager().onLogin(callChain + ", LoginActivity.startSync", server, new CommandSender.Result() {
                @Override
                public void OnResult(Object result) {
                    // On success the sync flags are reset, the dialog and progress notification
                    // are dismissed, and already-uploaded photo ids are cleared. A finish
                    // notification is posted only when no activity is visible.
                    getPreferences().putBoolean("is_start_sync", false);
                    OApplication.isSyncProcess(false);

                    hideDialog();
                    Log.d("myLogs","СИНХРА_ЗАВЕРШЕНА");
                    AppLog.writeToLog("INFO", "Закрыли_диалог_синхронизации");

                    Components.sharedProject().getPhotoManager().arrayAlreadyUploadedFileId.clear();

                    SyncNotificationHelper syncNotificationHelper = new SyncNotificationHelper();
                    syncNotificationHelper.cancelNotification();

                    if (!OApplication.isActivityVisible()) {
                        syncNotificationHelper.sendFinish();
                    }


                    // If a newer app version exists, button 1 opens the store and any other answer
                    // continues the sync, just as when no update is found.
                    if (checkMobileAppHasNewVersion()) {
                        showAlert("Внимание", getString(R.string.new_version_app_available), "Обновить", "Отмена", (which) -> {
                                    if (which == 1) {
                                        openInPlayStore();
                                    } else {
                                        continueSync();
                                    }
                                }
                        );
                    } else {
                        continueSync();
                    }

                }

                @Override
                public void OnError(final Exception ex) {
                    onSyncError(ex);

                }

            });
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Both fields must be non-empty. An empty field shows an alert and returns before the progress
     * dialog or any request.
     */
    void login(String callChain) {
        EditText loginEditText = findViewById(R.id.loginEditText);
        EditText passwordEditText = findViewById(R.id.passwordEditText);

        if (loginEditText.getText().toString().isEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.input_login));
            return;
        }

        if (passwordEditText.getText().toString().isEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.input_password));
            return;
        }

        showDataReceivingDialog(getString(R.string.auth));

        final String login = loginEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        Components.sharedProject().getServerManager().login2(login, password, new CommandSender.ResultEx() {

            @Override
            public void OnBeforeStart() {
                showActivityIndicatorDialog();
            }


            @Override
            public void OnResult(Object result) {

                // Credentials are saved to preferences only in the success callback, that is,
                // after the server accepts them.
                getPreferences().putString("user_login", login);
                getPreferences().putString("user_password", password);

                JSONObject json = (JSONObject) result;

                try {
                    // Each element of the Server array is copied into a list for showList. A
                    // missing array or a bad element is logged and no list is shown, but the
                    // dialog is still hidden afterwards.
                    JSONArray array = json.getJSONArray("Server");
                    List<JSONObject> items = new ArrayList<JSONObject>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        items.add(item);
                    }

                    showList(callChain + ", LoginActivity.login", items);

                } catch (JSONException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                hideDialog();

            }

            @Override
            public void OnError(final Exception ex) {
                checkExceptionAndHideDialog(ex);
                AppLog.writeErrorToLog(ex);
            }
        });

    }

    /**
     * Expects autoSyncTime as hours:minutes, so 07:30 gives configureAutoSync(7, 30). An empty
     * value, not_configure or deny leaves auto-sync as it is.
     */
    private void restartAutoSync() {
        String scheduledTime = Components.sharedProject().getPreferences().getString("autoSyncTime");

        if (!scheduledTime.isEmpty() && !scheduledTime.equals("not_configure") && !scheduledTime.equals("deny")) {
            String[] sarr = scheduledTime.split(":");
            if (sarr.length > 0) {
                int hours = Integer.parseInt(sarr[0]);
                int minutes = Integer.parseInt(sarr[1]);
                AppLog.writeToLog("AutoSync", "restartAutoSync_Рестар_автосинхры");
                configureAutoSync(hours, minutes);

            }
        }

    }

    /**
     * Wires the two web-page buttons, the login button and the Enter key, and prefills the login
     * field. A failure to open a page in the browser is logged and nothing else happens.
     */
    void loadControls() {
        findViewById(R.id.restorePasswordButton).setOnClickListener(v -> {
            String domain = "portal.example";
            String urlString = String.format("https://%s/#Recovery-1", domain);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

            try {
                startActivity(intent);
            } catch (Exception ex) {
                AppLog.writeToLog("INFO", urlString);
                AppLog.writeErrorToLog("INFO", Objects.requireNonNull(ex.getMessage()));
                Log.e(TAG, ex.getMessage(), ex);
            }
        });

        findViewById(R.id.registrationButton).setOnClickListener(v -> {
            String domain = "portal.example";
            String urlString = String.format("https://%s/#Registr-1", domain);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

            try {
                startActivity(intent);
            } catch (Exception ex) {
                AppLog.writeToLog("INFO", urlString);
                AppLog.writeErrorToLog("INFO", Objects.requireNonNull(ex.getMessage()));
                Log.e(TAG, ex.getMessage(), ex);
            }
        });


        findViewById(R.id.loginButton).setOnClickListener(v -> {
            // The button is disabled for 2000 ms, so a quick double tap cannot send two login
            // requests.
            v.setEnabled(false);
            v.postDelayed(() -> v.setEnabled(true), 2000);
            login("click loginButton");
        });

        EditText loginEditText = findViewById(R.id.loginEditText);
        EditText passwordEditText = findViewById(R.id.passwordEditText);

        // A saved default_login prefills the field. A null or empty value leaves it blank.
        String defaultLogin = Components.sharedProject().getPreferences().getString("default_login");

        if (defaultLogin != null && !defaultLogin.equalsIgnoreCase("")) {
            loginEditText.setText(defaultLogin);
        }

        // Enter on the password field submits like the button, but without the 2-second lockout.
        // Only ACTION_DOWN is consumed, and other keys return false to pass through.
        passwordEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                login("click onKey");
                return true;
            }
            return false;
        });

    }

}
