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

/**
 * Queues file and thumbnail downloads and runs them one at a time on a single background worker,
 * recording results in the LocalFile table.
 */
public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();
    Boolean m_isRun = false;
    ArrayList<Bundle> m_files = new ArrayList<>();
    FileManagerDelegate m_delegate = null;
    Boolean _isFilesLock = false;

    public interface FileManagerDelegate {
        Boolean canShow(int i);
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    static String escapeSql(String str) {
        return str == null ? null : str.replace("'", "''");
    }

    public void setDelegate(FileManagerDelegate fileManagerDelegate) {
        this.m_delegate = fileManagerDelegate;
    }

    public void downloadThumbnail(int i, int i2, int i3, String str) {
        addThumbnailToList(i, i2, i3, str);
        startThread(false);
    }

    public void downloadFile(int i, int i2, int i3, String str, Boolean bool) {
        Log.d("myLogs", "downloadFile_2_" + str);
        addFileToList(i, i2, i3, str);
        startThread(bool);
    }

    public File findLocalImage(int i) {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        Vector<DBBase> find = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and project_id=%d and is_thumbnail=0", Integer.valueOf(i), Integer.valueOf(activeProject.getIntValue("project_id"))), null);
        if (!find.isEmpty()) {
            String stringValue = ((LocalFile) find.get(0)).getStringValue("path");
            if (stringValue == null) {
                return null;
            }
            return new File(stringValue);
        }
        return null;
    }

    public File findLocalImage(String str) {
        Vector<DBBase> find = Components.sharedProject().getDatabase().find("LocalFile", String.format("url='%s'", escapeSql(str)), null);
        if (!find.isEmpty()) {
            LocalFile localFile = (LocalFile) find.get(0);
            String stringValue = localFile.getStringValue("path");
            if (stringValue != null && new File(stringValue).exists()) {
                return new File(stringValue);
            }
            localFile.delete();
        }
        return null;
    }

    void addThumbnailToList(int i, int i2, int i3, String str) {
        addFileToList(i, i2, i3, str, true);
    }

    void addFileToList(int i, int i2, int i3, String str) {
        addFileToList(i, i2, i3, str, false);
    }

    /**
     * A URL already queued, compared ignoring case, is not added again. New entries go to the
     * front, so the worker's index can skip them or repeat one.
     */
    synchronized void addFileToList(int i, int i2, int i3, String str, Boolean bool) {
        Log.i("TEMP", String.format("ADD FILE TO LIST %s", str));
        // The list is changed under this object's lock, which the worker also takes to read it;
        // the flag only makes the worker pause while an entry is being added.
        this._isFilesLock = true;
        int i4 = 0;
        while (true) {
            if (i4 < this.m_files.size()) {
                Bundle bundle = this.m_files.get(i4);
                if (bundle != null) {
                    String string = bundle.getString("url");
                    if (string != null && string.equalsIgnoreCase(str)) {
                        break;
                    }
                }
                i4++;
                continue;
            }
            Bundle bundle2 = new Bundle();
            bundle2.putString("url", str);
            bundle2.putInt("project_id", i);
            bundle2.putInt("file_id", i2);
            bundle2.putInt("position", i3);
            bundle2.putBoolean("is_thumbnail", bool.booleanValue());
            this.m_files.add(0, bundle2);
            break;
        }
        this._isFilesLock = false;
    }

    /**
     * Starts a worker unless one is already running; passing true forces a second worker even
     * then.
     */
    void startThread(Boolean bool) {
        if (this.m_isRun.booleanValue() && !bool.booleanValue()) {
            return;
        }
        this.m_isRun = true;
        Components.startThread(() -> {
            int i = 0;
            do {
                Log.d("myLogs", "offset_" + i);
                if (this._isFilesLock.booleanValue()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    // The loop runs at least once, so it assumes the queue holds at least one
                    // entry.
                    Bundle bundle;
                    synchronized (this) {
                        bundle = this.m_files.get(i);
                    }
                    if (!this.existImage(bundle).booleanValue()) {
                        AppLog.writeToLog("TAG", bundle.toString());
                        // A thumbnail is skipped when the delegate reports its position is not
                        // shown, and it is never retried, because the index still advances.
                        if (!bundle.getBoolean("is_thumbnail") || this.m_delegate == null || this.m_delegate.canShow(bundle.getInt("position")).booleanValue()) {
                            try {
                                String decode = URLDecoder.decode(bundle.getString("url"), "UTF-8");
                                if (!decode.startsWith("http")) {
                                    decode = String.format("https://%s", decode);
                                }
                                Log.d("myLogs", "encodedurl_" + decode);
                                // The text after the last dot becomes the file extension; with no
                                // dot the whole URL is used.
                                String substring = decode.substring(decode.lastIndexOf(".") + 1);
                                SimpleDownloader simpleDownloader = new SimpleDownloader();
                                String downloadFile = simpleDownloader.downloadFile(decode, substring);
                                // A full-size download is saved for both the full-size row and the
                                // thumbnail row; a thumbnail only for the thumbnail row.
                                if (bundle.getBoolean("is_thumbnail")) {
                                    this.addLocalFiles(bundle.getInt("project_id"), bundle.getInt("file_id"), 1, downloadFile, bundle.getString("url"));
                                } else {
                                    this.saveInDB(bundle, downloadFile, downloadFile, bundle.getString("url"));
                                }
                                this.sendNeedNotification();
                            } catch (Exception e2) {
                                if (e2 instanceof UnknownHostException) {
                                    AppLog.writeErrorToLog("INFO", "UnknownHostException Вероятно, ошибка связана с пустым именем файла");
                                } else {
                                    AppLog.writeErrorToLog(e2);
                                }
                                Log.e(TAG, e2.getMessage(), e2);
                                // The first failed download ends the loop, and later entries wait
                                // for the next startThread.
                                break;
                            }
                        }
                    }
                    i++;
                }
            } while (this.filesSize() > i);
            Log.d("myLogs", "finish_loop");
            this.m_isRun = false;
        });
    }

    private synchronized int filesSize() {
        return this.m_files.size();
    }

    /**
     * A LocalFile row whose file is gone is deleted, so the next check reports the file as
     * missing.
     */
    Boolean existImage(Bundle bundle) {
        Vector<DBBase> find;
        String string = bundle.getString("url");
        if (string != null) {
            // Looked up per kind, since a thumbnail download now writes only the thumbnail row.
            Vector<DBBase> find2 = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "url='%s' and is_thumbnail=%d",
                    escapeSql(string), bundle.getBoolean("is_thumbnail") ? 1 : 0), null);
            if (!find2.isEmpty()) {
                LocalFile localFile = (LocalFile) find2.get(0);
                String stringValue = localFile.getStringValue("path");
                if (stringValue == null || !new File(stringValue).exists()) {
                    localFile.delete();
                } else {
                    return true;
                }
            }
            return false;
        }
        int i = bundle.getInt("project_id");
        int i2 = bundle.getInt("file_id");
        if (bundle.getBoolean("is_thumbnail")) {
            find = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "project_id=%d and file_id=%d and is_thumbnail=1", Integer.valueOf(i), Integer.valueOf(i2)), null);
        } else {
            find = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "project_id=%d and file_id=%d and is_thumbnail=0", Integer.valueOf(i), Integer.valueOf(i2)), null);
        }
        if (!find.isEmpty()) {
            LocalFile localFile2 = (LocalFile) find.get(0);
            String stringValue2 = localFile2.getStringValue("path");
            if (stringValue2 == null || !new File(stringValue2).exists()) {
                localFile2.delete();
            } else {
                return true;
            }
        }
        return false;
    }

    void saveInDB(Bundle bundle, String str, String str2, String str3) {
        int i = bundle.getInt("project_id");
        int i2 = bundle.getInt("file_id");
        addLocalFiles(i, i2, 0, str, str3);
        if (str2 != null) {
            addLocalFiles(i, i2, 1, str2, str3);
        }
    }

    /**
     * Removes earlier rows and their files for the same file id, kind and URL before inserting a
     * new row, which leaves one row per key.
     */
    void addLocalFiles(int i, int i2, int i3, String str, String str2) {
        Log.d("myLogs", "addLocalFiles");
        Vector<DBBase> find = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and is_thumbnail=%d and url='%s'", Integer.valueOf(i2), Integer.valueOf(i3), escapeSql(str2)), null);
        if (!find.isEmpty()) {
            for (int i4 = 0; i4 < find.size(); i4++) {
                LocalFile localFile = (LocalFile) find.get(i4);
                String stringValue = localFile.getStringValue("path");
                if (stringValue != null) {
                    File file = new File(stringValue);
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
        LocalFile localFile2 = (LocalFile) Components.sharedProject().getDatabase().addItem("LocalFile");
        localFile2.setIntValue("project_id", i);
        localFile2.setIntValue("file_id", i2);
        localFile2.setIntValue("is_thumbnail", i3);
        localFile2.setIntValue("dirty", 0);
        localFile2.setStringValue("path", str);
        localFile2.setDateValue("created", new Date());
        localFile2.setStringValue("url", str2);
        localFile2.save();
    }

    void sendNeedNotification() {
        // Posted to the main looper so listeners of updateFiles receive the broadcast on the UI
        // thread.
        new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
            try {
                LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(new Intent("updateFiles"));
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    public String downloadFileSynchronize(String str) throws Exception {
        return new SimpleDownloader().downloadFileWithUrl(str, "");
    }
}
