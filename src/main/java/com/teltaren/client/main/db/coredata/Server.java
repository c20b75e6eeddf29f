package com.teltaren.client.main.db.coredata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;

import org.json.JSONObject;

import java.util.ArrayList;

public class Server extends DBBase {

    public Server() { super(); }

    public Server(SQLiteDatabase db) { super(db); }

    public Server(SQLiteDatabase db, Cursor cur) { super(db, cur); }

    @Override
    protected void createSchema() {
        setTableName("Server");
        setFields(fields());
    }

    public static ArrayList<Bundle> fields() {
        ArrayList<Bundle> f = new ArrayList<>();
        addField("id", DATABASE_TYPE_INT, true, f);
        addField("name", DATABASE_TYPE_TEXT, f);
        addField("url", DATABASE_TYPE_TEXT, f);
        addField("address", DATABASE_TYPE_TEXT, f);
        addField("token", DATABASE_TYPE_TEXT, f);
        addField("server_id", DATABASE_TYPE_INT, f);
        return f;
    }

    /**
     * Stores one entry of the login reply's "Server" array, with the token the app then uses on
     * that server.
     */
    public static Server add(JSONObject item) throws Exception {
        // The cast holds only if addItem("Server") returns a Server instance.
        Server server = (Server) Components.sharedProject().getDatabase().addItem("Server");
        // Each get call throws when its key is missing, so an incomplete item fails before save()
        // runs.
        server.setStringValue("name", item.getString("ServerName"));
        server.setStringValue("url", item.getString("ServerUrl"));
        server.setStringValue("address", item.getString("ServerAddress"));
        server.setStringValue("token", item.getString("Token"));
        // ServerId goes to server_id, keeping it apart from this row's own flagged id.
        server.setIntValue("server_id", item.getInt("ServerId"));
        server.save();
        return server;
    }

    public static void clearAll() throws Exception {
        // Deletes every stored server together with its token; nothing here restores them.
        Components.sharedProject().getDatabase().executeSQL("delete from Server");
    }
}
