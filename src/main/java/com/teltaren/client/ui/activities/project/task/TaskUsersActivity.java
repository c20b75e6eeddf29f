/*
 * Lets the user choose which users are assigned to one task, keyed by string user ids of the
 * active project and filtered by the role passed in. Stored ids from ProjectTaskUser seed
 * m_selectedUsers, taps toggle ids in it using case-insensitive matching, and pointsIsDirty
 * compares it with the stored rows to enable the done button. A didUpdateUsers broadcast and the
 * search box requery the list through updateUsers with the role id and filter, using the adapter
 * built in loadUsers. savePoints writes the list through the task manager and blanks the user
 * count in the cached new-task form data.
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
import android.widget.LinearLayout;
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

//==============================================================================
public class TaskUsersActivity extends BaseActivity {

	/**
	 * True while the search field is shown in place of the header buttons.
	 */
	Boolean m_searchMode = false;
	/**
	 * Search text for the users query; null means no filter.
	 */
	String m_filter = null;
	/**
	 * Created in loadUsers; updateUsers and the click handlers depend on it being set.
	 */
	UsersAdapter m_usersAdapter = null;
	int m_task_id = 0;
	/**
	 * Role from the intent; kept because every users query, requeries included, filters by it.
	 */
	int m_role_id = 0;
	String TAG = TaskUsersActivity.class.getName();
	/**
	 * User ids chosen on this screen. They are compared ignoring case everywhere, so ids differing
	 * only in case count as the same user.
	 */
	ArrayList<String> m_selectedUsers = new ArrayList<String>();

	//==============================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_users_new);
		Log.d("myLogs", "TaskUsersActivity_onCreate");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			m_role_id = bundle.getInt("RoleId");
			m_task_id = bundle.getInt("task_id");

			// Runs before loadUsers so the first bind already highlights the stored users.
			loadSelectedPoints();

			// Starts a fetch of users for the role; the list is requeried whenever a
			// didUpdateUsers broadcast arrives.
			Components.sharedProject().getTaskManager().fetchUsers(m_role_id, 0, null);

			handleUpdateUsers();
		}

		loadUsers();
		ImageButton bt = (ImageButton) findViewById(R.id.backButton);
		if (bt != null) {
			// Leaves at once when nothing changed; otherwise it asks whether to save, saves only
			// when the callback gets 1, and finishes either way.
			bt.setOnClickListener(view -> {
				if (!pointsIsDirty()) {
					finish();
				} else {
					showAlert(getString(R.string.question), getString(R.string.save_selected_users), "Да", "Нет", i1 -> {
						if (i1 == 1) savePoints();
						finish();
					});
				}
			});
		}
	}

	//==============================================================================
	void handleUpdateUsers() {
		// Registers, through the base activity, a receiver for didUpdateUsers that requeries the
		// list.
		addReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUsers();
			}
		}, new IntentFilter("didUpdateUsers"));
	}

	//==============================================================================
	void updateUsers() {
		// Requery uses the role id and the current filter; changeCursor closes the old cursor.
		Cursor cursor = TaskCursorGenerator.usersCursor(Components.sharedProject().getUserManager().getActiveProject(), m_role_id, m_filter);
		m_usersAdapter.changeCursor(cursor);
		m_usersAdapter.notifyDataSetChanged();
		TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
		// Shows the empty-list message when the role and filter match no users.
		if (cursor.getCount() == 0) {
			messageTextView.setVisibility(View.VISIBLE);
		} else {
			messageTextView.setVisibility(View.INVISIBLE);
		}
	}

	//==============================================================================
	void loadUsers() {
		// Builds the list, adapter, header button handlers and search controls; the list view uses
		// the tradePointsListView id in this layout.
		ListView listView = (ListView) findViewById(R.id.tradePointsListView);
		TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
		Cursor cursor = TaskCursorGenerator.usersCursor(Components.sharedProject().getUserManager().getActiveProject(), m_role_id, m_filter);
		if (cursor.getCount() == 0) {
			messageTextView.setVisibility(View.VISIBLE);
		} else {
			messageTextView.setVisibility(View.INVISIBLE);
		}

		ImageButton rightMenuImageButton = (ImageButton) findViewById(R.id.rightMenuImageButton);
		ImageButton closeMenuImageButton = (ImageButton) findViewById(R.id.closeMenuImageButton);
		rightMenuImageButton.setImageResource(R.drawable.done_gray);
		closeMenuImageButton.setImageResource(R.drawable.close_gray_bt);

		// Clear empties the selection and saves immediately, storing no users for the task, then
		// redraws the rows to drop their markers.
		closeMenuImageButton.setOnClickListener(view -> {
			m_selectedUsers.clear();
			savePoints();
			rightMenuImageButton.setImageResource(R.drawable.done_gray);
			closeMenuImageButton.setImageResource(R.drawable.close_gray_bt);
			m_usersAdapter.notifyDataSetChanged();
		});

		// Done saves and closes without checking for changes.
		rightMenuImageButton.setOnClickListener(view -> {
			savePoints();
			finish();
		});

		// load custom adapter
		UsersAdapter adapter = new UsersAdapter(this, cursor);
		listView.setAdapter(adapter);
		m_usersAdapter = adapter;

		listView.setOnItemClickListener((parent, view, position, id) -> {
			Cursor cursor12 = (Cursor) m_usersAdapter.getItem(position);
			// Column 1 holds the user id, the same column bindView reads.
			String userId = cursor12.getString(1);

			View selectedLayout = view.findViewById(R.id.selectedLayout);

			boolean found = false;
			int index = 0;
			// Toggle by case-insensitive match: a found id is removed by position and its marker
			// hidden; otherwise the id is appended and the marker shown on this row directly.
			for (; index < m_selectedUsers.size(); index++) {
				String selectedUser = m_selectedUsers.get(index);
				if (selectedUser.equalsIgnoreCase(userId)) {
					m_selectedUsers.remove(index);
					selectedLayout.setVisibility(View.INVISIBLE);
					found = true;
					break;
				}
			}
			if (!found) {
				m_selectedUsers.add(userId);
				selectedLayout.setVisibility(View.VISIBLE);
			}

			// Rechecks against the database after each tap. Example: stored {a, b}; tapping b
			// leaves {a}, the counts differ, so done is enabled. Tapping b again restores {a, b},
			// done is disabled and the icons go gray.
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

	//==============================================================================
	void initSearchControls() {
		// Search wiring: the field starts hidden, and each edit stores the text in m_filter and
		// requeries.
		TextView numberTextView = (TextView) findViewById(R.id.numberTextView);
		EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
		ImageButton closeMenuImageButton = (ImageButton) findViewById(R.id.closeMenuImageButton);
		ImageButton rightMenuImageButton = (ImageButton) findViewById(R.id.rightMenuImageButton);

		searchEditText.setVisibility(View.GONE);

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				m_filter = s.toString();
				updateUsers();
			}
		});

		ImageButton searchImageButton = (ImageButton) findViewById(R.id.searchImageButton);
		searchImageButton.setOnClickListener(view -> {
			// Leaving search mode restores the header, sets the filter back to null and requeries
			// the full list for the role.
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
				updateUsers();
				hideKeyboard();
			}
		});
	}

	/**
	 * Saves the selected ids through the task manager. If cached new-task JSON exists, its user
	 * count is blanked and the data is written back. Exceptions are logged and dropped, so the
	 * screen still closes.
	 */
	void savePoints() {
		try {
			Components.sharedProject().getTaskManager().saveUsers(m_task_id, m_selectedUsers);

			String strJson = Components.sharedProject().getPreferences().getString("new_task_activity_data");
			if (!strJson.isEmpty()) {
				Gson gson = new Gson();
				Models.NewTaskData newTaskData = gson.fromJson(strJson, Models.NewTaskData.class);
				newTaskData.setUserCount("");
				Components.sharedProject().getPreferences().putString("new_task_activity_data", new Gson().toJson(newTaskData));
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Appends the stored user ids for the active project and task to m_selectedUsers without
	 * clearing it, so a second call would duplicate them.
	 */
	void loadSelectedPoints() {
		// load selected points
		int projectId = Components.sharedProject().getUserManager().getActiveProject()
				.getIntValue("project_id");

		String sql1 = String.format(Locale.US,
				"select UserId from ProjectTaskUser where project_id=%d and  task_id=%d", projectId,
				m_task_id);
		Cursor cursor1 = Components.sharedProject().getDatabase().getCursor(sql1);
		if (cursor1.moveToFirst()) {
			do {
				String userId = cursor1.getString(0);
				m_selectedUsers.add(userId);
			} while (cursor1.moveToNext());
		}
		cursor1.close();
	}

	/**
	 * True when the stored and selected ids differ: row count first, then each selected id is
	 * looked up in the cursor ignoring case. Example: stored {u1, u2}, selected {U1, u3}; the
	 * counts match, U1 matches u1, u3 is missing, so the result is true.
	 */
	Boolean pointsIsDirty() {
		int projectId = Components.sharedProject().getUserManager().getActiveProject()
				.getIntValue("project_id");
		String sql = String.format(Locale.US,
				"select UserId from ProjectTaskUser where project_id=%d and  task_id=%d", projectId,
				m_task_id);
		Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);

		if (cursor.getCount() != m_selectedUsers.size()) {
			cursor.close();
			return true;
		} else {
			for (int index = 0; index < m_selectedUsers.size(); index++) {
				String userId = m_selectedUsers.get(index);
				// Rewinds for every selected id, so the cost is selected count times stored rows.
				if (cursor.moveToFirst()) {
					boolean found = false;
					do {
						String itemId = cursor.getString(0);
						if (itemId.equalsIgnoreCase(userId)) {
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

	//==============================================================================
	public class UsersAdapter extends CursorAdapter {

		/**
		 * User rows take the id from column 1, the name from column 2 and the email from column 3;
		 * the selection marker reflects m_selectedUsers.
		 */
		public UsersAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return LayoutInflater.from(context).inflate(R.layout.table_row_user, viewGroup, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The Saver tag caches the row's views, so the lookups run once per inflated row.
			Saver holder = (Saver) view.getTag();
			if (holder == null) {
				holder = new Saver();
				holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
				holder.selectedLayout = (LinearLayout) view.findViewById(R.id.selectedLayout);
				holder.emailTextView = (TextView) view.findViewById(R.id.emailTextView);
				view.setTag(holder);
			}

			String userId = cursor.getString(1);
			String email = cursor.getString(3);

			// check selected
			boolean found = false;
			for (int index = 0; index < m_selectedUsers.size(); index++) {
				String selectedUser = m_selectedUsers.get(index);
				if (selectedUser.equalsIgnoreCase(userId)) {
					found = true;
					break;
				}
			}

			holder.emailTextView.setText(email);

			// Recycled rows need the marker set both ways, or an old selection would stay visible.
			if (found) {
				holder.selectedLayout.setVisibility(View.VISIBLE);
			} else {
				holder.selectedLayout.setVisibility(View.INVISIBLE);
			}

			holder.nameTextView.setText(cursor.getString(2));
		}

		/**
		 * Holds the name, email and selection marker views of a row.
		 */
		static class Saver {
			public TextView nameTextView;
			public LinearLayout selectedLayout;
			public TextView emailTextView;

		}
	}
}
//==============================================================================
