/*
 * Records a dictation for one form field, or lets the user pick existing audio files, then returns
 * the path text to the caller together with the form and field ids. Recording goes through the
 * shared audio record manager, and a java.util.Timer refreshes an elapsed-time label. If the
 * activity is destroyed while recording, the start time, ids and path are saved as JSON in
 * preferences under "dictaphoneSettings". loadControls reads that entry back to show the recording
 * controls and resume the clock, and stopRecord deletes it. On every exit path that calls
 * continueTimerForm, the stored form's "timeChronometer" is adjusted by the time spent on this
 * screen.
 */
package com.teltaren.client.ui.activities.project.form.audio;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.util.Models;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;
import droidninja.filepicker.utils.ContentUriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordActivity extends BaseActivity {

    /**
     * Set to true by startTimer and cleared by stopRecord. onDestroy uses it to decide whether to
     * persist the session, and the stop button uses it to decide whether to start or stop.
     */
    Boolean m_isRecording = false;
    /**
     * Arrives from the intent as the recording target. After a pick it is replaced by the selected
     * absolute paths, each followed by ';'. This value is what onPickFile returns.
     */
    String m_filename = null;
    /**
     * Start of the running recording, used by the timer label and persisted by onDestroy. It is
     * cleared to null by stopRecord.
     */
    Date m_startRecordTime = null;
    Timer m_timer = null;

    Models.DictaphoneSettings dictaphoneSettings;
    Button saveButton;
    Button stopButton;

    int form_id = 0;
    int field_id = 0;

    /**
     * elapsedRealtime captured on the first onStart only, and 0 before that.
     */
    long startActivity;

    /**
     * Request code for the system document picker used on Android 12 and later.
     */
    int FILE_REQUEST_CODE = 111;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record_new);
        AppLog.writeToLog("INFO","Dictaphone_Activity");
        loadControls();

        final ImageButton backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            // Stops and deletes the recording, adjusts the form timer, and finishes without
            // calling setResult, so the caller receives no file.
            backButton.setOnClickListener(e -> {
                stopRecord();
                cancelRecord();
                continueTimerForm();
                finish();
            });
        }
    }

    void continueTimerForm(){
        // Finds the form by the active project's project_id and current_period_id plus form_id. If
        // no form matches, nothing changes.
        Project abon = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = abon.getIntValue("project_id");
        int current_period_id = abon.getIntValue("current_period_id");
        ProjectForm form = Components.sharedProject()
                .getDatabaseHelper()
                .findFormByFormId(project_id, current_period_id ,form_id);
        if(form!=null){
            // startActivity minus now is zero or negative. For example, entry at 10,000 and now
            // 40,000 gives -30,000. A stored 100,000 then becomes 100,000 - 30,000 + 500 = 70,500,
            // cast to int before saving.
            long value = (startActivity - SystemClock.elapsedRealtime());
            form.setLongValue("timeChronometer",(int)(form.getLongValue("timeChronometer") + value + 500));
            form.save();
        }

    }



    @Override
    public void onStart(){
        super.onStart();
        // Keeps the first entry time across later onStart calls, for example after returning from
        // a picker, so the adjustment covers the whole stay.
        if(startActivity == 0){
            startActivity = SystemClock.elapsedRealtime();
        }
    }


    @Override
    public void onBackPressed() {
        // The recording is not stopped here. If one is running, onDestroy still sees m_isRecording
        // and persists it.
        super.onBackPressed();
        continueTimerForm();
    }

    private void pickFile(){
        // On Android 12 and later, the system document picker is used for audio with multiple
        // selection, and its result arrives under FILE_REQUEST_CODE. Older versions use
        // FilePickerBuilder limited to aac, mp3, m4a and caf, and its result is read in the 234
        // branch of onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d("myLogs", "pickFile_>=A12");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Launching the Intent
            startActivityForResult(Intent.createChooser(intent, getString(R.string.app_name)), FILE_REQUEST_CODE);

        }else{
            Log.d("myLogs", "pickFile_<A12");
            FilePickerBuilder.getInstance().setActivityTheme(R.style.FilePickerTheme)
                    .setActivityTitle(getString(R.string.pick_audio_file))
                    .addFileSupport("AAC", new String[]{ "aac"}, R.drawable.ic_baseline_audiotrack_24)
                    .addFileSupport("MP3/m4a", new String[]{ "mp3", "m4a"}, R.drawable.ic_baseline_audiotrack_24)
                    .addFileSupport("caf", new String[]{"caf"}, R.drawable.ic_baseline_audiotrack_24)
                    .enableDocSupport(false)
                    .enableSelectAll(false)
                    .sortDocumentsBy(SortingTypes.NAME)
                    .withOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .pickFile(this);
        }

    }

    void loadControls(){

        Bundle extras = getIntent().getExtras();
        // Without extras, m_filename stays null and both ids stay 0.
        if(extras != null)
        {
            m_filename = extras.getString("filename");
            form_id =  extras.getInt("form_id");
            field_id =  extras.getInt("field_id");
        }
        ConstraintLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        ConstraintLayout buttons2Layout = findViewById(R.id.buttons2Layout);
        String temp = Components.sharedProject().getPreferences().getString("dictaphoneSettings");
        Gson g = new Gson();
        // A null result or a time of 0 means there is no unfinished recording to restore.
        dictaphoneSettings =  g.fromJson(temp, Models.DictaphoneSettings.class);
        if(dictaphoneSettings != null && dictaphoneSettings.getTime() != 0 ){
            buttons2Layout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            // A recording that survived an earlier destroy: the recording buttons show and the
            // label counts from the saved start, so it shows total time. The record manager is not
            // called again here.
            startTimer(new Date(dictaphoneSettings.getTime()));
        }else{
            buttonsLayout.setVisibility(View.GONE);
            dictaphoneSettings = new Models.DictaphoneSettings();
        }
        Button startRecordButton = findViewById(R.id.loginButton2);
        Button pickAudioFileButton = findViewById(R.id.pickAudioFileButton);
        startRecordButton.setOnClickListener(e -> {
            startRecord();
            buttons2Layout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);

        });
        pickAudioFileButton.setOnClickListener(e -> {

            Log.d("myLogs", "XCXCXFFF" );
            // Below API 33, write-storage permission is needed before picking. The request uses
            // code 216, which onRequestPermissionsResult answers by calling pickFile.
            if(android.os.Build.VERSION.SDK_INT < 33 )
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissionsAlert(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 216);
                }else{
                    pickFile();
                }
            }else{
                pickFile();
            }



        });
        Project abon =  Components.sharedProject().getUserManager().getActiveProject() ;
        int isAllowPick = abon.getIntValue("allowMobAccessGallery");
        // The pick button is shown only when the project flag allowMobAccessGallery equals 1.
        if( isAllowPick == 1 ){
            pickAudioFileButton.setVisibility(View.VISIBLE);
        }else{
            pickAudioFileButton.setVisibility(View.GONE);
        }


        saveButton = findViewById(R.id.saveButton);
        // Stops recording and returns the current m_filename through onPickFile.
        saveButton.setOnClickListener(e -> {
            stopRecord();
            onPickFile();
            blockButton();
        });
        stopButton = findViewById(R.id.stopButton);
        stopButton.setOnClickListener(e -> {
            // Toggles recording and switches the button label to match the new state.
            if(m_isRecording) {
                stopRecord();
                stopButton.setText("Начать запись");
            }else{
                startRecord();
                stopButton.setText("Остановить");
            }
            blockButton();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Note: don't use grantResults.length =1 , it can be more than 1
        if( ( requestCode == 216) && ( grantResults.length > 0)  ) {
            // Only the first result is checked, because a single permission is requested.
            if ( ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                pickFile();
            }
        }
    }

    protected void onDestroy() {
        Log.d("myLogs", "ARA_onDestroy_"+m_isRecording);
        if(m_isRecording) {
            // Persists only when no entry was loaded. A resumed session keeps its original start
            // time because its loaded time is nonzero. A null filename is saved as "".
            if(dictaphoneSettings.getTime() == 0){
                dictaphoneSettings.setTime(m_startRecordTime.getTime());
                dictaphoneSettings.setFormId(form_id);
                dictaphoneSettings.setAudioPath((m_filename == null? "" : m_filename));
                dictaphoneSettings.setFieldId(field_id);
                Gson gson = new Gson();
                String jsonString = gson.toJson(dictaphoneSettings);
                Components.sharedProject().getPreferences().putString("dictaphoneSettings", jsonString);
            }
        }
        // Cancelling stops the timer thread from posting further label updates after the activity
        // is gone.
        if( m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        super.onDestroy();
    }

    void onPickFile(){
        // Result carries filename, which may be null, "" or a path list, plus form_id and
        // field_id. The form timer is adjusted before finishing.
        Intent data = new Intent() ;
        data.putExtra("filename", m_filename);
        data.putExtra("form_id",  form_id);
        data.putExtra("field_id", field_id);
        setResult(RESULT_OK, data) ;
        continueTimerForm();
        finish() ;
    }

    /**
     * Disables both buttons for 1600 ms after a tap, so a quick second tap cannot start and stop
     * again while the first action runs.
     */
    private void blockButton(){
        saveButton.setEnabled(false);
        stopButton.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            saveButton.setEnabled(true);
            stopButton.setEnabled(true);
        }, 1600);
    }

    void startRecord(){
        Components.sharedProject().getAudioRecordManager().startRecordWithFile(m_filename);
        startTimer( new Date() );
    }
    void startTimer(Date date){
        // Marks the session as recording and stores its start. The task runs immediately, then
        // every 1600 ms at a fixed rate.
        m_isRecording = true;
        m_timer = new Timer();
        m_startRecordTime = date;
        m_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the label update is posted
                // to the main looper.
                Handler refresh = new Handler(AudioRecordActivity.this.getMainLooper());
                refresh.post(() -> {
                    // stopRecord may clear the start time between the post and its run, so a null
                    // value skips the update.
                    if( m_startRecordTime != null ) {
                        TextView timer = findViewById(R.id.timerTextView);
                        Date now = new Date();
                        long secondInMillis = 1000;
                        long minuteInMillis = secondInMillis * 60;
                        // For 125,000 ms: minutes = 2, the remainder is 5,000, seconds = 5, and
                        // the label reads "02:05". Minutes are not capped at 59.
                        long difference = now.getTime() - m_startRecordTime.getTime();
                        long elapsedMinutes = difference / minuteInMillis;
                        difference = difference - elapsedMinutes * minuteInMillis;
                        long elapsedSeconds = difference / secondInMillis;
                        timer.setText( String.format(Locale.getDefault(),"%02d:%02d", elapsedMinutes, elapsedSeconds  ) );
                    }
                });
            }
        }, 0, 1600);
    }
    void stopRecord(){
        // Removing the saved entry first means a later onDestroy or loadControls will not restore
        // this session.
        Components.sharedProject().getPreferences().removeKey("dictaphoneSettings");
        Components.sharedProject().getAudioRecordManager().stopRecordWithFile();
        m_isRecording = false;
        if( m_timer != null) {
            m_timer.cancel();
            m_timer = null;
            m_startRecordTime = null;
        }
    }

    void cancelRecord(){
        // Deletes the file at m_filename if it exists, then clears the name so the same path is
        // not deleted again.
        if(m_filename != null) {
            File fileOnDisk = new File(m_filename);
            if (fileOnDisk.exists()) {
                if (fileOnDisk.delete()) {
                    Log.d("myLogs", "ARA_file_delete");
                } else {
                    Log.d("myLogs", "ARA_file_NOT_delete");
                }
            }
            m_filename = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Limit in megabytes, compared with getFileSize.
        Integer max_file_size = 20;
        // result of the file picker library
        if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Each selected content Uri is resolved to a file path. Items whose file is
                // missing are skipped silently, and oversized ones set the flag.
                ArrayList<Uri> dataList = data.getParcelableArrayListExtra("SELECTED_DOCS");

                if (dataList != null && !dataList.isEmpty()) {
                    boolean isSizeBigNorm = false;
                    StringBuilder res = new StringBuilder();
                    for (int i = 0; i < dataList.size(); i++) {
                        String filePath = null;
                        try {
                            filePath = ContentUriUtils.INSTANCE.getFilePath(this, dataList.get(i));
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // A null path becomes "", so exists() is false and the item is skipped.
                        File fileOnDisk = new File(filePath != null  ? filePath : "");
                        if (fileOnDisk.exists()) {
                            AppLog.writeToLog("AudioRecordActivity", String.format(Locale.getDefault(),"File Pick: %s (%.2fМб)", filePath, this.getFileSize(fileOnDisk)));
                            // For example, a 25 MB file gives 25.0, which exceeds 20, so the flag
                            // is set.
                            if( this.getFileSize(fileOnDisk) <= max_file_size ) {
                                res.append(fileOnDisk.getAbsolutePath()).append(";");
                            }else{
                                isSizeBigNorm = true;
                            }

                        }

                    }
                    // If any file is too large, nothing is returned and the activity stays open
                    // with a toast. Otherwise the paths are joined, for example
                    // "/x/a.mp3;/x/b.m4a;". The joined text is "" when no file existed.
                    if( !isSizeBigNorm ) {
                        this.m_filename = res.toString();
                        onPickFile();
                    }else{
                        Toast.makeText(this  , getString(R.string.file_should_be_smaller, max_file_size), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }else if (requestCode == FILE_REQUEST_CODE) {
            String filePath = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    ClipData clipData = data.getClipData();
                    if(clipData != null){ //Muliple File Selected
                        Log.d("myLogs", "dataList_" + clipData.getItemCount());
                        boolean isSizeBigNorm = false;
                        StringBuilder res = new StringBuilder();
                        for(int i=0 ; i< clipData.getItemCount(); i++){
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri dataList = item.getUri();
                            Log.d("myLogs", "dataList_"+dataList );
                            // The document id is split on ':', and the part after the first colon
                            // is used as the MediaStore _ID for looking up the DATA column.
                            // Without a colon, the id is "", which is passed to the same lookup.
                            String docId = DocumentsContract.getDocumentId(dataList);
                            String[] split = docId.split(":");
                            String id = split.length > 1 ? split[1] : "";

                            String[] column = {MediaStore.Audio.Media.DATA};
                            String sel = MediaStore.Audio.Media._ID + "=?";
                            Cursor cursor = getContentResolver().
                                    query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);

                            // Reset for each item so an earlier item's path is never reused when
                            // the lookup finds nothing.
                            filePath = "";
                            if (cursor != null) {
                                int columnIndex = cursor.getColumnIndex(column[0]);
                                if (cursor.moveToFirst()) {
                                    filePath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                            }

                            File fileOnDisk = new File(filePath != null  ? filePath : "");
                            if (fileOnDisk.exists()) {
                                AppLog.writeToLog("AudioRecordActivity", String.format(Locale.getDefault(),"File Pick: %s (%.2fМб)", filePath, this.getFileSize(fileOnDisk)));
                                if( this.getFileSize(fileOnDisk) <= max_file_size ) {
                                    res.append(fileOnDisk.getAbsolutePath()).append(";");
                                }else{
                                    isSizeBigNorm = true;
                                }
                            }

                            Log.d("myLogs", "filePath_"+filePath );

                        }
                        // Same rule as the library branch: one oversized file cancels the whole
                        // selection.
                        if( !isSizeBigNorm ) {
                            this.m_filename = res.toString();
                            onPickFile();
                        }else{
                            Toast.makeText(this  , getString(R.string.file_should_be_smaller, max_file_size), Toast.LENGTH_SHORT).show();

                        }
                    } else{// Single File selected
                        // With a single document, the Uri comes from getData() instead of
                        // ClipData.
                        Log.d("myLogs", "clipData==null");
                        StringBuilder res = new StringBuilder();
                        String docId = DocumentsContract.getDocumentId(data.getData());
                        // Without a colon in the id, filePath stays null, the error below is
                        // logged, and an empty m_filename is returned.
                        if(docId.split(":").length > 1){
                            String id = docId.split(":")[1];
                            // non-numeric ids can't be resolved via MediaStore, so the content is copied into the app folder
                            if( (android.os.Build.VERSION.SDK_INT >= 33)  && ( !isNumeric(id) ) ){
                                try {
                                    Log.d("myLogs", "AppDir_"+ this.getApplicationInfo().dataDir);
                                    String result = null;
                                    if(data.getData() != null) {
                                        result = data.getData().getPath();
                                    }
                                    if (result != null) {
                                        // Uses the last segment of the Uri path as the name and
                                        // writes into the app's data directory under "files".
                                        // FileOutputStream replaces any existing file with that
                                        // name.
                                        String fileName = result.substring(result.lastIndexOf("/") + 1);
                                        File outputFile = new File(this.getApplicationInfo().dataDir + "/files/", fileName);
                                        InputStream in =  this.getContentResolver().openInputStream( data.getData() );
                                        if (in != null) {
                                            // android.os.FileUtils.copy needs API 29, and this
                                            // branch runs only on API 33 and above. On any
                                            // exception filePath stays null.
                                            FileUtils.copy(in, new FileOutputStream(  outputFile ) );
                                            filePath = outputFile.getPath();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.writeToLog("myLogs","AUDIOX_"+e.getMessage());
                                }
                            }else {
                                String[] column = {MediaStore.Audio.Media.DATA};
                                String sel = MediaStore.Audio.Media._ID + "=?";
                                Cursor cursor = getContentResolver().
                                        query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
                                // Stays "" when the cursor is null or has no matching row.
                                filePath = "";
                                if (cursor != null) {
                                    int columnIndex = cursor.getColumnIndex(column[0]);
                                    if (cursor.moveToFirst()) {
                                        filePath = cursor.getString(columnIndex);
                                    }
                                    cursor.close();
                                }
                            }
                        }
                        File fileOnDisk = new File(filePath != null  ? filePath : "");
                        // A missing path is only logged, and processing continues with a
                        // nonexistent file.
                        if( filePath == null || filePath.isEmpty()) {
                            AppLog.writeErrorToLog("INFO", "Ошибка при выборе файла, не могу получить путь к файлу");
                        }
                        // A single oversized file shows a toast and returns without finishing. A
                        // nonexistent file leaves res empty, so "" is returned.
                        if (fileOnDisk.exists()) {
                            AppLog.writeToLog("AudioRecordActivity", String.format(Locale.getDefault(),"File Pick: %s (%.2fМб)", filePath, this.getFileSize(fileOnDisk)));
                            if( this.getFileSize(fileOnDisk) <= max_file_size ) {
                                res.append(fileOnDisk.getAbsolutePath()).append(";");
                            }else{
                                Toast.makeText(this  , getString(R.string.file_should_be_smaller, max_file_size), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // The single path also ends with ';', matching the multi-file format.
                        this.m_filename = res.toString();
                        onPickFile();
                    }
                }

            }
        }

    }
    /**
     * Decides between a MediaStore lookup and copying the content. Anything Double.parseDouble
     * accepts counts, so "42" returns true and "abc" returns false.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e){
            return false;
        }
    }


    // size in megabytes
    private double getFileSize(File fileOnDisk){
        // For example, 5,242,880 bytes / 1024 / 1024 = 5.0. A missing file reports length 0,
        // giving 0.0.
        double fileSizeB = fileOnDisk.length();
        return (double) fileSizeB/1024/1024 ;
    }
}
