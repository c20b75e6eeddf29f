package com.teltaren.client.main.impl;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.base.BaseManager;

import org.json.JSONObject;

public class UserManagerImpl extends BaseManager {
    protected User m_activeUser = null;

    /**
     * Requires Token, Email, Phone, UserName, password, ShortName and UserId, since getString
     * throws on a missing key before anything further is stored.
     */
    public void loadUser(JSONObject jSONObject) throws Exception {
        User activeUserOrNew;
        String string = jSONObject.getString("Token");
        String string2 = jSONObject.getString("Email");
        // An empty token is rejected before the preferences or the user record are touched.
        if (string.equalsIgnoreCase("")) {
            throw new Exception("Передан пустой токен.");
        }
        // The token is stored before the user is saved, so a later failure leaves the new token in
        // place.
        Components.sharedProject().getPreferences().putString("token", string);
        activeUserOrNew = Components.sharedProject().getUserManager().activeUserOrNew();
        activeUserOrNew.setStringValue("phone", jSONObject.getString("Phone"));
        activeUserOrNew.setStringValue("username", jSONObject.getString("UserName"));
        activeUserOrNew.setStringValue("password", jSONObject.getString("password"));
        activeUserOrNew.setStringValue("email", string2);
        activeUserOrNew.setStringValue("name", jSONObject.getString("ShortName"));
        activeUserOrNew.setStringValue("userId", jSONObject.getString("UserId"));
        activeUserOrNew.save();
        // The active user is set only after save returns without throwing.
        this.m_activeUser = activeUserOrNew;
    }
}
