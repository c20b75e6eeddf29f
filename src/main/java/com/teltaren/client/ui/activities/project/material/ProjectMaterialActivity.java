/*
 * Shows the files attached to one learning material of the active project and lets the user open
 * or download each one. The material id comes from the launching intent's "material_id" extra, or
 * 0 if it is absent, and the rows come from a database cursor bound through FilesAdapter. Tapping
 * a file that is on the device opens it through a FileProvider URI, and any other file is queued
 * with the system DownloadManager. When a download finishes, the onComplete receiver writes the
 * saved path into ProjectMaterialFile and reloads the cursor. A separate button opens the full
 * material page in a browser.
 */
package com.teltaren.client.ui.activities.project.material;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.project.cursors.MaterialCursorGenerator;
import com.teltaren.client.ui.activities.base.BaseActivity;

import java.io.File;

public class ProjectMaterialActivity extends BaseActivity {
	private final static String TAG = ProjectMaterialActivity.class.getSimpleName();

	FilesAdapter m_filesAdapter = null;
	DownloadManager downloadManager;
	/**
	 * These hold a download that is waiting on the storage permission prompt, so
	 * onRequestPermissionsResult can start it once access is granted.
	 */
	String currentUrl = "";
	String currentFilename = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_material_new);
		loadControls();
		loadFiles();

		// The completion broadcast comes from the system download service, outside this app, so on
		// API 33 and above the receiver is registered with the exported flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
		} else {
			registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

	}

	void loadControls() {
		findViewById(R.id.full_material_button).setOnClickListener(v -> openMaterials());
	}

	void openMaterials() {
		Log.d("myLogs", "openMaterials");
		int materialId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			materialId = extras.getInt("material_id");
		}
		Server s = Components.sharedProject().getUserManager().getActiveServer();
		String pid = String.valueOf(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"));
		String token = Components.sharedProject().getUserManager().token();
		// The address is built from the active server's host, the project id, the material id (0
		// without the extra) and the user's token, then handed to whatever app handles
		// ACTION_VIEW.
		String url = String.format("https://%s/Learning/Material.aspx?p=%s&id=%s&token=%s",s.getStringValue("url"),pid,materialId,token);
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
		startActivity( browse );
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		// Any request code resumes the saved download, provided the first permission was granted
		// and both saved values are non-empty.
		if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED && !currentFilename.isEmpty() && !currentUrl.isEmpty()){
			downloadFromUrlNew(currentUrl,currentFilename);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(onComplete);
		super.onDestroy();
	}

	/**
	 * The MIME type is looked up from the URL's extension, and the result is null when MimeTypeMap
	 * knows no type for it.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public class FilesAdapter extends CursorAdapter {

		class Saver {
			public TextView nameTextView;
		}

		public FilesAdapter(Context context, Cursor c, int flags) {
			// The flags argument is ignored. Passing 0 means the adapter neither requeries nor
			// observes the cursor, so updateData swaps in a fresh cursor instead.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.table_row_material_file, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.d("myLogs","PMatA_bindView");
			// The row's TextView is cached in the view tag, so reused rows skip findViewById.
			Saver s = (Saver)view.getTag();
			if (s == null) {
				s = new Saver();
				s.nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				view.setTag(s);
			}
			// In this cursor, column 1 holds the display name, column 2 the download URL and
			// column 3 the local path.
			s.nameTextView.setText(cursor.getString(1));
			String localFileName = cursor.getString(3);
			// Black marks a file already on the device, and gray one that still has to be
			// downloaded.
			if (localFileName!=null && new File(localFileName).exists()) {
				s.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
			} else {
				s.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGray));
			}
		}
	}

	void loadFiles() {
		int materialId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			materialId = extras.getInt("material_id");
		}
		ListView filesListView = findViewById(R.id.filesListView);
		Cursor cursor = MaterialCursorGenerator.filesForMaterial(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"),materialId);
		FilesAdapter adapter = new FilesAdapter(this, cursor, 0);
		filesListView.setAdapter(adapter);
		m_filesAdapter = adapter;

		filesListView.setOnItemClickListener((adapterView, view, i, l) -> {
			Log.d("myLogs","ListView_Item_CLICK!");
			Cursor c = (Cursor) m_filesAdapter.getItem(i);
			String localFileName = c.getString(3);
			// A row counts as downloaded only if its stored path is set and the file still exists
			// on disk, so a deleted file is downloaded again.
			if (localFileName != null && new File(localFileName).exists()) {
// Get URI and MIME type of file
				File sharableFile = new File(localFileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
// Create URI
				Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider", sharableFile);
				intent.setDataAndType(uri, getMimeType(localFileName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooser = Intent.createChooser(intent, "Открыть файл");
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
					showAlert(getString(R.string.error), e.getLocalizedMessage());
				}
			} else {
				String fileUrl = c.getString(2);
				// The file name is the text after the last slash, so a URL ending in
				// /docs/plan.pdf gives plan.pdf; if there is no slash after the first character,
				// the name stays null.
				int pos = fileUrl.lastIndexOf('/');
				String fileName = null;
				if (pos > 0) {
					fileName = fileUrl.substring(pos + 1);
				}
				// Below API 33, writing to the public Downloads folder needs
				// WRITE_EXTERNAL_STORAGE. When it is denied, the URL and name are saved and the
				// download waits for the permission result.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						currentUrl = fileUrl;
						currentFilename = fileName;
						requestPermissionsAlert(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
					}
					else {
						downloadFromUrlNew(fileUrl, fileName);
					}
				} else {
					downloadFromUrlNew(fileUrl, fileName);
				}
			}
		});

		if (cursor.getCount() > 0) {
			findViewById(R.id.errorTextView).setVisibility(View.INVISIBLE);
		} else {
			TextView textView = findViewById(R.id.errorTextView);
			textView.setText("Файлы не найдены");
			textView.setVisibility(View.VISIBLE);
		}
	}

	void downloadFromUrlNew(String fileUrl, String fileName) {
		Log.d("myLogs", "fileName_"+fileName);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
		// The URL is stored as the description and the file name as the title, because onComplete
		// reads both back to find the database row and to build the saved path.
		request.setDescription(fileUrl);
		request.setTitle(fileName);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// This is assigned here so onComplete can query it; until a download is started from this
		// activity, completion broadcasts are ignored.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}

	BroadcastReceiver onComplete = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			Log.d("myLogs", "DownloadManager_onReceive");
			Bundle extras = intent.getExtras();
			if (extras != null) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
				Cursor c = null;
				if (downloadManager!=null) {
					c = downloadManager.query(query);
				}

				if (c != null) {
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// Only successful downloads update the table, so a failed one leaves its
						// row gray.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
							String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
							Log.d("myLogs", description +"___"+ title);
							// This path mirrors the destination set in downloadFromUrlNew: the
							// public Downloads directory, then "/", then the title, e.g. plan.pdf.
							String f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+title;
							Log.d("myLogs", "extras_"+f);
							try {
								// The row is matched by FileUrl, which was stored as the request
								// description, and single quotes in both values are doubled first.
								// A failed update is only logged, and the list is reloaded anyway.
								Components.sharedProject().getDatabase().executeSQL(String.format("UPDATE ProjectMaterialFile set LocalFileName='%s'  where FileUrl='%s'", new Object[]{escapeSql(f), escapeSql(description)}));
							} catch (Exception exception) {
								Log.e(TAG, exception.getMessage(), exception);
							}
							updateData();
						}
					}
					// The query cursor is closed whether or not a row was found.
					c.close();
				}

			}
		}
	};

	void updateData() {
		Log.d("myLogs", "updateData");
		int materialId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			materialId = extras.getInt("material_id");
		}
		Cursor cursor = MaterialCursorGenerator.filesForMaterial(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"),materialId);
		// changeCursor closes the previous cursor, and the fresh query makes newly downloaded rows
		// render black.
		m_filesAdapter.changeCursor(cursor);
		m_filesAdapter.notifyDataSetChanged();
	}
}
