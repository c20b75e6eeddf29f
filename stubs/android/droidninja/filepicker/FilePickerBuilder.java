// Stand-in for FilePicker's FilePickerBuilder (library not served): picks documents with the system document picker.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.models.sort.SortingTypes;

import java.util.ArrayList;
import java.util.Collections;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_DOC = 234;

    private final Intent m_extras = new Intent();
    private final ArrayList<String> m_extensions = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        m_extras.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    public FilePickerBuilder setActivityTitle(String title) {
        m_extras.putExtra(FilePickerActivity.EXTRA_TITLE, title);
        return this;
    }

    /** Adds the file types with these extensions (title and icon are the picker's own UI here). */
    public FilePickerBuilder addFileSupport(String title, String[] extensions, int drawable) {
        Collections.addAll(m_extensions, extensions);
        return this;
    }

    public FilePickerBuilder enableDocSupport(boolean enable) {
        m_extras.putExtra(FilePickerActivity.EXTRA_DOC_SUPPORT, enable);
        return this;
    }

    /** Selecting and sorting are done by the system picker's own UI. */
    public FilePickerBuilder enableSelectAll(boolean enable) {
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes type) {
        return this;
    }

    public FilePickerBuilder withOrientation(int orientation) {
        m_extras.putExtra(FilePickerActivity.EXTRA_ORIENTATION, orientation);
        return this;
    }

    public void pickFile(Activity context) {
        Intent intent = new Intent(m_extras).setClass(context, FilePickerActivity.class);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, m_extensions);
        context.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
