// Stand-in for FilePicker's picker screen (library not served): opens the system document picker, returns SELECTED_DOCS.
package droidninja.filepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Collections;

public class FilePickerActivity extends Activity {
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_DOC_SUPPORT = "doc_support";
    static final String EXTRA_ORIENTATION = "orientation";
    static final String EXTRA_EXTENSIONS = "extensions";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    private static final int REQUEST_OPEN_DOCUMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        int theme = in.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        if (in.hasExtra(EXTRA_TITLE)) {
            setTitle(in.getStringExtra(EXTRA_TITLE));
        }
        setRequestedOrientation(in.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        if (savedInstanceState != null) {
            return;
        }
        ArrayList<String> mimeTypes = new ArrayList<>();
        ArrayList<String> extensions = in.getStringArrayListExtra(EXTRA_EXTENSIONS);
        if (extensions != null) {
            for (String extension : extensions) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null && !mimeTypes.contains(mime)) {
                    mimeTypes.add(mime);
                }
            }
        }
        if (in.getBooleanExtra(EXTRA_DOC_SUPPORT, true)) {
            Collections.addAll(mimeTypes, "application/pdf", "application/msword", "application/vnd.ms-excel",
                    "application/vnd.ms-powerpoint", "text/plain");
        }
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (!mimeTypes.isEmpty()) {
            open.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        try {
            startActivityForResult(open, REQUEST_OPEN_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(KEY_SELECTED_DOCS, uris));
        }
        finish();
    }
}
