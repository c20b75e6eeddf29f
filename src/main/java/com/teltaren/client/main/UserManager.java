/*
 * Tracks the signed-in user, the active project and the active server. Each is cached in a field
 * and loaded lazily from the local database by a key kept in Preferences: active_user,
 * active_project_id or current_server_name. reLogin logs in again and checks that the chosen
 * server is in the reply. It then wipes local storage, re-adds every server, stores the token and
 * the user's email, and continues through loadStorage, onLogin, saveAllFormsInBackground and
 * updateProjectsInBackground, whose callback finally reaches the caller. logout clears storage and
 * the cached state only after the server confirms. String filters are quoted through escapeLiteral
 * before they are placed in SQL.
 */
package com.teltaren.client.main;

import android.database.Cursor;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.impl.UserManagerImpl;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.UtilKt;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManager extends UserManagerImpl {
    private static final String TAG = "com.teltaren.client.main.UserManager";

    /**
     * Cached lookups; null means not yet loaded, cleared by logout or clearStorage, or no matching
     * row.
     */
    Project m_activeProject = null;
    Server m_activeServer = null;

    /**
     * Reloads the project unconditionally from active_project_id, which defaults to 0 when unset.
     */
    public void updateActiveProject() {
        int projectId = Components.sharedProject().getPreferences().getInt("active_project_id");
        m_activeProject = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(projectId);
    }

    /**
     * Lazy lookup: when no Project row matches, the field stays null and the query repeats on the
     * next call.
     */
    public Project getActiveProject() {
        if (m_activeProject == null) {
            Log.d("myLogs", "m_activeProject_null");
            int projectId = Components.sharedProject().getPreferences().getInt("active_project_id");
            Vector<DBBase> items = Components.sharedProject().getDatabase().find("Project",
                    String.format(Locale.US, "project_id=%d", projectId),
                    null);
            if (!items.isEmpty())
                m_activeProject = (Project) items.get(0);
        }

        return m_activeProject;
    }

    /**
     * Returns the first Project row with this project_id, or null; the result is not cached.
     */
    public Project getProject(int projectId) {
        Project project = null;
        Vector<DBBase> projects = Components.sharedProject().getDatabase().find("Project",
                String.format(Locale.US, "project_id=%d", projectId),
                null);
        if (!projects.isEmpty())
            project = (Project) projects.get(0);

        return project;
    }

    /**
     * Returns the cached user if present. Otherwise it returns null while no database exists, or
     * looks up the User whose email matches the active_user preference and caches it.
     */
    public User getActiveUser() {
        if (m_activeUser != null)
            return m_activeUser;

        if (Components.sharedProject().getDatabase() == null)
            return null;

        String email = Components.sharedProject().getPreferences().getString("active_user");
        if (email == null)
            return null;

        // escapeLiteral doubles quotes, so an email of a'b becomes email='a''b' and stays one SQL
        // string literal.
        Vector<DBBase> items = Components.sharedProject().getDatabase().find("User", String.format("email='%s'", escapeLiteral(email)), null);
        if (!items.isEmpty())
            m_activeUser = (User) items.get(0);

        return m_activeUser;
    }

    /**
     * The fallback User comes from addItem and is not saved or cached here.
     */
    public User activeUserOrNew() {
        User activeUser = getActiveUser();
        if (activeUser == null)
            activeUser = (User) Components.sharedProject().getDatabase().addItem("User");

        return activeUser;
    }

    /**
     * Unlike getActiveUser, this reloads even when a user is cached; if no row matches, the
     * previous cached user is kept.
     */
    public void updateActiveUser() {
        String email = Components.sharedProject().getPreferences().getString("active_user");
        if (email != null) {
            AppLog.writeToLog("TAG", email);
            Vector<DBBase> items = Components.sharedProject().getDatabase().find("User", String.format("email='%s'", escapeLiteral(email)), null);
            if (!items.isEmpty())
                m_activeUser = (User) items.get(0);
        }
    }


    /**
     * The server name comes from current_server_name, which is "" when unset and so matches only a
     * server with an empty name.
     */
    public Server getActiveServer() {
        if (m_activeServer == null) {
            if (Components.sharedProject().getDatabase() == null)
                return null;

            String serverName = Components.sharedProject().getPreferences().getString("current_server_name");
            Vector<DBBase> items = Components.sharedProject().getDatabase().find("Server",
                    String.format("name='%s'", escapeLiteral(serverName)), null);
            if (!items.isEmpty())
                m_activeServer = (Server) items.get(0);
        }

        return m_activeServer;
    }

    /**
     * Persists the id first, then clears the stored task filters because they belong to the old
     * project, then reloads the cached project.
     */
    public void setActiveProjectId(int projectId) {
        Components.sharedProject().getPreferences().putInt("active_project_id", projectId);
        AppLog.writeToLog("TAG", String.format(Locale.getDefault(),"set active_project: %d", projectId));
        PreferencesData.resetTaskFilters();
        m_activeProject = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(projectId);
    }

    /**
     * The name is stored even when no Server row matches; in that case the cache is set to null.
     */
    public void setActiveServer(String serverName) {
        AppLog.writeToLog("tag", "set active server "+ serverName);
        Components.sharedProject().getPreferences().putString("current_server_name", serverName);

        Vector<DBBase> items = Components.sharedProject().getDatabase().find("Server", String.format("name='%s'", escapeLiteral(serverName)), null);
        if (!items.isEmpty()) {
            m_activeServer = (Server) items.get(0);

        } else {
            m_activeServer = null;
        }
    }

    /**
     * The server call takes the new password before the old one; both callbacks are forwarded
     * unchanged to the caller's result.
     */
    public void changePassword(String oldPassword, String newPassword, final CommandSender.Result result) {
        Components.sharedProject().getServerManager().changePassword(token(), newPassword, oldPassword, new CommandSender.Result() {
            @Override
            public void OnResult(Object resultObject) throws Exception {
                result.OnResult(resultObject);
            }

            @Override
            public void OnError(Exception error) {
                result.OnError(error);
            }
        });
    }

    public void changeEmail(String newName, final CommandSender.Result result) {
        // With no active user, the method returns without invoking either callback.
        if (Components.sharedProject().getUserManager().getActiveUser() == null)
            return;

        String oldName = Components.sharedProject().getUserManager().getActiveUser().getStringValue("email");
        Components.sharedProject().getServerManager().changeEmail(token(), newName, oldName, new CommandSender.Result() {
            @Override
            public void OnResult(Object resultObject) throws Exception {
                result.OnResult(resultObject);
            }

            @Override
            public void OnError(Exception error) {
                result.OnError(error);
            }
        });
    }


    /**
     * Loads the user from the login JSON, then saves all forms in the background. Only after that
     * does it update projects, whose outcome is what reaches the result. Throws ClassCastException
     * if the object is not a JSONObject.
     */
    public  void onLogin(String callChain, final Object object, final CommandSender.Result result) throws Exception {
        final JSONObject item = (JSONObject)object;
        loadUser(item);
        Log.d("myLogs", "onLogin_");
        AppLog.writeToLog("saveAllFormsInBackground_TAG", "onLogin");
        Components.sharedProject().getSaverManager().saveAllFormsInBackground(new CommandSender.Result() {
            @Override
            public void OnResult(Object resultObject) {
                updateProjectsInBackground(callChain + ", UserManager.onLogin", item, result);
            }

            @Override
            public void OnError(Exception error) {
                result.OnError(error);
            }
        });

    }

    /**
     * The Email field is read up front so the error path can still record it; a missing field
     * becomes "".
     */
    private void updateProjectsInBackground(String callChain, final JSONObject item, final CommandSender.Result result){
        String finalEmail;
        try {
            finalEmail = item.getString("Email");
        } catch (Exception e) {
            e.printStackTrace();
            finalEmail = "";
        }
        final String finalEmail1 = finalEmail;
        Components.sharedProject().getProjectManager().updateProjectsInBackground(callChain + ", UserManager.updateProjectsInBackground",new CommandSender.Result() {
            @Override
            public void OnResult(Object resultObject) throws Exception {
                // On success the caller is notified before active_user is written, so a caller
                // reading getActiveUser inside OnResult sees the previous value.
                result.OnResult(item);
                Components.sharedProject().getPreferences().putString("active_user", item.getString("Email"));
                AppLog.writeToLog("TAG", String.format("set active_user: %s", item.getString("Email")));
            }

            @Override
            public void OnError(Exception error) {
                // On failure the sync flag is cleared and the email is still saved as active_user
                // before the error is passed on.
                OApplication.isSyncProcess(false);
                Components.sharedProject().getPreferences().putString("active_user", finalEmail1);
                AppLog.writeToLog("TAG", String.format("set active_user: " + finalEmail1));
                result.OnError(error);
            }
        }, TAG);
    }

    /**
     * Returns "" when no token has been stored.
     */
    public String token() {
        return Components.sharedProject().getPreferences().getString("token");
    }

    public void reLogin(final String user_name, final String user_password, final Server server, final CommandSender.ResultEx result) {

        Components.sharedProject().getServerManager().login2(user_name, user_password, new CommandSender.ResultEx() {
            @Override
            public void OnBeforeStart() {
            }

            @Override
            public void OnResult(Object resultObject) throws Exception {
                JSONArray servers = ((JSONObject) resultObject).getJSONArray("Server");
                boolean hasServer = false;
                // Looks for the chosen server's server_id among the ServerId entries of the login
                // reply.
                for (int i = 0; i < servers.length(); i++) {
                    if (servers.getJSONObject(i).getInt("ServerId") == server.getIntValue("server_id"))
                        hasServer = true;
                }
                if (!hasServer) {
                    result.OnError(new Exception("Server not found in login reply"));
                    return;
                }

                // From here the local database, files and most preferences are wiped, so
                // everything below rebuilds state from the reply alone.
                clearStorage();
                OApplication.setSyncInProgress(true);

                // Every server in the reply is re-added after the clear, and the one whose id
                // matches becomes the active server together with its JSON entry.
                Server.clearAll();

                JSONObject finalItem = null;
                Boolean isAutoReplace = false;
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject item = servers.getJSONObject(i);

                    Server addedServer = Server.add(item);
                    if (item.getInt("ServerId") == server.getIntValue("server_id")) {
                        m_activeServer = addedServer;
                        finalItem = item;
                    }
                }

                // An entry matched, so m_activeServer is the server added for it.
                setActiveServer(m_activeServer.getStringValue("name"));
                Components.sharedProject().getServerManager().connectToMainSoket(server, isAutoReplace);
                // The token comes from the newly added server row, not from the server object that
                // was passed in.
                Components.sharedProject().getPreferences().putString("token", m_activeServer.getStringValue("token"));

                Components.sharedProject().getServerManager().connectToMainSoket(m_activeServer, isAutoReplace);
                // Drops the cached user so the next getActiveUser reloads it from the active_user
                // preference written below.
                m_activeUser = null;
                saveActiveUser(finalItem);
                loadStorage(finalItem, result);
            }

            @Override
            public void OnError(Exception error) {
                result.OnError(error);
            }
        });
    }

    private void saveActiveUser(Object object) throws Exception {
        JSONObject jUser = (JSONObject) object;
        Components.sharedProject().getPreferences().putString("active_user", jUser.getString("Email"));
    }

    /**
     * Signals OnBeforeStart, then runs the onLogin chain; on success it checks the start of the
     * work day before handing the result to runInMain. Exceptions thrown synchronously by onLogin
     * go to OnError.
     */
    private void loadStorage(Object object, final CommandSender.ResultEx result) {
        try {
            result.OnBeforeStart();
            onLogin("UserManager.loadStorage", object, new CommandSender.Result() {
                @Override
                public void OnResult(Object resultObject) {
                    Components.sharedProject().getWorkManager().checkStartDay();

                    runInMain(result, resultObject);
                }

                @Override
                public void OnError(Exception error) {
                    result.OnError(error);
                }
            });
        } catch (Exception error) {
            result.OnError(error);
        }
    }

    private void clearStorage() throws Exception {

        // Files listed in LocalFile are deleted first, because the table itself is emptied below
        // and their paths would otherwise be lost.
        Vector<DBBase> items = Components.sharedProject().getDatabase().find("LocalFile", null, null);
        for(DBBase item : items) {
            UtilKt.tryTo(()-> new File( item.getStringValue("path")).delete()  );
        }

        String sqlite_master_query =
                String.format(Locale.getDefault(), "select name from sqlite_master where type='%s'", "table");

        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sqlite_master_query);
        if (cursor.moveToFirst()) {
            do {
                String table_name = cursor.getString(cursor.getColumnIndex("name"));
                // This name check is case-sensitive, while the prefix checks below compare in
                // lower case.
                if (ignoreTable().contains(table_name))
                    continue;
                if (table_name.toLowerCase().startsWith("android_"))
                    continue;
                // Tables prefixed android_ or sqlite_ are left untouched by the wipe.
                if (table_name.toLowerCase().startsWith("sqlite_"))
                    continue;

                // Rows are deleted but the tables themselves are kept, so the schema stays in
                // place for the next login.
                String delete_query = String.format(Locale.getDefault(), "DELETE FROM %s", table_name);
                Components.sharedProject().getDatabase().executeSQL(delete_query);
            } while (cursor.moveToNext());
        }

        // The preferences reset keeps the login, sync and push-token keys listed in
        // Preferences.removePreferences.
        Components.sharedProject().getPreferences().removePreferences();
        m_activeProject = null;
    }

    /**
     * Pending logs are sent first. Storage and the cached user and server are cleared only when
     * the server confirms the logout; on error nothing local changes.
     */
    public void logout(final CommandSender.Result result) {
        Components.sharedProject().getServerManager().sendAllLogsInBackground();
        Components.sharedProject().getServerManager().logout(token(), new CommandSender.Result() {
            @Override
            public void OnResult(Object resultObject) throws Exception {
                clearStorage();
                Components.sharedProject().getServerManager().disconnect();
                m_activeUser = null;
                m_activeServer = null;
                result.OnResult(null);
            }

            @Override
            public void OnError(Exception error) {
                result.OnError(error);
            }
        });
    }

    /**
     * Drops the connection and the cached user and server without contacting the server and
     * without clearing storage or preferences.
     */
    public void logoutNaimix() {
        Components.sharedProject().getServerManager().disconnect();
        m_activeUser = null;
        m_activeServer = null;
    }


    // Tables kept when local storage is wiped
    private List<String> ignoreTable() {
        return Arrays.asList("Server", "Role", "ProjectTaskRole");
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal; null passes
     * through as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
