/*
 * Lets a task screen attach an image, download a file and send a task answer, all from state held
 * in protected fields. selectFile asks for camera or gallery, requests the permission it needs,
 * and launches the photo screen or the image picker. onRequestPermissionsResult resumes the same
 * step once the permission is granted. downloadFile builds a full address from a server host and a
 * path, then shows progress until the task manager's callback reports back. answerTask saves the
 * comments on the trade point or user record and then hands the answer to the task manager.
 */
package com.teltaren.client.ui.activities.project.task.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.project.form.PhotoMakeActivity2;

import java.io.FileNotFoundException;

public class TaskBaseActivity extends BaseActivity {
    private static final String TAG = "TaskBaseActivity";

    /**
     * Zero means the id is not set; answerTask checks the trade point and user ids for this to
     * choose which record to update.
     */
    protected int m_task_id = 0;
    protected String m_acc_user_id = null;
    protected int m_user_id = 0;
    protected int m_trade_point_id = 0;
    protected int m_form_id = 0;

    /**
     * These three fields hold the arguments that a download with permission request code 100
     * resumes with, so they must be set before that request is made.
     */
    protected String m_url = null;
    protected String m_path = null;
    protected String m_filename = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the account user id comes from the extras; it stays null when there are none.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            m_acc_user_id = b.getString("acc_user_id");
        }
    }

    /**
     * Choice 0 opens the gallery picker and choice 1 opens the camera. Each path first requests
     * its permission when the check returns -1 (denied), and onRequestPermissionsResult finishes
     * the step under codes 212 and 214.
     */
    protected void selectFile() {
        showAlert(getString(R.string.source_photos), null, getString(R.string.camera),
                getString(R.string.gallery), (which) -> {
                    if (which == 0) {
                        // Storage read permission is requested only below Android 13 (TIRAMISU);
                        // on newer versions the picker opens directly.
                        if (ContextCompat.checkSelfPermission(TaskBaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == -1 &&
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            requestPermissionsAlert(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 212);
                        } else {
                            browseFile(23);
                        }
                    } else if (which == 1) {
                        if (ContextCompat.checkSelfPermission(TaskBaseActivity.this, Manifest.permission.CAMERA) == -1) {
                            requestPermissionsAlert(new String[]{Manifest.permission.CAMERA}, 214);
                        } else {
                            makePhoto();
                        }
                    }
                }
        );
    }

    void makePhoto() {
        Intent intent = new Intent(TaskBaseActivity.this, PhotoMakeActivity2.class);
        intent.putExtra("task_id", m_task_id);
        // The photo screen reports back under request code 11 and gets the current task id.
        startActivityForResult(intent, 11);
    }

    /**
     * Any failure to start the picker, such as no app handling ACTION_PICK, is written to both the
     * app log and logcat instead of being thrown.
     */
    void browseFile(int code) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, code);
        } catch (Exception ex) {
            AppLog.writeToLog(TAG, ex.getMessage());
            Log.e(TAG, ex.getMessage(), ex);
        }
    }


    /**
     * Each branch runs only when at least one result exists and the first one is granted; a denial
     * or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 214 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makePhoto();
        } else if (requestCode == 211 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            browseFile(22);
        } else if (requestCode == 212 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            browseFile(23);
        } else if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadFile(m_url, m_path, m_filename);
        }
    }

    protected void downloadFile(String url, String path, String filename) {
        if (path == null)
            return;

        Uri downurl;
        if (path.toLowerCase().contains("http://") || path.toLowerCase().contains("https://"))
            downurl = Uri.parse(String.format("%s", path));
        else {
            if (url.lastIndexOf("/") == url.length() - 1)
                downurl = Uri.parse(String.format("http://%s%s", url, path));
            else
                downurl = Uri.parse(String.format("http://%s/%s", url, path));
        }
        showActivityIndicatorDialog(getString(R.string.saving));
        // Both callbacks hide the dialog. On success the result fills the saved-file message; a
        // FileNotFoundException shows its message, and any other error goes to checkException and
        // the error log.
        Components.sharedProject().getTaskManager().downloadFile(downurl, filename, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {
                hideActivityIndicatorDialog();
                showAlert(String.format(getString(R.string.file_was_saved), result), null);
            }

            @Override
            public void OnError(Exception ex) {
                hideActivityIndicatorDialog();
                if (ex instanceof FileNotFoundException) {
                    showAlert(getString(com.teltaren.client.R.string.error),
                            String.format(getString(com.teltaren.client.R.string.file_not_found), ex.getLocalizedMessage()));
                } else {
                    checkException(ex);
                    AppLog.writeErrorToLog(ex);
                }
            }
        });
    }

    /**
     * A nonzero trade point id wins over the user id, so only one record is changed. When both ids
     * are 0, neither is loaded and both reach addAnswerForTask as null.
     */
    protected void answerTask(int typeDesc, String comment, String commentOtkl) {

        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        int periodId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");

        ProjectTaskTradePoint tp = null;
        ProjectTaskUser ptu = null;

        if (m_trade_point_id != 0) {

            tp = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePoint(projectId, m_task_id, m_trade_point_id);
            tp.setStringValue("Comment", comment);
            // A null commentOtkl leaves the stored value as it is, whereas comment is always
            // written.
            if (commentOtkl != null)
                tp.setStringValue("CommentOtkl", commentOtkl);
            tp.save();
        } else if (m_user_id != 0) {

            ptu = Components.sharedProject().getDatabaseHelper().findProjectTaskUser(projectId, m_task_id, m_user_id);
            ptu.setStringValue("Comment", comment);
            if (commentOtkl != null)
                ptu.setStringValue("CommentOtkl", commentOtkl);
            ptu.save();

        }

        // Exactly one of tp and ptu is non-null here, matching the branch taken above. Success
        // needs no UI work; errors are reported and logged.
        Components.sharedProject().getTaskManager().addAnswerForTask(projectId, periodId, m_form_id, m_task_id, typeDesc, tp, ptu, m_acc_user_id, new CommandSender.Result() {
            @Override
            public void OnResult(Object result) {

            }

            @Override
            public void OnError(Exception ex) {
                checkException(ex);
                AppLog.writeErrorToLog(ex);
            }
        });
    }

}
