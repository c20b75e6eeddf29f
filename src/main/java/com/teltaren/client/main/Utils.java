/*
 * Static helpers that build a device and app description string, choose app storage folders, and
 * copy content from URIs into app storage under random 20-character names. A stored file goes
 * through copyFileFromUri, which takes the file name from getFileName, builds a new name from
 * generateUniqualName, picks the folder with getFilePath, and copies the data with saveFile and
 * copyStream. createThumbnailForVideo uses the same naming and folder to write a JPEG frame. The
 * only shared state is the lazily created rnd.
 */
package com.teltaren.client.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;

import androidx.core.content.FileProvider;

import com.teltaren.client.OApplication;
import com.teltaren.client.ui.components.PreferencesData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Created and seeded with the current time on the first call to generateUniqualName, then
     * reused by every later call.
     */
    static Random rnd;
    /**
     * 36 symbols; each character of a generated name is drawn from this string.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: a model such as "Pixel 7" from manufacturer "Google" gives
        // "Google Pixel 7", while a model that already begins with the manufacturer is returned
        // alone.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getAndroidVersion(){
        String releaseVer = Build.VERSION.RELEASE;
        // For example, SDK_INT 33 with release "13" gives "SDK: 33(13)".
        releaseVer = "SDK: "+Build.VERSION.SDK_INT + "("+ releaseVer+")";
        return releaseVer;
    }

    /**
     * Returns "device, SDK: n(release), App: info". When reqId and recId are both 0, the open-form
     * time comes from preferences; otherwise it is looked up in the database by that pair.
     */
    public static String getUserInfo(int reqId, int recId){
        String user_info;
        try {
            String versionName = OApplication.getAppContext().getPackageManager().getPackageInfo(OApplication.getAppContext().getPackageName(), 0).versionName;
            int versionCode = OApplication.getAppContext().getPackageManager().getPackageInfo(OApplication.getAppContext().getPackageName(), 0).versionCode;
            if (reqId == 0 && recId == 0){
                user_info = String.format("%s (%d), %s",versionName, versionCode, PreferencesData.getOpenFormTimeInfo());
            } else {
                user_info = String.format("%s (%d), %s",versionName, versionCode, PreferencesData.getOpenFormTimeInfoFromDB(reqId,recId));
            }
            String sync = PreferencesData.getSyncFormTimeInfo();
            // The sync time is added only when it is present and not empty.
            if (sync != null && !sync.isEmpty()){
                user_info+= ", " + sync;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, the version name and code are left out and only the open-form
            // time is reported.
            Log.e(TAG, e.getMessage(), e);
            if (reqId == 0 && recId == 0){
                user_info = String.format("%s",PreferencesData.getOpenFormTimeInfo());
            } else {
                user_info = String.format("%s",PreferencesData.getOpenFormTimeInfoFromDB(reqId,recId));
            }
        }

        return String.format("%s, %s, App: %s", getDeviceName(), getAndroidVersion(), user_info);
    }

    public static boolean isTimeZoneAutomatic(Context context) {
        // A missing setting defaults to 0, so it counts as not automatic.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }

    public static boolean isTimeAutomatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1;
    }


    /**
     * Gives 20 symbols from AB, so 36^20 names are possible; nothing checks whether a file with
     * the same name already exists.
     */
    public static String generateUniqualName() {
        if (rnd == null) {
            rnd = new Random();
            rnd.setSeed(System.currentTimeMillis());
        }
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    public static String getFilePath(Context context){
        String filePath = "";
        File extDir = null;
        // Uses the app-specific external folder when it exists and falls back to internal storage
        // otherwise.
        if (context.getExternalFilesDir(null)==null){
            extDir =  context.getFilesDir();
        } else {
            extDir = context.getExternalFilesDir(null);
        }
        if (extDir != null) {
            filePath = extDir.getPath()+ File.separator + "data";
            File f = new File(extDir.getPath(), "data");
            // A failed mkdir is only logged, and the path is returned anyway; an empty string is
            // returned only when both folders are null.
            if (!f.exists()) {
                if (f.mkdir()){
                    Log.d("myLogs","Utils.getFilePath_mkdir_OK");
                } else {
                    Log.d("myLogs","Utils.getFilePath_mkdir_Error");
                }
            }
        }
        return filePath;
    }

    public static String getSKUAndPDFPath(Context context){
        String filePath = "";
        File extDir = null;
        if (context.getExternalFilesDir(null)==null){
            extDir =  context.getFilesDir();
        } else {
            extDir = context.getExternalFilesDir(null);
        }
        if (extDir != null) {
            filePath = extDir.getPath()+ File.separator + "data";
            filePath = filePath + File.separator + "sku_and_pdf";
            // File.mkdir creates only the last level, so this folder is created only if "data"
            // already exists, for example after getFilePath has run.
            File f = new File(filePath);
            if (!f.exists()) {
                if (f.mkdir()){
                    Log.d("myLogs","Utils.getSKUAndPDFPath_mkdir_OK");
                } else {
                    Log.d("myLogs","Utils.getSKUAndPDFPath_mkdir_Error");
                }
            }
        }
        return filePath;
    }

    public static String saveFile(Uri contentUri, String urlFileName){
        try{
            InputStream is = OApplication.getAppContext().getContentResolver().openInputStream(contentUri);
            // Opened with append set to false, so an existing file with this name is overwritten.
            FileOutputStream fos = new FileOutputStream(urlFileName,false);
            // When the resolver returns no stream, an empty file is left at the target path.
            if (is != null) {
                copyStream(is, fos);
            }
            fos.flush();
            fos.close();
            if (is != null) {
                is.close();
            }
        }catch(IOException e){
            Log.e(TAG,e.getMessage(),e);
        }
        // The target path is returned even when an IOException stopped the copy, so callers cannot
        // tell success from failure by the result.
        return urlFileName;
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=5*1024;
        byte[] bytes=new byte[buffer_size];
        // Copies in 5 KB chunks until read returns 0 or -1.
        for(int count=is.read(bytes); count > 0; count=is.read(bytes))
        {
            os.write(bytes, 0, count);
        }
    }

    public static String createThumbnailForVideo(Context context, String filePath){
        String thumbnailFileName = generateUniqualName() + ".jpg";
        String thumbnailUri = getFilePath(context) + "/" + thumbnailFileName;
        Bitmap thumbnail = null;
        try {
            // API 29 and above use the File and Size overload with a 480x360 target; older
            // versions use the path-based overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(new File(filePath), new Size(480, 360), new CancellationSignal());
            } else {
                thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, 2);
            }
        } catch (Exception e){
            AppLog.writeErrorToLog(e);
            Log.e(TAG,e.getMessage(),e);
        }

        // A null thumbnail gives a null result; a failure while writing the JPEG is logged, but
        // the path is still returned.
        if (thumbnail != null) {
            FileOutputStream out = null;
            try {
               out = new FileOutputStream(thumbnailUri);
               thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(e);
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (out != null){
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG,e.getMessage(),e);
                        }
                    }
                }
        } else {
            thumbnailUri = null;
        }
        return thumbnailUri;
    }

    public static String copyFileFromUri(Uri uri){
        String fileName = "";
        // A null uri gives an empty string.
        if (uri != null) {
            String filenameFromUri = null;
            filenameFromUri = getFileName(uri);
            Log.d(TAG,"filenameFromUri_"+filenameFromUri);
            if (filenameFromUri == null) {
                filenameFromUri = uri.getPath();
            }

            String extension = ".";
            if (filenameFromUri != null) {
                // The extension is taken from the last dot only when that dot is not the first
                // character: "clip.mp4" gives ".mp4", while "notes" or ".hidden" leaves ".", so
                // the new name ends in a bare dot.
                if (filenameFromUri.lastIndexOf(".") > 0){
                   extension = filenameFromUri.substring(filenameFromUri.lastIndexOf("."));
                }
            }
            String newfilename = generateUniqualName() + extension;
            fileName = saveFile(uri,getFilePath(OApplication.getAppContext())+ "/" +newfilename);
        }
        return fileName;
    }

    /**
     * A path stored by copyFileFromUri has no scheme, so a viewer gets it through the app's
     * FileProvider; a URI with a scheme is returned as it is.
     */
    public static Uri viewableUri(Context context, String path) {
        Uri uri = Uri.parse(path);
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider authority.
        return uri.getScheme() != null ? uri : FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    /**
     * Copies into the data folder under the source's own name, overwriting any file with that
     * name; the streams are closed by try-with-resources, and an IOException reaches the caller.
     */
    public static File copySmartCameraFile(File source) throws IOException {
        String destFile = getFilePath(OApplication.getAppContext())+ "/" +source.getName();
        File dest = new File(destFile);
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int lengthAfter;
            while ((lengthAfter = is.read(buffer)) > 0) {
                os.write(buffer, 0, lengthAfter);
            }
        }
        return dest;
    }

    public static String getFileName(Uri uri) {
        String result = null;
        // Only content URIs are queried for DISPLAY_NAME; any other scheme, or a missing column,
        // falls through to the path.
        if (uri.getScheme() != null) {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = OApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex>=0){
                            result = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

}
