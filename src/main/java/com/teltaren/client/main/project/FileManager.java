/*
 * Downloads remote files and thumbnails in the background and records where each one was saved in
 * the LocalFile table. Requests are queued as Bundles in m_files, newest first and unique by URL
 * ignoring case. A worker thread walks the list by index and skips entries whose file already
 * exists on disk. For a thumbnail it asks the delegate whether the position should be shown, then
 * downloads through SimpleDownloader, writes LocalFile rows and broadcasts "updateFiles" on the
 * main thread. The findLocalImage methods read the same table to locate a saved file.
 */
package com.teltaren.client.main.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.downloaders.SimpleDownloader;

import java.io.File;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();
    /**
     * Set while a worker loop runs; startThread reads it so that no second worker starts, and the
     * worker clears it after its last entry.
     */
    Boolean m_isRun = false;
    /**
     * Each Bundle holds url, project_id, file_id, position and is_thumbnail. New entries go to
     * index 0 and none are removed here, so the list only grows.
     */
    ArrayList<Bundle> m_files = new ArrayList<>();
    FileManagerDelegate m_delegate = null;
    Boolean _isFilesLock = false;

    /**
     * Lets the list's owner accept or reject the position of a queued thumbnail; a rejected
     * thumbnail is not downloaded by the worker.
     */
    public interface FileManagerDelegate {
        Boolean canShow(int position);
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void setDelegate(FileManagerDelegate fileManagerDelegate) {
        this.m_delegate = fileManagerDelegate;
    }

    public void downloadThumbnail(int projectId, int fileId, int position, String url) {
        addThumbnailToList(projectId, fileId, position, url);
        startThread(false);
    }

    /**
     * With forceNewWorker true, another worker starts even while one is running, and each worker
     * walks the list from index 0.
     */
    public void downloadFile(int projectId, int fileId, int position, String url, Boolean forceNewWorker) {
        Log.d("myLogs", "downloadFile_2_" + url);
        addFileToList(projectId, fileId, position, url);
        startThread(forceNewWorker);
    }

    /**
     * Only the full-size row of the active project is searched. The File is built from the stored
     * path without checking that it exists.
     */
    public File findLocalImage(int fileId) {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and project_id=%d and is_thumbnail=0", Integer.valueOf(fileId), Integer.valueOf(activeProject.getIntValue("project_id"))), null);
        if (!rows.isEmpty()) {
            String path = rows.get(0).getStringValue("path");
            if (path == null) {
                return null;
            }
            return new File(path);
        }
        return null;
    }

    /**
     * Matches a row of either kind by exact URL. A row whose path is null or whose file is gone is
     * deleted, and null is returned.
     */
    public File findLocalImage(String url) {
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("LocalFile", String.format("url='%s'", escapeSql(url)), null);
        if (!rows.isEmpty()) {
            LocalFile localFile = (LocalFile) rows.get(0);
            String path = localFile.getStringValue("path");
            if (path != null && new File(path).exists()) {
                return new File(path);
            }
            localFile.delete();
        }
        return null;
    }

    void addThumbnailToList(int projectId, int fileId, int position, String url) {
        addFileToList(projectId, fileId, position, url, true);
    }

    void addFileToList(int projectId, int fileId, int position, String url) {
        addFileToList(projectId, fileId, position, url, false);
    }

    /**
     * If an entry with the same URL ignoring case exists, nothing is added; otherwise the new
     * entry goes to index 0. For example, queuing "a.jpg" then "b.jpg" leaves b first, and queuing
     * "A.JPG" afterwards changes nothing.
     */
    synchronized void addFileToList(int projectId, int fileId, int position, String url, Boolean isThumbnail) {
        Log.i("TEMP", String.format("ADD FILE TO LIST %s", url));
        // The list is changed under this object's lock, which the worker also takes to read it;
        // the flag only makes the worker pause while an entry is being added.
        this._isFilesLock = true;
        int i4 = 0;
        while (true) {
            if (i4 < this.m_files.size()) {
                Bundle bundle = this.m_files.get(i4);
                if (bundle != null) {
                    String queuedUrl = bundle.getString("url");
                    if (queuedUrl != null && queuedUrl.equalsIgnoreCase(url)) {
                        break;
                    }
                }
                i4++;
                continue;
            }
            Bundle entry = new Bundle();
            entry.putString("url", url);
            entry.putInt("project_id", projectId);
            entry.putInt("file_id", fileId);
            entry.putInt("position", position);
            entry.putBoolean("is_thumbnail", isThumbnail.booleanValue());
            this.m_files.add(0, entry);
            break;
        }
        this._isFilesLock = false;
    }

    /**
     * A duplicate request adds nothing, but when no worker is running this call still starts one
     * that walks the whole list from index 0, so entries skipped or failed earlier get another
     * try.
     */
    void startThread(Boolean forceNewWorker) {
        if (this.m_isRun.booleanValue() && !forceNewWorker.booleanValue()) {
            return;
        }
        this.m_isRun = true;
        Components.startThread(() -> {
            // The list holds at least one entry here because every caller queues a request first,
            // so the first get at index 0 is in range.
            int i = 0;
            do {
                Log.d("myLogs", "offset_" + i);
                // While an add is in progress the worker sleeps 100 ms and retries the same index,
                // since i is not advanced on this branch.
                if (this._isFilesLock.booleanValue()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    Bundle bundle;
                    synchronized (this) {
                        bundle = this.m_files.get(i);
                    }
                    // Insertions at index 0 shift older entries one place up, so the worker can
                    // meet an entry it has already handled. This check skips such an entry.
                    if (!this.existImage(bundle).booleanValue()) {
                        AppLog.writeToLog("TAG", bundle.toString());
                        // Full-size files are always downloaded. A thumbnail is downloaded when
                        // there is no delegate or when the delegate accepts its position.
                        if (!bundle.getBoolean("is_thumbnail") || this.m_delegate == null || this.m_delegate.canShow(bundle.getInt("position")).booleanValue()) {
                            try {
                                String url = URLDecoder.decode(bundle.getString("url"), "UTF-8");
                                if (!url.startsWith("http")) {
                                    url = String.format("https://%s", url);
                                }
                                Log.d("myLogs", "encodedurl_" + url);
                                String extension = url.substring(url.lastIndexOf(".") + 1);
                                String path = new SimpleDownloader().downloadFile(url, extension);
                                // A full-size download is saved for both the full-size row and the
                                // thumbnail row; a thumbnail only for the thumbnail row.
                                if (bundle.getBoolean("is_thumbnail")) {
                                    this.addLocalFiles(bundle.getInt("project_id"), bundle.getInt("file_id"), 1, path, bundle.getString("url"));
                                } else {
                                    this.saveInDB(bundle, path, path, bundle.getString("url"));
                                }
                                this.sendNeedNotification();
                            } catch (Exception e2) {
                                if (e2 instanceof UnknownHostException) {
                                    AppLog.writeErrorToLog("INFO", "UnknownHostException Вероятно, ошибка связана с пустым именем файла");
                                } else {
                                    AppLog.writeErrorToLog(e2);
                                }
                                Log.e(TAG, e2.getMessage(), e2);
                            }
                        }
                    }
                    i++;
                }
            } while (this.filesSize() > i);
            Log.d("myLogs", "finish_loop");
            // Cleared only after the loop, so a request queued while this worker runs starts no
            // new worker unless one is forced.
            this.m_isRun = false;
        });
    }

    private synchronized int filesSize() {
        return this.m_files.size();
    }

    /**
     * Looks up by URL when the entry has one, and otherwise by project_id, file_id and kind. In
     * both cases a row whose path is null or whose file is gone is deleted and false is returned,
     * so the file is downloaded again.
     */
    Boolean existImage(Bundle bundle) {
        Vector<DBBase> rows;
        String url = bundle.getString("url");
        if (url != null) {
            // Looked up per kind, since a thumbnail download now writes only the thumbnail row.
            Vector<DBBase> urlRows = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "url='%s' and is_thumbnail=%d",
                    escapeSql(url), bundle.getBoolean("is_thumbnail") ? 1 : 0), null);
            if (!urlRows.isEmpty()) {
                LocalFile localFile = (LocalFile) urlRows.get(0);
                String path = localFile.getStringValue("path");
                if (path == null || !new File(path).exists()) {
                    localFile.delete();
                } else {
                    return true;
                }
            }
            return false;
        }
        int projectId = bundle.getInt("project_id");
        int fileId = bundle.getInt("file_id");
        if (bundle.getBoolean("is_thumbnail")) {
            rows = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "project_id=%d and file_id=%d and is_thumbnail=1", Integer.valueOf(projectId), Integer.valueOf(fileId)), null);
        } else {
            rows = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "project_id=%d and file_id=%d and is_thumbnail=0", Integer.valueOf(projectId), Integer.valueOf(fileId)), null);
        }
        if (!rows.isEmpty()) {
            LocalFile localFile = (LocalFile) rows.get(0);
            String path = localFile.getStringValue("path");
            if (path == null || !new File(path).exists()) {
                localFile.delete();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the full-size row and, when thumbnailPath is not null, a thumbnail row with the same
     * URL.
     */
    void saveInDB(Bundle bundle, String path, String thumbnailPath, String url) {
        int projectId = bundle.getInt("project_id");
        int fileId = bundle.getInt("file_id");
        addLocalFiles(projectId, fileId, 0, path, url);
        if (thumbnailPath != null) {
            addLocalFiles(projectId, fileId, 1, thumbnailPath, url);
        }
    }

    /**
     * Every row with the same file_id, kind and URL is deleted together with its file on disk.
     * Then one new row is saved with dirty 0 and the current time. The match ignores project_id,
     * so such rows under other projects are replaced too.
     */
    void addLocalFiles(int projectId, int fileId, int isThumbnail, String path, String url) {
        Log.d("myLogs", "addLocalFiles");
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and is_thumbnail=%d and url='%s'", Integer.valueOf(fileId), Integer.valueOf(isThumbnail), escapeSql(url)), null);
        if (!rows.isEmpty()) {
            for (int i4 = 0; i4 < rows.size(); i4++) {
                LocalFile localFile = (LocalFile) rows.get(i4);
                String oldPath = localFile.getStringValue("path");
                if (oldPath != null) {
                    File file = new File(oldPath);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(TAG, "FileManager_addLocalFiles_Файл удален");
                        } else {
                            Log.d(TAG, "FileManager_addLocalFiles_Ошибка при удалении файла");
                        }
                    }
                }
                localFile.delete();
            }
        }
        LocalFile localFile = (LocalFile) Components.sharedProject().getDatabase().addItem("LocalFile");
        localFile.setIntValue("project_id", projectId);
        localFile.setIntValue("file_id", fileId);
        localFile.setIntValue("is_thumbnail", isThumbnail);
        localFile.setIntValue("dirty", 0);
        localFile.setStringValue("path", path);
        localFile.setDateValue("created", new Date());
        localFile.setStringValue("url", url);
        localFile.save();
    }

    /**
     * Posts to the main looper so the local broadcast is sent from the main thread, not from the
     * worker. Failures are logged and not rethrown.
     */
    void sendNeedNotification() {
        new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
            try {
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(new Intent("updateFiles"));
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Downloads on the calling thread and bypasses the queue, the existence check and the
     * LocalFile table.
     */
    public String downloadFileSynchronize(String url) throws Exception {
        return new SimpleDownloader().downloadFileWithUrl(url, "");
    }
}
