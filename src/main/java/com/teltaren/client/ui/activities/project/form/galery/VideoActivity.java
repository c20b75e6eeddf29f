/*
 * Plays one form video, chosen by the "file_id" extra, from its downloaded local copy. If the
 * LocalFile row is missing, it shows a progress bar and asks the file manager to download the file
 * instead. An "updateFiles" broadcast runs the same lookup again, so the video starts once a local
 * row exists. Delete and title handling come from FileBaseActivity and the ProjectFormFile row.
 */
package com.teltaren.client.ui.activities.project.form.galery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.ui.activities.project.form.galery.base.FileBaseActivity;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * Отображение видео.
 *
 */
public class VideoActivity extends FileBaseActivity {
    /**
     * Receiver registered in setupNotification that re-runs loadVideo.
     */
    BroadcastReceiver m_mUpdateNotification = null;

    /**
     * {@inheritDoc}
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_new);

        Log.d("myLogs", "VideoActivity_onCreate");



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Editing defaults to true when the extra is absent, which leaves the delete button
            // available.
            m_editing = extras.getBoolean("editing", true);
        }

        // loadVideo must run before setupControls because it sets m_file_id, the id the delete
        // action works on.
        loadVideo();
        setupNotification();
        setupControls();
    }

    /**
     * загрузка видео.
     */
    void loadVideo() {
        int fileId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the id stays 0, so both lookups below search for file id 0.
            fileId = m_file_id = extras.getInt("file_id");
        }

        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        // Only full-size local copies are considered (is_thumbnail=0). The first match is used.
        final Vector<DBBase> localFiles = Components.sharedProject().getDatabase().find(
                "LocalFile",
                String.format(Locale.US, "file_id=%d and project_id=%d and is_thumbnail=0", fileId, activeProject.getIntValue("project_id")),
                null
        );

        final Vector<DBBase> projectFormFiles = Components.sharedProject().getDatabase().find(
                "ProjectFormFile",
                String.format(Locale.US, "FileId=%d and project_id=%d", fileId, activeProject.getIntValue("project_id")),
                null
        );

        View progressBar = findViewById(R.id.progressBar3);
        // The progress bar is hidden whenever a local row exists, even if its file is gone from
        // disk; in that case nothing plays.
        if (!localFiles.isEmpty()) {
            progressBar.setVisibility(View.INVISIBLE);
            final LocalFile localFileRecord = (LocalFile) localFiles.get(0);
            final String path = localFileRecord.getStringValue("path");
            File file = new File(path);
            if (file.exists()) {
                VideoView videoView = findViewById(R.id.videoView);
                videoView.setVideoPath(path);
                videoView.start();
                MediaController mediaController = new MediaController(VideoActivity.this);
                videoView.setMediaController(mediaController);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // A download is requested only when a ProjectFormFile row exists. Without one, the
            // progress bar stays visible and no title is set.
            if (!projectFormFiles.isEmpty()) {
                final ProjectFormFile fileRecord = (ProjectFormFile) projectFormFiles.get(0);
                Components.sharedProject().getFileManager().downloadFile(
                        activeProject.getIntValue("project_id"),
                        fileId,
                        0,
                        fileRecord.getStringValue("File"), true
                );
            }
        }

        // The title comes from the same first ProjectFormFile row that supplies the download
        // source.
        if (!projectFormFiles.isEmpty()) {
            final ProjectFormFile fileRecord = (ProjectFormFile) projectFormFiles.get(0);
            ((TextView) findViewById(R.id.titleTextView)).setText(fileRecord.getStringValue("Title"));
        }
    }

    /**
     * Настройка уведомлений.
     */
    void setupNotification() {
        m_mUpdateNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast repeats both queries. While no local row exists, it requests the
                // download again.
                loadVideo();
            }
        };
        addReceiver(m_mUpdateNotification, new IntentFilter("updateFiles"));
    }
}
