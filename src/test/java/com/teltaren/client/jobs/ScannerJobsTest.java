package com.teltaren.client.jobs;

import static com.teltaren.client.jobs.MediaJobsTest.clickText;
import static com.teltaren.client.jobs.MediaJobsTest.dialogView;
import static com.teltaren.client.jobs.MediaJobsTest.fieldRow;
import static com.teltaren.client.jobs.MediaJobsTest.find;
import static com.teltaren.client.jobs.MediaJobsTest.openForm;
import static com.teltaren.client.jobs.MediaJobsTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.ui.activities.LauncheActivity;
import com.teltaren.client.ui.activities.project.form.BarcodeActivity;
import com.teltaren.client.ui.activities.project.form.DeepLinkActivity;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.NaimixActivity;
import com.teltaren.client.ui.activities.project.scanner.ScannerActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.zxing.view.ZXingScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/** J26: scanning a barcode into the forms search and into a table's filter, showing the table's barcode; J31: a partner link. */
public class ScannerJobsTest extends AppTestBase {

    /**
     * The search scanner is started with "isNotTableFilterScanner" set. A forms search gets the
     * code back as text, and the list filters on it.
     */
    @Test
    public void aScannedBarcodeBecomesTheFormsSearchText() throws Exception {
        Activity projects = login("merch", "merch123");
        ListView list = projects.findViewById(R.id.projectsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity forms = followNext(5000);
        ListView rows = forms.findViewById(R.id.anketsListView);
        assertTrue(idleUntil(() -> rows.getCount() == 2, 10000));
        forms.findViewById(R.id.searchImageButton).performClick();
        forms.findViewById(R.id.ivBarcode).performClick();
        Intent request = startedActivity();
        // The default false makes this fail if the extra is missing, not only if it is false.
        assertTrue(request.getBooleanExtra("isNotTableFilterScanner", false));
        Activity scanner = follow();
        assertTrue(scanner instanceof ScannerActivity);
        scan(scanner, "4601234567893", BarcodeFormat.EAN_13);
        assertTrue(scanner.isFinishing());
        // The result carries its own marker under a different key from the request's. The form
        // screen reads this key, not the request's.
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("isNotTableScanner", false));
        returnResult(scanner, forms, request);
        assertEquals("4601234567893", ((EditText) forms.findViewById(R.id.editText)).getText().toString());
        // No form matches the scanned code, so the two rows drop to none.
        assertTrue(idleUntil(() -> rows.getCount() == 0, 5000));
        show(forms);
    }

    @Test
    public void theTableScannerTakesOnlyItsProductsAndShowsTheKeptBarcodeUntilReplaced() throws Exception {
        // the products of the table carry their barcodes
        JsonObject activities = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject()
                .getAsJsonObject("Tables").getAsJsonObject("20").getAsJsonObject("Activities");
        // Rows and fields are copied before the change so the finally block can put both back,
        // even if the scan fails.
        JsonObject kept = activities.deepCopy();
        activities.getAsJsonArray("Fields").add("Barcode");
        String[] barcodes = {"4607001000013", "4607001000020", "4607001000037"};
        // Row i gets its code appended last, lining up with "Barcode" as the new last field. This
        // needs at least three rows.
        for (int i = 0; i < barcodes.length; i++) activities.getAsJsonArray("RowValues").get(i).getAsJsonArray().add(barcodes[i]);
        try {
            scanTable();
        } finally {
            activities.add("RowValues", kept.get("RowValues"));
            activities.add("Fields", kept.get("Fields"));
        }
    }

    private void scanTable() throws Exception {
        Activity form = openForm(779, "Товары и фото");
        View table = fieldRow(form, "Товары");
        table.findViewById(R.id.actionImageButton).performClick();
        Intent request = startedActivity();
        // The default true means the extra must be present and false: this is a table's filter
        // scanner.
        assertFalse(request.getBooleanExtra("isNotTableFilterScanner", true));
        Activity scanner = follow();
        // a QR code is read only where the code fills a field, not by a table's filter
        scan(scanner, "4607001000020", BarcodeFormat.QR_CODE);
        assertFalse(scanner.isFinishing());
        // a code that is no product of the table: a warning, and scanning goes on
        scan(scanner, "4601234567893", BarcodeFormat.EAN_13);
        View warning = dialogView((FragmentActivity) scanner, "popup_dialog");
        // The warning names the scanned code, so the text is formatted with the same code.
        assertNotNull(find(warning, scanner.getString(R.string.product_not_found, "4601234567893")));
        show(scanner);
        clickText(warning, scanner.getString(R.string.ok));
        assertFalse(scanner.isFinishing());
        scan(scanner, "4607001000020", BarcodeFormat.EAN_13);
        assertTrue(scanner.isFinishing());
        assertEquals("4607001000020", shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
        // The accepted code is kept for project 12, table 20. This is what the next tap on the
        // table shows.
        assertEquals("4607001000020", Components.sharedProject().getDatabaseHelper().findFormTableInfo(12, 20).getStringValue("ScannerValue"));
        returnResult(scanner, form, request);

        // the table keeps the code: the next tap shows it, and "replace" scans again
        fieldRow(form, "Товары").findViewById(R.id.actionImageButton).performClick();
        // With a code kept, the same button opens the barcode screen instead of the scanner.
        request = startedActivity();
        Activity barcode = follow();
        assertTrue(barcode instanceof BarcodeActivity);
        assertTrue(texts(barcode).contains("4607001000020"));
        assertNotNull(((ImageView) barcode.findViewById(R.id.imageView)).getDrawable());
        barcode.findViewById(R.id.btnReplace).performClick();
        // "Replace" ends the barcode screen. Once its result reaches the form, the scanner starts
        // again and the kept code is cleared to "".
        returnResult(barcode, form, request);
        assertEquals(ScannerActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals("", Components.sharedProject().getDatabaseHelper().findFormTableInfo(12, 20).getStringValue("ScannerValue"));
    }

    @Test
    public void aPartnerLinkSignsItsUserInAndOpensTheProjectsFormsUntilLeft() throws Exception {
        // the link's user is not the one signed in: its sync replaces the local projects
        login("manager", "manager123");
        // The link's sync runs before the partner screen appears, so its rows are awaited below.
        Activity naimix = openLink("5f0c2d7e-0201");
        assertTrue(naimix instanceof NaimixActivity);
        assertTrue(idleUntil(() -> texts(naimix).contains("777, Гастроном №1, ул. Ленина, 1"), 10000));
        assertTrue(texts(naimix).contains("Выкладка молочной продукции"));
        // The partner state lives in the "naimixData" preference as JSON.
        assertEquals(Constants.NAIMIX_STATE_RECEIVED, naimixData().get("state").getAsInt());

        // a form opened and left without saving: the server hears it, and the link is back to "received"
        JsonObject form = backend().state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("Forms").get(2).getAsJsonObject();
        JsonObject kept = form.deepCopy();
        try {
            // a form opens only once the sync is a second old (PreferencesData.localPhoneTimeInvalid)
            idleUntil(() -> false, 1000);
            ListView rows = naimix.findViewById(R.id.anketsListView);
            for (int i = 0; i < rows.getCount(); i++) {
                // Column 1 of a row's cursor holds the form id. getChildAt(i) matches position i
                // only while the list is unscrolled.
                if (((Cursor) rows.getAdapter().getItem(i)).getInt(1) == 779) rows.performItemClick(rows.getChildAt(i), i, 0);
            }
            clickText(dialogView((FragmentActivity) naimix, "popup_dialog"), "Открыть");
            Activity opened = followNext(10000);
            assertTrue(opened instanceof FormActivity);
            assertEquals(Constants.NAIMIX_STATE_FORM_OPENED, naimixData().get("state").getAsInt());
            opened.findViewById(R.id.backButton).performClick();
            // Backing out without saving is reported to the server as the form's status.
            assertTrue(idleUntil(() -> form.get("StatusId").getAsInt() == Constants.NAIMIX_FORM_STATE_EXIT_WITHOUT_SAVING, 10000));
            assertEquals(Constants.NAIMIX_STATE_RECEIVED, naimixData().get("state").getAsInt());
        } finally {
            // The server's form status is put back for the tests that follow.
            form.add("StatusId", kept.get("StatusId"));
        }

        // the next start of the app goes straight back to the partner's screen
        assertTrue(launch() instanceof DeepLinkActivity);
        Activity again = followNext(10000);
        assertTrue(again instanceof NaimixActivity);
        again.findViewById(R.id.exitButton).performClick();
        assertTrue(idleUntil(() -> startedActivity() != null, 20000));
        assertEquals(LauncheActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Leaving the partner mode empties "naimixData".
        assertEquals("", Components.sharedProject().getPreferences().getString("naimixData"));
        // the user's own projects were synced again before the restart
        follow();
        Activity projects = followNext(10000);
        assertTrue(projects instanceof ProjectsActivity);
        // The signed-in user's own two projects are back after their sync.
        assertEquals(2, ((ListView) projects.findViewById(R.id.projectsListView)).getCount());

        // a link for a user the server does not know: the error, and "cancel" leaves the partner mode
        Activity failed = openLink("00000000-0000");
        // No screen is started for an unknown user. openLink then returns the link screen itself,
        // holding the error dialog.
        assertTrue(failed instanceof DeepLinkActivity);
        View alert = dialogView((FragmentActivity) failed, "popup_dialog");
        assertNotNull(find(alert, "Пользователь не найден."));
        assertEquals(Constants.NAIMIX_STATE_SYNC_FAILED, naimixData().get("state").getAsInt());
        show(failed);
        clickText(alert, failed.getString(R.string.cancel));
        assertTrue(idleUntil(() -> startedActivity() != null, 20000));
        assertEquals(LauncheActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals("", Components.sharedProject().getPreferences().getString("naimixData"));
    }

    /** The partner app opens its link (server 1, project 12, point 301, the user): the screen the link leads to. */
    static Activity openLink(String userId) throws Exception {
        // Starts queued earlier are dropped so the wait below reacts only to what this link
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // another app may start only an exported activity
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, DeepLinkActivity.class), 0).exported);
        Uri link = Uri.parse("https://partner.example/visit?serverId=1&projectId=12&objectId=301&userId=" + userId);
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The link ends either by starting a screen or by showing "popup_dialog"; either one stops
        // the wait.
        assertTrue(idleUntil(() -> startedActivity() != null || deepLink.getSupportFragmentManager().findFragmentByTag("popup_dialog") != null, 20000));
        return startedActivity() != null ? follow() : show(deepLink);
    }

    /**
     * This holds only while the preference contains a JSON object, that is, while the partner mode
     * is on.
     */
    static JsonObject naimixData() {
        return JsonParser.parseString(Components.sharedProject().getPreferences().getString("naimixData")).getAsJsonObject();
    }

    /**
     * No camera here: decoding is switched on as a bound camera does, and one frame holding the code, drawn by
     * ZXing's writer, goes through the scanner view's decoding.
     */
    static void scan(Activity scanner, String code, BarcodeFormat format) throws Exception {
        // The scanner view is the first child of content_frame.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        view.resumeCameraPreview((ScannerActivity) scanner);
        // A QR code needs a square image. Other formats get 400 × 120, which gives 48000 luminance
        // bytes for EAN-13.
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 120);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            // One byte per pixel: a set module is black (0), anything else white (0xFF), as in a Y
            // plane.
            for (int x = 0; x < width; x++) luminance[y * width + x] = matrix.get(x, y) ? 0 : (byte) 0xFF;
        }
        ClassLoader loader = ScannerJobsTest.class.getClassLoader();
        // The single plane has no row padding, so the stride equals the width. Every other plane
        // call, such as the pixel stride, answers 1.
        Object plane = Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.PlaneProxy.class}, (p, m, a) -> switch (m.getName()) {
            case "getBuffer" -> ByteBuffer.wrap(luminance);
            case "getRowStride" -> width;
            default -> 1;
        });
        // Rotation 0 makes the frame decode as drawn.
        Object info = Proxy.newProxyInstance(loader, new Class<?>[]{ImageInfo.class}, (p, m, a) -> m.getName().equals("getRotationDegrees") ? 0 : null);
        // A null answer to a method with a primitive return type throws, so decoding may call only
        // the methods answered here with such types.
        ImageProxy frame = (ImageProxy) Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.class}, (p, m, a) -> switch (m.getName()) {
            case "getPlanes" -> new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane};
            case "getImageInfo" -> info;
            case "getWidth" -> width;
            case "getHeight" -> height;
            case "getFormat" -> ImageFormat.YUV_420_888;
            default -> null;
        });
        // decode is private and reached by name, so renaming it breaks this at run time.
        Method decode = ZXingScannerView.class.getDeclaredMethod("decode", ImageProxy.class);
        decode.setAccessible(true);
        decode.invoke(view, frame);
        // This lets the result of the decode reach the screen; the condition never holds.
        idleUntil(() -> false, 300);
    }
}
