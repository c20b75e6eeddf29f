/*
 * Lets the user pick, for one table field of a form, which columns are shown and which columns and
 * additional fields act as filters. loadData reads the column names and the stored
 * "--;--"-separated flag strings into m_fields, one Bundle per row. loadControls builds one row of
 * toggle buttons per Bundle; each toggle flips a flag and sets m_isDirty. On back, saveChanges
 * writes the flags to the ProjectFormTableInfo record and rewrites ProjectFormTableFilter rows
 * through addFilter and removeFilter. continueTimerForm then updates the form's stored
 * timeChronometer before the activity finishes.
 */
package com.teltaren.client.ui.activities.project.form;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.ui.activities.base.BaseActivity;

import java.util.Locale;
import java.util.Vector;

public class TableSettingsActivity extends BaseActivity {
	private static final String TAG = TableSettingsActivity.class.getSimpleName();
	/**
	 * Rows in display order: column rows first, then additional fields. Each Bundle holds "name"
	 * and "filter", and only column rows hold "visible"; a row's index is its position in the
	 * saved flag strings.
	 */
	Vector<Bundle> m_fields = new Vector<Bundle>();
	int m_form_id = 0;
	int m_field_id = 0;
	/**
	 * Set by any toggle click; while false, saveChanges writes nothing and simply allows leaving.
	 */
	Boolean m_isDirty = false;
	/**
	 * Elapsed-realtime stamp of the first onStart; later restarts keep the first value.
	 */
	long startActivity = 0;
	int form_id = 0;

	/**
	 * Serves both the system back action and the on-screen back button, so both paths either save,
	 * update the timer and finish, or keep the screen open with an error when no column is marked
	 * visible.
	 */
	public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if (saveChanges()) {
				continueTimerForm();
				finish();
			} else
				showAlert(getString(R.string.error), getString(R.string.must_be_one_display_field));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table_settings_new);
		Log.d("myLogs","TableSettingsActivity");
		getOnBackPressedDispatcher().addCallback(exitOnBackPressed);
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();

		if (extras != null) {
			m_form_id = extras.getInt("form_id");
			m_field_id = extras.getInt("field_id");
			form_id = extras.getInt("form_id");
		}

		// loadData must run before loadControls, which builds one row per entry already in
		// m_fields.
		loadData();
		loadControls();

		ImageButton moveBackImageButton = findViewById(R.id.backButton);

		if (moveBackImageButton != null) {
			moveBackImageButton.setOnClickListener(view -> exitOnBackPressed.handleOnBackPressed());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (startActivity == 0) {
			startActivity = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Looks up the form for the active project and current period and adds to its timeChronometer
	 * the difference startActivity minus now, plus 500. The sum is stored as an int, and nothing
	 * is written when the form is not found.
	 */
	void continueTimerForm() {
		int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
		int timer_period_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");
		ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, timer_period_id, form_id);

		if (form != null) {
			long delta = startActivity - SystemClock.elapsedRealtime();
			long timeChronometer = form.getLongValue("timeChronometer") + delta + 500;
			form.setLongValue("timeChronometer", (int) timeChronometer);
			form.save();
		}
	}

	/**
	 * Column names come from activity fields when HasActivities is 1, otherwise from link fields
	 * when HasLinks is 1. In any other case no column rows are made and the stored flags are
	 * dropped, though additional fields are still appended.
	 */
	void loadData() {
		int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
		int period_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");

		String fieldNames = null;
		String fieldFilters = null;
		String fieldVisibles = null;
		String[] fieldNamesArray = null;
		String[] fieldFiltersArray = null;
		String[] fieldVisiblesArray = null;

		int column_count = 0;
		ProjectFormStructure col = Components.sharedProject().getDatabaseHelper().findFormStructure(project_id, period_id, m_field_id);
		ProjectFormTableInfo info = Components.sharedProject().getDatabaseHelper().findFormTableInfo(project_id, this.m_field_id);

		fieldFilters = info != null ? info.getStringValue("FieldFilters") : null;
		fieldVisibles = info != null ? info.getStringValue("FieldVisibility") : null;
		if (col != null) {
			if (col.getIntValue("HasActivities") == 1) {
				fieldNames = Components.sharedProject().getDatabaseHelper().findFormTableFieldActivityFields(project_id, period_id, m_field_id);
			} else if (col.getIntValue("HasLinks") == 1) {
				fieldNames = Components.sharedProject().getDatabaseHelper().findFormTableLinkFieldFields(project_id, period_id, m_field_id);
			}
			else {
				// Without activity or link columns the stored settings are ignored
				fieldFilters = null;
				fieldVisibles = null;
			}
		} else {
			fieldFilters = null;
			fieldVisibles = null;
		}

		if (fieldNames != null) {
			fieldNamesArray = fieldNames.split("--;--");
		}

		if (fieldFilters != null && !fieldFilters.equalsIgnoreCase("")) {
			fieldFiltersArray = fieldFilters.split("--;--");
		}

		if (fieldVisibles != null && !fieldVisibles.equalsIgnoreCase("")) {
			fieldVisiblesArray = fieldVisibles.split("--;--");
		}

		if (fieldNamesArray != null) {
			column_count = fieldNamesArray.length;
			for (int i = 0; i < fieldNamesArray.length; i++) {
				String fieldName = fieldNamesArray[i];
				// A missing or short filter string leaves the flag false, while a missing
				// visibility entry defaults to shown. For example, names "A--;--B" with visibility
				// "0" give A hidden and B shown.
				boolean isVisible = (fieldFiltersArray != null && fieldFiltersArray.length > i && fieldFiltersArray[i].equalsIgnoreCase("1"));
				boolean isShow = true;

				if (fieldVisiblesArray != null && fieldVisiblesArray.length > i) {
					isShow = fieldVisiblesArray[i].equalsIgnoreCase("1");
				}

				Bundle bundle = new Bundle();
				bundle.putString("name", fieldName);
				bundle.putBoolean("filter", isVisible);
				bundle.putBoolean("visible", isShow);
				m_fields.add(bundle);
			}
		}

		Vector<DBBase> extraFields = Components.sharedProject().getDatabaseHelper().findAdditionalTableFieldsForFilter(project_id, period_id, this.m_field_id);

		for (int i = 0; i < extraFields.size(); i++) {
			DBBase def = extraFields.get(i);
			boolean isVisible = false;

			// Filter flags of additional fields follow the column flags
			if (fieldFiltersArray != null && fieldFiltersArray.length > i) {
				if (fieldFiltersArray.length > column_count + i && fieldFiltersArray[column_count + i].equalsIgnoreCase("1"))
					isVisible = true;
			}

			// No "visible" key is put here, so loadControls hides the visibility button for
			// additional fields.
			Bundle bundle = new Bundle();
			bundle.putString("name", def.getStringValue("FieldName"));
			bundle.putBoolean("filter", isVisible);
			m_fields.add(bundle);
		}
	}

	/**
	 * Returns false only when there are changes and no row is visible; otherwise it returns true,
	 * and the record is written only when m_isDirty is set.
	 */
	Boolean saveChanges() {
		if (m_isDirty) {
			StringBuilder strVisibility = null;
			StringBuilder strFieldFilter = null;
			int countShow = 0;
			// Builds two strings with one "0" or "1" per row, in m_fields order, joined by
			// "--;--", which is the format loadData splits. Rows without a "visible" key read as
			// false and write "0"; rows visible, hidden, visible give "1--;--0--;--1".
			for (int i = 0; i < m_fields.size(); i++) {
				Bundle bundle = m_fields.get(i);

				if (bundle.getBoolean("visible")) {
					countShow++;
					if (i == 0) {
						strVisibility = new StringBuilder("1");
					} else {
						strVisibility.append("--;--").append("1");
					}
				} else {
					if (i == 0) {
						strVisibility = new StringBuilder("0");
					} else {
						strVisibility.append("--;--").append("0");
					}
				}

				if (bundle.getBoolean("filter")) {
					if (i == 0) {
						strFieldFilter = new StringBuilder("1");
					} else {
						strFieldFilter.append("--;--").append("1");
					}
				} else {
					if (i == 0) {
						strFieldFilter = new StringBuilder("0");
					} else {
						strFieldFilter.append("--;--").append("0");
					}
				}
			}

			if (countShow == 0)
				return false;

			// Filter rows are re-synced for every field, not only the changed ones; addFilter
			// deletes before inserting, so repeated saves leave one row per field name.
			for (int i = 0; i < m_fields.size(); i++) {
				Bundle bundle = m_fields.get(i);
				String fieldName = bundle.getString("name");
				if (bundle.getBoolean("filter")) {
					this.addFilter(fieldName);
				} else {
					this.removeFilter(fieldName);
				}
			}

			int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

			ProjectFormTableInfo info = Components.sharedProject().getDatabaseHelper().findFormTableInfo(project_id, this.m_field_id);

			// The info record is created on the first save for this table field.
			if (info == null) {
				info = (ProjectFormTableInfo) Components.sharedProject().getDatabase().addItem("ProjectFormTableInfo");
			}

			info.setIntValue("field_id", this.m_field_id);
			info.setIntValue("form_id", this.m_form_id);
			info.setIntValue("project_id", project_id);
			info.setStringValue("FilterValues", "");
			info.setStringValue("FieldFilters", strFieldFilter.toString());
			info.setStringValue("FieldVisibility", strVisibility.toString());
			info.save();
		}

		return true;
	}

	void loadControls() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.itemsLayout);
		for ( int i = 0; i < m_fields.size(); i++ )
		{
			Bundle bundle = m_fields.get(i);

			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.row_table_settings, layout, false);

			TextView nameTextView = buttonLayout.findViewById(R.id.nameTextView);
			nameTextView.setText(bundle.getString("name"));

			ImageButton filterImageButton = buttonLayout.findViewById(R.id.filterImageButton);
			ImageButton visibleImageButton = buttonLayout.findViewById(R.id.visibleImageButton);

			if (bundle.getBoolean("filter"))
				filterImageButton.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.checked));
			else
				filterImageButton.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.unchecked));

			// Only column rows carry "visible"; for additional fields the button becomes invisible
			// but keeps its layout space.
			if (bundle.containsKey("visible")) {
				if (bundle.getBoolean("visible"))
					visibleImageButton.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.checked));
				else
					visibleImageButton.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.unchecked));

				// The handlers capture this row's Bundle, so toggles change m_fields in place and
				// saveChanges later reads the new flags.
				visibleImageButton.setOnClickListener((v) -> {
					bundle.putBoolean("visible", !bundle.getBoolean("visible"));
					m_isDirty = true;

					ImageButton img = (ImageButton) v;

					if (bundle.getBoolean("visible"))
						img.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.checked));
					else
						img.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.unchecked));
				});
			} else {
				visibleImageButton.setVisibility(View.INVISIBLE);
			}

			filterImageButton.setOnClickListener((v) -> {
				bundle.putBoolean("filter", !bundle.getBoolean("filter"));
				m_isDirty = true;

				ImageButton img = (ImageButton) v;

				if (bundle.getBoolean("filter"))
					img.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.checked));
				else
					img.setImageDrawable(ContextCompat.getDrawable( this,R.drawable.unchecked));
			});

			layout.addView(buttonLayout);
		}
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	static String escapeSql(String value) {
		// A null value stays null, and %s then formats it as the word null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Replaces this field's filter row by deleting any existing one and then inserting a new one.
	 * The new row takes page_number and FieldOrder from the table field's form structure, and
	 * takes FilterOrder from the FieldOrder of the matching ProjectFormTableStructure entry, or 0
	 * when none matches.
	 */
	void addFilter(String fieldName) {
		String sql;
		this.removeFilter(fieldName);

		// Get FieldOrder of additional fields:
		sql = String.format(Locale.US, "FieldName='%s' and parent_id=%d and project_id=%d and period_id=%d", escapeSql(fieldName), this.m_field_id, Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"), Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id"));

		Vector<DBBase> items = Components.sharedProject().getDatabase().find("ProjectFormTableStructure", sql, null);
		int fieldOrder2 = 0;
		if (items.isEmpty() == false) {
			ProjectFormTableStructure col = (ProjectFormTableStructure) items.get(0);
			fieldOrder2 = col.getIntValue("FieldOrder");
		}

		Object[] sqlObjects = new Object[6];

		ProjectFormStructure fieldStructure = Components.sharedProject().getDatabaseHelper().findFormStructure(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"), Components.sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id"), this.m_field_id);

		int pageNumber = fieldStructure.getIntValue("page_number");
		int fieldOrder = fieldStructure.getIntValue("FieldOrder");

		sqlObjects[0] = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
		sqlObjects[1] = this.m_field_id;
		sqlObjects[2] = pageNumber;
		sqlObjects[3] = fieldOrder;
		sqlObjects[4] = escapeSql(fieldName);
		sqlObjects[5] = fieldOrder2;

		sql = String.format(Locale.US, "INSERT INTO ProjectFormTableFilter(project_id, field_id, page_number, FieldOrder, FieldName, FilterOrder) VALUES(%d, %d, %d, %d, '%s', %d)", sqlObjects);

		// SQL errors are logged and swallowed, so saveChanges still saves the info record when an
		// insert fails.
		try {
			Components.sharedProject().getDatabase().executeSQL(sql);
		} catch (Exception e) {
			AppLog.writeErrorToLog(e);
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Matches on project, table field and field name only, so a matching row from any period is
	 * removed.
	 */
	void removeFilter(String fieldName) {
		int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
		String sql = String.format(Locale.US, "DELETE FROM ProjectFormTableFilter WHERE project_id=%d and field_id=%d and FieldName='%s'", project_id, this.m_field_id, escapeSql(fieldName));

		try {
			Components.sharedProject().getDatabase().executeSQL(sql);
		} catch (Exception e) {
			AppLog.writeErrorToLog(e);
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
