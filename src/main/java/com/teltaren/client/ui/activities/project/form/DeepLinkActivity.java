package com.teltaren.client.ui.activities.project.form;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.Preferences;
import com.teltaren.client.main.UserManager;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.util.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Entry of the partner deep link (query parameters serverId, projectId, objectId, userId). It
 * keeps the current account in the "naimixData" preference, signs in the partner user through
 * GetCustomInitialInfo and opens NaimixActivity. Started without a link it resumes the saved one.
 */
public class DeepLinkActivity extends BaseActivity {

    private static final String TAG = "DeepLinkActivity";
    static final String PREF_NAIMIX = "naimixData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);

        Uri link = getIntent().getData();
        // The saved data is loaded first so a start without a link resumes it. A link always
        // replaces it, and the account recorded as previous is whichever one is active at that
        // moment.
        Models.NaimixData data = loadNaimixData();
        if (link != null) {
            data = newNaimixData(link);
            saveNaimixData(data);
        }
        if (data == null) {
            finish();
            return;
        }
        AppLog.writeToLog(TAG, "deeplink " + data.getDeeplink() + " state " + data.getState());
        // These states come after a successful sign-in and go straight to NaimixActivity. Any
        // other state, such as receiving or sync failed, runs the sign-in again.
        if (data.getState() == Constants.NAIMIX_STATE_RECEIVED || data.getState() == Constants.NAIMIX_STATE_FORM_OPENED
                || data.getState() == Constants.NAIMIX_STATE_DATA_SENT) {
            openNaimix();
        } else {
            auth(data);
        }
    }

    /** New link data; the active account is kept to be restored on exit. */
    private Models.NaimixData newNaimixData(Uri link) {
        Preferences preferences = getPreferences();
        Models.NaimixData data = new Models.NaimixData();
        data.setDeeplink(link.toString());
        // A missing or non-numeric parameter is stored as 0, because parseInt returns 0 for it.
        data.setServerId(parseInt(link.getQueryParameter("serverId")));
        data.setProjectId(parseInt(link.getQueryParameter("projectId")));
        data.setState(Constants.NAIMIX_STATE_RECEIVING);
        Server server = getUserManager().getActiveServer();
        // 0 when no server is active.
        data.setPreviousActiveServerId(server != null ? server.getIntValue("server_id") : 0);
        data.setPreviousActiveProjectId(preferences.getInt("active_project_id"));
        data.setPreviousToken(preferences.getString("token"));
        data.setPreviousActiveUser(preferences.getString("active_user"));
        return data;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text, so both give 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void auth(Models.NaimixData data) {
        // objectId and userId are read from the stored link, so a resumed or repeated sign-in
        // sends the same values.
        Uri link = Uri.parse(data.getDeeplink());
        Components.sharedProject().getServerManager().authNaimix(data.getServerId(), data.getProjectId(),
                link.getQueryParameter("objectId"), link.getQueryParameter("userId"), new CommandSender.Result() {
                    @Override
                    public void OnResult(Object reply) throws Exception {
                        JSONObject entry = (JSONObject) reply;
                        JSONArray servers = entry.optJSONArray("Server");
                        // The reply is either an object with a "Server" array, whose first element
                        // is used, or the server entry itself. An empty array makes getJSONObject
                        // throw out of OnResult.
                        JSONObject server = servers != null ? servers.getJSONObject(0) : entry;
                        // the main socket is made on the main thread
                        runOnUiThread(() -> {
                            try {
                                signIn(data, server);
                            } catch (Exception ex) {
                                onAuthError(data, ex);
                            }
                        });
                    }

                    @Override
                    public void OnError(Exception ex) {
                        runOnUiThread(() -> onAuthError(data, ex));
                    }
                });
    }

    /** Makes the link's server and user active like a login does, then loads their projects. */
    private void signIn(Models.NaimixData data, JSONObject entry) throws Exception {
        // The entry gets an empty password when the reply has none.
        if (!entry.has("password")) entry.put("password", "");
        UserManager userManager = getUserManager();
        // A server row is added only when none has this ServerId.
        if (findServer(entry.getInt("ServerId")) == null) Server.add(entry);
        // Order matters here. The old session is logged out, then the server is made active by
        // name and the user is stored, then the main socket connects to that server, and only then
        // does onLogin run.
        userManager.logoutNaimix();
        userManager.setActiveServer(entry.getString("ServerName"));
        getPreferences().putString("active_user", entry.getString("Email"));
        Components.sharedProject().getServerManager().connectToMainSoket(userManager.getActiveServer(), false);
        userManager.onLogin("DeepLinkActivity.signIn", entry, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                runOnUiThread(() -> {
                    // RECEIVED is saved only after the login succeeded, so a later start without a
                    // link skips straight to the form screen.
                    userManager.setActiveProjectId(data.getProjectId());
                    data.setState(Constants.NAIMIX_STATE_RECEIVED);
                    saveNaimixData(data);
                    openNaimix();
                });
            }

            @Override
            public void OnError(Exception ex) {
                runOnUiThread(() -> onAuthError(data, ex));
            }
        });
    }

    private void onAuthError(Models.NaimixData data, Exception ex) {
        AppLog.writeErrorToLog(TAG, ex);
        // SYNC_FAILED is saved so that a later start without a link tries the sign-in again.
        data.setState(Constants.NAIMIX_STATE_SYNC_FAILED);
        saveNaimixData(data);
        showAlert(getString(R.string.error), ex.getLocalizedMessage(), getString(R.string.cancel), getString(R.string.repeat), which -> {
            // which 0 retries the sign-in; any other answer leaves partner mode.
            if (which == 0) {
                auth(data);
            } else {
                exitNaimix(this);
            }
        });
    }

    private void openNaimix() {
        Intent intent = new Intent(this, NaimixActivity.class);
        // The task is cleared, so back does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private static Server findServer(int serverId) {
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("Server", "server_id=?",
                new String[]{String.valueOf(serverId)});
        // The first matching row, or null when there is none.
        return rows.isEmpty() ? null : (Server) rows.get(0);
    }

    static Models.NaimixData loadNaimixData() {
        String json = Components.sharedProject().getPreferences().getString(PREF_NAIMIX);
        // An empty preference means no partner session, and the result is null.
        return json.isEmpty() ? null : new Gson().fromJson(json, Models.NaimixData.class);
    }

    static void saveNaimixData(Models.NaimixData data) {
        Components.sharedProject().getPreferences().putString(PREF_NAIMIX, new Gson().toJson(data));
    }

    /**
     * Leaves the partner mode: the saved account becomes active again, its projects (which the
     * partner's sync replaced) are synced again, and the app restarts.
     */
    static void exitNaimix(BaseActivity activity) {
        // The data is read before the preference is cleared below.
        Models.NaimixData data = loadNaimixData();
        UserManager userManager = Components.sharedProject().getUserManager();
        Preferences preferences = Components.sharedProject().getPreferences();
        userManager.logoutNaimix();
        preferences.putString(PREF_NAIMIX, "");
        if (data != null) {
            preferences.putString("token", data.getPreviousToken());
            preferences.putString("active_user", data.getPreviousActiveUser());
            Server server = findServer(data.getPreviousActiveServerId());
            // If the saved server row is gone, the active server is set to an empty name.
            userManager.setActiveServer(server != null ? server.getStringValue("name") : "");
        }
        AppLog.writeToLog(TAG, "exitNaimix");
        Components.sharedProject().getServerManager().connectToMainSoket(userManager.getActiveServer(), false);
        Components.sharedProject().getProjectManager().updateProjectsInBackground("DeepLinkActivity.exitNaimix", new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                // The old project is made active again only if it still exists after the sync.
                Project project = data != null ? userManager.getProject(data.getPreviousActiveProjectId()) : null;
                if (project != null) userManager.setActiveProjectId(data.getPreviousActiveProjectId());
                Intent intent = new Intent(activity, LauncheActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void OnError(Exception error) {
                // the app restarts all the same; a refresh of the projects list syncs them later
                AppLog.writeErrorToLog(TAG, error);
                // The error path runs the same restart.
                OnResult(null);
            }
        }, TAG);
    }
}
