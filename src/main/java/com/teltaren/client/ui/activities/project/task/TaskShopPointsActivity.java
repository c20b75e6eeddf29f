/*
 * Lets the user pick which trade points belong to one task. The ids already linked to the task are
 * read from ProjectTaskTradePoint into m_selectedPoints, the list shows the trade points of the
 * active project, and each tap toggles an id in that list and its row highlight. After every
 * toggle, pointsIsDirty compares the list with the stored rows to decide whether the done button
 * is enabled and which header icons are shown. A didUpdateTradePoints broadcast and the search box
 * both requery the list through updateTradePoints, which relies on the adapter created in
 * loadTradePoints. savePoints writes the list through the task manager and blanks the trade points
 * field in the cached new-task form data.
 */
package com.teltaren.client.ui.activities.project.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.project.cursors.TaskCursorGenerator;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.util.Locale;

public class TaskShopPointsActivity extends BaseActivity {

    /**
     * True while the search field replaces the header buttons; the search button flips it.
     */
    Boolean m_searchMode = false;
    /**
     * Search text passed to the cursor query; null means no filter, and it is reset to null when
     * search mode is left.
     */
    String m_filter = null;
    /**
     * Set in loadTradePoints; updateTradePoints and the click handlers use it, so they must not
     * run before that call.
     */
    TradePointAdapter m_tradePointsAdapter = null;
    /**
     * Task whose links are edited; stays 0 when the intent has no extras.
     */
    int m_task_id = 0;
    String TAG = TaskShopPointsActivity.class.getSimpleName();
    /**
     * Ids of the trade points chosen on this screen, seeded from the database and compared against
     * it by pointsIsDirty; bindView reads it to decide each row's highlight.
     */
    ArrayList<Integer> m_selectedPoints = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "TaskShopPointsActivity_onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_shop_points_new);
        Log.d("myLogs", "TaskShopPointsActivity_onCreate");

        // Extras hold RoleId and task_id. Without them the selection stays empty, no fetch is
        // started and no update receiver is registered, but the list is still built.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int roleId = bundle.getInt("RoleId");
            m_task_id = bundle.getInt("task_id");

            // Must run before loadTradePoints so the first bindView pass already highlights the
            // stored links.
            loadSelectedPoints();

            // Starts a fetch of trade points for the role; the list is requeried whenever a
            // didUpdateTradePoints broadcast arrives.
            Components.sharedProject().getTaskManager().fetchShopPoints(roleId);

            handleUpdateTradePoints();
        }

        loadTradePoints();
        ImageButton bt = (ImageButton) findViewById(R.id.backButton);
        if (bt != null) {
            // Back leaves at once when nothing changed; otherwise it asks whether to save, saves
            // only when the callback gets 1, and finishes either way.
            bt.setOnClickListener(v -> {
                if (!pointsIsDirty()) {
                    finish();
                } else {
                    showAlert(getString(R.string.question), getString(R.string.save_selected_traid_point), "Да", "Нет", i1 -> {
                        if (i1 == 1) savePoints();
                        finish();
                    });
                }
            });
        }
    }

    /**
     * Registers, through the base activity's addReceiver, a receiver for the didUpdateTradePoints
     * action that requeries the list.
     */
    void handleUpdateTradePoints() {
        addReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTradePoints();
            }
        }, new IntentFilter("didUpdateTradePoints"));
    }

    void updateTradePoints() {
        // Re-runs the query with the current search text; changeCursor closes the old cursor,
        // unlike swapCursor.
        Cursor cursor = TaskCursorGenerator.tradePointsCursor(Components.sharedProject().getUserManager().getActiveProject(), m_filter);
        m_tradePointsAdapter.changeCursor(cursor);
        m_tradePointsAdapter.notifyDataSetChanged();
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        // Shows the empty-list message when the filtered query returns no rows, for example a
        // search text that matches nothing.
        if (cursor.getCount() == 0) {
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the list, its adapter, the header button handlers and the search controls; it must
     * run once, after loadSelectedPoints.
     */
    void loadTradePoints() {
        ListView listView = (ListView) findViewById(R.id.tradePointsListView);
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        Cursor cursor = TaskCursorGenerator.tradePointsCursor(Components.sharedProject().getUserManager().getActiveProject(), m_filter);
        if (cursor.getCount() == 0) {
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.INVISIBLE);
        }

        ImageButton rightMenuImageButton = (ImageButton) findViewById(R.id.rightMenuImageButton);
        ImageButton closeMenuImageButton = (ImageButton) findViewById(R.id.closeMenuImageButton);
        // Gray icons mark the unchanged state; the item click handler swaps in the active icons
        // once the selection differs from the database.
        rightMenuImageButton.setImageResource(R.drawable.done_gray);
        closeMenuImageButton.setImageResource(R.drawable.close_gray_bt);

        // Clear removes every selection and saves at once, which writes an empty list for the
        // task, then redraws the rows so their highlights vanish.
        closeMenuImageButton.setOnClickListener(view -> {
            m_selectedPoints.clear();
            savePoints();
            rightMenuImageButton.setImageResource(R.drawable.done_gray);
            closeMenuImageButton.setImageResource(R.drawable.close_gray_bt);
            m_tradePointsAdapter.notifyDataSetChanged();
        });

        // Done saves the current selection and closes without a dirty check.
        rightMenuImageButton.setOnClickListener(view -> {
            savePoints();
            finish();
        });

        TradePointAdapter adapter = new TradePointAdapter(this, cursor);
        listView.setAdapter(adapter);
        m_tradePointsAdapter = adapter;

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor1 = (Cursor) m_tradePointsAdapter.getItem(position);
            // Column 1 of the trade points cursor holds the trade point id; bindView reads the
            // same column.
            int tradePointId = cursor1.getInt(1);

            View greenLine = view.findViewById(R.id.greenLine);
            View greenBackground = view.findViewById(R.id.greenBackground);

            boolean found = false;
            int index = 0;
            // Toggle: if the id is already selected it is removed and the row unhighlighted,
            // otherwise it is appended and highlighted. The tapped row's views are changed
            // directly, without notifyDataSetChanged.
            for (; index < m_selectedPoints.size(); index++) {
                int selectedPoint = m_selectedPoints.get(index);
                if (selectedPoint == tradePointId) {
                    // index is an int, so this removes by position, not by the Integer value.
                    m_selectedPoints.remove(index);
                    greenLine.setVisibility(View.INVISIBLE);
                    greenBackground.setVisibility(View.INVISIBLE);
                    found = true;
                    break;
                }
            }
            if (!found) {
                m_selectedPoints.add(tradePointId);
                greenLine.setVisibility(View.VISIBLE);
                greenBackground.setVisibility(View.VISIBLE);
            }

            // Requeries the stored links after each tap. Example: stored {5, 7}; tapping 7 leaves
            // {5}, the counts differ, so done is enabled. Tapping 7 again gives {5, 7}, every id
            // is found, done is disabled and the icons return to gray.
            if (!pointsIsDirty()) {
                rightMenuImageButton.setEnabled(false);
                rightMenuImageButton.setImageResource(R.drawable.done_gray);
                closeMenuImageButton.setImageResource(R.drawable.close_gray_bt);
            } else {
                rightMenuImageButton.setEnabled(true);
                rightMenuImageButton.setImageResource(R.drawable.done_bt);
                closeMenuImageButton.setImageResource(R.drawable.delete2_bt);
            }
        });

        initSearchControls();
    }

    /**
     * Wires the search field and the toggle button; the field starts hidden and each text change
     * requeries the list.
     */
    void initSearchControls() {
        TextView numberTextView = (TextView) findViewById(R.id.numberTextView);
        EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
        ImageButton closeMenuImageButton = (ImageButton) findViewById(R.id.closeMenuImageButton);
        ImageButton rightMenuImageButton = (ImageButton) findViewById(R.id.rightMenuImageButton);

        searchEditText.setVisibility(View.GONE);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the full text and runs a new query; an emptied field sets an
                // empty string, not null.
                m_filter = s.toString();
                updateTradePoints();
            }
        });

        ImageButton searchImageButton = (ImageButton) findViewById(R.id.searchImageButton);
        searchImageButton.setOnClickListener(view -> {
            // Entering search mode hides the header buttons and the count and shows the field.
            // Leaving it restores them, clears the filter and requeries the full list.
            m_searchMode = !m_searchMode;
            if (m_searchMode) {
                rightMenuImageButton.setVisibility(View.GONE);
                closeMenuImageButton.setVisibility(View.GONE);
                numberTextView.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                searchImageButton.setImageResource(R.drawable.delete2_bt);
                showKeyboard(searchEditText);
            } else {
                rightMenuImageButton.setVisibility(View.VISIBLE);
                closeMenuImageButton.setVisibility(View.VISIBLE);
                numberTextView.setVisibility(View.VISIBLE);
                searchEditText.setVisibility(View.GONE);
                searchImageButton.setImageResource(R.drawable.search_bt);
                m_filter = null;
                updateTradePoints();
                hideKeyboard();
            }
        });
    }

    /**
     * Writes the selection through the task manager. If cached new-task form data exists as JSON,
     * its trade points field is blanked and the data is stored back. Any exception is logged and
     * dropped, so callers still finish.
     */
    void savePoints() {
        try {
            Components.sharedProject().getTaskManager().saveTradePoints(m_task_id, m_selectedPoints);

            String strJson = Components.sharedProject().getPreferences().getString("new_task_activity_data");
            // An empty string means no cached form data, so nothing is rewritten.
            if (!strJson.isEmpty()) {
                Gson gson = new Gson();
                Models.NewTaskData newTaskData = gson.fromJson(strJson, Models.NewTaskData.class);
                newTaskData.setTradePoints("");
                Components.sharedProject().getPreferences().putString("new_task_activity_data", new Gson().toJson(newTaskData));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Appends the stored trade point ids for the active project and task without clearing the list
     * first, so a second call would add each id twice.
     */
    void loadSelectedPoints() {
        // load selected points
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        // Both ids are ints formatted with %d under Locale.US, so the digits are always ASCII.
        String sql = String.format(Locale.US, "select Id from ProjectTaskTradePoint where project_id=%d and task_id=%d", projectId, m_task_id);
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int tradePointId = cursor.getInt(0);
                    m_selectedPoints.add(tradePointId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns true when the selection differs from the stored rows: first by row count, then by
     * looking up each selected id from the cursor's first row. Example: stored {3, 8}, selected
     * {3, 9}; the counts match, 9 is not found, so the result is true.
     */
    Boolean pointsIsDirty() {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        String sql = String.format(Locale.US, "select Id from ProjectTaskTradePoint where project_id=%d and task_id=%d", projectId, m_task_id);
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);

        if (cursor.getCount() != m_selectedPoints.size()) {
            cursor.close();
            return true;
        } else {
            for (int index = 0; index < m_selectedPoints.size(); index++) {
                int tradePointId = m_selectedPoints.get(index);
                // Rewinds for every selected id, so the check reads selected count times stored
                // count rows.
                if (cursor.moveToFirst()) {
                    boolean found = false;
                    do {
                        int id = cursor.getInt(0);
                        if (id == tradePointId) {
                            found = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                    if (!found) {
                        cursor.close();
                        return true;
                    }
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        }
    }

    /**
     * Binds each trade point row: the name comes from column 2, and the highlight shows when
     * column 1's id is in m_selectedPoints.
     */
    public class TradePointAdapter extends CursorAdapter {

        public TradePointAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // attachToRoot is false because the ListView attaches the row itself.
            return LayoutInflater.from(context).inflate(R.layout.table_row_tradepoint, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The Saver tag caches the row's views, so the lookups run once per inflated row
            // rather than on every bind.
            Saver holder = (Saver) view.getTag();
            if (holder == null) {
                holder = new Saver();
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                holder.greenLine = view.findViewById(R.id.greenLine);
                holder.greenBackground = view.findViewById(R.id.greenBackground);
                view.setTag(holder);
            }

            int tradePointId = cursor.getInt(1);

            // check selected
            boolean found = false;
            for (int index = 0; index < m_selectedPoints.size(); index++) {
                int selectedPoint = m_selectedPoints.get(index);
                if (selectedPoint == tradePointId) {
                    holder.greenLine.setVisibility(View.VISIBLE);
                    holder.greenBackground.setVisibility(View.VISIBLE);
                    found = true;
                    break;
                }
            }
            // Recycled rows may still carry an old highlight, so unselected rows must hide it
            // explicitly.
            if (!found) {
                holder.greenLine.setVisibility(View.INVISIBLE);
                holder.greenBackground.setVisibility(View.INVISIBLE);
            }

            // set data
            holder.nameTextView.setText(cursor.getString(2));
        }

        /**
         * Holds the row's name text and its two highlight views.
         */
        static class Saver {
            public TextView nameTextView;
            public View greenLine;
            public View greenBackground;
        }
    }
}
