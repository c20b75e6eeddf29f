package com.teltaren.client.ui.activities.project.form.galery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.ui.activities.project.form.galery.base.FileBaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * Plays one audio file of a form (extras "file_id", "editing"); downloads it first when there is no
 * local copy. The inherited delete button removes it.
 */
public class AudioActivity extends FileBaseActivity {
    private static final String TAG = AudioActivity.class.getSimpleName();

    private MediaPlayer m_player;
    private ImageButton m_playButton;
    private TextView m_timeTextView;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Updates the time every 500 ms and stops reposting once playback pauses or ends; togglePlay
     * restarts it.
     */
    private final Runnable m_updateTime = new Runnable() {
        @Override
        public void run() {
            showTime();
            if (m_player != null && m_player.isPlaying()) {
                m_handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            m_file_id = extras.getInt("file_id");
            m_editing = extras.getBoolean("editing", true);
        }
        m_playButton = findViewById(R.id.playButton);
        m_timeTextView = findViewById(R.id.timeTextView);
        m_playButton.setOnClickListener(v -> togglePlay());

        loadAudio();
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loads only while there is no player, so later "updateFiles" broadcasts never
                // create a second player.
                if (m_player == null) {
                    loadAudio();
                }
            }
        }, new IntentFilter("updateFiles"));
        setupControls();
    }

    /** Prepares the player on the local copy, or starts the download that "updateFiles" reports. */
    void loadAudio() {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        String[] args = {String.valueOf(m_file_id), String.valueOf(activeProject.getIntValue("project_id"))};
        Vector<DBBase> localFiles = Components.sharedProject().getDatabase().find("LocalFile", "file_id=? and project_id=? and is_thumbnail=0", args);
        Vector<DBBase> projectFormFiles = Components.sharedProject().getDatabase().find("ProjectFormFile", "FileId=? and project_id=?", args);

        if (!projectFormFiles.isEmpty()) {
            ((TextView) findViewById(R.id.titleTextView)).setText(projectFormFiles.get(0).getStringValue("Title"));
        }
        View progressBar = findViewById(R.id.progressBar3);
        // Without a local copy, play stays disabled until the "updateFiles" broadcast calls this
        // again. Without a ProjectFormFile record no download starts and the progress bar stays
        // shown.
        if (localFiles.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            m_playButton.setEnabled(false);
            if (!projectFormFiles.isEmpty()) {
                ProjectFormFile fileRecord = (ProjectFormFile) projectFormFiles.get(0);
                Components.sharedProject().getFileManager().downloadFile(activeProject.getIntValue("project_id"), m_file_id, 0, fileRecord.getStringValue("File"), true);
            }
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        String path = ((LocalFile) localFiles.get(0)).getStringValue("path");
        // A missing file leaves m_player null, so play and time display do nothing.
        if (path == null || !new File(path).exists()) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            AppLog.writeErrorToLog(TAG, e);
            player.release();
            return;
        }
        player.setOnCompletionListener(mp -> {
            m_playButton.setImageResource(android.R.drawable.ic_media_play);
            showTime();
        });
        // Stored only after prepare succeeded, so togglePlay and showTime never see an unprepared
        // player.
        m_player = player;
        m_playButton.setEnabled(true);
        showTime();
    }

    void togglePlay() {
        if (m_player == null) {
            return;
        }
        if (m_player.isPlaying()) {
            m_player.pause();
            m_playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            m_player.start();
            m_playButton.setImageResource(android.R.drawable.ic_media_pause);
            m_handler.post(m_updateTime);
        }
    }

    /** "position / duration" as m:ss. */
    void showTime() {
        if (m_player == null) {
            return;
        }
        // Milliseconds become whole seconds. For example, 125400 ms is 125 s and shows as "2:05".
        int position = m_player.getCurrentPosition() / 1000;
        int duration = m_player.getDuration() / 1000;
        m_timeTextView.setText(String.format(Locale.getDefault(), "%d:%02d / %d:%02d", position / 60, position % 60, duration / 60, duration % 60));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_player != null && m_player.isPlaying()) {
            // Pausing through togglePlay also switches the button back to the play icon.
            togglePlay();
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is removed first so m_updateTime cannot run on a released player.
        m_handler.removeCallbacks(m_updateTime);
        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
        super.onDestroy();
    }
}
