/*
 * Shows a form's photo, video and audio files in three tabs. Each tab has its own FilesAdapter,
 * built from a files cursor for the active project and form, with type code 11, 12 or 13. In
 * selecting mode the user picks files and the chosen ids are returned as the activity result;
 * otherwise the selected files are deleted. Clicking a tab only switches which views are visible.
 * Data is reloaded, for the current tab only, on each start and on every "updateFiles" broadcast.
 * Leaving through Back or Done stores the time spent here in the form's chronometer value. Photos
 * are loaded on a background thread, so the photo adapter can still be null during the first
 * start.
 */
package com.teltaren.client.ui.activities.project.form.galery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.main.project.form.FormControlHelper;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.project.form.adapters.FilesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state is held per activity instance: one adapter per tab, the mode and ids read from the
 * launch extras, and the start timestamp used by continueTimerForm.
 */
public class GalleryActivity extends BaseActivity {

    private static final String TAG = "GalleryActivity";

    /**
     * The audio and video adapters are created synchronously in onCreate. The photo adapter stays
     * null until the background load posts its result to the main thread.
     */
    FilesAdapter m_photosAdapter = null;
    FilesAdapter m_audiosAdapter = null;
    FilesAdapter m_videosAdapter = null;

    public static final int GALLERY_SELECT_RESOURCE_REQUEST = 4352;

    /**
     * Set from the "tab" extra, which defaults to 0 (photos) when the key is missing. A value
     * outside 0..2 leaves the tab views unchanged, and updateCursor then refreshes nothing.
     */
    int m_currentMode = GALLERY_MODE_PHOTOS;

    int m_field_id = 0;
    int m_form_id = 0;


    /**
     * Stays true only when the intent carries no extras at all; with extras but no "selecting" key
     * it becomes false.
     */
    boolean m_selecting = true;

    /**
     * Holds the elapsedRealtime value in milliseconds at the first onStart. A value of 0 means it
     * has not been set yet.
     */
    long startActivity = 0;
    BroadcastReceiver m_mUpdateNotification = null;


    /**
     * These three values select both the visible tab in loadTab and the cursor type code in
     * updateCursor.
     */
    public static final int GALLERY_MODE_PHOTOS = 0;
    public static final int GALLERY_MODE_AUDIOS = 1;
    public static final int GALLERY_MODE_VIDEOS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            m_field_id = bundle.getInt("field_id");
            m_form_id = bundle.getInt("form_id");
            m_currentMode = bundle.getInt("tab");
            m_selecting = bundle.getBoolean("selecting", false);
        }

        // loadFiles runs before setupNotification, so by the time a broadcast can reach
        // updateCursor the audio and video adapters already exist; their refresh has no null
        // check.
        loadControls();
        loadFiles();
        setupNotification();

        ImageButton btnBack = findViewById(R.id.backButton);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                // Clears the visibility predicate that loadPhotos installed, since it captures
                // this activity's photo list view.
                Components.sharedProject().getFileManager().setDelegate(null);
                continueTimerForm();
                finish();
            });
        }

    }

    /**
     * Stores the value startActivity minus now in the form's "timeChronometer", plus 500. Example:
     * start 10000, now 25000 gives -15000; a stored 60000 becomes 60000 - 15000 + 500 = 45500.
     * Nothing is saved if the form is not found.
     */
    void continueTimerForm() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = project.getIntValue("project_id");
        int period_id = project.getIntValue("current_period_id");
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, period_id, m_form_id);
        if (form != null) {
            long curTime = SystemClock.elapsedRealtime();
            long elapsedTime = (startActivity - curTime);
            long add_time = form.getLongValue("timeChronometer") + elapsedTime + 500;
            // The sum is narrowed to int before it is passed to setLongValue.
            form.setLongValue("timeChronometer", (int) add_time);
            form.save();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set only on the first start, so returning from another screen does not restart the
        // measured interval.
        if (startActivity == 0) {
            startActivity = SystemClock.elapsedRealtime();
        }
        // Runs on every start, including the first one, when the photo adapter may not exist yet;
        // updateCursor guards that case.
        updateCursor();
    }

    /**
     * The tab markers are put in place for the initial mode before the click handlers are
     * attached.
     */
    void loadControls() {
        loadTab();

        View photoTab = findViewById(R.id.btnFormMode);
        photoTab.setOnClickListener(v -> onTabClick(GALLERY_MODE_PHOTOS));

        View audioTab = findViewById(R.id.btmMapMode);
        audioTab.setOnClickListener(v -> onTabClick(GALLERY_MODE_AUDIOS));

        View videoTab = findViewById(R.id.button10);
        videoTab.setOnClickListener(v -> onTabClick(GALLERY_MODE_VIDEOS));
    }

    private void onTabClick(int mode) {
        m_currentMode = mode;
        loadTab();
    }

    /**
     * For the current mode, shows that tab's green marker and layout, and shows the gray marker
     * with a hidden layout for the other two tabs. INVISIBLE is used rather than GONE, so hidden
     * views keep their layout space.
     */
    void loadTab() {
        View img1gray = findViewById(R.id.item1Gray);
        View img1green = findViewById(R.id.item1Green);
        View img2gray = findViewById(R.id.item2Gray);
        View img2green = findViewById(R.id.item2Green);
        View img3gray = findViewById(R.id.item3Gray);
        View img3green = findViewById(R.id.item3Green);

        View l1 = findViewById(R.id.tab1Layout);
        View l2 = findViewById(R.id.tab2Layout);
        View l3 = findViewById(R.id.tab3Layout);
        switch (m_currentMode) {
            case GALLERY_MODE_PHOTOS:
                img1gray.setVisibility(View.INVISIBLE);
                img1green.setVisibility(View.VISIBLE);
                img2gray.setVisibility(View.VISIBLE);
                img2green.setVisibility(View.INVISIBLE);
                img3gray.setVisibility(View.VISIBLE);
                img3green.setVisibility(View.INVISIBLE);
                l1.setVisibility(View.VISIBLE);
                l2.setVisibility(View.INVISIBLE);
                l3.setVisibility(View.INVISIBLE);
                break;
            case GALLERY_MODE_AUDIOS:
                img1gray.setVisibility(View.VISIBLE);
                img1green.setVisibility(View.INVISIBLE);
                img2gray.setVisibility(View.INVISIBLE);
                img2green.setVisibility(View.VISIBLE);
                img3gray.setVisibility(View.VISIBLE);
                img3green.setVisibility(View.INVISIBLE);
                l1.setVisibility(View.INVISIBLE);
                l2.setVisibility(View.VISIBLE);
                l3.setVisibility(View.INVISIBLE);
                break;
            case GALLERY_MODE_VIDEOS:
                img1gray.setVisibility(View.VISIBLE);
                img1green.setVisibility(View.INVISIBLE);
                img2gray.setVisibility(View.VISIBLE);
                img2green.setVisibility(View.INVISIBLE);
                img3gray.setVisibility(View.INVISIBLE);
                img3green.setVisibility(View.VISIBLE);

                l1.setVisibility(View.INVISIBLE);
                l2.setVisibility(View.INVISIBLE);
                l3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * loading files on tabs via mode (audio,video,photo)
     */

    void loadFiles() {
        // Photos start first, but their cursor is built asynchronously, so videos and audios
        // finish binding before photos do.
        loadPhotos();
        loadVideos();
        loadAudios();
    }

    void loadAudios() {
        Log.d("myLogs", "loadAudios_for_gallery");
        ListView audiosTableListView = findViewById(R.id.audiosTableListView);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // Type code 13 feeds the audio tab.
        Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 13);

        if (data.moveToFirst()) {
            do {
                int fileRemoved = data.getInt(4);
                int field_id = data.getInt(3);
                if (fileRemoved == 1 && field_id == m_field_id)
                    break; // found

            } while (data.moveToNext());
        }
        // Rewinds the cursor to the first row before it is handed to the adapter.
        data.moveToFirst();
        m_audiosAdapter = new FilesAdapter(this, data, m_form_id);
        m_audiosAdapter.setActivity(this);
        // The adapter calls this delegate so that the enabled state of the visible action button
        // keeps pace with its selection.
        m_audiosAdapter.setDelegate(() -> {
            if (m_selecting) {
                updateState(R.id.audioDoneImageButton, m_audiosAdapter);
            } else {
                updateState(R.id.audioDeleteImageButton, m_audiosAdapter);
            }
        });

        // Sets the initial enabled state from the adapter's current selection: the button is
        // disabled when nothing is selected.
        if (m_selecting) {
            updateState(R.id.audioDoneImageButton, m_audiosAdapter);
        } else {
            updateState(R.id.audioDeleteImageButton, m_audiosAdapter);
        }
        audiosTableListView.setAdapter(m_audiosAdapter);

        ImageButton btnAudioRename = findViewById(R.id.audioRenameImageButton);
        ImageButton btnAudioDelete = findViewById(R.id.audioDeleteImageButton);
        ImageButton btnAudioDone = findViewById(R.id.audioDoneImageButton);


        // In selecting mode only Done is shown and it returns the selection; otherwise only Delete
        // is shown. Rename is hidden in both modes.
        if (m_selecting) {
            btnAudioRename.setVisibility(View.GONE);
            btnAudioDelete.setVisibility(View.GONE);
            btnAudioDone.setVisibility(View.VISIBLE);
            btnAudioDone.setOnClickListener(v -> {
                attacheFiles(m_audiosAdapter);
            });
        } else {
            btnAudioRename.setVisibility(View.GONE);
            btnAudioDelete.setVisibility(View.VISIBLE);
            btnAudioDone.setVisibility(View.GONE);
            btnAudioDelete.setOnClickListener(v -> {
                deleteFiles(m_audiosAdapter);
            });
        }

        // Looks up the form again for the active project and period; a StatusId of 1 also hides
        // Rename.
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);
        if (form != null && (form.getIntValue("StatusId") == 1)) {
            btnAudioRename.setVisibility(View.GONE);
        }
    }

    void loadVideos() {
        ListView videosTableListView = findViewById(R.id.videosTableListView);

        Project project = Components.sharedProject().getUserManager().getActiveProject();

        // Type code 12 feeds the video tab.
        Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 12);


        if (data.moveToFirst()) {
            do {
                int fileRemoved = data.getInt(4);
                int field_id = data.getInt(3);
                if (fileRemoved == 1 && field_id == m_field_id)
                    break; // found
            } while (data.moveToNext());
        }

        data.moveToFirst();
        m_videosAdapter = new FilesAdapter(this, data, m_form_id);
        m_videosAdapter.setActivity(this);
        m_videosAdapter.setDelegate(() -> {
            if (m_selecting)
                updateState(R.id.videoDoneImageButton, m_videosAdapter);
            else
                updateState(R.id.videoDeleteImageButton, m_videosAdapter);
        });

        if (m_selecting)
            updateState(R.id.videoDoneImageButton, m_videosAdapter);
        else
            updateState(R.id.videoDeleteImageButton, m_videosAdapter);

        videosTableListView.setAdapter(m_videosAdapter);

        ImageButton btnVideoRename = findViewById(R.id.videoRenameImageButton);
        ImageButton btnVideoDelete = findViewById(R.id.videoDeleteImageButton);
        ImageButton btnVideoDone = findViewById(R.id.videoDoneImageButton);

        if (m_selecting) {
            btnVideoRename.setVisibility(View.GONE);
            btnVideoDelete.setVisibility(View.GONE);
            btnVideoDone.setVisibility(View.VISIBLE);
            btnVideoDone.setOnClickListener(v -> {
                attacheFiles(m_videosAdapter);
            });
        } else {
            btnVideoRename.setVisibility(View.GONE);
            btnVideoDelete.setVisibility(View.VISIBLE);
            btnVideoDone.setVisibility(View.GONE);
            btnVideoDelete.setOnClickListener(v -> {
                deleteFiles(m_videosAdapter);
            });
        }

        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);
        if (form != null && (form.getIntValue("StatusId") == 1)) {
            btnVideoRename.setVisibility(View.GONE);
        }
    }

    void loadPhotos() {
        ListView photosTableListView = findViewById(R.id.photosTableListView);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // This is the only loader that returns early when there is no active project; in that case
        // the photo adapter stays null.
        if (project == null) return;

        // the photos cursor is built off the main thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posts the result to the main looper, so the list, the adapter and the buttons are
        // touched only on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is created on each call, and the cursor query runs on that
        // thread.
        executor.execute(() -> {
            Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 11);
            handler.post(() -> {
                if (data.moveToFirst()) {
                    do {
                        int fileRemoved = data.getInt(4);
                        int field_id = data.getInt(3);
                        if (fileRemoved == 1 && field_id == m_field_id)
                            break; // found
                    } while (data.moveToNext());
                }

                data.moveToFirst();
                // The only place the photo adapter is assigned, which is why updateCursor checks
                // it for null.
                m_photosAdapter = new FilesAdapter(this, data, m_form_id);
                m_photosAdapter.setActivity(this);
                photosTableListView.setAdapter(m_photosAdapter);
                m_photosAdapter.setDelegate(() -> {
                    if (m_selecting) {
                        updateState(R.id.photoDoneImageButton, m_photosAdapter);
                    } else {
                        updateState(R.id.photoDeleteImageButton, m_photosAdapter);
                    }
                });

                if (m_selecting) {
                    updateState(R.id.photoDoneImageButton, m_photosAdapter);
                } else {
                    updateState(R.id.photoDeleteImageButton, m_photosAdapter);
                }


                // Tells the file manager whether a list position is currently on screen. Example:
                // first visible 3 and last visible 8 give true for 5 and false for 9.
                Components.sharedProject().getFileManager().setDelegate(position -> {
                    int first = photosTableListView.getFirstVisiblePosition();
                    int last = photosTableListView.getLastVisiblePosition();
                    return (first <= position && last >= position);
                });

                ImageButton btnPhotoRename = findViewById(R.id.photoRenameImageButton);
                ImageButton btnPhotoDelete = findViewById(R.id.photoDeleteImageButton);
                ImageButton btnPhotoDone = findViewById(R.id.photoDoneImageButton);

                if (m_selecting) {
                    btnPhotoRename.setVisibility(View.GONE);
                    btnPhotoDelete.setVisibility(View.GONE);
                    btnPhotoDone.setVisibility(View.VISIBLE);

                    btnPhotoDone.setOnClickListener(v -> {
                        attacheFiles(m_photosAdapter);
                    });
                } else {
                    btnPhotoRename.setVisibility(View.GONE);
                    btnPhotoDelete.setVisibility(View.VISIBLE);
                    btnPhotoDone.setVisibility(View.GONE);

                    btnPhotoDelete.setOnClickListener(v -> {
                        deleteFiles(m_photosAdapter);
                    });
                }
                ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);
                if (form != null && (form.getIntValue("StatusId") == 1)) {
                    btnPhotoRename.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Builds a fresh cursor for the current tab only and swaps it into that tab's adapter. The
     * other tabs keep their old data until they become current at a later refresh.
     */
    void updateCursor() {
        if (m_currentMode == GALLERY_MODE_PHOTOS) {
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 11);
            // The photo adapter may not exist yet if the background load has not posted, for
            // example on the first onStart; the fresh cursor is then not used.
            if (m_photosAdapter != null) {
                m_photosAdapter.changeCursor(data);
                m_photosAdapter.notifyDataSetChanged();
            }
        } else if (m_currentMode == GALLERY_MODE_AUDIOS) {
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 13);
            // No null check is needed here because loadAudios assigned this adapter synchronously
            // in onCreate.
            m_audiosAdapter.changeCursor(data);
            m_audiosAdapter.notifyDataSetChanged();
        } else if (m_currentMode == GALLERY_MODE_VIDEOS) {
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            Cursor data = FormCursorGenerator.filesCursor(project, m_form_id, 12);
            m_videosAdapter.changeCursor(data);
            m_videosAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any broadcast with the action "updateFiles", delivered through the base class's addReceiver,
     * refreshes the current tab.
     */
    void setupNotification() {
        m_mUpdateNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCursor();
            }
        };
        final IntentFilter filter = new IntentFilter("updateFiles");
        addReceiver(m_mUpdateNotification, filter);
    }

    /**
     * Enables the button exactly when the adapter has at least one selected item.
     */
    void updateState(int button_id, FilesAdapter adapter) {
        ImageButton btn = findViewById(button_id);
        btn.setEnabled(!adapter.m_selectedItems.isEmpty());
    }

    /**
     * Copies the selected ids into an ArrayList extra named "fileIds", sets RESULT_OK, stores the
     * timer and closes the screen.
     */
    void attacheFiles(FilesAdapter adapter) {
        Log.d("myLogs", "GA_attacheFiles");
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra("fileIds", new ArrayList<>(adapter.m_selectedItems));
        setResult(RESULT_OK, intent);
        // The timer must be stored before finish, while m_form_id and startActivity still describe
        // this visit.
        continueTimerForm();
        finish();
    }

    /**
     * Asks for confirmation and then, for each selected file id: deletes the matching local files
     * and their LocalFile rows, clears table values that point to the file, marks the
     * ProjectFormFile rows as removed, and marks their table rows as dirty.
     */
    void deleteFiles(FilesAdapter adapter) {

        showAlert(getString(R.string.confirm_deletion_file), null, "Нет", "Да", which -> {
            // Deletion runs only when the alert callback reports 0; any other value does nothing.
            if (which == 0) {
                Project project = Components.sharedProject().getUserManager().getActiveProject();
                for (int i = 0; i < adapter.m_selectedItems.size(); i++) {
                    int file_id = adapter.m_selectedItems.get(i);
                    DatabaseManager database = Components.sharedProject().getDatabase();
                    // Locale.US keeps the formatted ids as ASCII digits inside the query string.
                    // Both lookups are limited to the active project.
                    Vector<DBBase> localFiles = database.find("LocalFile", String.format(Locale.US, "file_id=%d and project_id=%d", file_id, project.getIntValue("project_id")), null);
                    // получаем projectFormFiles
                    Vector<DBBase> projectFormFiles = Components.sharedProject().getDatabase().find("ProjectFormFile", String.format(Locale.US, "FileId=%d and project_id=%d", file_id, project.getIntValue("project_id")), null);

                    // удаляем локальные файлы
                    for (int j = 0; j < localFiles.size(); j++) {
                        LocalFile lf = (LocalFile) localFiles.get(j);
                        String path = lf.getStringValue("path");
                        // A null path or a file missing on disk skips only the disk deletion; the
                        // LocalFile row is deleted anyway, and a failed delete is only logged.
                        if (path != null) {
                            File fileToDelete = new File(path);
                            if (fileToDelete.exists()) {
                                if (fileToDelete.delete()) {
                                    Log.d(TAG, "Файл_удален");
                                } else {
                                    Log.d(TAG, "Ошибка_при_удалении_файла");
                                }
                            }
                        }
                        lf.delete();
                    }
                    // скидываем table file values
                    Vector<DBBase> pftvs = Components.sharedProject().getDatabase().find("ProjectFormTableValue", String.format(Locale.US, "ValueInt=%d and project_id=%d and (FieldTypeId=%d or FieldTypeId=%d or FieldTypeId=%d)", file_id, project.getIntValue("project_id"), 11, 13, 12), null);
                    // These rows were matched by ValueInt equal to the file id with field type 11,
                    // 13 or 12, in any form of the project. Each one is set to 0, flagged to send
                    // a null, and marked dirty.
                    for (int j = 0; j < pftvs.size(); j++) {
                        ProjectFormTableValue ptfv = (ProjectFormTableValue) pftvs.get(j);
                        ptfv.setIntValue("dirty", 1);
                        ptfv.setIntValue("need_to_send_null", 1);
                        ptfv.setIntValue("ValueInt", 0);
                        ptfv.save();
                    }
                    // помечаем запись о файле удалённой
                    for (int j = 0; j < projectFormFiles.size(); j++) {
                        ProjectFormFile pff = (ProjectFormFile) projectFormFiles.get(j);
                        // The ProjectFormFile row is kept and flagged with removed = 1 instead of
                        // being deleted.
                        pff.setIntValue("removed", 1);
                        pff.save();
                        int formId = pff.getIntValue("FormId");
                        int fieldId = pff.getIntValue("FieldId");
                        int parentFieldId = pff.getIntValue("parent_id");
                        int rowId = pff.getIntValue("row_id");
                        int baseitemId = pff.getIntValue("baseitem_id");
                        String file = pff.getStringValue("File");
                        // Marks the owning table row, identified by form, parent field, row and
                        // base item, as dirty for the active period.
                        FormControlHelper.setTableRowDirty(project.getIntValue("project_id"), project.getIntValue("current_period_id"), formId, parentFieldId, rowId, baseitemId);
                        AppLog.writeToLog("tag", String.format(Locale.getDefault(), "Photo was been removed by user: (form_id: %d, field_id: %d, parent_id: %d,  file_id: %d, row_id: %d, baseitem_id: %d, path: %s)", formId, fieldId, parentFieldId, file_id, rowId, baseitemId, file));
                    }
                }
                // Refreshes once after all selected ids are processed, and only for the current
                // tab.
                updateCursor();
            }
        });
    }
}
