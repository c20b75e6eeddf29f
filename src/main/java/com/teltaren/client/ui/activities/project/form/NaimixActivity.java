package com.teltaren.client.ui.activities.project.form;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.activities.project.forms.adapter.FormsAdapter;
import com.teltaren.client.util.Models;

/** Forms of the project opened through the partner deep link. */
public class NaimixActivity extends ProjectFormsWorkDayBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naimix);

        ListView listView = findViewById(R.id.anketsListView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is stored before the access check, so a click on a locked form still
            // updates the active index.
            m_activeFormIndex = position;
            if (m_formsAdapter.isAccessItem(position)) {
                Cursor cursor = (Cursor) m_formsAdapter.getItem(position);
                // Columns 1 and 3 are read by index, so the forms cursor must keep the column
                // order that FormsCursorGenerator gives it.
                openFormPreviewDialog(cursor.getInt(1), cursor.getInt(3));
            }
        });
        findViewById(R.id.exitButton).setOnClickListener(v -> DeepLinkActivity.exitNaimix(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (blackoutView != null) blackoutView.setVisibility(View.GONE);
        // The forms are reloaded on every start, so the list is refreshed each time the screen
        // comes back to the front.
        updateForms();
    }

    @Override
    protected void onDestroy() {
        if (m_formsAdapter != null && m_formsAdapter.getCursor() != null) m_formsAdapter.getCursor().close();
        super.onDestroy();
    }

    void updateForms() {
        Project project = getActiveProject();
        // With no active project, the title and list stay as they are.
        if (project == null) return;
        m_isMerchandiser = project.getIntValue("roleId") == 6;
        ((TextView) findViewById(R.id.titleTextView)).setText(project.getStringValue("name"));

        Cursor cursor = FormsCursorGenerator.formsCursor(project, null, false, 0, 0);
        if (m_formsAdapter == null) {
            m_formsAdapter = new FormsAdapter(this, cursor);
            m_formsAdapter.setIsMerchandiser(m_isMerchandiser);
            ((ListView) findViewById(R.id.anketsListView)).setAdapter(m_formsAdapter);
        } else {
            // swapCursor hands back the previous cursor without closing it, so it is closed here.
            // Only the cursor currently in the adapter is left for onDestroy to close.
            Cursor old = m_formsAdapter.swapCursor(cursor);
            if (old != null) old.close();
        }
        // A null cursor counts as no forms.
        boolean empty = cursor == null || cursor.getCount() == 0;
        findViewById(R.id.noFormsCaptionTextView).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** Keeps the form and its state in the link data and reports the state to the server. */
    public static void updateFormStatus(int formId, int state) {
        Models.NaimixData data = DeepLinkActivity.loadNaimixData();
        if (data != null) {
            data.setFormId(formId);
            // Only these two states change the stored state. Any other state still stores the form
            // id and leaves the state unchanged.
            if (state == Constants.NAIMIX_FORM_STATE_OPENED) data.setState(Constants.NAIMIX_STATE_FORM_OPENED);
            if (state == Constants.NAIMIX_FORM_STATE_EXIT_WITHOUT_SAVING) data.setState(Constants.NAIMIX_STATE_RECEIVED);
            DeepLinkActivity.saveNaimixData(data);
        }
        // The server is told even when no link data is stored.
        Components.sharedProject().getFormManager().updateFormStatusInNaimixMode(formId, state);
    }
}
