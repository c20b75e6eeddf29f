package com.teltaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.ui.activities.LoginActivity;

import org.junit.Test;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** J1: logging in through the login screen against the backend replacement. */
public class LoginJobTest extends AppTestBase {

    @Test
    public void rightPasswordShowsTheUsersProjectsAndFillsTheLocalTables() throws Exception {
        JsonObject data;
        try (FileReader in = new FileReader("stubs/server/data.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        String userId = null;
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("UserName").getAsString().equals("merch")) userId = u.getAsJsonObject().get("UserId").getAsString();
        }
        List<String> expected = new ArrayList<>();
        for (JsonElement p : data.getAsJsonArray("projects")) {
            if (p.getAsJsonObject().getAsJsonObject("Members").has(userId)) expected.add(p.getAsJsonObject().get("Name").getAsString());
        }

        Activity projects = login("merch", "merch123");
        assertTrue(idleUntil(() -> texts(projects).containsAll(expected), 10000));

        DatabaseManager db = Components.sharedProject().getDatabase();
        Vector<DBBase> servers = db.find("Server", null, null);
        assertEquals(1, servers.size());
        assertEquals(data.getAsJsonArray("servers").get(0).getAsJsonObject().get("ServerName").getAsString(),
                servers.get(0).getStringValue("name"));
        Vector<DBBase> users = db.find("User", null, null);
        assertEquals(1, users.size());
        assertEquals(userId, users.get(0).getStringValue("userId"));
        List<String> names = new ArrayList<>();
        for (DBBase p : db.find("Project", null, null)) names.add(p.getStringValue("name"));
        assertEquals(expected.size(), names.size());
        assertTrue(names.containsAll(expected));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOnTheLoginScreen() throws Exception {
        Activity login = launch();
        submitLogin(login, "merch", "wrong");
        assertTrue(idleUntil(() -> texts(login).contains("Неверное имя пользователя или пароль."), 30000));
        assertTrue(texts(login).contains(login.getString(R.string.error)));
        show(login);
        assertTrue(login instanceof LoginActivity);
        assertTrue(!login.isFinishing() && startedActivity() == null);
    }
}
