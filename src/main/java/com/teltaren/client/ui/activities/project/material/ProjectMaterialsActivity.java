/*
 * Shows the active project's materials in a cursor-backed list, filters them through a search
 * field and opens a material's detail screen on tap. onCreate wires the views once; every later
 * refresh goes through updateMategrials, which builds a new cursor from the active project and
 * m_filter and swaps it into the shared adapter. A background material update starts on each
 * onStart and on refresh. A didMaterialUpdated broadcast stops the list's progress indicator,
 * toggles the error label and requeries, while a projectDidChanged broadcast restarts the
 * activity.
 */
package com.teltaren.client.ui.activities.project.material;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.MaterialCursorGenerator;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsWorkDayBaseActivity;
import com.teltaren.client.ui.components.SyncListView;

import java.util.Locale;

public class ProjectMaterialsActivity extends ProjectFormsWorkDayBaseActivity {
    /**
     * Created once in loadMaterials and kept for the activity's life; later queries replace only
     * its cursor, so anything calling updateMategrials must run after loadMaterials.
     */
    MaterialsAdapter m_materialsAdapter = null;

    /**
     * Search text passed to MaterialCursorGenerator; null means no filter. It is written by the
     * search field's watcher and by handleSearchClick.
     */
    String m_filter = null;
    Boolean m_isSearchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_materials_new);

        // The order matters: loadMaterials creates m_materialsAdapter before any receiver or the
        // search watcher that calls updateMategrials is registered.
        loadControls();
        loadMaterials();
        handleProjectChangeEvent();
        handleTaskUpdate();
        setupListViewTouch();
        initSearchControls();
    }

    @Override
    public void onStart() {
        // The menu index 5 is kept in m_menuType and saved under menu_active, and both are set
        // before the base class's onStart runs.
        m_menuType = 5;
        Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);

        super.onStart();

        // Starts a background fetch on every start, including returns from the detail screen; the
        // visible list is refreshed by the didMaterialUpdated receiver.
        Components.sharedProject().getMaterialsManager().updateMaterialsInBackground();
    }

    void loadMaterials() {
        ListView lv = (ListView) findViewById(R.id.materialsListView);
        Cursor cursor = MaterialCursorGenerator.materialCursor(Components.sharedProject().getUserManager().getActiveProject(), null);

        MaterialsAdapter adapter = new MaterialsAdapter(this, cursor, 0);
        lv.setAdapter(adapter);

        m_materialsAdapter = adapter;

        lv.setOnItemClickListener((parent, v, position, id) -> {
            // The adapter moves its cursor to the tapped row, and column 1 is read as the material
            // id; this relies on the column order from MaterialCursorGenerator, which bindView
            // also uses for columns 2 and 3.
            Cursor c = (Cursor) m_materialsAdapter.getItem(position);
            int materialId = c.getInt(1);

            Intent intent = new Intent(ProjectMaterialsActivity.this, ProjectMaterialActivity.class);
            intent.putExtra("material_id", materialId);
            startActivity(intent);
        });
    }

    void updateMategrials() {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        Cursor cursor = MaterialCursorGenerator.materialCursor(project, m_filter);

        // changeCursor closes the previous cursor, so no reference to it may be used after this
        // call.
        m_materialsAdapter.changeCursor(cursor);
        m_materialsAdapter.notifyDataSetChanged();

        // An empty result, such as a filter that matches nothing, shows the fixed not-found
        // message in the shared error label; any match hides the label.
        if (cursor.getCount() > 0) {
            TextView errorLabel = (TextView)findViewById(R.id.errorTextView);
            errorLabel.setVisibility(View.INVISIBLE);
        }
        else {
            TextView errorLabel = (TextView)findViewById(R.id.errorTextView);
            errorLabel.setText("Материалы не найдены");
            errorLabel.setVisibility(View.VISIBLE);
        }
    }

    void handleProjectChangeEvent() {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Restarting rebuilds the adapter, list key and receivers for the new active
                // project instead of updating them one by one.
                restartThisActivity();
            }
        };

        IntentFilter intFilt = new IntentFilter("projectDidChanged");
        addReceiver(br, intFilt);
    }

    void handleTaskUpdate() {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The update is over whether it succeeded or not, so the progress indicator is
                // stopped first.
                hideProgressBar();

                String error = null;
                if(intent.getExtras() != null) {
                    error = intent.getExtras().getString("error");
                }

                Project project = Components.sharedProject().getUserManager().getActiveProject();
                // The error is shown only when nothing is stored locally: with an error and, say,
                // 12 stored materials, the list stays visible with the stored data.
                if(error != null && Components.sharedProject().getDatabaseHelper().countMaterialsForProject(project.getIntValue("project_id")) == 0) {
                    TextView errorTextView = (TextView) findViewById(R.id.errorTextView);
                    errorTextView.setText(error);
                    errorTextView.setVisibility(View.VISIBLE);

                    SyncListView materialsListView = (SyncListView) findViewById(R.id.materialsListView);
                    materialsListView.setVisibility(View.INVISIBLE);
                }
                else {
                    TextView errorTextView = (TextView)findViewById(R.id.errorTextView);
                    errorTextView.setVisibility(View.INVISIBLE);

                    SyncListView materialsListView = (SyncListView) findViewById(R.id.materialsListView);
                    materialsListView.setVisibility(View.VISIBLE);
                }

                updateMategrials();
            }
        };
        IntentFilter intFilt = new IntentFilter("didMaterialUpdated");
        addReceiver(br, intFilt);
    }

    void setupListViewTouch() {
        SyncListView lv = (SyncListView)findViewById(R.id.materialsListView);

        ProgressBar progress = (ProgressBar)findViewById(R.id.updateProgressBar);
        // The list drives the progress bar and the initially hidden pane itself; hideProgressBar
        // later calls stop() on it.
        lv.setUpdateProgressBar(progress);

        View pane = findViewById(R.id.greenPanelLayout);
        pane.setVisibility(View.INVISIBLE);
        lv.setPane(pane);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project != null) {
            // The key is per project, e.g. project id 7 gives matrial_project_id7; with no active
            // project no key is set.
            lv.setKey(String.format(Locale.getDefault(), "matrial_project_id%d", project.getIntValue("project_id")));
        }
    }

    void hideProgressBar() {
        SyncListView lv = (SyncListView)findViewById(R.id.materialsListView);
        lv.stop();
    }

    // ==== ЗАГРУЗКА И ДАНЫХ ИХ ОБНОВЛЕНИЕ ====

    void refreshData() {
        // Stored data is shown first from the database, then a background fetch is started.
        updateMategrials();
        Components.sharedProject().getMaterialsManager().updateMaterialsInBackground();
    }

    void updateData() {
        refreshData();
    }

    void loadControls() {
        final View refreshBtn = findViewById(R.id.refreshButton);
        refreshBtn.setOnClickListener(v -> {
            v.setEnabled(false);
            // The button is disabled for 2000 ms to absorb repeated taps; the re-enable is
            // scheduled before the sync check, so it comes back even when the tap is refused
            // because a sync is running.
            refreshBtn.postDelayed(() -> refreshBtn.setEnabled(true), 2000);

            if (OApplication.isSyncProcess()) {
                hintSyncActive();
                return;
            }

            updateData();
        });
    }

    void initSearchControls() {
        EditText editText = (EditText)findViewById(R.id.editText);
        editText.setVisibility(View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                m_filter = s.toString();
                updateMategrials();
            }
        });

        ImageButton searchButton = (ImageButton)findViewById(R.id.searchImageButton);
        searchButton.setOnClickListener(v -> handleSearchClick());
    }

    void handleSearchClick() {
        ImageButton searchButton = (ImageButton)findViewById(R.id.searchImageButton);
        TextView textView = (TextView)findViewById(R.id.textView);
        EditText editText = (EditText)findViewById(R.id.editText);

        if (m_isSearchMode) {
            hideKeyboard();

            textView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            searchButton.setImageResource(R.drawable.search_bt);

            // Clearing the text fires afterTextChanged, which stores the empty text as the filter
            // and requeries; updateData then queries again and starts a background fetch.
            m_filter = null;
            editText.setText("");

            updateData();
        }
        else {
            textView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            searchButton.setImageResource(R.drawable.close_gray_bt);

            showKeyboard(editText);
        }

        // Flipped after both branches so the next tap takes the other one.
        m_isSearchMode = !m_isSearchMode;
    }

    public static class MaterialsAdapter extends CursorAdapter {

        public MaterialsAdapter(Context context, Cursor cursor, int flags) {
            // The flags argument is ignored; 0 disables the adapter's automatic requery, and new
            // data comes only through changeCursor().
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.table_row_material, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Saver caches the row's two text views in the view tag, so the lookups run once per
            // inflated row and recycled rows reuse them.
            Saver saver = (Saver) view.getTag();

            if (saver == null) {
                saver = new Saver();
                saver.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                saver.descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
                view.setTag(saver);
            }

            // Extract properties from cursor
            String recordName = cursor.getString(2);
            saver.nameTextView.setText(recordName);

            String recordDesc = cursor.getString(3);
            saver.descriptionTextView.setText(recordDesc);

            // The description view is hidden when column 3 is null or empty, so such rows show
            // only the name.
            if (cursor.getString(3) != null && !cursor.getString(3).equalsIgnoreCase("")) {
                saver.descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                saver.descriptionTextView.setVisibility(View.GONE);
            }
        }

        static class Saver {
            public TextView nameTextView;
            public TextView descriptionTextView;
        }
    }

}
