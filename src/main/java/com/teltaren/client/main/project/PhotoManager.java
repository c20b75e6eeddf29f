package com.teltaren.client.main.project;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.project.downloaders.SimpleDownloader;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.util.Function1;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files of the forms during a sync: downloads the catalog files (PDFs and SKU photos) that form
 * values refer to and deletes local copies no form refers to any more.
 */
public class PhotoManager extends BaseManager {
    private static final String TAG = "PhotoManager";

    /**
     * Catalog file ids already requested in the current sync; the login sync clears it.
     */
    public final List<Integer> arrayAlreadyUploadedFileId = Collections.synchronizedList(new ArrayList<>());

    /**
     * Downloaded copies of server files whose ProjectFormFile row is gone.
     */
    public void removeFilesIfNeed() {
        // Positive file_id marks a server file. dirty=0 keeps any copy still marked dirty.
        removeFiles("select l.id, l.path from LocalFile l where l.file_id>0 and l.dirty=0 and not exists " +
                "(select 1 from ProjectFormFile f where f.project_id=l.project_id and f.FileId=l.file_id)");
    }

    /**
     * Files taken on the device that were uploaded and are no longer listed in any form; a file
     * still waiting for upload keeps its thumbnail too.
     */
    public void removeLocalFilesIfNeed() {
        // Negative file_id marks a device file. The last clause keeps both thumbnail and full rows
        // while the full file of that id is dirty.
        removeFiles("select l.id, l.path from LocalFile l where l.file_id<0 and not exists " +
                "(select 1 from ProjectFormFile f where f.project_id=l.project_id and f.FileId=l.file_id) and not exists " +
                "(select 1 from LocalFile m where m.project_id=l.project_id and m.file_id=l.file_id and m.is_thumbnail=0 and m.dirty=1)");
    }

    /**
     * The query must return the LocalFile id in column 0 and the path in column 1. The row is
     * dropped even when the file stays on disk, leaving only a log line. An exception stops the
     * loop, and earlier deletions remain.
     */
    void removeFiles(String query) {
        try {
            SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
            int count = 0;
            try (Cursor cursor = db.rawQuery(query, null)) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (path != null && new File(path).exists() && !new File(path).delete()) {
                        AppLog.writeToLog(TAG, "file not deleted: " + path);
                    }
                    db.execSQL("delete from LocalFile where id=?", new Object[]{cursor.getInt(0)});
                    count++;
                }
            }
            AppLog.writeToLog(TAG, String.format(Locale.getDefault(), "removed %d local files", count));
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        }
    }

    /**
     * Catalog rows without a downloaded file are requested with "GetFileCatalog" (reply
     * {"Array":[{Id, File, Thumbnail}]}) and their files stored in the sku_and_pdf folder. A
     * failure is thrown so the sync stops.
     */
    public void syncFileCatalog(Function1<String> status) throws Exception {
        final ArrayList<Integer> ids = new ArrayList<>();
        SQLiteDatabase db = Components.sharedProject().getDatabase().findDB();
        try (Cursor cursor = db.rawQuery("select file_id, file_path from CatalogFile", null)) {
            while (cursor.moveToNext()) {
                int fileId = cursor.getInt(0);
                String path = cursor.getString(1);
                // Ids asked for earlier in this sync are skipped, so a file that still has no
                // local copy is not requested again on every pass.
                if ((path == null || !new File(path).exists()) && !arrayAlreadyUploadedFileId.contains(fileId)) {
                    ids.add(fileId);
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        status.invoke("Получение файлов каталога");
        final ArrayList<JSONObject> files = new ArrayList<>();
        final Semaphore sem = new Semaphore(0);
        // Cleared before the request so an error from an earlier call is not rethrown.
        m_exception = null;
        Components.sharedProject().getServerManager().getFileCatalog(Components.sharedProject().getUserManager().token(), ids, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) throws Exception {
                JSONArray array = ((JSONObject) data).getJSONArray("Array");
                for (int i = 0; i < array.length(); i++) {
                    files.add(array.getJSONObject(i));
                }
                release(sem, null);
            }

            @Override
            public void OnError(Exception e) {
                handleError(sem, null, e);
            }
        });
        // Blocks until the callback calls release or handleError.
        sem.acquire();
        if (m_exception != null) {
            throw m_exception;
        }
        // Ids are marked only after a successful reply, so a failed request lets them be asked
        // again. A failed download after this point is not retried in this sync.
        arrayAlreadyUploadedFileId.addAll(ids);
        for (int i = 0; i < files.size(); i++) {
            status.invoke(String.format(Locale.getDefault(), "Загрузка файлов каталога (%d/%d)", i + 1, files.size()));
            JSONObject file = files.get(i);
            db.execSQL("update CatalogFile set file_path=?, file_preview_path=? where file_id=?", new Object[]{
                    download(file.optString("File")), download(file.optString("Thumbnail")), file.getInt("Id")});
        }
    }

    /**
     * optString gives "" for a missing key and "null" for a JSON null; both store a null path. The
     * extension is taken after the last dot of the last path segment. For ".../doc.v2.pdf" it is
     * "pdf"; with no dot it is "".
     */
    String download(String url) throws Exception {
        if (url.isEmpty() || url.equals("null")) {
            return null;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        String path = new SimpleDownloader().downloadFile(url, name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        File target = new File(Utils.getSKUAndPDFPath(OApplication.getAppContext()), new File(path).getName());
        // If the move fails, the downloaded file's own path is stored instead.
        return new File(path).renameTo(target) ? target.getPath() : path;
    }
}
