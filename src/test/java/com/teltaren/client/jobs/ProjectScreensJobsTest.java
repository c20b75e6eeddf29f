package com.teltaren.client.jobs;

import static com.teltaren.client.jobs.TasksJobsTest.clickRow;
import static com.teltaren.client.jobs.TasksJobsTest.closeAlert;
import static com.teltaren.client.jobs.TasksJobsTest.menu;
import static com.teltaren.client.jobs.TasksJobsTest.openProject;
import static com.teltaren.client.jobs.TasksJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.ui.activities.LoginActivity;
import com.teltaren.client.ui.activities.Settings.SettingsActivity;
import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.ui.activities.project.history.HistoryActivity;
import com.teltaren.client.ui.activities.project.material.ProjectMaterialActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** J16 analytics (a manager's widgets, a merchandiser's form statuses), J21 materials, J22 tests, J23 history, J33 settings. */
public class ProjectScreensJobsTest extends AppTestBase {

    private static JsonObject user(String name) {
        for (JsonElement e : backend().state().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("UserName").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void analyticsShowsTheWidgetPagesAndTheKeptCopyWhenTheServerCannotBeReached() throws Exception {
        Activity projects = login("manager", "manager123");
        ListView list = projects.findViewById(R.id.projectsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity analytics = followNext(5000);
        assertTrue(analytics instanceof ProjectAnalyticsActivityNew);
        assertTrue(idleUntil(() -> texts(analytics).containsAll(Arrays.asList("Всего анкет: 5", "Принята", "Не заполнена", "Заполнена", "На доработке")), 10000));
        // a tap on a drawn point shows its marker, with the swatch of its status's colour; a tap away from the points hides it
        LineChart chart = analytics.findViewById(R.id.chart1);
        LineDataSet top = (LineDataSet) chart.getData().getDataSetByIndex(chart.getData().getDataSetCount() - 1);
        int[] point = new int[2];
        assertTrue(pixels(drawn(chart), top.getCircleColor(), point) > 0);
        assertEquals(0, swatches(drawn(chart)));
        tapAt(chart, point[0], point[1]);
        assertTrue(swatches(drawn(chart)) > 50);
        show(analytics);
        tapAt(chart, 1, 1);
        assertEquals(0, swatches(drawn(chart)));
        TabLayout tabs = analytics.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).select();
        assertTrue(idleUntil(() -> texts(analytics).contains("Новый стандарт выкладки"), 10000));
        tabs.getTabAt(2).select();
        assertTrue(idleUntil(() -> texts(analytics).contains("Визиты по торговым точкам"), 10000));
        show(analytics);

        // ten minutes on and without a connection, the screen opens again on the reports page from the kept copy
        Components.sharedProject().getDatabase().findDB().execSQL("update ProjectReport set widget_sync_date=datetime('now', 'localtime', '-10 minutes')");
        Components.sharedProject().getServerManager().disconnect();
        analytics.findViewById(R.id.rightMenuButton).performClick();
        idleUntil(() -> false, 200);
        analytics.findViewById(R.id.projectProjectsButton).performClick();
        assertTrue(idleUntil(analytics::isFinishing, 3000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity again = followNext(5000);
        TextView date = again.findViewById(R.id.tvDataRelevance);
        assertTrue(idleUntil(() -> texts(again).contains("Визиты по торговым точкам") && date != null && date.isShown(), 10000));
        assertEquals(2, ((TabLayout) again.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(1, ((Spanned) date.getText()).getSpans(0, date.length(), UnderlineSpan.class).length);
        show(again);
    }

    @Test
    public void merchandisersAnalyticsOpensOnTheirFormStatusesAndATapInsideASliceShowsItsTooltip() throws Exception {
        Activity analytics = menu(openProject("merch", "merch123", 0), R.id.projectAnaliticsButton);
        assertTrue(analytics instanceof ProjectAnalyticsActivityNew);
        assertTrue(idleUntil(() -> analytics.findViewById(R.id.chart1) instanceof PieChart
                && ((PieChart) analytics.findViewById(R.id.chart1)).getData() != null, 10000));
        PieChart chart = analytics.findViewById(R.id.chart1);
        // a tap at the top of a slice's ring, far from the middle of the slice, shows the tooltip with its swatch
        Bitmap before = drawn(chart);
        int[] point = null;
        for (int y = 0; y < before.getHeight() && point == null; y++) {
            for (int x = 0; x < before.getWidth() && point == null; x++) {
                if (Color.alpha(before.getPixel(x, y)) == 150) point = new int[]{x, y};
            }
        }
        assertNotNull(point);
        assertEquals(0, swatches(before, chart.getData().getDataSetByIndex(0)));
        tapAt(chart, point[0], point[1]);
        assertTrue(swatches(drawn(chart), chart.getData().getDataSetByIndex(0)) > 50);
        show(analytics);
    }

    @Test
    public void materialFileIsDownloadedThenOpenedFromItsCopy() throws Exception {
        Activity materials = menu(openProject("manager", "manager123", 0), R.id.projectMaterialsButton);
        // the menu's help page gets the token over https
        materials.findViewById(R.id.rightMenuButton).performClick();
        idleUntil(() -> false, 200);
        materials.findViewById(R.id.projectHelpButton).performClick();
        assertTrue(startedActivity().getDataString().startsWith("https://"));
        clickRow(materials.findViewById(R.id.materialsListView), 2, "Стандарты выкладки");
        Activity material = followNext(5000);
        assertTrue(material instanceof ProjectMaterialActivity);
        material.findViewById(R.id.full_material_button).performClick();
        Intent browser = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().matches("https://[^/]+/Learning/Material\\.aspx\\?p=12&id=81&token=\\w+"));
        follow();

        ListView files = material.findViewById(R.id.filesListView);
        clickRow(files, 1, "standards.txt");
        DownloadManager dm = (DownloadManager) material.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(1, shadowDm.getRequestCount());
        long id = shadowDm.getRequest(1) != null ? 1 : 0;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
        assertEquals("standards.txt", request.getTitle().toString());
        assertTrue(request.getUri().toString().endsWith("/files/8002/standards.txt"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());

        // the download manager stores the file in Downloads and says it is complete
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        Files.write(new File(downloads, "standards.txt").toPath(), "стандарты".getBytes());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleUntil(() -> false, 300);
        clickRow(files, 1, "standards.txt");
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().endsWith("standards.txt"));
        assertEquals(1, shadowDm.getRequestCount());
    }

    @Test
    public void testRowOpensTheTestsPageInTheBrowser() throws Exception {
        Activity tests = menu(openProject("manager", "manager123", 0), R.id.projectTestsButton);
        ListView list = tests.findViewById(R.id.testsListView);
        clickRow(list, 2, "Тест: стандарты выкладки");
        Intent browser = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Tests").get(0).getAsJsonObject().get("Url").getAsString();
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void historyListsTheSavedFormUnderTodayAndFiltersAndRemovesEntries() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity forms = openProject("merch", "merch123", 1);
        ListView list = forms.findViewById(R.id.anketsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        clickRow(list, 1, "902");
        tap(forms, "Открыть");
        Activity form = followNext(5000);
        ListView fields = form.findViewById(R.id.fieldsListView);
        assertTrue(idleUntil(() -> fields.getChildCount() > 0, 10000));
        fieldRow(fields, "Стойка установлена").performClick();
        idleUntil(() -> false, 300);
        tap(form, "Да");
        idleUntil(() -> false, 300);
        tap(form, "Сохранить");
        assertTrue(idleUntil(form::isFinishing, 5000));

        forms.findViewById(R.id.historyButton).performClick();
        Activity history = followNext(5000);
        assertTrue(history instanceof HistoryActivity);
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
        assertTrue(texts(history).containsAll(Arrays.asList(today, "Промо-акция «Зима»", "902", "Гастроном №1, ул. Ленина, 1")));
        show(history);
        // the search matches the title or the form id
        history.findViewById(R.id.searchImageButton).performClick();
        EditText search = history.findViewById(R.id.editText);
        search.setText("Север");
        assertFalse(texts(history).contains("902"));
        search.setText("90");
        assertTrue(idleUntil(() -> texts(history).contains("902"), 2000));
        history.findViewById(R.id.searchImageButton).performClick();
        // removing up to yesterday keeps today's entry; up to today removes it
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        removeUpTo(history, day);
        assertTrue(idleUntil(() -> texts(history).contains("902"), 2000));
        day.add(Calendar.DAY_OF_YEAR, 1);
        removeUpTo(history, day);
        assertTrue(idleUntil(() -> !texts(history).contains("902") && !texts(history).contains(today), 2000));
    }

    private static void removeUpTo(Activity history, Calendar day) {
        history.findViewById(R.id.removeImageButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChangePasswordAndEmailSendTheLogAndLogOut() throws Exception {
        Activity projects = login("manager", "manager123");
        try {
            settings(projects);
        } finally {
            // the other tests of the class log in with the password of the data file
            user("manager").addProperty("Password", "manager123");
        }
    }

    private static void settings(Activity projects) throws Exception {
        projects.findViewById(R.id.settingsButton).performClick();
        Activity settings = followNext(5000);
        assertTrue(settings instanceof SettingsActivity);
        assertTrue(texts(settings).containsAll(Arrays.asList("Сидорова А.И.", "manager@example.org", "Локальный сервер")));

        // a wrong current password is refused by the server, the right one changes it
        changePassword(settings, "wrong", "secret1");
        assertTrue(idleUntil(() -> dialogs(settings).size() > 0 && !texts(settings).contains(settings.getString(R.string.settings_password_changed)), 10000));
        show(settings);
        assertEquals("manager123", user("manager").get("Password").getAsString());
        for (Dialog d : dialogs(settings)) d.dismiss();
        changePassword(settings, "manager123", "secret1");
        closeAlert(settings, settings.getString(R.string.settings_password_changed));
        assertEquals("secret1", user("manager").get("Password").getAsString());

        settings.findViewById(R.id.changeEmailButton).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) find(email, EditText.class)).setText("anna@example.org");
        ((androidx.appcompat.app.AlertDialog) email).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closeAlert(settings, settings.getString(R.string.settings_email_changed));
        assertEquals("anna@example.org", user("manager").get("Email").getAsString());
        assertTrue(texts(settings).contains("anna@example.org"));

        int files = backend().state().getAsJsonArray("files").size();
        settings.findViewById(R.id.sendLogsButton).performClick();
        assertTrue(idleUntil(() -> backend().state().getAsJsonArray("files").size() == files + 1, 15000));
        settings.findViewById(R.id.sendDbButton).performClick();
        assertTrue(idleUntil(() -> backend().state().getAsJsonArray("files").size() == files + 2, 15000));

        settings.findViewById(R.id.logoutButton).performClick();
        tap(settings, settings.getString(R.string.yes));
        Activity login = followNext(10000);
        assertTrue(login instanceof LoginActivity);
        assertTrue(Components.sharedProject().getDatabase().find("Project", null, null).isEmpty());
        submitLogin(login, "manager", "secret1");
        assertTrue(followNext(60000) instanceof ProjectsActivity);
    }

    /** Pixels in the colour of one of the project's statuses: a marker's swatch. */
    private static int swatches(Bitmap bitmap) {
        int count = 0;
        for (JsonElement e : backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Statuses")) {
            count += pixels(bitmap, Color.parseColor(e.getAsJsonObject().get("Color").getAsString()), null);
        }
        return count;
    }

    /** Pixels in the opaque colour of one of the pie's slices: a tooltip's swatch. */
    private static int swatches(Bitmap bitmap, PieDataSet set) {
        int count = 0;
        for (int i = 0; i < set.getEntryCount(); i++) count += pixels(bitmap, set.getColor(i) | 0xFF000000, null);
        return count;
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels have this colour; the first one's place goes into at. */
    private static int pixels(Bitmap bitmap, int color, int[] at) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != color) continue;
                if (count++ == 0 && at != null) {
                    at[0] = x;
                    at[1] = y;
                }
            }
        }
        return count;
    }

    private static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View fieldRow(ListView list, String name) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
                list.setSelection(i);
                idleUntil(() -> false, 200);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void changePassword(Activity settings, String current, String changed) {
        settings.findViewById(R.id.changePasswordButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog, EditText.class)).setText(current);
        ((EditText) ((android.view.ViewGroup) find(dialog, EditText.class).getParent()).getChildAt(1)).setText(changed);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(Dialog dialog, Class<? extends View> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static View find(View v, Class<? extends View> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
