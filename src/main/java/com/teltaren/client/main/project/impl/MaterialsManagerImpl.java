package com.teltaren.client.main.project.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Learning materials of a project ("GetLearningMaterialsInfo", reply {Subjects, Files}), stored as
 * ProjectMaterial and ProjectMaterialFile rows.
 */
public class MaterialsManagerImpl extends BaseManager {
    private static final String TAG = "MaterialsManagerImpl";

    /**
     * Replaces the project's materials. Files already downloaded keep their local name.
     */
    protected void updateMaterials(Project project, final CommandSender.Result result) {
        final int projectId = project.getIntValue("project_id");
        Components.sharedProject().getServerManager().updateMaterials(Components.sharedProject().getUserManager().token(), projectId, 0,
                new CommandSender.Result() {
                    @Override
                    public void OnResult(Object data) throws Exception {
                        try {
                            // A failure to store is reported through result.OnError, and OnResult
                            // is then never called.
                            storeMaterials(projectId, (JSONObject) data);
                        } catch (Exception e) {
                            AppLog.writeErrorToLog(e);
                            result.OnError(e);
                            return;
                        }
                        // This call sits outside the try, so an exception thrown by the caller's
                        // OnResult propagates to the sender instead of also being sent to OnError.
                        // No data is passed, so callers read the tables again.
                        result.OnResult(null);
                    }

                    @Override
                    public void OnError(Exception e) {
                        result.OnError(e);
                    }
                });
    }

    void storeMaterials(int projectId, JSONObject data) throws Exception {
        SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
        Object[] project = new Object[]{projectId};
        HashMap<String, String> localNames = new HashMap<>();
        // Local names are collected by FileUrl before the delete, so a downloaded file survives
        // the refresh. A file whose URL changes loses its local name. If two stored rows share a
        // URL, the last one read wins.
        try (Cursor cursor = db.rawQuery("select FileUrl, LocalFileName from ProjectMaterialFile where project_id=? and LocalFileName is not null",
                new String[]{String.valueOf(projectId)})) {
            while (cursor.moveToNext()) {
                localNames.put(cursor.getString(0), cursor.getString(1));
            }
        }
        // Both arrays are read before anything is deleted, so a reply missing either key throws
        // and leaves the old materials in place.
        JSONArray subjects = data.getJSONArray("Subjects");
        JSONArray files = data.getJSONArray("Files");
        // The deletes and inserts share one transaction. An entry without LMaterialId throws, and
        // everything rolls back to the previous rows.
        db.beginTransaction();
        try {
            db.execSQL("delete from ProjectMaterial where project_id=?", project);
            db.execSQL("delete from ProjectMaterialFile where project_id=?", project);
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject subject = subjects.getJSONObject(i);
                String name = subject.optString("MaterialName");
                String text = subject.optString("MaterialText");
                db.execSQL("insert into ProjectMaterial (project_id, MaterialId, MaterialName, MaterialText, search_key) values (?, ?, ?, ?, ?)",
                        new Object[]{projectId, subject.getInt("LMaterialId"), name, text, (name + " " + text).toLowerCase()});
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String url = file.optString("FileUrl");
                db.execSQL("insert into ProjectMaterialFile (project_id, MaterialId, FileName, FileUrl, LocalFileName) values (?, ?, ?, ?, ?)",
                        new Object[]{projectId, file.getInt("LMaterialId"), file.optString("FileName"), url, localNames.get(url)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
