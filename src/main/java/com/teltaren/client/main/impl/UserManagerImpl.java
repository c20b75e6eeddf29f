/*
 * Stores a logged-in user from a server JSON reply. The token goes into preferences, and the
 * profile fields are copied onto the shared user manager's active user, or onto a new one. That
 * user is then saved and kept as this manager's active user.
 */
package com.teltaren.client.main.impl;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.base.BaseManager;

import org.json.JSONObject;

public class UserManagerImpl extends BaseManager {
    protected User m_activeUser = null;

    public void loadUser(JSONObject userJson) throws Exception {
        User user;
        String token = userJson.getString("Token");
        String email = userJson.getString("Email");
        // The empty-token check runs before any write. A missing profile key below makes getString
        // throw after the token has already been stored, so the user is left unsaved.
        if (token.equalsIgnoreCase("")) {
            throw new Exception("Передан пустой токен.");
        }
        Components.sharedProject().getPreferences().putString("token", token);
        user = Components.sharedProject().getUserManager().activeUserOrNew();
        user.setStringValue("phone", userJson.getString("Phone"));
        user.setStringValue("username", userJson.getString("UserName"));
        user.setStringValue("password", userJson.getString("password"));
        user.setStringValue("email", email);
        user.setStringValue("name", userJson.getString("ShortName"));
        user.setStringValue("userId", userJson.getString("UserId"));
        user.save();
        this.m_activeUser = user;
    }
}
