/*
 * Lists, edits and clears the field filters on forms for the active project and period, and shows
 * how many forms match. onCreate calls preInit to read the user's role and then picks a layout and
 * a setup. Role 6 gets setupFiltersListForOffline, which works only from local data. Every other
 * role gets setupFiltersList, which may first fetch the project field list from the server. Both
 * bind the ProjectFormFilter rows through FiltersAdapter in updateList, and after each add, edit,
 * delete or clear they rebuild the list and recount with updateFilterResultCount.
 */
package com.teltaren.client.ui.activities.project.forms;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.base.ProjectFilterBaseActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFormsFilterActivity extends ProjectFilterBaseActivity {

    private static final String TAG = ProjectFormsFilterActivity.class.getCanonicalName();

    /**
     * Stays false when there is no active project. onCreate reads it only after preInit has run.
     */
    Boolean m_isMerchandiser = false;

    /**
     * Replaced on every updateList call, so the item click handlers always read positions from the
     * latest cursor.
     */
    FiltersAdapter m_filtersAdapter = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_project_forms_filter_new);
        // Must run before the branch below, because the branch reads m_isMerchandiser, which
        // preInit sets.
        preInit ();
        if (m_isMerchandiser) {
            findViewById (R.id.filtersLayout).setVisibility (View.VISIBLE);
            findViewById (R.id.layoutPhotos).setVisibility (View.GONE);
            findViewById (R.id.infoLayout).setVisibility (View.VISIBLE);
            setupStatusDropdown (7);
            setupPeriodDropdown ();
            // Goes through this class's override, so it also fills in the match count for the
            // role-6 layout.
            udpateStatuses ();
            setupFiltersListForOffline ();
        } else {
            setupPeriodDropdown ();
            setupStatusDropdown (1);
            setupPhotoDropdown ();
            setupFiltersList ();
        }
    }

    void preInit() {
        Project proj = Components.sharedProject ().getUserManager ().getActiveProject ();
        if (proj != null) {
            // role 6 is the merchandiser role
            m_isMerchandiser = proj.getIntValue("roleId") == 6;
        }
    }

    /**
     * Appends a recount to the base status refresh, so every status change also rewrites
     * statusTextView.
     */
    @Override
    protected void udpateStatuses() {
        super.udpateStatuses ();
        updateFilterResultCount ();
    }

    void setupFiltersList() {
        ListView listView = (ListView) findViewById (R.id.filtersListView);

        updateList ();
        updateFilterResultCount ();

        // Column 0 is the _id alias of ProjectFormFilter.id from the updateList query, so a tap
        // opens the criteria dialog for that stored filter. The callback then rebuilds the list
        // and the count.
        listView.setOnItemClickListener ((parent, view, position, id) -> {
            Cursor cursor = (Cursor) m_filtersAdapter.getItem (position);
            int filterId = cursor.getInt (0);
            ProjectFormsFilterActivity.this.showAddFilterCriteria (filterId, () -> {
                ProjectFormsFilterActivity.this.updateList ();
                ProjectFormsFilterActivity.this.updateFilterResultCount ();
            });
        });

        ((ImageButton) this.findViewById (R.id.deleteImageButton)).setOnClickListener (v -> {
            Log.d("myLogs", "ОЧИСТИМ_ВСЕ_ФИЛЬТРЫ");
            // After clearing, updateList finds no rows and so re-enables the period, status and
            // photo buttons. udpateStatuses then recounts through the override.
            Components.sharedProject ().getFilterManager ().clearFilters ();
            updateList ();

            udpateStatuses();

            ((Button) this.findViewById(R.id.photoButton)).setText("Все анкеты");

        });

        // Passes -1 where a tap on a row passes an existing filter id.
        this.findViewById (R.id.addFieldImageButton).setOnClickListener (v -> {
            // The server fetch runs only when the preferences lack fresh field data for this
            // project and period. On success, setActualData writes that key before the dialog
            // opens, so the next tap within the timeout skips the fetch. On error, the indicator
            // is hidden, the error is logged and no dialog opens.
            if (!hasFieldList ()) {
                ProjectFormsFilterActivity.this.showActivityIndicatorDialog ();
                Components.sharedProject ().getFormManager ().updateProjectFields (new CommandSender.Result () {
                    @Override
                    public void OnResult(Object json) {
                        ProjectFormsFilterActivity.this.hideActivityIndicatorDialog ();
                        ProjectFormsFilterActivity.this.setActualData ();
                        ProjectFormsFilterActivity.this.showAddFilterCriteria (-1, () -> {
                            ProjectFormsFilterActivity.this.updateList ();
                            ProjectFormsFilterActivity.this.updateFilterResultCount ();
                        });
                    }

                    @Override
                    public void OnError(Exception e) {
                        ProjectFormsFilterActivity.this.hideActivityIndicatorDialog ();
                        Log.e (TAG, e.getMessage (), e);
                        ProjectFormsFilterActivity.this.checkException (e);
                        AppLog.writeErrorToLog (e);
                    }
                });
            } else {
                ProjectFormsFilterActivity.this.showAddFilterCriteria (-1, () -> {
                    ProjectFormsFilterActivity.this.updateList ();
                    ProjectFormsFilterActivity.this.updateFilterResultCount ();
                });
            }
        });
    }

    /**
     * Has the same row and delete wiring as setupFiltersList, but the add button opens the
     * criteria dialog at once, without checking or fetching the field list. Clearing recounts
     * twice: once directly and once through udpateStatuses.
     */
    void setupFiltersListForOffline() {
        ListView listView = (ListView) findViewById (R.id.filtersListView);

        updateList ();
        updateFilterResultCount ();

        listView.setOnItemClickListener ((parent, view, position, id) -> {
            Cursor cursor = (Cursor) m_filtersAdapter.getItem (position);
            int filterId = cursor.getInt (0);
            ProjectFormsFilterActivity.this.showAddFilterCriteria (filterId, () -> {
                Log.d("myLogs", "Обновили_ЗНАЧЕНИЕ_" + filterId);
                ProjectFormsFilterActivity.this.updateList ();
                ProjectFormsFilterActivity.this.updateFilterResultCount ();
            });
        });

        ((ImageButton) this.findViewById (R.id.deleteImageButton)).setOnClickListener (v -> {
            Components.sharedProject ().getFilterManager ().clearFilters ();
            ProjectFormsFilterActivity.this.updateList ();
            ProjectFormsFilterActivity.this.updateFilterResultCount ();
            udpateStatuses();
        });

        this.findViewById (R.id.addFieldImageButton).setOnClickListener (v -> {
            ProjectFormsFilterActivity.this.showAddFilterCriteria (-1, () -> {
                Log.d("myLogs", "ВЫБРАЛИ_ЗНАЧЕНИЕ!");
                ProjectFormsFilterActivity.this.updateList ();
                ProjectFormsFilterActivity.this.updateFilterResultCount ();
            });
        });
    }

    /**
     * Picks one of three ways to count. Role 6 with stored field filters counts locally against
     * the total. Role 6 with a selected status counts by status against the total. Every other
     * case asks the server and shows a single count. Nothing is written when there is no active
     * project.
     */
    void updateFilterResultCount() {
        Project activeProject = Components.sharedProject ().getUserManager ().getActiveProject ();

        if (activeProject != null) {
            int projId = activeProject.getIntValue ("project_id");
            int periodId = activeProject.getIntValue ("current_period_id");
            TextView text_filter = (TextView) findViewById (R.id.statusTextView);
            int roleId = activeProject.getIntValue ("roleId");
            if (roleId == 6) {
                // A stored filter for this project and period means the filtered forms can be
                // counted from a local cursor. The cursor is closed as soon as its size is read.
                if (Components.sharedProject ().getDatabaseHelper ().findFormFilterByProject (projId, periodId) != null) {
                    Cursor formsCursor = FormsCursorGenerator.formsCursorWithFilterField (activeProject);
                    int count = 0;
                    if (formsCursor != null) {
                        count = formsCursor.getCount ();
                        formsCursor.close ();
                    }
                    text_filter.setText (getString (R.string.found_x_from_y, Math.max (count, 0), FormsCursorGenerator.totalForms (activeProject, 0.0, 0.0)));
                } else {
                    int total_count_all_forms = FormsCursorGenerator.totalForms (activeProject, 0.0, 0.0);
                    String currentFormStatus = activeProject.getStringValue ("selectedStatus");
                    if (currentFormStatus != null && !currentFormStatus.isEmpty ()) {
                        // statuses are stored ";"-terminated; turn them into a comma list without the trailing separator
                        currentFormStatus = currentFormStatus.replaceAll (";", ",");
                        // Worked example: "1;3;" becomes "1,3,", and the substring drops the final
                        // character to give "1,3". The substring always cuts one character,
                        // whatever it is.
                        text_filter.setText (getString (R.string.found_x_from_y, Math.max (FormsCursorGenerator.countFormsByStatus (activeProject, currentFormStatus.substring (0, currentFormStatus.length () - 1)), 0), total_count_all_forms));
                    } else {
                        // The result arrives later through the callback. On error only a log line
                        // is written, and the text keeps its previous value.
                        Components.sharedProject ().getAnalyticManager ().getFilteredCount (activeProject, new CommandSender.Result () {
                            @Override
                            public void OnError(Exception error) {
                                Log.e(TAG, error.getMessage(), error);
                            }

                            @Override
                            public void OnResult(Object json) throws Exception {
                                // Sums the Count field of every element of the Array, so elements
                                // with counts 4 and 6 show 10. A malformed reply is rethrown as a
                                // RuntimeException.
                                if (json != null ) {
                                    int count = 0;
                                    try {
                                        JSONObject jsonObject = (JSONObject) json;
                                        JSONArray jsonArray = jsonObject.getJSONArray("Array");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject element = (JSONObject) jsonArray.get(i);
                                            int elementCount = element.getInt("Count");
                                            count += elementCount;
                                        }
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    Log.d (TAG, "count_total_" + count );
                                    text_filter.setText (getString(R.string.found, count));
                                }
                            }
                        });
                    }
                }
            } else {
                // Every role other than 6 always takes its count from the server, in the same way
                // as the role-6 fallback above.
                Components.sharedProject ().getAnalyticManager ().getFilteredCount (activeProject, new CommandSender.Result () {
                    @Override
                    public void OnError(Exception error) {
                        Log.e(TAG, error.getMessage(), error);
                    }

                    @Override
                    public void OnResult(Object json) {
                        if (json != null ) {
                            int count = 0;
                            try {
                                JSONObject jsonObject = (JSONObject) json;
                                JSONArray jsonArray = jsonObject.getJSONArray("Array");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject element = (JSONObject) jsonArray.get(i);
                                    int elementCount = element.getInt("Count");
                                    count += elementCount;
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            Log.d (TAG, "count_total_" + count );
                            text_filter.setText (getString(R.string.found, count));
                        }
                    }
                });
            }
        }
    }

    /**
     * Assumes an active project, because unlike updateFilterResultCount it does not check for
     * null. The id is aliased to _id, which CursorAdapter requires, and bindView reads columns 1
     * and 3 for each row's label. Rows come in their stored position order.
     */
    public void updateList() {
        Project project = Components.sharedProject ().getUserManager ().getActiveProject ();
        int projectId = project.getIntValue ("project_id");
        int periodId = project.getIntValue ("current_period_id");
        ListView listView = (ListView) findViewById (R.id.filtersListView);
        String sql = String.format (Locale.getDefault (), "select id _id, AlternativeName, fieldValue, display_value\n" +
                "from ProjectFormFilter\n" +
                "where project_id=%d and period_id=%d\n" +
                "order by position", projectId, periodId);
        Cursor cursor = Components.sharedProject ().getDatabase ().getCursor (sql);

        // the period/status/photo filters are only available while no field filters are set
        setEnabledGreenFilter (cursor.getCount () <= 0);

        // A new adapter is built on every call rather than having its cursor swapped.
        m_filtersAdapter = new FiltersAdapter (this, cursor);
        listView.setAdapter (m_filtersAdapter);
    }

    void setEnabledGreenFilter(boolean enabled) {
        findViewById (R.id.periodButton).setEnabled (enabled);
        findViewById (R.id.statusButton).setEnabled (enabled);
        findViewById (R.id.photoButton).setEnabled (enabled);
    }

    /**
     * Builds a key such as "ProjectFormField_12_3" for project 12 and period 3. It returns true
     * when the preferences report fresh data for that key within
     * Constants.TIMEOOUT_UPDATE_FIELD_LIST.
     */
    Boolean hasFieldList() {
        Project project = Components.sharedProject ().getUserManager ().getActiveProject ();
        int projectId = project.getIntValue ("project_id");
        int periodId = project.getIntValue ("current_period_id");
        String keyFormFields = String.format (Locale.getDefault (), "ProjectFormField_%d_%d", projectId, periodId);
        return Components.sharedProject ().getPreferences ().hasActualDataForKey (keyFormFields, Constants.TIMEOOUT_UPDATE_FIELD_LIST);
    }

    /**
     * Writes under the same key format that hasFieldList checks, so the two formats must stay
     * identical or the field list would be fetched on every add.
     */
    void setActualData() {
        Project project = Components.sharedProject ().getUserManager ().getActiveProject ();
        int projectId = project.getIntValue ("project_id");
        int periodId = project.getIntValue ("current_period_id");
        String key = String.format (Locale.getDefault (), "ProjectFormField_%d_%d", projectId, periodId);
        Components.sharedProject ().getPreferences ().actualDataDateForKey (key);
    }

    /**
     * Binds each filter row as "AlternativeName: display_value", with its own delete button.
     */
    public class FiltersAdapter extends CursorAdapter {

        public FiltersAdapter(Context context, Cursor cursor) {
            super (context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from (context);
            return inflater.inflate (R.layout.table_row_filter, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rebuilds the holder whenever the view carries no tag, then looks up the row's text
            // and delete button.
            Saver saver = (Saver) view.getTag ();
            if (saver == null) {
                saver = new Saver ();
                saver.nameTextView = (TextView) view.findViewById (R.id.textView29);
                saver.deleteBt = (ImageButton) view.findViewById (R.id.deleteImageButton);
            }
            // The final id is captured for each bind, and the listener is replaced each time, so a
            // recycled row deletes the filter it currently shows.
            final int filterId = cursor.getInt (0);
            Object[] vals = {cursor.getString (1), cursor.getString (3) };
            saver.nameTextView.setText (String.format ("%s: %s", vals));

            saver.deleteBt.setOnClickListener ((v) -> {
                // After removal the list is rebuilt, which re-enables the period, status and photo
                // buttons once the last filter is gone, and the count is refreshed.
                Components.sharedProject ().getFilterManager ().removeFilterById (filterId);
                ProjectFormsFilterActivity.this.updateList ();
                ProjectFormsFilterActivity.this.updateFilterResultCount ();
            });
        }

        /**
         * Holds the row's label and delete button so that bindView can set them.
         */
        static class Saver {
            public ImageButton deleteBt;
            public TextView nameTextView;
        }
    }
}
