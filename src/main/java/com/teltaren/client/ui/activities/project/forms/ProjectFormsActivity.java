/*
 * Shows the active project's forms as a list or a map, runs syncs with the server, and reopens a
 * form that was left open. onCreate wires buttons, local broadcast receivers and search controls,
 * then builds the list through updateFormsAdapter, which creates the adapter once and afterwards
 * only swaps its cursor. updateForms wraps that step with keeping the scroll position, the
 * empty-list caption, the map refresh and a delayed silent period update. Merchandiser projects
 * sync through refreshAllprojectAndSave, while other projects load forms in pages as the list
 * reaches its end. Receivers for "didFormUpdated" and "startUploadForms" react to background work,
 * and OApplication's sync flag together with m_isUpdatingForms keeps two uploads from running at
 * once.
 */
package com.teltaren.client.ui.activities.project.forms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.db.coredata.ProjectPeriod;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.NaimixActivity;
import com.teltaren.client.ui.activities.project.forms.adapter.FormsAdapter;
import com.teltaren.client.ui.activities.project.forms.components.AutoHideComponent;
import com.teltaren.client.ui.activities.project.scanner.ScannerActivity;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.ui.components.SyncListView;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Vector;

public class ProjectFormsActivity extends ProjectFormsMapBaseActivity {
	private final static String TAG = "ProjectFormsActivity";
	TextView errorTextView;
	/**
	 * Read from the "open_first_form" intent extra each time loadControls runs. When true, onStart
	 * opens the preview of the first row instead of the recent form, and openFirstForm resets it
	 * so this happens once.
	 */
	Boolean m_open_first_form = false;
	/**
	 * Receives five header and footer views in onCreate, each with two numbers, and is fed the
	 * list's scroll offset through monitoringScroll.
	 */
	AutoHideComponent m_autoHideComponent = new AutoHideComponent();
	EditText etSearchField;
	/**
	 * Set when a choice in the sync dialog starts a sync and cleared by a Handler 2 seconds later.
	 * A second choice inside that window only shows a toast, so one tap burst cannot start two
	 * syncs.
	 */
	public boolean justClickedSync = false;

	/**
	 * Handles the "startUploadForms" broadcast that checkUnsentForms sends. It returns at once
	 * while a sync is running. Otherwise it sets the sync and background flags before saving, and
	 * the callbacks of saveFormsInBackground clear the sync flag again.
	 */
	BroadcastReceiver startUploadForms = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (OApplication.isSyncProcess()) return;
			AppLog.writeToLog("SaveForms", "InBackground from -  BroadcastReceiver (Автоматическая отправка анкеты)");
			OApplication.isSyncProcess(true);
			OApplication.isBackgroundSync(true);
			saveFormsInBackground();
		}
	};

	/**
	 * Registered in onCreate for "didWorkDayUpdatedFromNotification". It only redraws the work-day
	 * button.
	 */
	BroadcastReceiver didWorkDateUpdated22 = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("myLogs", "PFA_onReceive");
			updateWorkButton();
		}
	};

	/**
	 * In map mode (m_currentMode 1) with the side panel open, Back closes the quick form preview
	 * instead of finishing the activity.
	 */
	public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if (m_currentMode == 1 && m_isOpenPanel)
				closeQuickPreviewForm();
			else
				finish();
		}
	};

	/**
	 * Receives the result of ScannerActivity, which openScanner starts. The barcode is used only
	 * when the result extras carry the "isNotTableScanner" flag set to true. Writing it into the
	 * search field fires the TextWatcher set up in initSearchControls, so the list filter and the
	 * map update without another call.
	 */
	public ActivityResultLauncher<Intent> filterFormListWithScanner = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		Intent data = result.getData();
		if (data != null && data.getExtras() != null && data.getExtras().getBoolean("isNotTableScanner")) {
			String text = data.getExtras().getString("barcode");
			Log.d(TAG, "filterFormListWithScanner_text_" + text);
			// etSearchField is assigned only here, so the view is looked up again on each result.
			etSearchField = findViewById(R.id.editText);
			if (etSearchField != null) {
				etSearchField.setText(text);
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.addReceiver(didWorkDateUpdated22, new IntentFilter("didWorkDayUpdatedFromNotification"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_forms);
		// Routes every Back press through exitOnBackPressed.
		getOnBackPressedDispatcher().addCallback(exitOnBackPressed);

		TextView textView = findViewById(R.id.textView);
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		if (project != null) {
			textView.setText(project.getStringValue("name"));
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}

		// List mode is stored as 0 under "forms_show_mode", and the controls are rebuilt for it.
		findViewById(R.id.btnFormMode).setOnClickListener(v -> {
			m_currentMode = 0;
			Components.sharedProject().getPreferences().putInt("forms_show_mode", m_currentMode);
			loadControls();
		});

		// Map mode is stored as 1. setupMap runs after loadControls so that the map is built with
		// the new mode.
		findViewById(R.id.btmMapMode).setOnClickListener(v -> {
			m_currentMode = 1;
			Components.sharedProject().getPreferences().putInt("forms_show_mode", m_currentMode);
			loadControls();
			setupMap();
		});

		// Merchandisers open the filter screen at once and pass on the base coordinates. Other
		// users first refresh the periods with updatePeriods(true), whose success callback opens
		// the same screen.
		findViewById(R.id.filterImageButton).setOnClickListener(v -> {
			if (m_isMerchandiser) {
				Intent intent = new Intent(this, ProjectFormsFilterActivity.class);
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					double latitude = extras.getDouble("base_latitude");
					double longitude = extras.getDouble("base_longitude");
					intent.putExtra("base_latitude", latitude);
					intent.putExtra("base_longitude", longitude);
				}
				startActivity(intent);
			} else {
				ProjectFormsActivity.this.updatePeriods();
			}
		});

		findViewById(R.id.refreshDataImageButton).setOnClickListener(v -> {
			Log.d("myLogs", "refreshDataImageButton_CLICK!");
			ProjectFormsActivity.this.refreshForms("click refreshDataImageButton", true);
		});

		m_currentMode = 0;
		// preInit returning false ends onCreate after the alert. No receivers, adapter or list
		// listeners are set up, and the activity finishes when the alert is dismissed.
		if (!preInit()) {
			showAlert(getString(R.string.error), getString(R.string.project_was_not_found), "OK", null, which -> finish());
			return;
		}
		// loadControls must run before setupForms and updateForms, because it assigns
		// errorTextView, which updateErrorCaption uses with no null check.
		handleProjectChangeEvent();
		initSearchControls();
		loadControls();
		setupForms();
		updateForms(true);

		setupMap();
		setupFormNotification();
		setupListViewTouch();

		setupSelectedFormsMode();

		// The button is disabled for 2 seconds to absorb repeated taps. A running sync only shows
		// a hint. Merchandisers get a dialog, and other users reload the forms directly.
		findViewById(R.id.refreshButton).setOnClickListener(v -> {
			errorTextView.setVisibility(View.GONE);
			v.setEnabled(false);
			v.postDelayed(() -> v.setEnabled(true), 2000);
			Log.d("myLogs", "XXXZZC_OApplication_isSyncProcess_" + OApplication.isSyncProcess());

			if (OApplication.isSyncProcess()) {
				hintSyncActive();
			} else {
				if (m_isMerchandiser) {
					int countForm = Components.sharedProject().getDatabaseHelper().getCountUnSentForm();
					// With unsent forms, the text is the send_data format filled with the count
					// and the word ending from getFormAddition, for example a count of 3. With no
					// unsent forms the message is the literal "empty".
					String message = countForm > 0 ? String.format(Locale.getDefault(),getString(R.string.send_data), countForm, UtilKt.getFormAddition(countForm)) : "empty";

					showAlert(null, getString(R.string.server_sync), message, getString(R.string.send_and_receive_data), getString(R.string.cancel), which -> {
						// Choice 0 sends and receives, and choice 1 only sends. Values of 2 or
						// more take no action.
						if (which < 2) {
							if (!justClickedSync) {
								justClickedSync = true;

								if (which == 1) {
									AppLog.writeToLog("TAG", "send data");
									// The false argument runs the sync without the refresh step,
									// as the logged call chain says.
									ProjectFormsActivity.this.refreshAllprojectAndSave("click refreshButton(withRefresh = false)", false);
								} else if (which == 0) {

									AppLog.writeToLog("TAG", "send data and receive data");
									ProjectFormsActivity.this.refreshAllprojectAndSave("click refreshButton(withRefresh = true)");
								}

								new Handler().postDelayed(() -> justClickedSync = false, 2000);
							} else {
								Toast.makeText(this, getString(R.string.sync_already_begun), Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					ProjectFormsActivity.this.refreshForms("click refreshButton(isMerchandiser = true)", true);
				}
			}
		});

		// Only merchandisers get the search button. For other users it is hidden and never wired.
		if (!m_isMerchandiser) {
			findViewById(R.id.searchImageButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.searchImageButton).setOnClickListener(v -> {
				handleSearchClick();
			});
		}

		// These views are hidden or shown by m_autoHideComponent as the list scrolls, through
		// monitoringScroll.
		m_autoHideComponent.addView(findViewById(R.id.dysplayPeriodsLayout), 30, 0);
		m_autoHideComponent.addView(findViewById(R.id.tabsLinearLayout), 50, 1);
		m_autoHideComponent.addView(findViewById(R.id.refreshButton), 10, 2);
		m_autoHideComponent.addView(findViewById(R.id.historyButton), 80, 2);
		m_autoHideComponent.addView(findViewById(R.id.workdayButton), 150, 2);

		// A non-null saved state means the activity is being recreated. The "startUploadForms"
		// receiver is already registered by setupFormNotification above, so the broadcast from
		// checkUnsentForms can reach this activity.
		if (savedInstanceState != null) {
			checkUnsentForms();
		}
	}

	/**
	 * Calls getIntValue on the active project with no null check, so an active project is
	 * required. The upload is requested only when "allowMobBgSync" equals 1.
	 */
	void checkUnsentForms() {
		Project project = Components.sharedProject().getUserManager().getActiveProject();

		if (project.getIntValue("allowMobBgSync") == 1) {
			Intent i = new Intent("startUploadForms");
			LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// openRecentForm makes blackoutView visible while FormActivity starts. Returning to this
		// screen hides it again.
		if (blackoutView != null) {
			blackoutView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "ProjectFormsActivity_onStop_");

		// Marker settings are written to the database each time the activity leaves the screen.
		// onStart reads them back from the project's "markersSettings" string.
		saveProjectMarkerSettingsInDB();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The form notification receiver is set up again only when it is missing. Each call to
		// setupFormNotification registers a new set of receivers.
		if (didFormUpdated == null)
			setupFormNotification();
	}

	/**
	 * A non-zero "open_form_id" marks a form that was still open. onStart then skips updateOnStart
	 * and reopens that form instead.
	 */
	boolean needOpenRecentForm() {
		return Components.sharedProject().getPreferences().getInt("open_form_id") != 0;
	}

	/**
	 * Reopens the stored form at the stored page in FormActivity, then resumes audio recording for
	 * the same project, period and form. A stored id of 0 does nothing.
	 */
	void openRecentForm() {
		Log.d("myLogs", "openRecentForm");
		int formId = Components.sharedProject().getPreferences().getInt("open_form_id");
		int open_page = Components.sharedProject().getPreferences().getInt("open_page");
		AppLog.writeToLog("INFO", "openRecentForm_formId_" + formId+"_open_page_"+open_page);
		Log.d("myLogs", "form_id_" + formId);
		if (formId != 0) {

			if(blackoutView != null)
				blackoutView.setVisibility(View.VISIBLE);

			Intent intent = new Intent(this, FormActivity.class);
			intent.putExtra("form_id", formId);
			intent.putExtra("page", open_page);

			startActivity(intent);

			Project project = Components.sharedProject().getUserManager().getActiveProject();
			if (project != null) {
				int projectId = project.getIntValue("project_id");
				int periodId = project.getIntValue("current_period_id");
				Components.sharedProject().getAudioRecordManager().continueRecord(this, projectId, periodId, formId);
			}
		}
	}

	/**
	 * Refreshes the periods and then opens the filter screen.
	 */
	private void updatePeriods() {
		updatePeriods(true);
	}

	/**
	 * With withOpenFilters true, a loading dialog is shown, the filter screen opens on success and
	 * errors are shown in an alert. With false, as in the delayed call from updateForms, the
	 * update is silent and errors are only logged.
	 */
	private void updatePeriods(boolean withOpenFilters) {
		if (withOpenFilters) {
			showDataReceivingDialog(getString(R.string.loading_data), getString(R.string.updating_periods));
		}
		final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

		Components.sharedProject().getProjectManager().updateProjectPeriodsInBackground(activeProject, new CommandSender.Result() {
			@Override
			public void OnResult(Object object) {
				// Stamps the period update in PreferencesData. updateForms checks
				// PreferencesData.canProjectPeriodUpdate before it schedules another silent
				// update.
				PreferencesData.updateProjectPeriodLasUpdate();
				if (withOpenFilters) {
					hideDialog();
					Intent intent = new Intent(ProjectFormsActivity.this, ProjectFormsFilterActivity.class);
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						double latitude = extras.getDouble("base_latitude");
						double longitude = extras.getDouble("base_longitude");
						intent.putExtra("base_latitude", latitude);
						intent.putExtra("base_longitude", longitude);
					}
					startActivity(intent);
				}
			}

			@Override
			public void OnError(Exception exception) {
				// The dialog is hidden even in the silent case, where none was shown by this call.
				ProjectFormsActivity.this.hideDialog();
				if (withOpenFilters) {
					showAlert(getString(R.string.error), exception.getMessage());
				}
				AppLog.writeErrorToLog(exception);
			}
		});

	}

	@Override
	public void onStart() {
		Log.d("myLogs", "PFA_onStart");
		AppLog.writeToLog("INFO", "PFA_onStart");

		//проверка наимикса
		if (!Components.sharedProject().getPreferences().getString("naimixData").isEmpty()) {
			// FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK starts that activity in a
			// cleared task. The rest of onStart still runs after this call.
			Intent intent = new Intent(this, NaimixActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}

		//проверка лжелокации
		if (Components.sharedProject().getPreferences().getBoolean("isFakeDialogShow", false)) {
			showBlockMockLocationAlertDialogNew();
		}

		// Menu type 4 is stored as "menu_active" each time the screen starts.
		m_menuType = 4;
		Components.sharedProject().getPreferences().putInt("menu_active", m_menuType);

		Project project = Components.sharedProject().getUserManager().getActiveProject();

		// An empty "markersSettings" string skips the parse. Otherwise Gson builds a
		// ProjectMarkerSettings from it, and the map layers are redrawn with its layer visibility.
		if (project != null && !project.getStringValue("markersSettings").isEmpty()) {
			Type listType = new TypeToken<Models.ProjectMarkerSettings>() {
			}.getType();
			projectMarkerSettings = new Gson().fromJson(project.getStringValue("markersSettings"), listType);
			refreshMapWithLayers(project, projectMarkerSettings.isLayerVisible());
		}

		super.onStart();
		// Runs the pre-open action only when location permission is already granted.
		if (checkLocationPermission()) {
			beforeOpenAction();
		}
		if (!needOpenRecentForm()) {
			updateOnStart();
		}

		if (Components.sharedProject().getUserManager().getActiveProject() != null) {
			updateFilterIcon();
		}

		// Clears the stored form after repeated crashes. The difference is negative whenever
		// "timeCrash" lies in the past; for example, 10 seconds ago gives -10000, which is below
		// 5000, so the count above 3 decides. Resetting "open_form_id" and "open_page" to 0 stops
		// openRecentForm from reopening the form that may have caused the crashes.
		if ((Components.sharedProject().getPreferences().getLong("timeCrash") - System.currentTimeMillis()) < 5000 &&
				Components.sharedProject().getPreferences().getInt("countCrash") > 3) {
			Components.sharedProject().getPreferences().putInt("countCrash", 0);
			Components.sharedProject().getPreferences().putLong("timeCrash", 0);
			AppLog.writeToLog("open_form_id", String.format(Locale.getDefault(),"open_form_id: %d (onStart)", 0));
			Components.sharedProject().getPreferences().putInt("open_form_id", 0);
			Components.sharedProject().getPreferences().putInt("open_page", 0);
			Toast.makeText(this, R.string.error_has_occurred, Toast.LENGTH_LONG).show();
		} else {
			Log.d("myLogs", "m_open_first_form_" + m_open_first_form);
			if (m_open_first_form) {
				Log.d("myLogs", "PFA_openFirstForm");
				openFirstForm();
			} else {
				Log.d("myLogs", "PFA_openRecentForm");
				openRecentForm();
			}
		}
		if (Components.sharedProject().getUserManager().getActiveProject() != null) {
			loadPeriod();
		}
	}

	/**
	 * Rebuilds the header and menu controls. It runs on each mode switch as well as in onCreate.
	 */
	void loadControls() {
		loadTab();

		findViewById(R.id.backMenuButton).setOnClickListener(v -> clearSelection());

		findViewById(R.id.rightMenuImageButton).setOnClickListener(v -> showRightMenu());

		errorTextView = findViewById(R.id.noFormsCaptionTextView);
		errorTextView.setVisibility(View.INVISIBLE);

		double latitude = 0;
		double longitude = 0;
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			latitude = extras.getDouble("base_latitude");
			longitude = extras.getDouble("base_longitude");
			m_open_first_form = extras.getBoolean("open_first_form");
		}

		// Only when both base coordinates are exactly 0 is the normal screen shown. Any non-zero
		// value means the list was opened for a location, so tabs, menu, search and filter are
		// hidden and a back button that finishes the activity is shown.
		if (latitude == 0 && longitude == 0) {
			findViewById(R.id.backMenuButton2).setVisibility(View.GONE);
			findViewById(R.id.rightMenuButton).setVisibility(View.VISIBLE);
			findViewById(R.id.tabsLinearLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tabsLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.backMenuButton2).setVisibility(View.VISIBLE);
			findViewById(R.id.rightMenuButton).setVisibility(View.GONE);
			findViewById(R.id.searchImageButton).setVisibility(View.GONE);
			findViewById(R.id.filterImageButton).setVisibility(View.GONE);
			findViewById(R.id.backMenuButton2).setOnClickListener(v -> finish());
		}
		updateErrorCaption();
	}

	/**
	 * Shows the current period's name. It shows an empty label when the period is not found in the
	 * database.
	 */
	void loadPeriod() {
		TextView periodTextView = findViewById(R.id.periodTextView);
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		if (project != null) {
			int periodId = project.getIntValue("current_period_id");
			int projectId = project.getIntValue("project_id");
			// Получаем данные о периоде по Id.
			ProjectPeriod period = Components.sharedProject().getDatabaseHelper().findPeriodById(projectId, periodId);
			if (period != null) {
				periodTextView.setText(period.getStringValue("name"));
			} else {
				periodTextView.setText("");
			}
		}
	}

	@Override
	void reloadForms() {
		updateForms(true);
	}

	/**
	 * Private and set only in setupFormNotification, so once that method has run it stays non-null
	 * and onRestart does not register the receivers again.
	 */
	private BroadcastReceiver didFormUpdated;

	void setupFormNotification() {
		// After a form update, the list is redrawn without jumping, and the refresh indicator of
		// the SyncListView is stopped. The caption is then set: an "error" extra holding an
		// exception marks m_isErrorHappened and shows its message, and anything else shows the
		// not-found text and clears the flag. In map mode an empty list hides the caption instead
		// of showing it.
		didFormUpdated = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideStatusBar();
				updateForms(false);

				SyncListView anketsListView = findViewById(R.id.anketsListView);
				anketsListView.stop();

				int formListCount = 0;
				if (m_formsAdapter != null) {
					formListCount = m_formsAdapter.getCursor().getCount();
				}

				TextView errorTextView = findViewById(R.id.noFormsCaptionTextView);
				if (formListCount == 0) {
					if (m_currentMode == 1) {
						errorTextView.setVisibility(View.GONE);
					} else {
						errorTextView.setVisibility(View.VISIBLE);
					}
					if (intent.getExtras() != null) {
						Exception exception = (Exception) intent.getExtras().getSerializable("error");
						if (exception != null) {
							// m_isErrorHappened stops paging in onScroll and keeps
							// updateErrorCaption from overwriting this message.
							m_isErrorHappened = true;
							checkExceptionAndHideDialog(exception);
							errorTextView.setText(exception.getLocalizedMessage());
						} else {
							errorTextView.setText(getString(R.string.forms_not_found));
							m_isErrorHappened = false;
						}
					} else {
						errorTextView.setText(getString(R.string.forms_not_found));
						m_isErrorHappened = false;
					}
				} else {
					errorTextView.setVisibility(View.INVISIBLE);
				}
			}
		};
		this.addReceiver(didFormUpdated, new IntentFilter("didFormUpdated"));

		// A new receiver instance is created and registered on each call.
		BroadcastReceiver didWorkDayUpdated = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateWorkButton();
			}
		};
		this.addReceiver(didWorkDayUpdated, new IntentFilter("didWorkDayUpdated"));

		// The same startUploadForms instance is added on each call of this method.
		this.addReceiver(startUploadForms, new IntentFilter("startUploadForms"));
	}

	@Override
	protected void onDestroy() {

		// startUploadForms is unregistered by hand here, and background sync is stopped. The
		// adapter's cursor is closed only if it is still open, so closing it twice is avoided.
		LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(startUploadForms);

		stopSyncBackground();

		if (m_formsAdapter != null) {
			Cursor cursor = m_formsAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		super.onDestroy();
	}

	/**
	 * Acts only when countForms returns 0: it shows the spinner, hides the caption and reloads the
	 * adapter. With forms already present nothing changes.
	 */
	void showStatusBar() {
		int count = countForms();

		if (count == 0) {
			ProgressBar progressBar = findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
			errorTextView.setVisibility(View.GONE);

			updateFormsAdapter();
		}
	}

	/**
	 * Hides the spinner. The caption is visible when countForms returns 0 or less and invisible
	 * otherwise.
	 */
	void hideStatusBar() {
		ProgressBar progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		if (countForms() <= 0) {
			errorTextView.setVisibility(View.VISIBLE);
		} else {
			errorTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The search field stays hidden until handleSearchClick enters search mode.
	 */
	void initSearchControls() {
		EditText editText = findViewById(R.id.editText);
		editText.setVisibility(View.GONE);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each single quote is doubled, so O'Neil becomes O''Neil, which is the escaping
				// used for quotes inside SQL string literals. The list and the map are then
				// rebuilt with the new filter.
				ProjectFormsActivity.this.m_filter = editable.toString().replaceAll("'", "''");
				ProjectFormsActivity.this.updateFormsAdapter();

				ProjectFormsActivity.this.setupMap();
			}
		});
	}

	/**
	 * Toggles search mode, and m_isSearchMode flips only at the end. Leaving it restores the
	 * header, sets m_filter to null and reloads. Clearing the field afterwards fires
	 * afterTextChanged, which sets m_filter to an empty string and reloads a second time. Entering
	 * it shows the field and the barcode icon, focuses the field and asks for the keyboard.
	 */
	void handleSearchClick() {
		Log.d(TAG, "handleSearchClick");
		ImageButton filterImageButton = findViewById(R.id.filterImageButton);
		ImageButton searchImageButton = findViewById(R.id.searchImageButton);
		ImageView ivBarcode = findViewById(R.id.ivBarcode);
		TextView textView = findViewById(R.id.textView);

		EditText editText = findViewById(R.id.editText);

		if (m_isSearchMode) {
			filterImageButton.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			if (ivBarcode != null)
				ivBarcode.setVisibility(View.GONE);
			searchImageButton.setImageResource(R.drawable.search_bt);
			m_filter = null;
			updateFormsAdapter();
			if (editText != null) {
				editText.setVisibility(View.GONE);
				editText.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}

		} else {
			filterImageButton.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			if (ivBarcode != null) {
				ivBarcode.setVisibility(View.VISIBLE);
				ivBarcode.setOnClickListener(v -> {
					Log.d(TAG, "ivBarcode_OnClickListener");
					openScanner();
				});
			}
			searchImageButton.setImageResource(R.drawable.close_gray_bt);
			if (editText.requestFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		m_isSearchMode = !m_isSearchMode;
	}

	/**
	 * When the camera permission is denied, it asks for it with request code 410. Otherwise it
	 * starts the scanner through filterFormListWithScanner.
	 */
	private void openScanner() {
		hideKeyboard();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			requestPermissionsAlert(new String[]{Manifest.permission.CAMERA}, 410);
		} else {
			Intent scannerIntent = new Intent(this, ScannerActivity.class);
			scannerIntent.putExtra("isNotTableFilterScanner", true);
			filterFormListWithScanner.launch(scannerIntent);
		}
	}

	/**
	 * Gives the SyncListView its progress bar and its panel, which starts invisible, plus a key
	 * for each project. For example, project 42 gets the key "forms_project_id42".
	 */
	void setupListViewTouch() {
		SyncListView listView = findViewById(R.id.anketsListView);
		listView.setUpdateProgressBar((ProgressBar) findViewById(R.id.updateProgressBar));

		View greenPanelLayout = findViewById(R.id.greenPanelLayout);
		greenPanelLayout.setVisibility(View.INVISIBLE);

		listView.setPane(greenPanelLayout);

		Project project = Components.sharedProject().getUserManager().getActiveProject();
		if (project != null) {
			String key = String.format(Locale.getDefault(), "forms_project_id%d", project.getIntValue("project_id"));
			listView.setKey(key);
		}
	}

	void setupForms() {
		Log.d("myLogs", "setupForms");
		ListView anketsListView = findViewById(R.id.anketsListView);
		// Taps are blocked only during a foreground sync; a background sync still allows them.
		// Rows the adapter marks as not accessible are ignored, and for the others cursor columns
		// 1 and 3 go to openFormPreviewDialog.
		anketsListView.setOnItemClickListener((adapterView, v, position, l) -> {
			if (OApplication.isSyncProcess() && !OApplication.isBackgroundSync()) {
				hintSyncActive();
			} else {
				m_activeFormIndex = position;

				if (m_formsAdapter.isAccessItem(position)) {
					Cursor cursor = (Cursor) m_formsAdapter.getItem(position);
					openFormPreviewDialog(cursor.getInt(1), cursor.getInt(3));
				}
			}
		});

		anketsListView.setOnScrollListener(new ListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int scrollY = 0;
				View c = absListView.getChildAt(0);
				if (c != null) {
					int firstVisiblePosition = absListView.getFirstVisiblePosition();
					// Estimates the offset by assuming every row is as tall as the first visible
					// one. For example, position 3, height 100 and top -20 give 20 + 300 = 320.
					// With no child present the position alone is used.
					scrollY = -c.getTop() + firstVisiblePosition * c.getHeight();
				} else {
					scrollY = absListView.getFirstVisiblePosition();
				}

				monitoringScroll(scrollY);

				// Loads the next page when the last row is visible. Saving totalItemCount in
				// m_totalItemCountChecked makes sure each list size asks for more only once while
				// the user keeps scrolling at the end. The request is skipped for merchandisers
				// and after an error.
				if (firstVisibleItem + visibleItemCount == totalItemCount && m_totalItemCountChecked != totalItemCount && !m_isMerchandiser) {
					if (!m_isMerchandiser && !m_isErrorHappened) {
						m_totalItemCountChecked = totalItemCount;
						Components.sharedProject().getFormManager().updateFormsInBackground(false);
					}
				}
			}
		});
	}

	/**
	 * Any "projectDidChanged" broadcast restarts the activity, so the whole screen is rebuilt for
	 * the new project.
	 */
	void handleProjectChangeEvent() {
		BroadcastReceiver projectDidChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				restartThisActivity();
			}
		};
		this.addReceiver(projectDidChanged, new IntentFilter("projectDidChanged"));
	}

	@Override
	public void refreshForms(String callChain, Boolean updatePeriod) {
		if (m_isMerchandiser) {
			AppLog.writeToLog("myLogs", "refreshForms_PFA");
			ProjectFormsActivity.this.refreshAllprojectAndSave(callChain + ", ProjectFormsActivity.refreshForms");
		} else {
			Components.sharedProject().getFormManager().updateFormsInBackground(true);
			if (updatePeriod) {
				showStatusBar();
			}
			updateForms(true);
		}

	}

	/**
	 * Does nothing while a form is waiting to be reopened. For users who are not merchandisers it
	 * loads from the server when needToRefresh says so, clearing the error flag so that paging can
	 * resume. It then redraws the list, the period label and the filter icon.
	 */
	void startRefreshForm() {
		if (Components.sharedProject().getPreferences().getInt("open_form_id") == 0) {
			if (!m_isMerchandiser && needToRefresh()) {
				m_isErrorHappened = false;
				Components.sharedProject().getFormManager().updateFormsInBackground(true);
				showStatusBar();
			}

			updateForms(true);
			loadPeriod();
			updateFilterIcon();
		}
	}

	@Override
	public void reloadProjects() {
		setLastPeriod();
		updateForms(true);
		updateLastUpdate();
	}

	@Override
	void updateFormsInBackground() {
		Components.sharedProject().getFormManager().updateFormsInBackground(true);
		showStatusBar();
	}

	/**
	 * Requires an active project. It returns true when the database has no forms for the current
	 * project and period, or when the filter manager reports that forms need loading.
	 */
	Boolean needToRefresh() {
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		return !Components.sharedProject().getDatabaseHelper().hasForms(project.getIntValue("project_id"), project.getIntValue("current_period_id")) ||
				Components.sharedProject().getFilterManager().isFormsNeedLoad();
	}

	/**
	 * m_isUpdatingForms stops a second save from starting while one is in progress, and both
	 * callbacks release it. On success the unsent badge is refreshed, and the list is redrawn only
	 * when the background manager reports active.
	 */
	void saveFormsInBackground() {
		if (m_isUpdatingForms) return;
		m_isUpdatingForms = true;

		Project project = Components.sharedProject().getUserManager().getActiveProject();
		if (project != null) {
			AppLog.writeToLog("saveFormsInBackground_TAG", "saveFormsInBackground");
			Components.sharedProject().getSaverManager().saveFormsInBackground(project.getIntValue("project_id"), project.getIntValue("current_period_id"), new CommandSender.Result() {
				@Override
				public void OnResult(Object object) {
					OApplication.isSyncProcess(false);
					refreshUnsentFormBadge();
					if (Components.sharedProject().getBackgroundManager().getActive()) {
						updateForms(true);
					}
					m_isUpdatingForms = false;
				}

				@Override
				public void OnError(Exception e) {
					OApplication.isSyncProcess(false);
					m_isUpdatingForms = false;
				}
			});
		}
	}

	/**
	 * With forceScrollToTop false, the first visible position is captured before the adapter
	 * changes and restored after, so background updates do not move the list. For users who are
	 * not merchandisers, a silent period update is posted one second later when PreferencesData
	 * allows it.
	 */
	void updateForms(Boolean forceScrollToTop) {

		ListView listView = findViewById(R.id.anketsListView);
		int firstVisibleItem = !forceScrollToTop ? listView.getFirstVisiblePosition() : 0;

		updateFormsAdapter();

		if (!forceScrollToTop) {
			listView.setSelection(firstVisibleItem);
		}

		if (Components.sharedProject().getUserManager().getActiveProject() != null)
			updateErrorCaption();

		if (m_currentMode == 1) {
			updateMap();
		}

		if (!m_isMerchandiser && PreferencesData.canProjectPeriodUpdate()) {
			new Handler().postDelayed(() -> updatePeriods(false), 1000);
		}
	}

	/**
	 * For users who are not merchandisers, cached forms are cleared first, and a failure there is
	 * only logged. Then the filter manager marks forms as loaded and startRefreshForm decides
	 * whether to load.
	 */
	void updateOnStart() {
		if (!m_isMerchandiser) {
			try {
				Components.sharedProject().getFormManager().clearForms();
			} catch (Exception e) { Log.d(TAG, e.getMessage(), e); }
		}

		if (Components.sharedProject().getUserManager().getActiveProject() != null) {
			Components.sharedProject().getFilterManager().setFormLoaded();
			startRefreshForm();
		}
	}


	/**
	 * Does nothing until an adapter with a cursor exists. The not-found text is set only when no
	 * error is recorded, so an error message stays on screen. In map mode an empty list hides the
	 * caption.
	 */
	void updateErrorCaption() {
		if (m_formsAdapter != null) {
			Cursor cursor = m_formsAdapter.getCursor();
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					errorTextView.setVisibility(View.INVISIBLE);
				} else {
					if (!m_isErrorHappened) {
						errorTextView.setText(getString(R.string.forms_not_found));
					}
					if (m_currentMode == 1) {
						errorTextView.setVisibility(View.GONE);
					} else {
						errorTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * The base coordinates from the intent, 0 when absent, are passed to the cursor query together
	 * with the search filter.
	 */
	void updateFormsAdapter() {
		Log.d("myLogs", "ОБНОВИМ_СПИСОК_АНКЕТ_");

		ListView listView = findViewById(R.id.anketsListView);
		double latitude = 0;
		double longitude = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			latitude = extras.getDouble("base_latitude");
			longitude = extras.getDouble("base_longitude");
		}

		if (Components.sharedProject().getUserManager().getActiveProject() != null) {
			Project currentProject = Components.sharedProject().getUserManager().getActiveProject();
			int projectId = currentProject.getIntValue("project_id");
			int periodId = currentProject.getIntValue("current_period_id");
			ProjectFormFilter formFilter = Components.sharedProject().getDatabaseHelper().findFormFilterByProject(projectId, periodId);
			Cursor cursor;
			// Для роли 6 при наличии фильтра анкет берём курсор по полям фильтра.
			if (currentProject.getIntValue("roleId") == 6 && formFilter != null) {
				// This branch ignores both the search text and the base coordinates.
				cursor = FormsCursorGenerator.formsCursorWithFilterField(currentProject);
			} else {
				cursor = FormsCursorGenerator.formsCursor(currentProject, m_filter, false, latitude, longitude);
			}

			// The adapter is created once. Later calls change the cursor, which closes the previous one.
			if (m_formsAdapter == null) {
				FormsAdapter formsAdapter = new FormsAdapter(this, cursor);
				listView.setAdapter(formsAdapter);
				formsAdapter.setIsMerchandiser(m_isMerchandiser);

				// The delegate lets the adapter switch the activity into selection mode and open
				// the people assignment dialog for the chosen form ids.
				formsAdapter.setDelegate(new FormsAdapter.FormsAdapterDelegate() {
					@Override
					public void setupSelectedFormsMode() {
						ProjectFormsActivity.this.setupSelectedFormsMode();
					}

					@Override
					public void openPeopleAssignDialog(Vector<Integer> formIds) {
						ProjectFormsActivity.this.openPeopleAssignDialog("ProjectFormsActivity.updateFormsAdapter formsAdapter.setDelegate", formIds);
					}
				});

				m_formsAdapter = formsAdapter;
			} else {
				m_formsAdapter.changeCursor(cursor);
				m_formsAdapter.notifyDataSetChanged();
			}

			// The spinner is hidden here only for a non-empty result. An empty list keeps it until
			// hideStatusBar is called, for example by the didFormUpdated receiver.
			if (cursor != null && cursor.getCount() > 0) {
				hideStatusBar();
			}
		}
	}

	/**
	 * Clears m_open_first_form first, so this runs once. The preview opens only when the adapter
	 * has at least one row and row 0 is accessible.
	 */
	void openFirstForm() {
		Log.d("myLogs", "openFirstForm");
		m_open_first_form = false;
		m_activeFormIndex = 0;
		if (m_formsAdapter != null && m_formsAdapter.getCount() > 0 && m_formsAdapter.isAccessItem(0)) {
			Cursor cursor = ((Cursor) m_formsAdapter.getItem(0));
			openFormPreviewDialog(cursor.getInt(1), cursor.getInt(3));
		}
	}

	/**
	 * Calls the project manager with the active project and no null check. It then refreshes the
	 * period label and the filter icon.
	 */
	void setLastPeriod() {
		Project project = Components.sharedProject().getUserManager().getActiveProject();
		//Сохраняем последний период в пр-ты
		Components.sharedProject().getProjectManager().setLastPeriod(project);
		loadPeriod();
		updateFilterIcon();
	}

	/**
	 * Passes the estimated scroll offset from onScroll to m_autoHideComponent, which hides or
	 * shows the views registered in onCreate.
	 */
	void monitoringScroll(int verScroll) {
		m_autoHideComponent.scroll(verScroll);
	}
}
