/*
 * Keeps one app-wide registry of manager objects: sharedProject lazily creates the instance, init
 * eagerly builds a fresh set of managers, and each getter creates its manager on first use if it
 * is still null. The database and server managers get extra handling: the database manager is
 * built only under a lock in getDatabase or in start, and server connectors are set up either when
 * getServerManager creates the manager or in start. start runs init if it has not run yet,
 * prepares the server connectors, records the package version code and finally asks the work
 * manager to resume. clearManagersError resets the error state of the listed managers that already
 * exist.
 */
package com.teltaren.client.main;

import android.content.pm.PackageManager;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.project.CommentsManager;
import com.teltaren.client.main.project.FileManager;
import com.teltaren.client.main.project.FilterManager;
import com.teltaren.client.main.project.FormManager;
import com.teltaren.client.main.project.MaterialsManager;
import com.teltaren.client.main.project.MediaManager;
import com.teltaren.client.main.project.PermissionManager;
import com.teltaren.client.main.project.PhotoManager;
import com.teltaren.client.main.project.ProjectManager;
import com.teltaren.client.main.project.ReportManager;
import com.teltaren.client.main.project.SaverManager;
import com.teltaren.client.main.project.TaskManager;
import com.teltaren.client.main.project.TestManager;
import com.teltaren.client.main.project.TransactionManager;
import com.teltaren.client.main.server.ServerManager;

public class Components {

    private static final String TAG = "Components";
    /**
     * Shared instance returned by sharedProject; it stays null until the first sharedProject call.
     */
    public static Components m_components;
    /**
     * Unlike most fields, init creates this only when it is null, so an existing server manager
     * and its connectors survive a repeated init.
     */
    private ServerManager m_serverManager = null;
    /**
     * init never creates this; it is built only in getDatabase or start.
     */
    private DatabaseManager m_dbManager = null;
    private Preferences m_preferences = null;
    private UserManager m_userManager = null;
    private ProjectManager m_projectManager = null;
    private ReportManager m_reportManager = null;
    private FilterManager m_filterManager = null;
    private PermissionManager m_permissionManager = null;

    private DatabaseHelper m_databaseHelper = null;
    private HostManager m_hostHelper = null;
    private SaverManager m_saverManager = null;
    private FileManager m_fileManager = null;
    private MediaManager m_mediaManager = null;
    private AnaliticManager m_analiticManager = null;
    private WorkManager m_workManager = null;
    private FormManager m_formManager = null;
    private TransactionManager m_transactionManager = null;
    private TaskManager m_taskManager = null;
    private BackgroundManager m_backgroundManager = null;
    private WakeLockManager m_wakelockManager = null;
    private QueryManager m_queryManager = null;
    private MaterialsManager m_materialsManager = null;
    private TestManager m_testsManager = null;
    private AudioRecordManager m_audioRecordManager = null;
    private CommentsManager m_commentsManager = null;
    private PhotoManager mPhotoManager = null;

    /**
     * Set by init; start checks it so that repeated start calls do not rebuild every manager.
     */
    private Boolean m_loaded = false;
    /**
     * Zero means no version is known yet; getVersion replaces zero with a fallback before
     * returning.
     */
    int m_version = 0;

    public Components() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Components sharedProject() {
        if (m_components == null) {
            m_components = new Components();
        }
        return m_components;
    }

    /**
     * Starts a new plain thread for each call and returns at once without waiting for the runnable
     * to finish.
     */
    public static void startThread(Runnable aRunnable) {
        new Thread(aRunnable).start();
    }

    /**
     * Replaces every manager except the server and database managers with a new instance, even one
     * a getter already created; callers still holding the old references keep the old objects and
     * their state.
     */
    public void init() {
        // init does not call initConnectors on a server manager it creates; start does that
        // afterwards.
        if (m_serverManager == null) {
            m_serverManager = new ServerManager();
        }
        m_preferences = new Preferences();
        m_userManager = new UserManager();
        m_projectManager = new ProjectManager();
        m_reportManager = new ReportManager();
        m_filterManager = new FilterManager();
        m_permissionManager = new PermissionManager();
        m_databaseHelper = new DatabaseHelper();
        m_hostHelper = new HostManager();
        m_saverManager = new SaverManager();
        m_fileManager = new FileManager();
        m_mediaManager = new MediaManager();
        m_analiticManager = new AnaliticManager();
        m_workManager = new WorkManager();
        m_formManager = new FormManager();
        m_transactionManager = new TransactionManager();
        m_taskManager = new TaskManager();
        m_backgroundManager = new BackgroundManager();
        m_wakelockManager = new WakeLockManager();
        m_queryManager = new QueryManager();
        m_materialsManager = new MaterialsManager();
        m_testsManager = new TestManager();
        m_audioRecordManager = new AudioRecordManager();
        m_commentsManager = new CommentsManager();
        mPhotoManager = new PhotoManager();

        // Marks loading as done so start skips init from then on.
        m_loaded = true;
    }

    /**
     * Synchronized on this instance, so concurrent callers build at most one DatabaseManager. If
     * the constructor throws, the error is logged and null is returned, and the next call tries
     * again.
     */
    public synchronized DatabaseManager getDatabase() {
        if (m_dbManager == null) {
            try {
                m_dbManager = new DatabaseManager();
            } catch (Exception e) {
                AppLog.writeErrorToLog(e);
            }
        }
        return m_dbManager;
    }

    /**
     * Like the other getters below, this builds its manager on first use when init has not run, so
     * callers never get null back.
     */
    public CommentsManager getCommentsManager() {
        if (m_commentsManager == null) {
            m_commentsManager = new CommentsManager();
        }
        return m_commentsManager;
    }

    public PhotoManager getPhotoManager() {
        if (mPhotoManager == null) {
            mPhotoManager = new PhotoManager();
        }
        return mPhotoManager;
    }

    /**
     * initConnectors runs only when the manager is created here; a manager that init created gets
     * its connectors in start instead.
     */
    public ServerManager getServerManager() {
        if (m_serverManager == null) {
            m_serverManager = new ServerManager();
            m_serverManager.initConnectors();
        }
        return m_serverManager;
    }

    public AudioRecordManager getAudioRecordManager() {
        if (m_audioRecordManager == null) {
            m_audioRecordManager = new AudioRecordManager();
        }
        return m_audioRecordManager;
    }

    public TestManager getTestManager() {
        if (m_testsManager == null) {
            m_testsManager = new TestManager();
        }
        return m_testsManager;
    }

    public TransactionManager getTransactionManager() {
        if (m_transactionManager == null) {
            m_transactionManager = new TransactionManager();
        }
        return m_transactionManager;
    }

    public WakeLockManager getWakelockManager() {
        if (m_wakelockManager == null) {
            m_wakelockManager = new WakeLockManager();
        }
        return m_wakelockManager;
    }

    public TaskManager getTaskManager() {
        if (m_taskManager == null) {
            m_taskManager = new TaskManager();
        }
        return m_taskManager;
    }

    public BackgroundManager getBackgroundManager() {
        if (m_backgroundManager == null) {
            m_backgroundManager = new BackgroundManager();
        }
        return m_backgroundManager;
    }

    public QueryManager getQueryManager() {
        if (m_queryManager == null) {
            m_queryManager = new QueryManager();
        }
        return m_queryManager;
    }

    public WorkManager getWorkManager() {
        if (m_workManager == null)
            m_workManager = new WorkManager();
        return m_workManager;
    }

    public MediaManager getMediaManager() {
        if (m_mediaManager == null)
            m_mediaManager = new MediaManager();

        return m_mediaManager;
    }

    public MaterialsManager getMaterialsManager() {
        if (m_materialsManager == null)
            m_materialsManager = new MaterialsManager();

        return m_materialsManager;
    }

    public DatabaseHelper getDatabaseHelper() {
        if (m_databaseHelper == null)
            m_databaseHelper = new DatabaseHelper();
        return m_databaseHelper;
    }

    public HostManager getHostManager() {
        if (m_hostHelper == null)
            m_hostHelper = new HostManager();
        return m_hostHelper;
    }

    public FileManager getFileManager() {
        if (m_fileManager == null)
            m_fileManager = new FileManager();
        return m_fileManager;
    }

    public AnaliticManager getAnalyticManager() {
        if (m_analiticManager == null)
            m_analiticManager = new AnaliticManager();
        return m_analiticManager;
    }

    public FilterManager getFilterManager() {
        if (m_filterManager == null)
            m_filterManager = new FilterManager();
        return m_filterManager;
    }

    public PermissionManager getPermissionManager() {
        if (m_permissionManager == null)
            m_permissionManager = new PermissionManager();
        return m_permissionManager;
    }

    public ProjectManager getProjectManager() {
        if (m_projectManager == null)
            m_projectManager = new ProjectManager();
        return m_projectManager;
    }

    public Preferences getPreferences() {
        if (m_preferences == null) {
            m_preferences = new Preferences();
        }
        return m_preferences;
    }

    public ReportManager getReportManager() {
        if (m_reportManager == null)
            m_reportManager = new ReportManager();
        return m_reportManager;
    }

    public UserManager getUserManager() {
        if (m_userManager == null)
            m_userManager = new UserManager();

        return m_userManager;
    }

    public SaverManager getSaverManager() {
        if (m_saverManager == null)
            m_saverManager = new SaverManager();

        return m_saverManager;
    }

    public FormManager getFormManager() {
        if (m_formManager == null)
            m_formManager = new FormManager();

        return m_formManager;
    }

    /**
     * Each manager is null-checked, so this can run before init without failing. User,
     * preferences, permission, file, media and other managers not named here are left untouched.
     */
    public void clearManagersError() {
        if (m_serverManager != null)
            m_serverManager.clearException();
        if (m_projectManager != null)
            m_projectManager.clearException();
        if (m_reportManager != null)
            m_reportManager.clearException();
        if (m_filterManager != null)
            m_filterManager.clearException();
        if (m_saverManager != null)
            m_saverManager.clearException();
        if (m_analiticManager != null)
            m_analiticManager.clearException();
        if (m_workManager != null)
            m_workManager.clearException();
        if (m_formManager != null)
            m_formManager.clearException();
        if (m_taskManager != null)
            m_taskManager.clearException();
        if (m_queryManager != null)
            m_queryManager.clearException();
        if (m_materialsManager != null)
            m_materialsManager.clearException();
        if (m_testsManager != null)
            m_testsManager.clearException();
        if (m_commentsManager != null)
            m_commentsManager.clearException();
        if (mPhotoManager != null)
            mPhotoManager.clearException();
    }

	/**
	 * Order matters: init builds the managers first, then the server connectors are set up, the
	 * version is recorded, and the work manager resume comes last.
	 */
	public void start() throws Exception {
		// Skipped once m_loaded is true, so managers that were already built are not replaced.
		if (!m_loaded)
			init();
		if (m_dbManager != null) {
			m_dbManager = new DatabaseManager();
		}

		// When a server manager already exists, its connectors are set up again on every start
		// call.
		if (m_serverManager != null) {
			m_serverManager.initConnectors();
		} else {
			m_serverManager = new ServerManager();
			if (m_saverManager != null) {
				m_serverManager.initConnectors();
			}
		}

		// Reads the version code of this app's own package. If the lookup fails with
		// NameNotFoundException, the error is logged and m_version keeps its previous value.
		try {			
			setVersion(OApplication.getAppContext().getPackageManager()
					.getPackageInfo(
							OApplication.getAppContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// Goes through the shared instance rather than this object, so it resumes the singleton's
		// work manager, creating it if needed.
		Components.sharedProject().getWorkManager().tryResume();
	}

	/**
	 * Reads the package version code again on every call and overwrites any value given to
	 * setVersion. Any exception is logged and leaves m_version unchanged.
	 */
	public int getVersion() {
		try {
			m_version = OApplication.getAppContext()
					.getPackageManager()
					.getPackageInfo(
							OApplication.getAppContext().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Example: if the lookup throws on the first call, m_version is still 0 and 259 is
		// returned. If setVersion(300) ran earlier and the lookup then throws, 300 is returned. If
		// the lookup returns 0, the result is 259.
		if (m_version == 0) {
			m_version = 259;
		}

		return m_version;
	}

    /**
     * The stored value lasts only until the next getVersion call whose lookup succeeds.
     */
    public void setVersion(int aVersion) {
        m_version = aVersion;
    }    
}
