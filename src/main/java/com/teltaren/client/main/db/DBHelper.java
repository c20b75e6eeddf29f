/*
 * Builds and migrates the app's local SQLite database "optimum_database" through Android's
 * SQLiteOpenHelper. On a fresh install the framework calls onCreate, which asks each coredata
 * model to create its table, then adds indexes on the temporary structure tables, seeds the fixed
 * Role and ProjectTaskRole rows, and creates the fts_search full-text table. On an existing
 * install whose stored version is below DATABASE_VERSION, onUpgrade runs every `oldVersion < N`
 * block in ascending order, adding tables and columns step by step until the schema matches a
 * fresh one. The role-seeding helpers are shared by both paths, so their id lists decide which
 * rows either path produces.
 */
package com.teltaren.client.main.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.db.coredata.CatalogFile;
import com.teltaren.client.main.db.coredata.Field;
import com.teltaren.client.main.db.coredata.LocalFile;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormAllowStatusClient;
import com.teltaren.client.main.db.coredata.ProjectFormComment;
import com.teltaren.client.main.db.coredata.ProjectFormCount;
import com.teltaren.client.main.db.coredata.ProjectFormField;
import com.teltaren.client.main.db.coredata.ProjectFormFieldInfo;
import com.teltaren.client.main.db.coredata.ProjectFormFieldValue;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.db.coredata.ProjectFormListItem;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.ProjectFormStructureTemp;
import com.teltaren.client.main.db.coredata.ProjectFormTableFieldActivity;
import com.teltaren.client.main.db.coredata.ProjectFormTableFilter;
import com.teltaren.client.main.db.coredata.ProjectFormTableFilterList;
import com.teltaren.client.main.db.coredata.ProjectFormTableInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableLinkField;
import com.teltaren.client.main.db.coredata.ProjectFormTableRow;
import com.teltaren.client.main.db.coredata.ProjectFormTableRowInfo;
import com.teltaren.client.main.db.coredata.ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.ProjectFormTableValue;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.db.coredata.ProjectFormsDynamicCount;
import com.teltaren.client.main.db.coredata.ProjectHistoryTable;
import com.teltaren.client.main.db.coredata.ProjectMaterial;
import com.teltaren.client.main.db.coredata.ProjectMaterialFile;
import com.teltaren.client.main.db.coredata.ProjectPeriod;
import com.teltaren.client.main.db.coredata.ProjectReport;
import com.teltaren.client.main.db.coredata.ProjectStatistics;
import com.teltaren.client.main.db.coredata.ProjectTask;
import com.teltaren.client.main.db.coredata.ProjectTaskComment;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskPoint;
import com.teltaren.client.main.db.coredata.ProjectTaskRole;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.main.db.coredata.ProjectTest;
import com.teltaren.client.main.db.coredata.ProjectUser;
import com.teltaren.client.main.db.coredata.ProjectUserRole;
import com.teltaren.client.main.db.coredata.ProjectWidgets;
import com.teltaren.client.main.db.coredata.QueryLocation;
import com.teltaren.client.main.db.coredata.QueryTaskAnswer;
import com.teltaren.client.main.db.coredata.RecognizePanel;
import com.teltaren.client.main.db.coredata.Role;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.TaskRole;
import com.teltaren.client.main.db.coredata.TaskUser;
import com.teltaren.client.main.db.coredata.Temp_ProjectFormStructure;
import com.teltaren.client.main.db.coredata.Temp_ProjectFormTableStructure;
import com.teltaren.client.main.db.coredata.TradePoint;
import com.teltaren.client.main.db.coredata.TradePointField;
import com.teltaren.client.main.db.coredata.TradePointForm;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.db.coredata.WorkDay;
import com.teltaren.client.main.db.coredata.WorkDayPause;

import java.io.File;
import java.util.Locale;

/**
 * Callers construct this helper and then let SQLiteOpenHelper open the file lazily; onCreate or
 * onUpgrade runs at that first open, inside a framework transaction that is rolled back if either
 * throws, so a failed migration leaves the stored version unchanged.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Absolute path of the database file, written by every constructor call; being static, it
	 * holds whatever the most recent instance resolved.
	 */
	private static String DB_PATH = "";
	/**
	 * The schema version the framework compares with the version stored in the file; raising it
	 * makes the next open call onUpgrade with the old stored value, so each raise needs a matching
	 * `oldVersion < N` block below. With no onDowngrade override here, opening a file stored at a
	 * higher version falls back to the framework's default downgrade handling.
	 */
	private static final int DATABASE_VERSION = 60;

	/**
	 * Context handed to the constructor, kept for the lifetime of this helper.
	 */
	Context mContext;
	
	

	/**
	 * Resolves and records the database file path before any open happens; throws a checked
	 * Exception with a user-facing message if the platform returns no path, so callers must handle
	 * failure at construction time.
	 */
	public DBHelper(Context context) throws Exception {
		// Passing a null cursor factory selects the default cursor; the name and version given
		// here are what the framework uses to find the file and decide between onCreate and
		// onUpgrade.
		super(context, "optimum_database", null, DATABASE_VERSION);
		// Only locates where the file would live; it does not create or open it, so this succeeds
		// even before the database exists.
		File databasePath = context.getDatabasePath("optimum_database");
		if (databasePath == null) {
			throw new Exception("Ошибка доступа к базе данных. Переустановите приложение.");
		}
		// getAbsoluteFile first guarantees the stored path is absolute regardless of how the
		// platform expressed it.
		DBHelper.DB_PATH = databasePath.getAbsoluteFile().getPath();
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLog.writeToLog("tag", "onCreate DB");
		// Each model object is created only to issue its own CREATE statement; the order below
		// matters only where later steps here depend on a table, for example Role and
		// ProjectTaskRole must exist before createDefaultRoles inserts into them.
		Project project = new Project(); 
		project.create(db);

		Field field = new Field(); 
		field.create(db);

		Server server = new Server(); 
		server.create(db);

		User user = new User(); 
		user.create(db);

		Role role = new Role(); 
		role.create(db);

		ProjectFormCount projectFormCount = new ProjectFormCount(); 
		projectFormCount.create(db);
		
		ProjectPeriod projectPeriod = new ProjectPeriod(); 
		projectPeriod.create(db);

		ProjectReport projectReport = new ProjectReport(); 
		projectReport.create(db);
		
		ProjectWidgets projectWidgets = new ProjectWidgets();
		projectWidgets.create(db);
		
		ProjectFormField projectFormField = new ProjectFormField(); 
		projectFormField.create(db);

		ProjectFormStructure projectFormStructure = new ProjectFormStructure(); 
		projectFormStructure.create(db);

		ProjectForm projectForm = new ProjectForm(); 
		projectForm.create(db);

		ProjectFormValue projectFormValue = new ProjectFormValue(); 
		projectFormValue.create(db);

		ProjectFormFieldValue projectFormFieldValue = new ProjectFormFieldValue(); 
		projectFormFieldValue.create(db);

		ProjectFormFilter projectFormFilter = new ProjectFormFilter(); 
		projectFormFilter.create(db);

		ProjectFormListItem projectFormListItem = new ProjectFormListItem(); 
		projectFormListItem.create(db);
		
		ProjectFormAllowStatusClient projectFormAllowStatusClient = new ProjectFormAllowStatusClient();
		projectFormAllowStatusClient.create(db);

		ProjectUser projectUser = new ProjectUser(); 
		projectUser.create(db);

		ProjectFormTableStructure projectFormTableStructure = new ProjectFormTableStructure(); 
		projectFormTableStructure.create(db);

		ProjectFormTableValue projectFormTableValue = new ProjectFormTableValue(); 
		projectFormTableValue.create(db);

		ProjectFormTableLinkField projectFormTableLinkField = new ProjectFormTableLinkField(); 
		projectFormTableLinkField.create(db);

		ProjectFormTableFieldActivity projectFormTableFieldActivity = new ProjectFormTableFieldActivity(); 
		projectFormTableFieldActivity.create(db);

		ProjectFormTableFilter projectFormTableFilter = new ProjectFormTableFilter(); 
		projectFormTableFilter.create(db);

		ProjectFormTableFilterList projectFormTableFilterList = new ProjectFormTableFilterList(); 
		projectFormTableFilterList.create(db);

		ProjectFormTableRow projectFormTableRow = new ProjectFormTableRow(); 
		projectFormTableRow.create(db);

		ProjectFormFile projectFormFile = new ProjectFormFile(); 
		projectFormFile.create(db);

		LocalFile localFile = new LocalFile(); 
		localFile.create(db);
		
		ProjectUserRole projectUserRole = new ProjectUserRole(); 
		projectUserRole.create(db);

		ProjectStatistics projectStatistics = new ProjectStatistics(); 
		projectStatistics.create(db);
		
		ProjectFormsDynamicCount projectFormsDynamicCount = new ProjectFormsDynamicCount(); 
		projectFormsDynamicCount.create(db);

		WorkDay workDay = new WorkDay(); 
		workDay.create(db);
		
		ProjectFormTableInfo projectFormTableInfo = new ProjectFormTableInfo(); 
		projectFormTableInfo.create(db);
		
		ProjectFormTableRowInfo projectFormTableRowInfo = new ProjectFormTableRowInfo(); 
		projectFormTableRowInfo.create(db);
		
		QueryLocation queryLocationTest = new QueryLocation(); 
		queryLocationTest.create(db);
		
		// The task-related tables are created here in their current form, which is why a fresh
		// database never passes through the drop-and-recreate step that onUpgrade runs for
		// versions below 7.
		ProjectTask projectTask = new ProjectTask();
		projectTask.create(db);
		
		ProjectTaskPoint projectTaskPoint = new ProjectTaskPoint();
		projectTaskPoint.create(db);
		
		ProjectTaskUser projectTaskUser = new ProjectTaskUser();
		projectTaskUser.create(db);
		
		ProjectTaskComment projectTaskComment = new ProjectTaskComment();
		projectTaskComment.create(db);
		
		
		ProjectFormFieldInfo projectFormFieldInfo = new ProjectFormFieldInfo();
		projectFormFieldInfo.create(db);

		ProjectMaterial projectMaterial = new ProjectMaterial();
		projectMaterial.create(db);
		
		ProjectMaterialFile projectMaterialFile = new ProjectMaterialFile();
		projectMaterialFile.create(db);
		
		ProjectTest projectTest = new ProjectTest();
		projectTest.create(db);
		
		ProjectTaskRole projectTaskRole = new ProjectTaskRole();
		projectTaskRole.create(db);
		
		ProjectTaskLink projectTaskLink = new ProjectTaskLink();
		projectTaskLink.create(db);
		
		ProjectTaskTradePoint projectTaskTradePoint = new ProjectTaskTradePoint();
		projectTaskTradePoint.create(db);
		
		TradePoint tradePoint = new TradePoint();
		tradePoint.create(db);
		
		TaskUser taskUser = new TaskUser();
		taskUser.create(db);
		
		QueryTaskAnswer queryTaskAnswer = new QueryTaskAnswer();
		queryTaskAnswer.create(db);
		
		ProjectFormComment projectFormComment = new ProjectFormComment();
		projectFormComment.create(db);
		
		WorkDayPause workDayPause = new WorkDayPause();
		workDayPause.create(db);
		
		CatalogFile catalogFile = new CatalogFile();
		catalogFile.create(db);
		
		ProjectHistoryTable projectHistoryTable = new ProjectHistoryTable();
		projectHistoryTable.create(db);
		
		// The local variable shares its type's name; calls through it still resolve to the
		// instance because a variable name takes precedence over a type name in an expression.
		ProjectFormStructureTemp ProjectFormStructureTemp = new ProjectFormStructureTemp();
		ProjectFormStructureTemp.create(db);
		
		TaskRole taskRole = new TaskRole();
		taskRole.create(db);
		
		UserLocation userLocation = new UserLocation();
		userLocation.create(db);
		
		TradePointField tradePointField = new TradePointField();
		tradePointField.create(db);
		
		TradePointForm tradePointForm = new TradePointForm();
		tradePointForm.create(db);
		
		// Both Temp_ structure tables must exist before createIndexes runs, since those indexes
		// are declared on them.
		Temp_ProjectFormStructure temp_ProjectFormStructure = new Temp_ProjectFormStructure();
		temp_ProjectFormStructure.create(db);
		
		Temp_ProjectFormTableStructure temp_ProjectFormTableStructure = new Temp_ProjectFormTableStructure();
		temp_ProjectFormTableStructure.create(db);
		
		// RecognizePanel is the last model table; everything after this point relies on tables
		// already created above.
		RecognizePanel recognizePanel = new RecognizePanel();
		recognizePanel.create(db);
		
		
		
		// Adds the page_number, display_id and parent_id indexes on the Temp_ tables; it uses IF
		// NOT EXISTS, so running it again from onUpgrade is harmless.
		createIndexes(db);		
		
		// Seeds Role ids 1–8 and 10–17 together with the matching ProjectTaskRole rows; on a fresh
		// database none of these ids exist yet, so the inserts cannot collide.
		createDefaultRoles(db);		
		
		// Created last; the statement has no IF NOT EXISTS, so it must run exactly once per
		// database, which onCreate guarantees for new files and the `oldVersion < 60` block
		// guarantees for upgraded ones.
		createVirtualTable(db);
		
	}

	
	/**
	 * Creates the fts_search full-text table with the columns id and content; must stay identical
	 * to the statement in the version 60 upgrade block so new and upgraded databases end up with
	 * the same table.
	 */
	private void createVirtualTable(SQLiteDatabase db) {
		// fts4 is SQLite's full-text search module; as a virtual table it stores its own shadow
		// tables and is queried with MATCH rather than through ordinary indexes.
		String sql = "CREATE VIRTUAL TABLE fts_search "
				+ "USING fts4(id, content)";
		db.execSQL(sql);
		
	}


	/**
	 * Indexes only the two Temp_ structure tables; because every statement uses IF NOT EXISTS, the
	 * version 36 upgrade can call this after creating those tables without failing on a database
	 * where they were already indexed.
	 */
	private void createIndexes(SQLiteDatabase db) {
		// Index names are global within a SQLite database, so page_number, display_id and
		// parent_id must not be reused for an index on any other table.
		db.execSQL("CREATE INDEX IF NOT EXISTS page_number ON Temp_ProjectFormStructure (page_number)");
		db.execSQL("CREATE INDEX IF NOT EXISTS display_id ON Temp_ProjectFormTableStructure (display_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS parent_id ON Temp_ProjectFormTableStructure (parent_id)");
		
	}


	/**
	 * Inserts Role ids 1–8, then chains into the task-role seeding and the second role batch, so
	 * one call yields Role and ProjectTaskRole rows for ids 1–8 and 10–17; no row with id 9 is
	 * inserted by any of these helpers. A second call on the same database would insert the same
	 * ids again.
	 */
	void createDefaultRoles(SQLiteDatabase db) {
		// Create the default roles.
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				1, "Менеджер проекта"));
		// String.format with Locale.US keeps %d rendered with ASCII digits whatever the device
		// locale is, so the SQL literal stays a plain integer.
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				2, "Координатор"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				3, "Супервайзер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				4, "Старший контролер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				5, "Контролер качества"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				6, "Мерчендайзер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				7, "Клиент"));
		db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
				8, "Менеджер клиента"));
		
		// The ProjectTaskRole rows for ids 1–8 are written here so that Role and ProjectTaskRole
		// carry the same ids and names.
		createDefaultTaskRole(db);
		
		// Ids 10–17 are added in a second pair of calls; onUpgrade reuses exactly this pair in its
		// `oldVersion < 27` block, so changing either list changes both fresh and upgraded
		// databases.
		createDefaultRolesVersion2(db);
		createDefaultTaskRole2(db);
	}


	/**
	 * Adds Role ids 10 through 17; its ProjectTaskRole counterpart is createDefaultTaskRole2, and
	 * the two must list the same ids and names to keep the tables aligned.
	 */
	void createDefaultRolesVersion2(SQLiteDatabase db) {
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					10, "Региональный Менеджер"));
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					11, "Помощник Супервайзера"));
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					12, "Менеджер клиента 2"));
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					13, "Менеджер клиента 3"));
			
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					14, "Менеджер клиента 4"));
			
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					15, "Менеджер клиента 5"));
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					16, "Менеджер клиента 6"));
			db.execSQL(String.format(Locale.US, "INSERT INTO Role(id, name) VALUES(%d, '%s')",
					17, "Менеджер клиента 7"));	
			
	}
	
	/**
	 * Writes one role into both Role and ProjectTaskRole with the same id and name; the name is
	 * concatenated directly into the SQL text, so it is only called with fixed literals and must
	 * not contain a single quote.
	 */
	private void addNewRole(SQLiteDatabase db, int roleId, String roleName) {
		// A plain INSERT, so if the id already exists the outcome depends on the Role table's key
		// constraints as declared by its model.
		db.execSQL("INSERT INTO Role(id, name) VALUES(" + roleId + ", '" + roleName + "')");
		db.execSQL("INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(" + roleId + ", '" + roleName + "')");
	}


	/**
	 * Seeds ProjectTaskRole with ids 1–8 under the same names as Role; called from onCreate and
	 * from the version 3 and version 7 upgrade steps, each time on a task-role table that has just
	 * been created.
	 */
	void createDefaultTaskRole(SQLiteDatabase db) {
		// Create the default task roles.
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				1, "Менеджер проекта"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				2, "Координатор"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				3, "Супервайзер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				4, "Старший контролер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				5, "Контролер качества"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				6, "Мерчендайзер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				7, "Клиент"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				8, "Менеджер клиента"));
	}

	/**
	 * Seeds ProjectTaskRole ids 10–17 to match createDefaultRolesVersion2; used by onCreate
	 * through createDefaultRoles and by the `oldVersion < 27` upgrade step.
	 */
	void createDefaultTaskRole2(SQLiteDatabase db) {
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				10, "Региональный Менеджер"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				11,  "Помощник Супервайзера"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				12,  "Менеджер клиента 2"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				13,  "Менеджер клиента 3"));
		
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				14,  "Менеджер клиента 4"));
		
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				15,  "Менеджер клиента 5"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				16,  "Менеджер клиента 6"));
		db.execSQL(String.format(Locale.US, "INSERT INTO ProjectTaskRole(RoleId, Role) VALUES(%d, '%s')",
				17,  "Менеджер клиента 7"));	
		
		
		
	}
	// Upgrade database between versions
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block tests the stored version independently and there are no else branches, so one
		// upgrade runs every block whose threshold exceeds the old version, in file order.
		// Example: a database stored at 45 runs the blocks for < 46 through < 60, fifteen steps in
		// all. A new migration goes at the end with the threshold equal to the new
		// DATABASE_VERSION.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE ProjectFormTableRowInfo ADD COLUMN has_filled_values integer");		
			
			// From here on, new tables are created by executing each model's getCreateSQL string
			// directly, rather than through the create(db) call used in onCreate.
			ProjectFormFieldInfo projectFormFieldInfo = new ProjectFormFieldInfo();
			db.execSQL(projectFormFieldInfo.getCreateSQL());
			
			ProjectMaterial projectMaterial = new ProjectMaterial(); 
			db.execSQL(projectMaterial.getCreateSQL());
			
			ProjectMaterialFile projectMaterialFile = new ProjectMaterialFile(); 
			db.execSQL(projectMaterialFile.getCreateSQL());
			
			ProjectTest projectTest = new ProjectTest();
			db.execSQL(projectTest.getCreateSQL());
			
		}		
		
		
		// Creates the task role, link, trade point and user tables, then seeds task roles 1–8 into
		// the freshly created ProjectTaskRole.
		if (oldVersion < 3) {
			ProjectTaskRole projectTaskRole = new ProjectTaskRole();
			db.execSQL(projectTaskRole.getCreateSQL());
			
			ProjectTaskLink projectTaskLink = new ProjectTaskLink();
			db.execSQL(projectTaskLink.getCreateSQL());
			
			ProjectTaskTradePoint projectTaskTradePoint = new ProjectTaskTradePoint();
			db.execSQL(projectTaskTradePoint.getCreateSQL());
			
			TradePoint tradePoint = new TradePoint();
			db.execSQL(tradePoint.getCreateSQL());
			
			TaskUser taskUser = new TaskUser();
			db.execSQL(taskUser.getCreateSQL());
			
			// Must follow the ProjectTaskRole creation just above; ids 10–17 are added later by
			// the version 27 step.
			createDefaultTaskRole(db);
		}
		
		// Adds BaseItem_Id to ProjectForm and creates QueryTaskAnswer for databases that predate
		// it.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN BaseItem_Id integer");	
			
			QueryTaskAnswer queryTaskAnswer = new QueryTaskAnswer();
			db.execSQL(queryTaskAnswer.getCreateSQL());
			
			
		}
		// Runs only for a database stored at exactly 4; one stored at 1–3 gets QueryTaskAnswer
		// from the `oldVersion < 4` block instead and never reaches these ALTER statements.
		if (oldVersion == 4) {
			db.execSQL("ALTER TABLE QueryTaskAnswer ADD COLUMN period_id integer");
			db.execSQL("ALTER TABLE QueryTaskAnswer ADD COLUMN form_id integer");

			
		}
		
		// Records whether the version 7 rebuild of the task tables completed, so the version 9
		// step can skip adding a column that the recreated ProjectTaskLink is assumed to carry.
		Boolean recreatedTask = false;
		// Rebuilds all seven task tables from their current definitions, discarding their existing
		// rows.
		if (oldVersion < 7) {		
			// Every drop and create sits in one try; if any statement throws, the rest of this
			// block is skipped, the exception is discarded, recreatedTask stays false and the
			// upgrade continues with the next block.
			try{
				// DROP TABLE without IF EXISTS throws when a table is absent, which would end this
				// block early through the catch below.
				db.execSQL("DROP TABLE ProjectTask");
				db.execSQL("DROP TABLE ProjectTaskComment");
				db.execSQL("DROP TABLE ProjectTaskUser");
				db.execSQL("DROP TABLE ProjectTaskPoint");
				db.execSQL("DROP TABLE ProjectTaskLink");
				db.execSQL("DROP TABLE ProjectTaskTradePoint");
				db.execSQL("DROP TABLE ProjectTaskRole");
	
				
				// The dependent task tables are recreated before ProjectTask itself, which comes
				// last in this block.
				ProjectTaskComment projectTaskComment = new ProjectTaskComment();
				db.execSQL(projectTaskComment.getCreateSQL());
				
				ProjectTaskUser projectTaskUser = new ProjectTaskUser();
				db.execSQL(projectTaskUser.getCreateSQL());
				
				ProjectTaskPoint projectTaskPoint = new ProjectTaskPoint();
				db.execSQL(projectTaskPoint.getCreateSQL());
				
				ProjectTaskRole projectTaskRole = new ProjectTaskRole();
				db.execSQL(projectTaskRole.getCreateSQL());
				// ProjectTaskRole was just dropped and recreated empty, so roles 1–8 are seeded
				// again here; ids 10–17 come later from the version 27 step.
				createDefaultTaskRole(db);
				
				ProjectTaskLink projectTaskLink = new ProjectTaskLink();
				db.execSQL(projectTaskLink.getCreateSQL());
				
				ProjectTaskTradePoint projectTaskTradePoint = new ProjectTaskTradePoint();
				db.execSQL(projectTaskTradePoint.getCreateSQL());
				
				ProjectTask projectTask = new ProjectTask();
				db.execSQL(projectTask.getCreateSQL());
				
				// Reached only when every drop and create above succeeded.
				recreatedTask = true;
			}catch(Exception e){
				
			}
		}
		
		// Adds indexes to the model tables through each model's createIndexes, then adds the
		// orientation column to ProjectFormFile.
		if (oldVersion < 8){
			Project project = new Project(); 
			// Indexes for tables that were created in later versions are expected to come from
			// those later steps, for example ProjectFormAllowStatusClient's indexes in the version
			// 20 block.
			project.createIndexes(db);

			Field field = new Field(); 
			field.createIndexes(db);

			Server server = new Server(); 
			server.createIndexes(db);

			User user = new User(); 
			user.createIndexes(db);

			Role role = new Role(); 
			role.createIndexes(db);

			ProjectFormCount projectFormCount = new ProjectFormCount(); 
			projectFormCount.createIndexes(db);

			ProjectPeriod projectPeriod = new ProjectPeriod(); 
			projectPeriod.createIndexes(db);

			ProjectReport projectReport = new ProjectReport(); 
			projectReport.createIndexes(db);

			ProjectFormField projectFormField = new ProjectFormField(); 
			projectFormField.createIndexes(db);

			ProjectFormStructure projectFormStructure = new ProjectFormStructure(); 
			projectFormStructure.createIndexes(db);
			
			ProjectForm projectForm = new ProjectForm(); 
			projectForm.createIndexes(db);

			ProjectFormValue projectFormValue = new ProjectFormValue(); 
			projectFormValue.createIndexes(db);

			ProjectFormFieldValue projectFormFieldValue = new ProjectFormFieldValue(); 
			projectFormFieldValue.createIndexes(db);

			ProjectFormFilter projectFormFilter = new ProjectFormFilter(); 
			projectFormFilter.createIndexes(db);

			ProjectFormListItem projectFormListItem = new ProjectFormListItem(); 
			projectFormListItem.createIndexes(db);

			ProjectUser projectUser = new ProjectUser(); 
			projectUser.createIndexes(db);

			ProjectFormTableStructure projectFormTableStructure = new ProjectFormTableStructure(); 
			projectFormTableStructure.createIndexes(db);

			ProjectFormTableValue projectFormTableValue = new ProjectFormTableValue(); 
			projectFormTableValue.createIndexes(db);

			ProjectFormTableLinkField projectFormTableLinkField = new ProjectFormTableLinkField(); 
			projectFormTableLinkField.createIndexes(db);

			ProjectFormTableFieldActivity projectFormTableFieldActivity = new ProjectFormTableFieldActivity(); 
			projectFormTableFieldActivity.createIndexes(db);

			ProjectFormTableFilter projectFormTableFilter = new ProjectFormTableFilter(); 
			projectFormTableFilter.createIndexes(db);

			ProjectFormTableFilterList projectFormTableFilterList = new ProjectFormTableFilterList(); 
			projectFormTableFilterList.createIndexes(db);

			ProjectFormTableRow projectFormTableRow = new ProjectFormTableRow(); 
			projectFormTableRow.createIndexes(db);

			ProjectFormFile projectFormFile = new ProjectFormFile(); 
			projectFormFile.createIndexes(db);

			LocalFile localFile = new LocalFile(); 
			localFile.createIndexes(db);
			
			ProjectUserRole projectUserRole = new ProjectUserRole(); 
			projectUserRole.createIndexes(db);

			ProjectStatistics projectStatistics = new ProjectStatistics(); 
			projectStatistics.createIndexes(db);
			
			ProjectFormsDynamicCount projectFormsDynamicCount = new ProjectFormsDynamicCount(); 
			projectFormsDynamicCount.createIndexes(db);

			WorkDay workDay = new WorkDay(); 
			workDay.createIndexes(db);
			
			ProjectFormTableInfo projectFormTableInfo = new ProjectFormTableInfo(); 
			projectFormTableInfo.createIndexes(db);
			
			ProjectFormTableRowInfo projectFormTableRowInfo = new ProjectFormTableRowInfo(); 
			projectFormTableRowInfo.createIndexes(db);
			
			QueryLocation queryLocationTest = new QueryLocation(); 
			queryLocationTest.createIndexes(db);
			
			ProjectTask projectTask = new ProjectTask();
			projectTask.createIndexes(db);
			
			ProjectTaskPoint projectTaskPoint = new ProjectTaskPoint();
			projectTaskPoint.createIndexes(db);
			
			ProjectTaskUser projectTaskUser = new ProjectTaskUser();
			projectTaskUser.createIndexes(db);
			
			ProjectTaskComment projectTaskComment = new ProjectTaskComment();
			projectTaskComment.createIndexes(db);

			
			ProjectFormFieldInfo projectFormFieldInfo = new ProjectFormFieldInfo();
			projectFormFieldInfo.createIndexes(db);

			ProjectMaterial projectMaterial = new ProjectMaterial();
			projectMaterial.createIndexes(db);
			
			ProjectMaterialFile projectMaterialFile = new ProjectMaterialFile();
			projectMaterialFile.createIndexes(db);
			
			ProjectTest projectTest = new ProjectTest();
			projectTest.createIndexes(db);
			
			ProjectTaskRole projectTaskRole = new ProjectTaskRole();
			projectTaskRole.createIndexes(db);
			
			ProjectTaskLink projectTaskLink = new ProjectTaskLink();
			projectTaskLink.createIndexes(db);
			
			ProjectTaskTradePoint projectTaskTradePoint = new ProjectTaskTradePoint();
			projectTaskTradePoint.createIndexes(db);
			
			TradePoint tradePoint = new TradePoint();
			tradePoint.createIndexes(db);
			
			TaskUser taskUser = new TaskUser();
			taskUser.createIndexes(db);
			
			QueryTaskAnswer queryTaskAnswer = new QueryTaskAnswer();
			queryTaskAnswer.createIndexes(db);
			
			ProjectFormStructureTemp ProjectFormStructureTemp = new ProjectFormStructureTemp();
			ProjectFormStructureTemp.createIndexes(db);
			
			// ALTER TABLE ... ADD COLUMN in SQLite fails if the column already exists, so each
			// column here must be added in exactly one block.
			db.execSQL("ALTER TABLE ProjectFormFile ADD COLUMN orientation integer");
		}
		
		// Adds IsAnketa to ProjectTaskLink only for databases that did not go through a successful
		// version 7 rebuild.
		if (oldVersion < 9) {
			// Example: a database at 6 that rebuilt cleanly has recreatedTask true and skips this;
			// a database at 7 or 8 never entered the rebuild, keeps false, and receives the column
			// here.
			if(!recreatedTask){
				db.execSQL("ALTER TABLE ProjectTaskLink ADD COLUMN IsAnketa integer");
			}
		}
		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN upload_status integer");
		}


		// Creates ProjectFormComment and adds a url column to LocalFile.
		if (oldVersion < 11){
			ProjectFormComment projectFormComment = new ProjectFormComment();
			db.execSQL(projectFormComment.getCreateSQL());
			
			db.execSQL("ALTER TABLE LocalFile ADD COLUMN url text");
		}
		if (oldVersion < 12){
			db.execSQL("ALTER TABLE ProjectFormTableStructure ADD COLUMN FieldParam integer");
			
			db.execSQL("ALTER TABLE ProjectFormTableInfo ADD COLUMN ScannerValue text");
			db.execSQL("ALTER TABLE ProjectFormTableFieldActivity ADD COLUMN ScannerValue text");
			db.execSQL("ALTER TABLE ProjectFormTableLinkField ADD COLUMN ScannerValue text");
			
			db.execSQL("ALTER TABLE Project ADD COLUMN dataPreCompletion integer");
			db.execSQL("ALTER TABLE Project ADD COLUMN workDaySettingIsActive integer");
			db.execSQL("ALTER TABLE Project ADD COLUMN workDaySettingIsVideoControl integer");
			db.execSQL("ALTER TABLE Project ADD COLUMN workDaySettingVideoDuration integer");
			db.execSQL("ALTER TABLE Project ADD COLUMN workDaySettingVideoMessage text");
			
			db.execSQL("ALTER TABLE Project ADD COLUMN GID text");

		}
		
		// From this step on, new tables are created through the model's create(db), the same call
		// onCreate uses.
		if (oldVersion < 13){
			WorkDayPause workDayPause = new WorkDayPause();
			workDayPause.create(db);
		}
		if (oldVersion < 14){	
			db.execSQL("ALTER TABLE Server ADD COLUMN server_id integer");
		}
		if (oldVersion < 15){	
			db.execSQL("ALTER TABLE Project ADD COLUMN fillAnketsOutWorkDay integer");
		}
		if (oldVersion < 16){
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN LinksFieldNameLower text");
			db.execSQL("ALTER TABLE ProjectFormValue ADD COLUMN FieldLower text");
			db.execSQL("ALTER TABLE ProjectFormValue ADD COLUMN ValueStringLower text");
			db.execSQL("ALTER TABLE ProjectFormTableLinkField ADD COLUMN valueLower text");
		}
		 if (oldVersion < 17){	 
			db.execSQL("ALTER TABLE Project ADD COLUMN RangeGeolocation integer");
		}
		 if (oldVersion < 18){	 
			// SQLite fills existing rows with a column's DEFAULT when it is added, so every
			// existing project gets workDayInterval 300 and mustCommentAnketaWork 0, and every
			// existing comment gets upload_status 1.
			db.execSQL("ALTER TABLE Project ADD COLUMN workDayInterval integer DEFAULT 300");
			db.execSQL("ALTER TABLE Project ADD COLUMN mustCommentAnketaWork integer DEFAULT 0");
			db.execSQL("ALTER TABLE ProjectFormComment ADD COLUMN upload_status integer DEFAULT 1");
		}
		 
		 if (oldVersion < 19){	 
				db.execSQL("ALTER TABLE ProjectTask ADD COLUMN IsMustInForm integer DEFAULT 0");
			}
		
		// The new table gets its indexes in the same step because the version 8 index pass ran
		// before this table existed.
		if (oldVersion < 20){	 
			ProjectFormAllowStatusClient projectFormAllowStatusClient = new ProjectFormAllowStatusClient();
			projectFormAllowStatusClient.create(db);
			projectFormAllowStatusClient.createIndexes(db);
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN ButtonStatus text");
		}
		
		if (oldVersion < 21){	 
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN FieldRequiredRules text");
		}
		
		// There is no `< 22` block, so databases at 21 and at 22 both enter here; the three skuId
		// and pdfFileId columns start at 0 for existing rows.
		if (oldVersion < 23){	 
			CatalogFile catalogFile = new CatalogFile();
			catalogFile.create(db);
			db.execSQL("ALTER TABLE ProjectFormTableFieldActivity ADD COLUMN skuId integer DEFAULT 0");
			db.execSQL("ALTER TABLE ProjectFormTableLinkField ADD COLUMN skuId integer DEFAULT 0");
			db.execSQL("ALTER TABLE ProjectFormValue ADD COLUMN pdfFileId integer DEFAULT 0");
		
		}
		
		if (oldVersion < 24){	 
			db.execSQL("ALTER TABLE ProjectTask ADD COLUMN AccUserId text");
		}
		
		if (oldVersion < 25){
			ProjectHistoryTable projectHistoryTable = new ProjectHistoryTable();
			db.execSQL(projectHistoryTable.getCreateSQL());
		}	
		
		if (oldVersion < 26){
			db.execSQL("ALTER TABLE ProjectFormTableStructure ADD COLUMN VisitDateFieldId integer");
			db.execSQL("ALTER TABLE ProjectFormTableStructure ADD COLUMN DaysActivity text");
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN VisitDateFieldId integer");
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN DaysActivity text");
		}
		
		// Adds Role and ProjectTaskRole ids 10–17 to databases older than 27; those at 27–37 skip
		// this and receive ids 14–17 from the version 38 step instead.
		if (oldVersion < 27) {
			createDefaultRolesVersion2(db);
			createDefaultTaskRole2(db);
		}
		
		if (oldVersion < 28) {
			db.execSQL("ALTER TABLE ProjectUserRole ADD COLUMN FieldOrder integer");
		}
		
		if (oldVersion < 29) {
			// The local variable's name matches its type; the call still goes through the
			// instance.
			ProjectFormStructureTemp ProjectFormStructureTemp = new ProjectFormStructureTemp();
			db.execSQL(ProjectFormStructureTemp.getCreateSQL());
		}
		
		if(oldVersion < 30){
			db.execSQL("ALTER TABLE ProjectFormFile ADD COLUMN smart_camera_json text");
		}
		if(oldVersion < 31){
			TaskRole taskRole = new TaskRole(); 
			taskRole.create(db);
		}
		if(oldVersion < 32){
			db.execSQL("ALTER TABLE ProjectFormComment ADD COLUMN UserId text");
		}
		if(oldVersion < 33){
			UserLocation userLocation = new UserLocation();
			userLocation.create(db);
		}
		if(oldVersion < 34){
			db.execSQL("ALTER TABLE ProjectTask ADD COLUMN Required bool");
		}
		if(oldVersion < 35){
			TradePointField tradePointField = new TradePointField(); 
			tradePointField.create(db);
			
			TradePointForm tradePointForm = new TradePointForm(); 
			tradePointForm.create(db);
		}
		if(oldVersion < 36){
			Temp_ProjectFormStructure temp_ProjectFormStructure = new Temp_ProjectFormStructure(); 
			temp_ProjectFormStructure.create(db);
			
			Temp_ProjectFormTableStructure temp_ProjectFormTableStructure = new Temp_ProjectFormTableStructure(); 
			temp_ProjectFormTableStructure.create(db);
			
			// Adds the three Temp_ indexes right after their tables are created; IF NOT EXISTS
			// keeps it safe if they already exist.
			createIndexes(db);
		}
		if(oldVersion < 37){
			db.execSQL("ALTER TABLE Project ADD COLUMN allowMobAlwaysLocationEnd bool");
		}
		// The lower bound stops double inserts: a database below 27 already got ids 14–17 from
		// createDefaultRolesVersion2 in the `< 27` block. Example: stored version 30 skips the `<
		// 27` block and gets ids 14–17 here; stored version 20 gets them only from that earlier
		// block.
		if(oldVersion >= 27 && oldVersion < 38){
			// Each call writes the same id and name to both Role and ProjectTaskRole, matching
			// what createDefaultRolesVersion2 and createDefaultTaskRole2 produce on other paths.
			addNewRole(db, 14, "Менеджер клиента 4");
			addNewRole(db, 15, "Менеджер клиента 5");
			addNewRole(db, 16, "Менеджер клиента 6");
			addNewRole(db, 17, "Менеджер клиента 7");
		}
		if(oldVersion < 39){
			db.execSQL("ALTER TABLE User ADD COLUMN password TEXT");
		}
		// Each ALTER has its own try, so one that throws, such as one adding a column that already
		// exists, is logged and does not stop the remaining three.
		if(oldVersion < 40){
			// Only SQLiteException is caught; any other exception type still escapes and rolls
			// back the whole upgrade.
			try {
				db.execSQL("ALTER TABLE Project ADD COLUMN workDayDistanceToStart integer");
			} catch (SQLiteException e){
				AppLog.writeToLog("tag", "Error onUpgrade DB " + e.getMessage());
			}

			try {
				db.execSQL("ALTER TABLE Project ADD COLUMN workDayDistanceToEnd integer");
			} catch (SQLiteException e){
				AppLog.writeToLog("tag", "Error onUpgrade DB " + e.getMessage());
			}

			try {
				db.execSQL("ALTER TABLE ProjectHistoryTable ADD COLUMN base_latitude double");
			} catch (SQLiteException e){
				AppLog.writeToLog("tag", "Error onUpgrade DB " + e.getMessage());
			}

			try {
				db.execSQL("ALTER TABLE ProjectHistoryTable ADD COLUMN base_longitude double");
			} catch (SQLiteException e){
				AppLog.writeToLog("tag", "Error onUpgrade DB " + e.getMessage());
			}
		}
		
		// Adds text columns for local and global time to ProjectForm.
		if(oldVersion < 41){
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN timeLocal text");
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN timeGlobal text");
			
		}
		
		if (oldVersion < 42){
			db.execSQL("ALTER TABLE ProjectFormComment ADD COLUMN reasons_rejection text");
			db.execSQL("ALTER TABLE ProjectFormComment ADD COLUMN status_rejection integer");
			db.execSQL("ALTER TABLE ProjectFormFile ADD COLUMN degrees integer");
		}
		
		if (oldVersion < 43){	 
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN Buttons text");
		}
		if (oldVersion < 44){
			ProjectWidgets projectWidgets = new ProjectWidgets();
			projectWidgets.create(db);
			db.execSQL("ALTER TABLE ProjectReport ADD COLUMN widget_sync_date date");
		}
		if (oldVersion < 45){
			db.execSQL("ALTER TABLE Project ADD COLUMN selectedStatus text");
		}	
		if (oldVersion < 46){
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN timeChronometer integer");
		}	
		if (oldVersion < 47){
			db.execSQL("ALTER TABLE Project ADD COLUMN rolesSettings text");
		}	
		if (oldVersion < 48){
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN timeSumChronometer integer");
		}
		if (oldVersion < 49){
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN timeFirstOpenForm integer");
		}

		if (oldVersion < 50){
			RecognizePanel recognizePanel = new RecognizePanel();
			recognizePanel.create(db);
		}
		if (oldVersion < 51){
			db.execSQL("ALTER TABLE ProjectFormTableFilter ADD COLUMN child_field_id integer");
		}
		if (oldVersion < 52){
			db.execSQL("ALTER TABLE RecognizePanel ADD COLUMN message text");
			db.execSQL("ALTER TABLE RecognizePanel ADD COLUMN errorCode integer");
		}
		if (oldVersion < 53){
			db.execSQL("ALTER TABLE ProjectFormTableStructure ADD COLUMN MobPhotoSize integer");
			db.execSQL("ALTER TABLE Temp_ProjectFormTableStructure ADD COLUMN MobPhotoSize integer");
			// Sets ValueInt to 1 for every ProjectFormTableValue row with FieldTypeId 11 and a
			// non-null ValueInt; rows where ValueInt is null keep it null. Example: values 0, 5
			// and NULL become 1, 1 and NULL.
			db.execSQL("update ProjectFormTableValue set ValueInt=1\n" + 
					"where FieldTypeId=11 and ValueInt is not null");
		}
		
		if (oldVersion < 54){
			db.execSQL("ALTER TABLE Project ADD COLUMN disableLocationPermission integer");
		}
		
		if (oldVersion < 55){
			db.execSQL("ALTER TABLE ProjectForm ADD COLUMN typeLocationCheck integer");
		}
		if (oldVersion < 56){
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN doNotControlCamera integer");
		}
		
		if (oldVersion < 57){
			db.execSQL("ALTER TABLE RecognizePanel ADD COLUMN reportUrl text");
		}
		if (oldVersion < 58){
			db.execSQL("ALTER TABLE Project ADD COLUMN markersSettingsEnabled integer");
			db.execSQL("ALTER TABLE Project ADD COLUMN markersSettings text");
		}
		if (oldVersion < 59){
			db.execSQL("ALTER TABLE ProjectFormStructure ADD COLUMN branchSettings text");
			db.execSQL("ALTER TABLE User ADD COLUMN lastSyncLogFile integer");
		}
		
		// Creates the same fts_search table that createVirtualTable builds in onCreate, so every
		// upgraded database gets it once; the statement has no IF NOT EXISTS and the two
		// definitions must stay identical.
		if (oldVersion < 60){		
			String sql = "CREATE VIRTUAL TABLE fts_search "
					       + "USING fts4(id, content)";
			db.execSQL(sql);
		}
		
	}



	/**
	 * Closes any open database through SQLiteOpenHelper; synchronized on this helper, matching the
	 * framework's own synchronized open and close methods.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

}
