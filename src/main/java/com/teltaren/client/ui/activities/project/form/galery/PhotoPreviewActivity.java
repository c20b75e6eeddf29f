/*
 * Shows the photos attached to a form field, or one photo given by URL, in a swipeable pager whose
 * current page decides which file the inherited delete action works on. onCreate reads the intent
 * extras, builds the page list through loadPhotos2 and registers an "updateFiles" receiver that
 * rebuilds the list. In URL mode the delete button is hidden and setupControls is skipped. onStart
 * sets the title either from the URL or from the Title of the current file's ProjectFormFile row.
 */
package com.teltaren.client.ui.activities.project.form.galery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.PhotoInfo;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.ui.activities.project.form.PhotosPagerAdapter;
import com.teltaren.client.ui.activities.project.form.galery.base.FileBaseActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class PhotoPreviewActivity extends FileBaseActivity {

	private static final String TAG = PhotoPreviewActivity.class.getSimpleName();
	/**
	 * Holds the receiver that setupNotification registers through addReceiver.
	 */
	BroadcastReceiver m_mUpdateNotification = null;
	private ViewPager viewPager;
	/**
	 * Stays the same list instance for the life of the activity: loadPhotos2 clears and refills
	 * it, and each new PhotosPagerAdapter is built on it.
	 */
	private final ArrayList<PhotoInfo> pictureList = new ArrayList<>();
	/**
	 * A fieldId of 0 (the default when the extra is absent) makes loadPhotos2 query a single file
	 * by id instead of all files of the field.
	 */
	public int formId = 0;
	public int fieldId = 0;

	/**
	 * A non-empty value switches the screen to single-remote-photo mode, with no database query
	 * and no delete button.
	 */
	String finalUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_preview);

		viewPager = findViewById(R.id.viewPager);
		// Keeps m_file_id in step with the visible page, so the inherited delete action and later
		// reloads act on the photo being shown.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				m_file_id = pictureList.get(position).getId();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Reads the form id from the key "formId" into formId. The inherited m_form_id used by the
		// timer is read separately in onStart from the key "form_id".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_file_id = extras.getInt("file_id");
			m_editing = extras.getBoolean("editing", true);
			field_precision = extras.getInt("field_precision");
			formId = extras.getInt("formId", 0);
			fieldId = extras.getInt("fieldId", 0);
			finalUrl = extras.getString("url");
		}

		// Assumes an active project is set; its id scopes every query below.
		int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

		// The list is loaded before the receiver is registered, so the first load always comes
		// from here and not from a broadcast.
		loadPhotos2(projectId, formId, fieldId, m_file_id);
		setupNotification();

		// setupControls is the only place the delete click listener is attached, so in URL mode
		// the button is both hidden and inactive.
		if (finalUrl != null && !finalUrl.isEmpty()) {
			ImageButton deleteButton = findViewById(R.id.deleteFileImageButton);
			deleteButton.setVisibility(View.GONE);
		} else {
			setupControls();
		}

		ImageButton backButton = findViewById(R.id.backButton);

		// The layout may lack a back button, hence the null check. Pressing back saves the form
		// timer before the activity closes.
		if (backButton != null) {
			backButton.setOnClickListener(v -> {
				continueTimerForm();
				finish();
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("url");
			// Sets the form id that continueTimerForm uses to find the form whose timer it
			// updates.
			m_form_id = extras.getInt("form_id");
			if (url != null) {
				((TextView) findViewById(R.id.titleTextView)).setText(url);
			} else {
				final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
				// Matches by file id and project and uses only the first row found. With no row,
				// the title is left as it is in the layout.
				final Vector<DBBase> projectFormFiles = Components.sharedProject().getDatabase().find("ProjectFormFile", String.format(Locale.US, "FileId=%d and project_id=%d", m_file_id, activeProject.getIntValue("project_id")), null);
				if (!projectFormFiles.isEmpty()) {
					final ProjectFormFile fileRecord = (ProjectFormFile) projectFormFiles.get(0);
					((TextView) findViewById(R.id.titleTextView)).setText(fileRecord.getStringValue("Title"));
				}
			}
		}
	}

	/**
	 * Fills pictureList from the URL, or from ProjectFormFile rows, then shows it newest-first and
	 * opens on fileId. The list is cleared first, so each "updateFiles" broadcast rebuilds it from
	 * the current rows.
	 */
	void loadPhotos2(final int project_id, final int formId, final int fieldId, final int fileId) {
		Log.d("myLogs", "loadPhotos2_" + fieldId);
		pictureList.clear();
		StringBuilder query = new StringBuilder();

		if (finalUrl != null && !finalUrl.isEmpty()) {
			String file;
			try {
				file = URLDecoder.decode(finalUrl, "UTF-8");

				if (!file.startsWith("http")) {
					file = String.format("https://%s", file);
				}
				Uri uri = Uri.parse(file);
				pictureList.add(new PhotoInfo(uri, 0));

			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			// The field query left-joins the full-size LocalFile path as column 3. The single-file
			// query has no join and repeats Thumbnail in column 3, so both cursors have the same
			// four columns.
			if (fieldId > 0) {
				query.append(
						String.format(
								Locale.US,
								"select pff.FileId, pff.File, pff.Thumbnail, lf.path\n" +
										"from ProjectFormFile pff\n" +
										"left join LocalFile lf on lf.file_id=pff.FileId and lf.is_thumbnail=0\n" +
										"where pff.project_id=%d and pff.FormId=%d and pff.FieldId=%d and pff.removed=0",
								project_id, formId, fieldId
						)
				);
			} else {
				query.append(
						String.format(
								Locale.US,
								"select pff.FileId, pff.File, pff.Thumbnail, pff.Thumbnail\n" +
										"from ProjectFormFile pff\n" +
										"where pff.project_id=%d and pff.fileId=%d and pff.removed=0",
								project_id, fileId
						)
				);
			}

			Cursor c1 = Components.sharedProject().getDatabase().getCursor(query.toString());
			if (c1 != null) {
				if (c1.moveToFirst()) {
					do {
						int id = c1.getInt(0);

						// Rows with a positive file id prefer the Thumbnail column as a local file
						// path and fall back to the decoded File value as an https URL. A row with
						// neither adds no page.
						if (id > 0) {
							String thumb = c1.getString(2);

							if (thumb != null) {
								Uri uri = Uri.fromFile(new File(thumb));
								pictureList.add(new PhotoInfo(uri, id));

							} else {
								String file = c1.getString(1);
								if (file != null) {
									try {
										String url = URLDecoder.decode(file, "UTF-8");

										if (!url.startsWith("http")) {
											url = String.format("https://%s", url);
										}

										Uri uri = Uri.parse(url);
										pictureList.add(new PhotoInfo(uri, id));

									} catch (UnsupportedEncodingException e) {
										Log.e(TAG, e.getMessage(), e);
									}
								}
							}

						} else {
							// Rows whose file id is 0 or less are shown only from the joined local
							// path in column 3.
							String file = c1.getString(3);
							if (file != null) {
								Uri uri = Uri.fromFile(new File(file));
								pictureList.add(new PhotoInfo(uri, id));
							}
						}
					} while (c1.moveToNext());
				}

				c1.close();
			}
		}

		// With nothing to show, the current adapter (if any) is only notified and no page is
		// selected.
		if (pictureList == null || pictureList.isEmpty()) {
			if (viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();
			return;
		}

		// Reverses the cursor order, so the last row returned becomes the first page. For example,
		// ids [5, 7, 9] become [9, 7, 5].
		Collections.reverse(pictureList);
		PhotosPagerAdapter adapter = new PhotosPagerAdapter(PhotoPreviewActivity.this, pictureList, false);
		viewPager.setAdapter(adapter);

		int index = 0;

		// Looks for m_file_id as it is now, which at both call sites equals the fileId argument.
		// In [9, 7, 5] with m_file_id 7 the index is 1.
		for (PhotoInfo photoInfo : pictureList) {
			if (photoInfo.getId() == m_file_id) {
				break;
			} else {
				index++;
			}
		}

		// Opens on the matching photo of the reversed list. With no match, index equals size,
		// which the pager clamps to the last page.
		viewPager.setCurrentItem(index);
	}

	/**
	 * Each "updateFiles" broadcast reloads the list for the same form and field, reopening on the
	 * photo last selected in the pager.
	 */
	void setupNotification() {
		m_mUpdateNotification = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
				loadPhotos2(projectId, formId, fieldId, m_file_id);
			}
		};
		addReceiver(m_mUpdateNotification, new IntentFilter("updateFiles"));
	}
}
