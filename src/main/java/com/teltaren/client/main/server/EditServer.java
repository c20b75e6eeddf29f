package com.teltaren.client.main.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Preferences;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.adapters.ServerAdapter;
import com.teltaren.client.util.Function1;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Switches the user to another server of the login reply: the user picks it from the stored
 * servers, logs in there again with the saved login, and the local data is synced anew. The chosen
 * server_id stays in "edit_server_id" until the switch succeeded, so an interrupted switch is
 * restored without asking again.
 */
public class EditServer {
    private static final String TAG = "EditServer";

    private final Builder m_builder;

    public static Builder builder(BaseActivity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        final BaseActivity m_activity;
        Function1<Throwable> m_onError = null;
        Runnable m_onBeforeStart = null;
        Runnable m_onSuccess = null;

        Builder(BaseActivity activity) {
            m_activity = activity;
        }

        public Builder onErrorListener(Function1<Throwable> listener) {
            m_onError = listener;
            return this;
        }

        public Builder onBeforeStartListener(Runnable listener) {
            m_onBeforeStart = listener;
            return this;
        }

        public Builder onSuccessListener(Runnable listener) {
            m_onSuccess = listener;
            return this;
        }

        /**
         * build() starts the switch at once. The returned object needs no further call.
         */
        public EditServer build() {
            EditServer editServer = new EditServer(this);
            editServer.start();
            return editServer;
        }
    }

    EditServer(Builder builder) {
        m_builder = builder;
    }

    void start() {
        Preferences preferences = Components.sharedProject().getPreferences();
        // -1 means that no switch is pending.
        int editServerId = preferences.getInt("edit_server_id", -1);
        if (editServerId != -1) {
            Vector<DBBase> servers = Components.sharedProject().getDatabase().find("Server", "server_id=?", new String[]{String.valueOf(editServerId)});
            // A pending id that is still stored resumes that switch without showing the list.
            if (!servers.isEmpty()) {
                change((Server) servers.get(0));
                return;
            }
            // The pending server is no longer stored, so the mark is cleared and the user picks
            // again.
            preferences.putInt("edit_server_id", -1);
        }
        showServers();
    }

    void showServers() {
        final Vector<DBBase> servers = Components.sharedProject().getDatabase().find("Server");
        final ArrayList<Bundle> items = new ArrayList<>();
        for (DBBase server : servers) {
            Bundle item = new Bundle();
            item.putString("name", server.getStringValue("name"));
            item.putInt("id", server.getIntValue("server_id"));
            items.add(item);
        }
        ServerAdapter adapter = new ServerAdapter(m_builder.m_activity, items);
        final AlertDialog dialog = new AlertDialog.Builder(m_builder.m_activity)
                .setAdapter(adapter, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        adapter.setListener(bundle -> {
            dialog.dismiss();
            // items was built in the same order as servers, so an index in items is the index of
            // the matching Server.
            change((Server) servers.get(items.indexOf(bundle)));
        });
        dialog.show();
    }

    void change(Server server) {
        AppLog.writeToLog(TAG, "change server to " + server.getStringValue("name"));
        final Preferences preferences = Components.sharedProject().getPreferences();
        // The id is saved before the login, so start() can resume the switch if it is interrupted.
        preferences.putInt("edit_server_id", server.getIntValue("server_id"));
        if (m_builder.m_onBeforeStart != null) {
            m_builder.m_onBeforeStart.run();
        }
        Components.sharedProject().getUserManager().reLogin(preferences.getString("user_login"), preferences.getString("user_password"), server,
                new CommandSender.ResultEx() {
                    @Override
                    public void OnBeforeStart() {
                    }

                    @Override
                    public void OnResult(Object data) {
                        // The mark is cleared only on success. After an error it stays, and the
                        // next start retries the same server.
                        preferences.putInt("edit_server_id", -1);
                        preferences.putBoolean("is_start_sync", false);
                        OApplication.isSyncProcess(false);
                        m_builder.m_activity.hideDialog();
                        if (m_builder.m_onSuccess != null) {
                            m_builder.m_onSuccess.run();
                        }
                    }

                    @Override
                    public void OnError(Exception e) {
                        AppLog.writeErrorToLog(TAG, e);
                        if (m_builder.m_onError != null) {
                            // The error listener always runs on the main thread. Without a
                            // listener, the error is only logged.
                            new Handler(Looper.getMainLooper()).post(() -> m_builder.m_onError.invoke(e));
                        }
                    }
                });
    }
}
