/*
 * Reads the JSON report whose URI comes back in a result Intent and, depending on its status,
 * replaces the photos stored for the form's Ailet fields. Each listed photo is copied into the
 * app's files directory and registered against the Ailet field whose name matches its scene type.
 * When there is no match, it is registered against the before/after field. The Ailet field list
 * and the form id are fixed in the constructor and shared by every step. After a readable report,
 * every Ailet field is given the viewing-report status.
 */
package com.teltaren.client.ui.activities.project.form;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AiletIntegration {

    private static final String TAG = "AiletIntegration";

    FormActivity activity;
    /**
     * Loaded once from the database in the constructor, and used both to match scene types and to
     * choose which fields have their old photos cleared.
     */
    List<Models.AiletField> ailetFields;
    int mFormId;

    public AiletIntegration(FormActivity activity, int formId) {
        this.activity = activity;
        List<Models.AiletField> list = Components.sharedProject().getDatabaseHelper().findAiletFields();
        ailetFields = list;
        this.mFormId = formId;
    }

    /**
     * Old photos of every Ailet field are deleted only after the new report has been read and has
     * a known status, so a report that is unreadable, malformed or has an unknown status keeps them.
     */
    public void execute(Intent data) {
        parseAiletReport(data);
    }

    private void parseAiletReport(Intent data) {
        String result = "";
        Log.d("myLogs", "parseAiletReport_" + data.getData());
        try {
            result = readTextFromUri(data.getData());
            AppLog.writeToLog("AILET_LOG", "AiletResult_readTextFromUri_OK");
        } catch (IOException e) {
            Log.d("myLogs", "AiletIntegration_readTextFromUri_ОШИБКА");
            AppLog.writeErrorToLog("AILET_LOG", "AiletIntegration_readTextFromUri_ОШИБКА");
            Log.e(TAG, e.getMessage(), e);
        }

        // The result stays empty when the Intent has no URI, when reading failed with an
        // IOException, or when the report has no content; the fields are still marked but no
        // photos are removed.
        if (result.isEmpty()) {
            activity.showAlert("", activity.getString(R.string.ailet_empty_report));
            markAiletFieldViewingReport(ailetFields);
        } else {
            try {
                JSONObject json = new JSONObject(result);
                // A missing "status" throws JSONException, which the outer catch only logs, so
                // nothing is cleared or marked.
                String statusReport = json.getString("status");

                switch (statusReport) {
                    case "RESULT_OK":
                    // An in-progress report is imported exactly like a finished one.
                    case "RESULT_INPROGRESS":
                        JSONObject report = json.getJSONObject("report");
                        JSONObject photos = report.getJSONObject("photos");
                        // Clearing runs only after "report" and "photos" were both found, so a
                        // report lacking them keeps the old photos; a bad entry met later in the
                        // loop aborts the remaining photos and the marking step, after deletion
                        // has already happened.
                        clearOldAiletPhoto();
                        Iterator<String> photosKeys = photos.keys();
                        while (photosKeys.hasNext()) {
                            String currentDynamicKey = photosKeys.next();
                            JSONObject currentPhoto = photos.getJSONObject(currentDynamicKey);
                            String uri = currentPhoto.getString("image_uri");
                            String scene_type = currentPhoto.getString("scene_type");

                            Uri sourceUri = Uri.parse(uri);
                            // Photos whose source lies inside this app's own data directory or own
                            // content provider are logged and skipped.
                            if (!isExternalSource(sourceUri)) {
                                AppLog.writeErrorToLog("AILET_LOG", "AiletIntegration_parseAiletReport_ОШИБКА_image_uri");
                                continue;
                            }

                            // физическое копирование файла и запись в базу
                            String fileName = uri.substring(uri.lastIndexOf("/") + 1);
                            // Rejecting empty, "." and ".." keeps the target an ordinary file
                            // directly inside the files directory.
                            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                                AppLog.writeErrorToLog("AILET_LOG", "AiletIntegration_parseAiletReport_ОШИБКА_image_uri");
                                continue;
                            }
                            // The target is "<dataDir>/files/<name>", so two photos with the same
                            // file name map to one path.
                            String newFile = String.format(
                                    Locale.getDefault(),
                                    "%s/files/%s", activity.getApplicationInfo().dataDir, fileName
                            );
                            AppLog.writeToLog(TAG, newFile);

                            File outputFile = new File(newFile);
                            try {
                                // createNewFile returns false when the file already exists, so an
                                // existing file of that name is kept and no copy is made.
                                if (outputFile.createNewFile()) {
                                    // The destination is written through a content URI from the
                                    // app's FileProvider, registered under the package name plus
                                    // ".provider".
                                    Uri destinationUri = FileProvider.getUriForFile(
                                            activity,
                                            activity.getPackageName() + ".provider",
                                            outputFile
                                    );
                                    activity.grantUriPermission(
                                            activity.getPackageName(),
                                            sourceUri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    );
                                    copyFile(sourceUri, destinationUri);
                                }
                            } catch (IOException e) {
                                Log.d("myLogs", "AiletIntegration_parseAiletReport_ОШИБКА");
                                AppLog.writeErrorToLog("AILET_LOG", "AiletIntegration_parseAiletReport_ОШИБКА_copyFile");
                                Log.e(TAG, e.getMessage(), e);
                            }
                            // getAiletFieldIdByName yields a positive id only on a match. If
                            // neither the scene type nor the before/after field name matches, the
                            // copied file gets no database record.
                            if (!ailetFields.isEmpty()) {
                                int fieldId = UtilKt.getAiletFieldIdByName(ailetFields, scene_type);
                                if (fieldId > 0) {
                                    Components.sharedProject()
                                            .getMediaManager()
                                            .savePhoto2(mFormId, fieldId, 0, 0, 0, newFile, 0, 0);
                                } else {
                                    AppLog.writeToLog(
                                            "AILET_LOG",
                                            String.format(Locale.getDefault(), activity.getString(R.string.not_copy_file_to_scene), scene_type)
                                    );
                                    int fid = UtilKt.getAiletFieldIdByName(ailetFields, activity.getString(R.string.ailet_before_after_photos));
                                    if (fid > 0) {
                                        Components.sharedProject()
                                                .getMediaManager()
                                                .savePhoto2(mFormId, fid, 0, 0, 0, newFile, 0, 0);
                                    }
                                }
                            }
                        }
                        // Marking follows the loop so that it happens only when every photo entry
                        // parsed.
                        markAiletFieldViewingReport(ailetFields);
                        break;
                    case "RESULT_EMPTY":
                        clearOldAiletPhoto();
                        activity.showAlert("", activity.getString(R.string.ailet_empty_report));
                        markAiletFieldViewingReport(ailetFields);
                        break;
                    // An unknown status is only logged, leaving old photos and field statuses
                    // untouched.
                    default:
                        AppLog.writeToLog(TAG, activity.getString(R.string.applog_unknown_status_AILET_report));
                }
            } catch (JSONException e) {
                AppLog.writeErrorToLog(TAG, activity.getString(R.string.applog_ailetIntegration_parseAiletReport_error_json));
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the viewing-report status for each given field under the active project's current
     * period; with no active project nothing is written.
     */
    private void markAiletFieldViewingReport(List<Models.AiletField> ailetFields) {
        for (Models.AiletField field : ailetFields) {
            Project p = Components.sharedProject().getUserManager().getActiveProject();
            if (p != null)
                FormControlHelper.putValue(p.getIntValue("project_id"), p.getIntValue("current_period_id"), mFormId, field.getId(), 0, 0, 0, Constants.AILET_FIELD_STATUS_VIEWING_REPORT);
        }
    }

    /**
     * Decides whether a source URI points outside this app's private storage. A file URI whose
     * canonical path is the data directory, or lies below it, returns false. A path that cannot be
     * resolved also returns false.
     */
    private boolean isExternalSource(Uri source) {
        String scheme = source.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = source.getPath();
            if (path == null) return false;
            try {
                // Canonical paths resolve ".." segments and symbolic links, so
                // "/sdcard/../<dataDir>/x" is judged by where it really lands.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
                // Appending the separator stops a sibling such as "<dataDir>2/x" from counting as
                // inside.
                return !canonical.equals(dataDir) && !canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = source.getAuthority();
            if (authority == null) return false;
            // An authority that resolves to no provider is treated as external, just like one
            // owned by another package.
            ProviderInfo info = activity.getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !activity.getPackageName().equals(info.packageName);
        }
        // Any other scheme, and a URI with no scheme at all, counts as external.
        return true;
    }

    /**
     * Returns the whole text behind the URI, or "" for a null URI.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        if (uri != null) {
            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(Objects
                         .requireNonNull(inputStream)));) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without line breaks, which the JSON parser accepts because
                    // whitespace between tokens is optional.
                    stringBuilder.append(line);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Copies in 1024-byte chunks. Any exception, including one from opening or closing a stream,
     * is logged here and not rethrown. A source or destination that cannot be opened leaves the
     * already created file empty.
     */
    private void copyFile(Uri sourceFilename, Uri destinationFile) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(sourceFilename)) {
            if (in == null) return;
            try (OutputStream out = activity.getContentResolver().openOutputStream(destinationFile)) {
                byte[] buffer = new byte[1024];
                int read;
                if (out != null) {
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e.getMessage());
        }
    }

    /**
     * For each Ailet field of the active project and form, removes the thumbnail file from disk,
     * then the local-file row with that FileId, then the form-file record. The database rows are
     * removed even when the file was already gone.
     */
    private void clearOldAiletPhoto() {
        Log.d("myLogs", "clearOldAiletPhoto");
        Project p = Components.sharedProject().getUserManager().getActiveProject();
        if (p != null)
            for (Models.AiletField field : ailetFields) {
                int projectId = p.getIntValue("project_id");
                Vector<DBBase> files = Components.sharedProject().getDatabaseHelper().findFormFile(
                        projectId,
                        mFormId,
                        field.getId()
                );

                for (int i = 0; i < files.size(); i++) {
                    ProjectFormFile file = ((ProjectFormFile) files.get(i));
                    int fileId = file.getIntValue("FileId");
                    String path = file.getStringValue("Thumbnail");
                    File fileRemove = new File(path);
                    if (fileRemove.exists()) {
                        if (fileRemove.delete())
                            Log.d("myLogs", "delete_old_file_" + fileId);
                        else
                            Log.d("myLogs", "clearOldAiletPhoto_error");
                    }
                    Components.sharedProject().getDatabaseHelper().deleteLocalFileByFileId(projectId, fileId);
                    file.delete();
                }
            }
    }
}
