/*
 * Registers audio, video and photo files captured for form fields in the local database. Each file
 * gets a negative FileId from the shared "max_FileId" preference counter. Every save entry point
 * picks a path by parent_id. A non-zero parent_id means a table row: the matching
 * ProjectFormTableValue is found or created and its ValueInt bumped before the ProjectFormFile is
 * added. Zero means a plain field: a path already known to LocalFile is skipped, and JPEG files
 * get EXIF metadata. Both paths end in addLocalFiles, which stores the full file and an optional
 * thumbnail as LocalFile rows.
 */
package com.teltaren.client.main.project;

import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.util.ExifUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaManager {
    /**
     * Selects the EXIF source label in setExifMetadata: true gives the gallery label and false the
     * camera label. Nothing in this class assigns it, so it stays false unless other package code
     * sets it.
     */
    Boolean sourceGalery = false;
    /**
     * Audio has no thumbnail. On the plain-field path the orientation argument is dropped, so the
     * file is stored with orientation 0.
     */
    public void saveAudio(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, int orientation, String path){
        if (parent_id != 0) {
            addToDB(form_id, field_id, parent_id, row_id, baseitem_id, orientation, path, null);
        }else {
            Log.d("myLogs", "saveAudio_DB_" + path);
            addToDB(form_id, field_id, path, null);
        }
    }

    /**
     * The thumbnail is built from the video's absolute path before saving. If the helper yields
     * null, only the full-file LocalFile row is written. As with audio, orientation reaches the
     * database only on the table-row path.
     */
    public void saveVideo(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, int orientation, File video_file){
        String path_db=video_file.getAbsolutePath();
        String path_thumbnail=Utils.createThumbnailForVideo(OApplication.getAppContext(), path_db);
        if (parent_id!=0) {
            addToDB(form_id, field_id, parent_id, row_id, baseitem_id, orientation, path_db, path_thumbnail);
        }else {
            addToDB(form_id, field_id, path_db, path_thumbnail);
        }
    }

    /**
     * Plain-field photo save that reads orientation from the optional smart camera JSON:
     * {"exif_orientation":6} gives 6, while an absent or null key leaves 0. Malformed JSON aborts
     * with a RuntimeException before anything is stored. parent_id is passed as 0, so the
     * plain-field path is always taken.
     */
    public void savePhoto(int form_id, int field_id, String path_db, String smart_camera_json){
        int orientation=0;
        if (smart_camera_json!=null && !smart_camera_json.isEmpty()) {
            try {
                JSONObject json = new JSONObject(smart_camera_json);
                if (!json.isNull("exif_orientation")) {
                    int exifOrientation = json.getInt("exif_orientation");
                    orientation = exifOrientation;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        savePhoto(form_id, field_id, 0, 0,0, path_db, orientation, smart_camera_json);
    }

    /**
     * Takes orientation before the path, unlike the next overload, and forwards both to savePhoto2
     * in that method's order. It returns the new negative FileId, or 0 when the plain-field path
     * finds the path already registered.
     */
    public int savePhoto(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, int orientation, String path_db, int degrees){
        return savePhoto2(form_id, field_id, parent_id, row_id, baseitem_id, path_db, orientation, degrees);
    }

    /**
     * The photo path is passed as both the file and the thumbnail, so two LocalFile rows
     * (is_thumbnail 0 and 1) point at the same file.
     */
    public int savePhoto(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, String path_db, int orientation, String smart_camera_json){
        int file_id =0;
        Log.d("myLogs", "MediaManager_savePhoto");
        if (parent_id!=0) {
            file_id = addToDB(form_id, field_id, parent_id, row_id, baseitem_id, path_db, path_db, orientation, smart_camera_json);
        }else {
            file_id = addToDB(form_id, field_id, path_db, path_db, orientation, smart_camera_json);
        }
        // The logged file name is the text after the last slash, so "/data/p/img.jpg" gives
        // "img.jpg". With no slash, lastIndexOf returns -1 and the whole path is kept.
        AppLog.writeToLog("tag", String.format(Locale.getDefault(), "Photo created savePhoto: (form_id: %d, field_id: %d, parent_id: %d,  file_id: %d, row_id: %d, baseitem_id: %d, file name: %s)", form_id, field_id, parent_id, file_id, row_id, baseitem_id, path_db.substring(path_db.lastIndexOf("/") + 1)));
        return file_id;
    }

    /**
     * Works like the smart camera overload but passes no JSON, and the explicit rotation in
     * degrees is stored on the ProjectFormFile.
     */
    public int savePhoto2(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, String path_db, int orientation, int degrees){
        int file_id =0;
        Log.d("myLogs", "MediaManager_2savePhoto");
        Log.d("myLogs", "MediaManager_2savePhoto_"+parent_id);
        if (parent_id!=0) {
            file_id = addToDB(form_id, field_id, parent_id, row_id, baseitem_id, path_db, path_db, orientation, null, degrees);
        }else {
            file_id = addToDB(form_id, field_id, path_db, path_db, orientation, null, degrees);
        }
        AppLog.writeToLog("tag", String.format(Locale.getDefault(), "Photo created savePhoto2: (form_id: %d, field_id: %d, parent_id: %d,  file_id: %d, row_id: %d, baseitem_id: %d, file name: %s)", form_id, field_id, parent_id, file_id, row_id, baseitem_id, path_db.substring(path_db.lastIndexOf("/") + 1)));
        return file_id;
    }

    /**
     * Reuses an existing ProjectFormFile of the active project instead of creating one. It is
     * marked not removed and new again, and its thumbnail, orientation and, when given, degrees
     * are overwritten. The lookup result is used without a check, so the file id must exist for
     * that project.
     */
    public void replacePhoto(int fileId, String fullFleName, String thumbFleName, int orientation, Integer degrees){
        int pid =Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ProjectFormFile pff = Components.sharedProject().getDatabaseHelper().findProjectFileByFileId(pid, fileId);
        pff.setIntValue("removed", 0);
        pff.setIntValue("is_new", 1);
        pff.setStringValue("Thumbnail", thumbFleName);
        pff.setIntValue("orientation",orientation);
        if (degrees!=null) {
            pff.setIntValue("degrees", degrees);
        }
        pff.save();
        // Runs after the record is saved and points every LocalFile of this id, thumbnail rows
        // included, at the new full path.
        replaceLocalFiles(fileId,fullFleName);
    }

    void addToDB(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, int orientation, String path, String thumbnailPath){
        addToDB(form_id, field_id, parent_id, row_id, baseitem_id, path, thumbnailPath, orientation, null);
    }

    int addToDB(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, String path, String thumbnailPath, int orientation, String smart_camera_json){
        return addToDB(form_id, field_id, parent_id, row_id, baseitem_id, path, thumbnailPath, orientation, smart_camera_json, null);
    }

    /**
     * Table-row path. The counter is read, incremented and written back before anything else: a
     * stored 41 becomes 42 and the file gets FileId -42, and that value stays used even if a later
     * step fails. Unlike the plain-field path, there is no duplicate-path check and the Thumbnail
     * column is not set.
     */
    int addToDB(int form_id, int field_id, int parent_id, int row_id, int baseitem_id, String path, String thumbnailPath, int orientation, String smart_camera_json, Integer degrees){
        Project ap=Components.sharedProject().getUserManager().getActiveProject();
        int pid=ap.getIntValue("project_id");
        int pp_id=ap.getIntValue("current_period_id");
        int max_f_id = Components.sharedProject().getPreferences().getInt("max_FileId")+1;
        Components.sharedProject().getPreferences().putInt("max_FileId", max_f_id);

        // The row value is keyed by project, form, field, row and base item, and the first match
        // is used. current_period_id matters only when no match exists and a new value is created.
        Vector<DBBase> result = Components.sharedProject().getDatabase().find("ProjectFormTableValue",
                String.format(Locale.US, "project_id=%d and FormId=%d and FieldId=%d and RowId=%d and BaseItem_Id=%d", pid, form_id, field_id, row_id, baseitem_id), null);
        ProjectFormTableValue pftv;

        if (!result.isEmpty()) {
            pftv = (ProjectFormTableValue) result.get(0);
        }else {
            pftv = FormControlHelper.createProjectFormTableValue(pid, pp_id, form_id, field_id, parent_id, row_id, baseitem_id);
        }

        // ValueInt rises by one per file added here, going from 0 to 1 for the first file of a new
        // row. The row is also flagged dirty and need_to_send_null.
        pftv.setIntValue("ValueInt", pftv.getIntValue("ValueInt")+1);
        pftv.setIntValue("need_to_send_null", 1);
        pftv.setIntValue("dirty",1);
        pftv.save();

        ProjectFormFile pff = (ProjectFormFile) Components.sharedProject().getDatabase().addItem("ProjectFormFile");
        pff.setIntValue("project_id", pid);
        pff.setIntValue("parent_id", parent_id);
        pff.setIntValue("FormId", form_id);
        pff.setIntValue("FieldId", field_id);
        pff.setIntValue("baseitem_id", baseitem_id);
        pff.setIntValue("row_id", row_id);
        pff.setIntValue("removed", 0);
        pff.setIntValue("is_new", 1);
        pff.setIntValue("orientation",orientation);
        pff.setStringValue("smart_camera_json", smart_camera_json);
        if (degrees!=null) {
            pff.setIntValue("degrees", degrees);
        }

        pff.setIntValue("FileId", -max_f_id);
        pff.save();

        // The same negative id links the ProjectFormFile to its LocalFile rows and is what the
        // caller receives.
        addLocalFiles(pid, -max_f_id, path, thumbnailPath);
        return -max_f_id;
    }

    void addToDB(int form_id, int field_id, String path, String thumbnailPath) {
        addToDB(form_id, field_id, path, thumbnailPath, 0, null);
    }

    int addToDB(int form_id, int field_id, String path, String thumbnailPath, int orientation, String smart_camera_json) {
        return addToDB(form_id, field_id, path, thumbnailPath, orientation, smart_camera_json, null);
    }

        /**
         * Plain-field path. If LocalFile already has a row with this path, nothing is written and
         * 0 is returned; saveAudio and saveVideo ignore that result.
         */
        int addToDB(int form_id, int field_id, String path, String thumbnailPath, int orientation, String smart_camera_json, Integer degrees){
        Log.d("myLogs", "addToDB_"+path);
        Project ap=Components.sharedProject().getUserManager().getActiveProject();
        int pid=ap.getIntValue("project_id");
        Log.d("myLogs", "VCVC_"+Components.sharedProject().getDatabase().checkExistsLocalFileInDB(path));
        if (  !Components.sharedProject().getDatabase().checkExistsLocalFileInDB(path)) {
            int max_f_id = Components.sharedProject().getPreferences().getInt("max_FileId")+1;
            Components.sharedProject().getPreferences().putInt("max_FileId", max_f_id);

            ProjectFormFile pff = (ProjectFormFile) Components.sharedProject().getDatabase().addItem("ProjectFormFile");
            pff.setIntValue("project_id", pid);
            pff.setIntValue("FormId", form_id);
            pff.setIntValue("FieldId", field_id);
            pff.setIntValue("FileId", -max_f_id);
            pff.setIntValue("removed", 0);
            pff.setIntValue("is_new", 1);
            pff.setIntValue("orientation", orientation);
            pff.setStringValue("smart_camera_json", smart_camera_json);
            Log.d("myLogs", "degrees_"+degrees);
            if (degrees!=null) {
                pff.setIntValue("degrees", degrees);
            }
            if (thumbnailPath!=null) {
                pff.setStringValue("Thumbnail", thumbnailPath);
            }
            pff.save();
            addLocalFiles(pid, -max_f_id, path, thumbnailPath);

            // Receives the positive counter value; setExifMetadata negates it to find the
            // LocalFile row just added.
            setExifMetadata(pid, form_id, path, max_f_id);
            return -max_f_id;
        }
        // the file is already registered locally
        return 0;
    }

    /**
     * Only files whose text after the last dot is jpg or jpeg, in any case, get metadata, so
     * "IMG_1.JPG" qualifies. A path with no dot yields the whole path as the extension and is
     * skipped.
     */
    void setExifMetadata(int pid, int form_id, String path, int max_f_id) {
        Log.d("myLogs", "setExifMetadata");
        int file_id=0;
        String fileExtension =path.substring(path.lastIndexOf(".")+1);
        if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
            // Looks up the full-file LocalFile rows for this FileId. The loop keeps the last row's
            // database id, and 0 is used when none is found.
            Vector<DBBase> result = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and is_thumbnail=%d", -max_f_id, 0), null);
            if (!result.isEmpty()) {
                for (int ii=0; ii<result.size(); ii++) {
                    LocalFile lf = (LocalFile) result.get(ii);
                    file_id = lf.getIntValue("id");
                }
            }

            ExifUtil exifWorkerObj = new ExifUtil();
            String dateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            String source=  sourceGalery? "Optimum_Gallery" : "Optimum_Camera";
            ExifUtil.ExifObject exifObject = exifWorkerObj.createExifObject(pid, form_id, dateTime, source, file_id);

            // The EXIF comment is written on a new background thread, so this method returns
            // before the file changes. The object is built beforehand on the calling thread.
            Executors.newSingleThreadExecutor().execute(() -> {
                exifWorkerObj.saveExifComment(path, exifObject);
            });
        }
    }

    /**
     * Leaves one LocalFile per file id and kind. Each existing row with the same file_id and
     * is_thumbnail has its disk file deleted, if present, and the row removed; then a fresh dirty
     * row stamped with the current time is inserted. A failed disk delete is only logged, and the
     * row is still removed.
     */
    void addLocalFiles(int pid, int file_id, int is_thumbnail, String path){
        Log.d("myLogs", "addLocalFiles");
        Vector<DBBase> result = Components.sharedProject().getDatabase().find("LocalFile", String.format(Locale.US, "file_id=%d and is_thumbnail=%d", file_id, is_thumbnail), null);
        if (!result.isEmpty()){
            Log.d("myLogs", "resSize_"+result.size());
            for (int ii=0; ii<result.size(); ii++) {
                LocalFile local_file1 = (LocalFile) result.get(ii);
                String dribpath=  local_file1.getStringValue("path");
                if (dribpath!=null) {
                    File fdel=new File(dribpath);
                    if (fdel.exists() && !fdel.delete()) {
                        Log.d("myLogs", "MediaManager_ошибка_при_удалении_файла_2");
                    }
                }
                local_file1.delete();
                Log.d("myLogs", "local_file1.delete");
            }
        }
        LocalFile lf = (LocalFile) Components.sharedProject().getDatabase().addItem("LocalFile");
        lf.setIntValue("project_id", pid);
        lf.setIntValue("file_id", file_id);
        lf.setIntValue("is_thumbnail", is_thumbnail);
        lf.setIntValue("dirty", 1);
        lf.setStringValue("path", path);
        lf.setDateValue("created", new Date());
        lf.save();
        Log.d("myLogs", "local_file1_seved");
    }

    /**
     * Writes the full-file row (is_thumbnail 0), plus a row with is_thumbnail 1 only for a
     * non-null thumbnail path.
     */
    void addLocalFiles(int pid, int file_id, String path, String thumbnailPath){
        addLocalFiles(pid, file_id, 0, path);
        if (thumbnailPath!=null) {
            addLocalFiles(pid, file_id, 1, thumbnailPath);
        }
    }

    /**
     * Unlike addLocalFiles, this deletes no disk file and adds no row; an id with no LocalFile
     * rows changes nothing.
     */
    void replaceLocalFiles(int file_id, String path){
        Vector<DBBase> result = Components.sharedProject().getDatabaseHelper().findLocalFileByFileId(file_id);
        for(DBBase b: result){
            LocalFile f = (LocalFile)b;
            f.setStringValue("path", path);
            f.save();
        }
    }

}
