package com.teltaren.client.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

/**
 * Sound recorder. AudioRecordActivity records into a file it names. A form whose structure has an
 * audio field (FieldTypeId 13) with FieldParam 1 is recorded from its first opening until it is
 * saved, like the date fields stamped on opening (FieldParam 1) and on saving (FieldParam 2); the
 * recording then becomes a file of that field.
 */
public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";
    /**
     * "projectId;periodId;formId;fieldId;path" of the running form recording, so a restarted app
     * can go on with it.
     */
    private static final String KEY_FORM_RECORD = "form_audio_record";

    MediaRecorder m_fileRecorder = null;
    MediaRecorder m_formRecorder = null;

    public void startRecordWithFile(String path) {
        stopRecordWithFile();
        m_fileRecorder = start(path);
    }

    public void stopRecordWithFile() {
        stop(m_fileRecorder);
        m_fileRecorder = null;
    }

    public void startRecord(Activity activity, int projectId, int periodId, int formId) {
        if (m_formRecorder != null) {
            return;
        }
        int fieldId = recordFieldId(projectId, periodId);
        if (fieldId == 0) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            AppLog.writeToLog(TAG, "no RECORD_AUDIO permission, form is not recorded");
            return;
        }
        String path = Utils.getFilePath(activity) + "/" + Utils.generateUniqualName() + ".aac";
        m_formRecorder = start(path);
        if (m_formRecorder != null) {
            Components.sharedProject().getPreferences().putString(KEY_FORM_RECORD,
                    String.format(Locale.getDefault(), "%d;%d;%d;%d;%s", projectId, periodId, formId, fieldId, path));
        }
    }

    public void endRecord(int projectId, int periodId, int formId) {
        String[] state = formState(projectId, periodId, formId);
        if (state == null) {
            return;
        }
        stop(m_formRecorder);
        m_formRecorder = null;
        Components.sharedProject().getPreferences().removeKey(KEY_FORM_RECORD);
        saveRecord(formId, state);
    }

    public void cancelAudioRecording() {
        String value = Components.sharedProject().getPreferences().getString(KEY_FORM_RECORD);
        stop(m_formRecorder);
        m_formRecorder = null;
        Components.sharedProject().getPreferences().removeKey(KEY_FORM_RECORD);
        String[] state = value.split(";", 5);
        if (state.length == 5 && new File(state[4]).exists() && !new File(state[4]).delete()) {
            AppLog.writeToLog(TAG, "recording not deleted: " + state[4]);
        }
    }

    /**
     * A form reopened after the app was closed while recording: the part already recorded is added
     * to the field and a new part starts.
     */
    public void continueRecord(Activity activity, int projectId, int periodId, int formId) {
        if (m_formRecorder != null) {
            return;
        }
        String[] state = formState(projectId, periodId, formId);
        if (state == null) {
            return;
        }
        Components.sharedProject().getPreferences().removeKey(KEY_FORM_RECORD);
        saveRecord(formId, state);
        startRecord(activity, projectId, periodId, formId);
    }

    void saveRecord(int formId, String[] state) {
        File file = new File(state[4]);
        if (file.exists() && file.length() > 0) {
            Components.sharedProject().getMediaManager().saveAudio(formId, Integer.parseInt(state[3]), 0, 0, 0, 0, file.getAbsolutePath());
        }
    }

    String[] formState(int projectId, int periodId, int formId) {
        String[] state = Components.sharedProject().getPreferences().getString(KEY_FORM_RECORD).split(";", 5);
        if (state.length == 5 && state[0].equals(String.valueOf(projectId)) && state[1].equals(String.valueOf(periodId))
                && state[2].equals(String.valueOf(formId))) {
            return state;
        }
        return null;
    }

    int recordFieldId(int projectId, int periodId) {
        try {
            return (int) DatabaseUtils.longForQuery(Components.sharedProject().getDatabase().findDB(),
                    "select ifnull(max(FieldId), 0) from ProjectFormStructure where project_id=? and period_id=? and FieldTypeId=13 and FieldParam=1",
                    new String[]{String.valueOf(projectId), String.valueOf(periodId)});
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
            return 0;
        }
    }

    MediaRecorder start(String path) {
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            AppLog.writeToLog(TAG, "recording to " + path);
            return recorder;
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
            recorder.release();
            return null;
        }
    }

    void stop(MediaRecorder recorder) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        recorder.release();
    }
}
