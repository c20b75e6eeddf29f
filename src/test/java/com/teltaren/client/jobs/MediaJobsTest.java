package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.R;
import com.teltaren.client.main.AudioRecordManager;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.PhotoMakeActivity2;
import com.teltaren.client.ui.activities.project.form.PhotosDetailsActivity;
import com.teltaren.client.ui.activities.project.form.audio.AudioRecordActivity;
import com.teltaren.client.ui.activities.project.form.galery.AudioActivity;
import com.teltaren.client.ui.activities.project.form.galery.GalleryActivity;
import com.teltaren.client.ui.activities.project.form.galery.PhotoPreviewActivity;
import com.teltaren.client.ui.activities.project.form.galery.VideoActivity;
import com.teltaren.client.ui.activities.project.forms.RecordVideoActivity3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** J24, J25, J27: photos, audio and video of a form field, their gallery, upload and recognition; the work-day video. */
public class MediaJobsTest extends AppTestBase {
    /**
     * This is a deep copy of the backend state taken before each test, restored after it.
     */
    private JsonObject m_state;

    /** Each test starts from the data file's state: sending a form changes it on the server. */
    @Before
    public void keepServerState() {
        // The backend state is shared with the server side, so it is read and written only under
        // its lock.
        synchronized (backend().state()) {
            m_state = backend().state().deepCopy();
        }
    }

    @After
    public void restoreServerState() {
        synchronized (backend().state()) {
            // Every top-level key of the snapshot is put back. A key added during the test and
            // absent from the snapshot stays.
            for (String key : m_state.keySet()) backend().state().add(key, m_state.get(key));
        }
    }

    @Test
    public void photosTakenForAFieldAreStoredShownInTheGalleryAndUploadedWithTheForm() throws Exception {
        Activity form = openForm(779, "Товары и фото");
        fieldRow(form, "Фото полки").performClick();
        Intent request = startedActivity();
        // Field 14 is the "Фото полки" field. The camera is asked for it by this id.
        assertEquals(14, request.getIntExtra("field_id", 0));
        Activity camera = follow();
        assertTrue(camera instanceof PhotoMakeActivity2);
        // The camera's counter starts at 0, and it reads 2 after two captures.
        assertTrue(texts(camera).contains("0"));
        // no camera here: the two shots come in as CameraX's capture callback hands them over
        File first = capture(camera, 0xFF3366CC);
        File second = capture(camera, 0xFFCC6633);
        assertTrue(texts(camera).contains("2"));
        RecyclerView previews = camera.findViewById(R.id.rvPreview);
        assertEquals(2, previews.getAdapter().getItemCount());
        show(camera);
        previews.getChildAt(0).performClick();
        Activity details = follow();
        assertTrue(details instanceof PhotosDetailsActivity);
        assertTrue(texts(details).contains("Фото полки"));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.viewPager)).getAdapter().getCount());
        camera.findViewById(R.id.backButton).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // count_photo carries how many shots the field received in this camera session.
        assertEquals(2, shadowOf(camera).getResultIntent().getIntExtra("count_photo", 0));
        returnResult(camera, form, request);
        assertTrue(idleUntil(() -> texts(form).contains("Файлов: 2"), 5000));
        // the camera opened again counts and shows the two photos the field already has
        fieldRow(form, "Фото полки").performClick();
        request = startedActivity();
        Activity again = follow();
        assertTrue(texts(again).contains("2"));
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.rvPreview)).getAdapter().getItemCount());
        again.findViewById(R.id.backButton).performClick();
        returnResult(again, form, request);

        List<DBBase> files = formFiles(779, 14);
        assertEquals(2, files.size());
        // All of the field's files still have negative FileIds. The first row is the first shot.
        for (DBBase f : files) assertTrue(f.getIntValue("FileId") < 0);
        assertEquals(first.getAbsolutePath(), localFile(files.get(0).getIntValue("FileId")).getStringValue("path"));

        // the gallery of the field: select the second shot and delete it
        fieldRow(form, "Фото полки").performLongClick();
        Activity gallery = follow();
        assertTrue(gallery instanceof GalleryActivity);
        ListView photos = gallery.findViewById(R.id.photosTableListView);
        assertTrue(idleUntil(() -> photos.getChildCount() > 0, 5000));
        // The last row of the gallery list is the one holding both cells, left and right.
        View cells = photos.getChildAt(photos.getChildCount() - 1);
        cells.findViewById(R.id.leftButton).performClick();
        Activity preview = follow();
        assertTrue(preview instanceof PhotoPreviewActivity);
        ViewPager pages = preview.findViewById(R.id.viewPager);
        assertEquals(2, pages.getAdapter().getCount());
        // newest first: the tapped first shot is the second page
        assertEquals(1, pages.getCurrentItem());
        // a file download reported while the preview is open reloads it without doubling the photos
        LocalBroadcastManager.getInstance(preview).sendBroadcast(new Intent("updateFiles"));
        // The "updateFiles" broadcast reloads the pages. The count must stay 2, not double to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pages.getAdapter().getCount());
        // A long click on the right cell selects it and turns on the delete button.
        cells.findViewById(R.id.rightButton).performLongClick();
        View delete = gallery.findViewById(R.id.photoDeleteImageButton);
        assertTrue(delete.isEnabled());
        delete.performClick();
        show(gallery);
        clickText(dialogView((FragmentActivity) gallery, "popup_dialog"), "Да");
        idleUntil(() -> false, 500);
        // Deleting removes the JPEG from disk.
        assertFalse(second.exists());
        // The row stays in the database, marked removed = 1.
        assertEquals(1, formFiles(779, 14).stream().filter(f -> f.getIntValue("removed") == 1).count());
        gallery.findViewById(R.id.backButton).performClick();

        // The server may already hold files of this field. Only one more is expected, because the
        // deleted shot is not sent.
        int before = backendFiles(779, 14).size();
        form.findViewById(R.id.sendButton).performClick();
        assertTrue(idleUntil(() -> backendFiles(779, 14).size() == before + 1 && form.isFinishing(), 30000));
        // The new upload is appended after the files the server already had.
        JsonObject sent = backendFiles(779, 14).get(before);
        assertEquals("image/jpeg", sent.get("ContentType").getAsString());
        assertEquals(first.getName(), sent.get("FileName").getAsString());
        // The upload carries the file's exact bytes, Base64-encoded.
        assertTrue(Arrays.equals(Files.readAllBytes(first.toPath()), Base64.getDecoder().decode(sent.get("Data").getAsString())));
        // After a successful upload the local file is no longer dirty.
        assertEquals(0, localFile(files.get(0).getIntValue("FileId")).getIntValue("dirty"));
    }

    @Test
    public void recordedAudioAndAFilmedVideoBecomeFilesOfTheirFieldsAndAreUploaded() throws Exception {
        Activity form = openForm(779, "Товары и фото");
        fieldRow(form, "Аудиокомментарий").performClick();
        Intent request = startedActivity();
        String path = request.getStringExtra("filename");
        assertTrue(path.endsWith(".aac"));
        Activity recorder = follow();
        assertTrue(recorder instanceof AudioRecordActivity);
        recorder.findViewById(R.id.loginButton2).performClick();
        // no microphone here: the recorder is started on the field's file, and the sound is what it would have written
        Field field = AudioRecordManager.class.getDeclaredField("m_fileRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) field.get(Components.sharedProject().getAudioRecordManager()));
        assertEquals(path, mic.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        byte[] sound = new byte[3000];
        // The seed 7 makes the bytes the same on every run.
        new Random(7).nextBytes(sound);
        Files.write(new File(path).toPath(), sound);
        show(recorder);
        recorder.findViewById(R.id.saveButton).performClick();
        assertEquals(path, shadowOf(recorder).getResultIntent().getStringExtra("filename"));
        returnResult(recorder, form, request);
        assertEquals(path, localFile(formFiles(779, 16).get(0).getIntValue("FileId")).getStringValue("path"));
        fieldRow(form, "Аудиокомментарий").performLongClick();
        Activity audios = follow();
        ListView files = audios.findViewById(R.id.audiosTableListView);
        // The recording's cell sits in child 1 of the two children.
        assertTrue(idleUntil(() -> files.getChildCount() == 2, 5000));
        files.getChildAt(1).findViewById(R.id.leftButton).performClick();
        assertTrue(follow() instanceof AudioActivity);

        // video: the system camera app films it and hands back the clip
        fieldRow(form, "Видео полки").performClick();
        Intent filming = startedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, filming.getAction());
        File clip = new File(form.getCacheDir(), "clip.mp4");
        // The clip holds the same bytes as the sound, so the uploaded video can be compared
        // against that array.
        Files.write(clip.toPath(), sound);
        returnResult(form, filming, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertTrue(idleUntil(() -> valueOf(form, "Видео полки").equals("Файлов: 1") && valueOf(form, "Аудиокомментарий").equals("Файлов: 1"), 5000));
        fieldRow(form, "Видео полки").performLongClick();
        Activity videos = follow();
        ListView clips = videos.findViewById(R.id.videosTableListView);
        assertTrue(idleUntil(() -> clips.getChildCount() == 2, 5000));
        clips.getChildAt(1).findViewById(R.id.leftButton).performClick();
        assertTrue(follow() instanceof VideoActivity);

        // the required photo field is still empty: the form is not sent
        form.findViewById(R.id.sendButton).performClick();
        View alert = dialogView((FragmentActivity) form, "popup_dialog");
        assertNotNull(find(alert, "Обязательное поле «Фото полки»: необходимо не менее 0 файлов"));
        clickText(alert, "OK");
        fieldRow(form, "Фото полки").performClick();
        request = startedActivity();
        Activity camera = follow();
        capture(camera, 0xFF33AA33);
        camera.findViewById(R.id.backButton).performClick();
        returnResult(camera, form, request);
        // While a required field is empty, nothing of the form reaches the server.
        assertTrue(backendFiles(779, 16).isEmpty());

        form.findViewById(R.id.sendButton).performClick();
        // Field 16 is the audio and field 15 is the video. Both must arrive before the form screen
        // finishes.
        assertTrue(idleUntil(() -> backendFiles(779, 16).size() == 1 && backendFiles(779, 15).size() == 1 && form.isFinishing(), 30000));
        JsonObject audio = backendFiles(779, 16).get(0);
        assertEquals("audio/mpeg", audio.get("ContentType").getAsString());
        assertEquals(new File(path).getName(), audio.get("FileName").getAsString());
        assertTrue(Arrays.equals(sound, Base64.getDecoder().decode(backendFiles(779, 15).get(0).get("Data").getAsString())));
    }

    @Test
    public void shelfPhotosOfARecognitionFieldAreUploadedAndSentForRecognition() throws Exception {
        JsonObject project = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject();
        // Index 13 of Fields is FieldId 14. The assertion guards this against a reordered data
        // file.
        JsonObject shelf = project.getAsJsonArray("Fields").get(13).getAsJsonObject();
        assertEquals(14, shelf.get("FieldId").getAsInt());
        // the field uses recognition, and the project lets forms be filled without a work day
        shelf.addProperty("Precision", 30);
        project.getAsJsonObject("Settings").addProperty("FillAnketsOutWorkDay", true);
        Activity form = openForm(777, "Товары и фото");
        fieldRow(form, "Фото полки").performClick();
        Intent request = startedActivity();
        Activity camera = follow();
        // the first time in the project, the camera explains how to photograph a shelf
        View instruction = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(instruction, camera.getString(R.string.instr_title_1)));
        clickText(instruction, camera.getString(R.string.btnNext));
        assertNotNull(find(instruction, camera.getString(R.string.instr_title_2)));
        instruction.findViewById(R.id.ivCloseInstr).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        capture(camera, 0xFF2266AA);
        capture(camera, 0xFF66AA22);
        camera.findViewById(R.id.backButton).performClick();
        returnResult(camera, form, request);

        // the photos are uploaded first; the app looks for the end of the upload again a minute later
        assertTrue(idleUntil(() -> backendFiles(777, 14).size() == 2, 20000));
        assertTrue(backend().state().getAsJsonArray("recognitions").isEmpty());
        // Time is moved 61 s ahead, past the minute after which the app checks the upload again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(idleUntil(() -> !backend().state().getAsJsonArray("recognitions").isEmpty(), 20000));
        JsonObject task = backend().state().getAsJsonArray("recognitions").get(0).getAsJsonObject();
        assertEquals(777, task.get("FormId").getAsInt());
        assertEquals(14, task.get("FieldId").getAsInt());
        List<Integer> sent = new ArrayList<>();
        for (JsonObject f : backendFiles(777, 14)) sent.add(f.get("FIndex").getAsInt());
        List<Integer> rows = new ArrayList<>();
        for (JsonElement e : task.getAsJsonArray("RowNumbers")) rows.add(e.getAsInt());
        assertEquals(2, rows.size());
        // The recognition task names only rows whose FIndex was uploaded for this field.
        assertTrue(sent.containsAll(rows));
        assertTrue(idleUntil(() -> {
            Vector<DBBase> panels = Components.sharedProject().getDatabase().find("RecognizePanel", null, null);
            // A single panel in state 2 whose requestId is the server's TaskId.
            return panels.size() == 1 && panels.get(0).getIntValue("state") == 2
                    && panels.get(0).getIntValue("requestId") == task.get("TaskId").getAsInt();
        }, 5000));
        assertEquals(View.VISIBLE, form.findViewById(R.id.ibRecognizeState).getVisibility());
        form.findViewById(R.id.ibRecognizeState).performClick();
        assertTrue(idleUntil(() -> String.join(" ", texts(form)).contains("Ожидание результатов"), 5000));
        // the field's panel opens to its stages, one a line
        clickText(form.getWindow().getDecorView(), "ShelfPhoto");
        assertTrue(idleUntil(() -> texts(form).contains("Отправка файлов\nСтарт распознавания\nОжидание результатов"), 5000));
        show(form);

        // the next poll (every 30 s) gets the result: the counts per product land in the form's table
        assertTrue(idleUntil(() -> String.join(" ", texts(form)).contains("Успешно"), 45000));
        idleUntil(() -> false, 1000);
        ListView fields = form.findViewById(R.id.fieldsListView);
        FormJobsBase.row(fields, 1, "Молоко 3,2% 1 л").performClick();
        // The product's Facings cell holds the count returned by recognition.
        assertEquals("6", ((EditText) FormJobsBase.row(fields, 1, "Facings").findViewById(R.id.valueEditText)).getText().toString());
        show(form);
    }

    @Test
    public void theWorkDayVideoOfADayStartedFromTheProjectsListHasTheProjectsMessageAndLimit() throws Exception {
        JsonObject settings = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonObject("Settings");
        settings.addProperty("WorkDaySettingIsVideoControl", true);
        settings.addProperty("WorkDaySettingVideoMessage", "Снимите вход в магазин");
        settings.addProperty("WorkDaySettingVideoDuration", 15);
        Activity projects = login("merch", "merch123");
        projects.findViewById(R.id.workdayButton).performClick();
        WorkDayJobsTest.press(projects, "Начать рабочий день");
        WorkDayJobsTest.press(projects, "Да");
        assertTrue(idleUntil(() -> startedActivity() != null, 10000));
        Intent request = startedActivity();
        Activity recorder = follow();
        assertTrue(recorder instanceof RecordVideoActivity3);
        assertTrue(texts(recorder).contains("Снимите вход в магазин"));
        Field limit = RecordVideoActivity3.class.getDeclaredField("m_maxDuration");
        limit.setAccessible(true);
        // The limit comes from WorkDaySettingVideoDuration. It is read by reflection because the
        // field is private.
        assertEquals(15, limit.getInt(recorder));

        // no camera here: the clip comes in as CameraX's finished recording hands it over
        File clip = new File(Utils.getFilePath(recorder), "day.mp4");
        byte[] video = new byte[3000];
        new Random(3).nextBytes(video);
        Files.write(clip.toPath(), video);
        // uploadVideo is private, so it is called by reflection with the clip, as the finished
        // recording would do.
        Method upload = RecordVideoActivity3.class.getDeclaredMethod("uploadVideo", File.class);
        upload.setAccessible(true);
        upload.invoke(recorder, clip);
        assertTrue(idleUntil(recorder::isFinishing, 20000));
        // the upload's progress ends at 100 %
        assertEquals("100%", ((TextView) recorder.findViewById(R.id.timerTextView)).getText().toString());
        // The id reference the recorder returns must end up as the work day's VideoConfirm on the
        // server.
        String ref = shadowOf(recorder).getResultIntent().getStringExtra(Constants.INTENT_VALUE_VIDEO_ID_REF);
        returnResult(recorder, projects, request);
        assertTrue(idleUntil(() -> Components.sharedProject().getWorkManager().isWorkDayActive(), 20000));
        int dayId = Components.sharedProject().getWorkManager().getWorkDay().getIntValue("workDayId");
        assertEquals(ref, WorkDayJobsTest.serverDay(dayId).get("VideoConfirm").getAsString());
    }

    static String valueOf(Activity form, String field) {
        return ((TextView) fieldRow(form, field).findViewById(R.id.valueTextView)).getText().toString();
    }

    /** The finished screen's result goes back to the screen that started it, which comes to the front again. */
    static void returnResult(Activity from, Activity to, Intent request) {
        returnResult(to, request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void returnResult(Activity to, Intent request, int resultCode, Intent data) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // The order follows the platform: the caller is paused and stopped while the other screen
        // is in front, gets the result, and is then restarted and resumed.
        i.callActivityOnPause(to);
        i.callActivityOnStop(to);
        shadowOf(to).receiveResult(request, resultCode, data);
        i.callActivityOnRestart(to);
        i.callActivityOnStart(to);
        i.callActivityOnResume(to);
    }

    /** A JPEG written into the app's photo folder, handed to the camera screen as its capture callback does. */
    static File capture(Activity camera, int color) throws Exception {
        // The unique name keeps the captures of one test from overwriting each other in the photo
        // folder.
        File file = new File(Utils.getFilePath(camera), Utils.generateUniqualName() + ".jpg");
        // A 64 × 48 bitmap filled with one colour. The colours differ between captures, so the
        // JPEG bytes differ too.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // pictureTaken is private and is called by reflection with the path, the URI, and a normal
        // EXIF orientation.
        Method taken = PhotoMakeActivity2.class.getDeclaredMethod("pictureTaken", String.class, Uri.class, int.class, int.class);
        taken.setAccessible(true);
        taken.invoke(camera, file.getAbsolutePath(), Uri.fromFile(file), ExifInterface.ORIENTATION_NORMAL, 0);
        // Main-looper idling for 200 ms lets the callback's work finish before the file is
        // returned.
        idleUntil(() -> false, 200);
        return file;
    }

    static List<DBBase> formFiles(int formId, int fieldId) {
        return Components.sharedProject().getDatabase().find("ProjectFormFile", "FormId=? and FieldId=?",
                new String[]{String.valueOf(formId), String.valueOf(fieldId)});
    }

    static DBBase localFile(int fileId) {
        Vector<DBBase> rows = Components.sharedProject().getDatabase().find("LocalFile", "file_id=? and is_thumbnail=0",
                new String[]{String.valueOf(fileId)});
        // This returns null when the file has no full-size row. Thumbnail rows are never returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static List<JsonObject> backendFiles(int formId, int fieldId) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (backend().state()) {
            for (JsonElement e : backend().state().getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject();
                // Only files of kind "form" that belong to this form and field are counted.
                if ("form".equals(f.get("Kind").getAsString()) && f.get("FormId").getAsInt() == formId && f.get("FormFieldId").getAsInt() == fieldId) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    /** Logs in as the merchandiser with location on, opens the form from the project's list and shows the page. */
    static Activity openForm(int formId, String page) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and both providers are switched on before login, so the screens opened after it
        // find them enabled.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity projects = login("merch", "merch123");
        ListView list = projects.findViewById(R.id.projectsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        // The first project in the list is opened.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FragmentActivity forms = (FragmentActivity) followNext(5000);
        ListView rows = forms.findViewById(R.id.anketsListView);
        assertTrue(idleUntil(() -> rows.getCount() > 0, 10000));
        for (int i = 0; i < rows.getCount(); i++) {
            // Column 1 of the cursor is the form id. Every matching row is clicked.
            if (((Cursor) rows.getAdapter().getItem(i)).getInt(1) == formId) rows.performItemClick(rows.getChildAt(i), i, 0);
        }
        clickText(dialogView(forms, "popup_dialog"), "Открыть");
        Activity form = followNext(10000);
        assertTrue(form instanceof FormActivity);
        ListView fields = form.findViewById(R.id.fieldsListView);
        assertTrue(idleUntil(() -> fields.getChildCount() > 0, 10000));
        form.findViewById(R.id.pageButton).performClick();
        clickText(dialogView((FragmentActivity) form, "form_pages"), page);
        // This waits 500 ms with no condition, so the chosen page's rows are in place before the
        // form is returned.
        idleUntil(() -> false, 500);
        return form;
    }

    static View dialogView(FragmentActivity activity, String tag) throws InterruptedException {
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000));
        // After the fragment appears, the test waits another 300 ms so its dialog exists before
        // getDialog() is read.
        idleUntil(() -> false, 300);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // The search is depth-first on exact text and returns the first match. It returns null
        // when no view matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View fieldRow(Activity form, String name) {
        ListView fields = form.findViewById(R.id.fieldsListView);
        View row = find(fields, name);
        assertNotNull("no row " + name, row);
        while (row.getParent() != fields) row = (View) row.getParent();
        return row;
    }
}
