/*
 * Wraps one SQLite database that holds three tables: tasks and notes together in one table, note
 * folders with an optional passcode, and task categories. A caller opens the adapter or passes in
 * an existing database, calls the create, update, delete and fetch methods, and closes it with
 * close; all of these share the mDb handle. The fetch methods build SQL where-clauses as text from
 * filter flags and from time windows in epoch milliseconds. Each one then runs its query and
 * copies every row into a TaskNoteEntity or NoteFolderEntity. Tasks and notes are told apart only
 * by the isnote column, and a note belongs to a folder through its category column.
 */
package com.syrivo.todonote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.syrivo.todonote.appwidget.WidgetPreferencesActivity;
import com.syrivo.todonote.entity.NoteFolderEntity;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Class to perform database operations for a task or note
 * 
 */
public class TaskMasterDbAdapter {

	private static final String TAG = "TaskMasterDbAdapter";
	/**
	 * Only open and openReadOnly set this. close relies on it, so an adapter built with the
	 * two-argument constructor has no helper to close through.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Every query and update goes through this handle. It is null until open, openReadOnly or the
	 * two-argument constructor supplies it, so data methods must not run before one of those.
	 */
	private SQLiteDatabase mDb;

	/**
	 * SQLiteOpenHelper receives this file name together with DATABASE_VERSION. It calls onCreate
	 * when the file does not exist and onUpgrade when the stored version is lower.
	 */
	private static final String DATABASE_NAME = "taskmaster";
	public static final String DATABASE_TABLE_TASKNOTES = "tasksandnotes";
	public static final String DATABASE_TABLE_CATEGORIES = "categories";
	public static final String DATABASE_TABLE_FOLDERS = "folders";
	/**
	 * Raising this value makes the helper run onUpgrade on the next open, which rebuilds the
	 * schema and seeds the default rows again.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * This field is static, so every adapter in the process shares it. checkAndUpdateDB sets it to
	 * 1 on the first list fetch, and nothing in this class sets it back to 0.
	 */
	private static int updateDBQueryExecuted = 0;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOTEID = "noteid";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESC = "description";
	public static final String KEY_CATNAME = "categoryname";
	/**
	 * It has the same text as KEY_DESC because both tables name their text column description; the
	 * table passed to the query decides which column is meant.
	 */
	public static final String KEY_CATDESC = "description";
	public static final String KEY_FOLDER_NAME = "foldername";
	public static final String KEY_FOLDER_LOCKED = "locked";
	/**
	 * For notes this column holds the folder name, and for tasks it holds the category name.
	 * Folder rename and delete find their notes through it.
	 */
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_ACTION = "action";
	public static final String KEY_ACTION_VAL = "actionval";
	public static final String KEY_STATUS = "status";
	/**
	 * Stores epoch milliseconds in an integer column, and every date filter in this class compares
	 * against it numerically.
	 */
	public static final String KEY_DUEDATE = "duedate";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_REPEAT = "repeat";
	/**
	 * Values used in this class: 'Y', and in some filters 'true', are treated as notes; 'N' marks
	 * a task; 'NT@' followed by a note id marks a task linked to that note. Task filters exclude
	 * notes with <> tests, and those tests also exclude rows where this column is NULL.
	 */
	public static final String KEY_ISNOTE = "isnote";
	public static final String KEY_OTHERDATA = "otherdata";
	/**
	 * Stores epoch milliseconds. Notes keep their last edit time here. For tasks,
	 * setTaskSnoozeAlarm writes a snooze time here and fetchAllTasksWithReminders reads it back.
	 */
	public static final String KEY_MODIFIEDDATE = "modifieddate";

	/**
	 * These are the featureID values for fetchAllTasksAndNotesList, and each one picks a due-date
	 * window. Values that have no case there, such as FILTER_NONE, FILTER_SHOWOVERDUE and
	 * FILTER_SHOWCOMPLETED, add no date condition.
	 */
	public static final int FILTER_TODAYTOMORROW = 11;
	public static final int FILTER_SHOWALL = 12;
	public static final int FILTER_NEXT3DAYS = 13;
	public static final int FILTER_NEXTWEEK = 14;
	public static final int FILTER_NEXTMONTH = 15;
	public static final int FILTER_NEXTYEAR = 16;
	public static final int FILTER_SHOWOVERDUE = 17;
	public static final int FILTER_SHOWCOMPLETED = 18;
	public static final int FILTER_DAYOFMONTH = 19;
	public static final int FILTER_TODAY = 20;
	public static final int FILTER_NONE=-1;

	/**
	 * These are the sortDir values; any value other than SORT_DESC sorts ascending.
	 */
	public static final int SORT_ASC = 0;
	public static final int SORT_DESC = 1;

	/**
	 * These are the sortBy values for fetchAllTasksAndNotesList. SORT_BY_OLDEST has no case there,
	 * so it leaves the row order unspecified.
	 */
	public static final int SORT_BY_CAT = 1;
	public static final int SORT_BY_DUEDATE = 2;
	public static final int SORT_BY_PRIORITY = 3;
	public static final int SORT_BY_STATUS = 4;
	public static final int SORT_BY_OLDEST = 5;
	public static final int SORT_BY_MODIFIEDDATE = 6;
	public static final int SORT_BY_TITLE=7;
	
	/**
	 * fetchAllTasksAndNotesList treats any value other than TYPE_TASKS as notes, while
	 * searchTasksOrNotes treats any value other than TYPE_NOTES as tasks.
	 */
	public static final int TYPE_TASKS = 1;
	public static final int TYPE_NOTES = 2;

	/**
	 * Each list fetch that uses this field assigns it a new list and returns that list, so the
	 * field only ever holds the result of the latest such call on this adapter.
	 */
	private ArrayList<TaskNoteEntity> taskItems;

	/**
	 * Database creation sql statements
	 */
	private static final String DATABASE_CREATE_TASKNOTES = "create table tasksandnotes (_id integer primary key autoincrement, "
			+ "name text not null, description text null, category text not null, action text null, actionval text null, "
			+ "priority text null, status text null, duedate integer null,alarm text null, "
			+ "repeat text null, isnote text null, otherdata text null, modifieddate integer null);";

	/**
	 * Category names are free text with no unique constraint; categoryExists is the check a caller
	 * can make before createCategory.
	 */
	private static final String DATABASE_CREATE_CATEGORIES = "create table categories (_id integer primary key autoincrement, "
			+ "categoryname text not null, description text null);";

	/**
	 * The pwd column has no KEY_ constant and is written out literally wherever it is read or
	 * written. The locked column holds 'Y' or 'N', or NULL for folders made by createFolder.
	 */
	private static final String DATABASE_CREATE_FOLDERS = "create table folders (_id integer primary key autoincrement, "
			+ "foldername text not null, locked text null, pwd text null);";

	/**
	 * Only open and openReadOnly use this, to build the DatabaseHelper.
	 */
	private final Context mCtx;

	/**
	 * Creates the schema the first time the database is opened and seeds it with default rows.
	 * SQLiteOpenHelper decides which callback to run by comparing the stored version with
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Passing null as the cursor factory means the default cursor implementation is used.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		/**
		 * Runs only when the database file is new. It creates all three tables before seeding
		 * them, so the seed inserts always find their tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating Tables...");
			db.execSQL(DATABASE_CREATE_TASKNOTES);
			db.execSQL(DATABASE_CREATE_CATEGORIES);
			db.execSQL(DATABASE_CREATE_FOLDERS);
			Log.i(TAG, "Creating Tables done");
			initAppDBData(db);
		}
		
		/**
		 * Seeds four folders, three categories, one sample task and one sample note. The note is
		 * placed in the 'Unassigned' folder inserted here, so fetchAllFolders counts it there from
		 * the first run.
		 */
		private void initAppDBData(SQLiteDatabase db){
			//Initialize the app db with data - first time install data
			db.execSQL("insert into folders (foldername,locked) values ('Unassigned', 'N');");
			db.execSQL("insert into folders (foldername,locked) values ('Ideas', 'N');");
			db.execSQL("insert into folders (foldername,locked) values ('Personal', 'N');");
			db.execSQL("insert into folders (foldername,locked) values ('Work', 'N');");
			db
					.execSQL("insert into categories (categoryname) values ('Errands');");
			db
					.execSQL("insert into categories (categoryname) values ('Personal');");

			db
					.execSQL("insert into categories (categoryname) values ('Work');");

			// The sample task has isnote 'N', a due date equal to the install moment from new
			// Date().getTime(), and alarm 'None', so fetchAllTasksWithReminders never returns it.
			db.execSQL("insert into tasksandnotes (name,category,action,actionval,priority,status,duedate,alarm,repeat,isnote )"
					+ " values ('Visit notesapp.example'," + "'Errands', 'Visit a Website','notesapp.example','Medium','In Progress',"
					+ (new Date().getTime()) + ",'None','One Time','N' );");
			
			// The sample note has isnote 'Y', and its duedate and modifieddate are both set to the
			// install time, because code that handles rows marked 'Y' reads modifieddate.
			db.execSQL("insert into tasksandnotes (name,category,description,isnote,duedate,modifieddate,otherdata)"
					+ " values ('Todo+Note app','Unassigned', 'Todo+Note app\n--------------------------\nAndroid app for stress-free productivity\n\nVisit us at" +
							"\nnotesapp.example\n\nTodo+Note Help\nnotesapp.example/help/\n\nEmail for support, reporting bugs & requesting new features" +
							"\nsupport@notesapp.example','Y'," 
							+ (new Date().getTime()) + "," + (new Date().getTime()) + ",'FSt=1||FSi=1');");
					
			
			Log.i(TAG, "Data init done");	
		}

		/**
		 * Called when the stored version is lower than DATABASE_VERSION; old rows are thrown away
		 * instead of being migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS tasksandnotes");
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS folders");
			// onCreate repeats the create statements and seed inserts of a fresh install, so every
			// table it creates must already be gone when this call runs.
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public TaskMasterDbAdapter(Context ctx) {
		// Leaves mDb unset, so open or openReadOnly has to be called before any data method.
		this.mCtx = ctx;
	}
	
	/**
	 * Wraps a database the caller already holds. mDbHelper stays null, so the caller keeps
	 * ownership of that database and closes it itself.
	 */
	public TaskMasterDbAdapter(Context ctx, SQLiteDatabase db) {
		this.mCtx = ctx;
		this.mDb = db;
	}

	/**
	 * Open the Taskmaster database for writing. If it cannot be opened, try to
	 * create a new instance of the database. If it cannot be created, throw an
	 * exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public TaskMasterDbAdapter open() throws SQLException {
		// Each call replaces mDbHelper and mDb with a new helper and its database, so each open
		// should be paired with one close.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Open the Taskmaster database for reading. If it cannot be opened, try to
	 * create a new instance of the database. If it cannot be created, throw an
	 * exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public TaskMasterDbAdapter openReadOnly() throws SQLException {
		// Same as open, except that the database is obtained through getReadableDatabase.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}
	
	/**
	 * Returns the handle all other methods use; it is null before open, openReadOnly or the
	 * two-argument constructor.
	 */
	public SQLiteDatabase getSQLiteDatabase() throws SQLException{
		return this.mDb;
	}

	/**
	 * Closes through the helper, which only open and openReadOnly create.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new entry using the passed parameters. If the entry is created
	 * successfully the new rowId for that note is returned, otherwise -1 is
	 * returned to indicate failure.
	 * 
	 * @param taskOrNote
	 * @return rowId or -1 if failed
	 */
	public long createTaskOrNote(TaskNoteEntity taskOrNote) {

		// Copies every entity field into column values. The row id is left out so that the
		// autoincrement key assigns it.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, taskOrNote.getName());
		initialValues.put(KEY_DESC, taskOrNote.getDescription());
		initialValues.put(KEY_CATEGORY, taskOrNote.getCategory());
		initialValues.put(KEY_ACTION, taskOrNote.getAction());
		initialValues.put(KEY_ACTION_VAL, taskOrNote.getActionVal());
		initialValues.put(KEY_PRIORITY, taskOrNote.getPriority());
		initialValues.put(KEY_STATUS, taskOrNote.getStatus());
		// Without a due date, an empty string is stored in the integer column instead of NULL, so
		// an IS NULL test does not find such rows.
		if (taskOrNote.getDueDate() != null)
			initialValues.put(KEY_DUEDATE, taskOrNote.getDueDate()
					.getTimeInMillis());
		else
			initialValues.put(KEY_DUEDATE, "");

		initialValues.put(KEY_ALARM, taskOrNote.getAlarm());
		initialValues.put(KEY_REPEAT, taskOrNote.getRepeat());
		initialValues.put(KEY_ISNOTE, taskOrNote.getIsNote());
		// getIsNote must not be null here, and an entity marked 'Y' must have a modified date;
		// tasks never get one written by this method.
		if (taskOrNote.getIsNote().equals("Y")) {
			initialValues.put(KEY_MODIFIEDDATE, taskOrNote.getModifiedDate()
					.getTimeInMillis());
		}
		initialValues.put(KEY_OTHERDATA, taskOrNote.getOtherData());
		
		// InsertHelper returns the new row id, or -1 when the insert fails.
		DatabaseUtils.InsertHelper helper = 
			new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE_TASKNOTES);
		long rowId = helper.insert(initialValues);
		helper.close();
		return rowId;
	}

	/**
	 * Create a new folder. If the folder is created successfully the new rowId
	 * is returned, otherwise -1 is returned to indicate failure.
	 * 
	 * @param folderName
	 * @return rowId or -1 if failed
	 */
	public long createFolder(String folderName) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FOLDER_NAME, folderName);

		// Only the name is written, so locked and pwd start as NULL, and fetchPasscode treats a
		// NULL lock flag as unlocked. The result is the new row id or -1.
		return mDb.insert(DATABASE_TABLE_FOLDERS, null, initialValues);
	}

	/**
	 * Renames a folder in two steps: it first moves every note whose category is the old name,
	 * then renames the folder row, and it returns how many folder rows were renamed (0 when none
	 * matched). Tasks whose category happens to equal the folder name stay as they are because of
	 * the isnote = 'Y' condition.
	 */
	public int updateFolder(String newFolderName, String curFolderName) {

		ContentValues noteArgs = new ContentValues();
		noteArgs.put(KEY_CATEGORY, newFolderName);
		mDb.update(DATABASE_TABLE_TASKNOTES, noteArgs, " " + KEY_CATEGORY + " ="
				+ DatabaseUtils.sqlEscapeString(curFolderName) + " and "
				+ KEY_ISNOTE + "='Y' ", null);

		ContentValues folderArgs = new ContentValues();
		folderArgs.put(KEY_FOLDER_NAME, newFolderName);

		return mDb.update(DATABASE_TABLE_FOLDERS, folderArgs, " " + KEY_FOLDER_NAME
				+ "=" + DatabaseUtils.sqlEscapeString(curFolderName), null);
	
		
	}
	
	/**
	 * A null passcode unlocks the folder and blanks pwd. Any other value, an empty string
	 * included, locks the folder with that value, so updateFolderPasscode(null, "Work") leaves
	 * Work with locked 'N' and pwd ''. The result is the number of folder rows changed.
	 */
	public int updateFolderPasscode(String newPasscode, String folderName) {

		ContentValues args = new ContentValues();
		if(newPasscode == null){
			args.put(KEY_FOLDER_LOCKED, "N");
			args.put("pwd", "");
		}else{
			args.put(KEY_FOLDER_LOCKED, "Y");
			args.put("pwd", newPasscode);
		}
		
		return mDb.update(DATABASE_TABLE_FOLDERS, args, " " + KEY_FOLDER_NAME
				+ "=" + DatabaseUtils.sqlEscapeString(folderName), null);
	
	}

	/**
	 * Adds a category row and returns its id, or -1 on failure; duplicate names are not rejected
	 * here.
	 */
	public long createCategory(String categoryName) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATNAME, categoryName);

		return mDb.insert(DATABASE_TABLE_CATEGORIES, null, initialValues);
	}

	/**
	 * Delete the folder with the given name together with its notes
	 * 
	 * @param folder
	 *            name of the folder to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFolder(String folder) {
		// Delete all the notes in the folder
		mDb.delete(DATABASE_TABLE_TASKNOTES, KEY_CATEGORY + "="
				+ DatabaseUtils.sqlEscapeString(folder) + " and " + KEY_ISNOTE
				+ "=" + "'Y'", null);

		// The result reports only on the folder row. It is true even when no notes were removed,
		// and false when no folder matched, even though matching notes have already been deleted
		// by then.
		return mDb.delete(DATABASE_TABLE_FOLDERS, KEY_FOLDER_NAME + "="
				+ DatabaseUtils.sqlEscapeString(folder), null) > 0;
	}
	
	/**
	 * Delete the category entity with the given category name
	 * 
	 * @param categoryName
	 *            name of the category
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCategory(String categoryName) {
		// Removes only the category row; tasks that still name this category keep that name in
		// their category column.
		return mDb.delete(DATABASE_TABLE_CATEGORIES, KEY_CATNAME + "="
				+ DatabaseUtils.sqlEscapeString(categoryName), null) > 0;
	}

	
	/**
	 * Delete the taskOrNote with the given rowId
	 * 
	 * @param rowId
	 *            id of taskOrNote to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteTaskOrNote(long rowId) {

		// Returns true when a row with that id existed and was removed.
		return mDb.delete(DATABASE_TABLE_TASKNOTES, KEY_ROWID + "=" + rowId,
				null) > 0;
	}
	
	/**
	 * Delete the tasks with the given row ids
	 * 
	 * @param taskIds
	 *            comma separated ids of the tasks to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteTasks(String taskIds) {

		// taskIds is placed into the SQL exactly as given, so it must be a comma-separated list of
		// numbers such as 3,7,12. The result is true when at least one row was deleted.
		return mDb.delete(DATABASE_TABLE_TASKNOTES, KEY_ROWID + " IN (" + taskIds + ")",
				null) > 0;
	}

	/**
	 * Return a Cursor over the list of all taskornotes in the database
	 * 
	 * @return Cursor over all notes
	 */
	public Cursor fetchAllTasksAndNotes() {
		// Returns an open Cursor that the caller must close. It covers every row, tasks and notes
		// alike, in no set order, and leaves out the actionval and modifieddate columns.
		return mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, null, null,
				null, null, null);
	}

	/**
	 * Counts the non-note rows due in each day of a range and returns a map from day of month to
	 * count; days with no rows get no entry. For example, rows due on the 5th, the 5th and the
	 * 12th give {5=2, 12=1}. Only the day of month is kept, so if the range spans two months, the
	 * counts of equal day numbers are added together.
	 */
	public HashMap<Integer, Integer> fetchTotalTasksAndNotesForMonth(long startDateMillis, long endDateMillis) {

		HashMap<Integer, Integer> tasksForTheMonth = new HashMap<Integer, Integer>();

		String sortOrder = KEY_DUEDATE + " ASC";
		// Both bounds are inclusive. Rows whose isnote is 'Y' or NULL are left out, because NULL
		// <> 'Y' is not true in SQL.
		String filterTasks = KEY_DUEDATE + ">=" + startDateMillis + " AND "
				+ KEY_DUEDATE + " <=" + endDateMillis + " AND "
				+ KEY_ISNOTE + " <> 'Y'";

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_DUEDATE }, filterTasks, null, null, null, sortOrder);

		long dueDateMillis;
		// One Calendar is reused for every row. After each setTimeInMillis only its day of month
		// is read, in the device's default time zone.
		Calendar dueDate = Calendar.getInstance();

		if (taskCursor.moveToFirst()) {
			do {
				dueDateMillis = taskCursor.getLong(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				dueDate.setTimeInMillis(dueDateMillis);
				// DAY_OF_MONTH starts at 1, so the map keys run from 1 to 31.
				int day = dueDate.get(Calendar.DAY_OF_MONTH);
				if (tasksForTheMonth.get(day) != null) {
					tasksForTheMonth.put(day, tasksForTheMonth.get(day) + 1);
				} else {
					tasksForTheMonth.put(day, 1);
				}

			} while (taskCursor.moveToNext());
			taskCursor.close();
		}
		if (taskCursor != null)
			taskCursor.close();

		return tasksForTheMonth;
	}
	
	/**
	 * Return the list of tasks in the database matching the given options
	 * 
	 * @return List of tasks
	 */
	public ArrayList<TaskNoteEntity> fetchAllTasks(
			int sortBy,
			int sortDir, 
			boolean showCompleted, 
			boolean showOverDue,
			int featureID, 
			boolean filterLowPriority, 
			boolean filterMedPriority,
			boolean filterHighPriority
			) {

		// Passes zero for day, month and year, which only FILTER_DAYOFMONTH reads, and a null
		// folder, which only the note branch uses.
		return fetchAllTasksAndNotesList(sortBy, sortDir, showCompleted, showOverDue, featureID, 
				filterLowPriority, filterMedPriority, filterHighPriority, 0,0,0, TaskMasterDbAdapter.TYPE_TASKS, null);
	}

	/**
	 * Return the list of notes in the given folder
	 * 
	 * @return List of notes
	 */
	public ArrayList<TaskNoteEntity> fetchAllNotes(int sortBy, int sortDir, boolean showCompleted, boolean showOverDue,
			int featureID, String folder) {
		// All three priority flags are false, so no priority condition is added; folder selects
		// the notes through their category column.
		return fetchAllTasksAndNotesList(sortBy, sortDir, showCompleted, showOverDue, featureID,
				false, false, false, 0, 0, 0, TaskMasterDbAdapter.TYPE_NOTES, folder);
	}
	
	/**
	 * Return a ArrayList over the list of tasks/notes in the database
	 * 
	 * @return List of all tasks or notes
	 */
	public ArrayList<TaskNoteEntity> fetchAllTasksAndNotesList(
			int sortBy, 
			int sortDir, 
			boolean showCompleted, 
			boolean showOverDue,
			int featureID,
			boolean filterLowPriority, 
			boolean filterMedPriority,
			boolean filterHighPriority,
			int day, int month, int year, int listType, String folder) {
		
		// Only sets the shared static flag; the database is not touched.
		checkAndUpdateDB();
		String sortOrder = null;
		// The where-clause is built as text that starts with an open parenthesis. Each date case
		// leaves one group open, and the listType step further down appends the closing
		// parentheses, so the date cases and the closing text have to change together.
		String filterTasks = "(";
		taskItems = new ArrayList<TaskNoteEntity>();

		// Any sortBy without a case, SORT_BY_OLDEST among them, leaves sortOrder null, and SQLite
		// then returns rows in no defined order. Text columns sort alphabetically, so an ascending
		// priority sort gives High, Low, Medium.
		switch (sortBy) {
		case SORT_BY_CAT:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_CATEGORY + " DESC," + KEY_DUEDATE + " ASC";
			else
				sortOrder = KEY_CATEGORY + " ASC," + KEY_DUEDATE + " ASC";
			break;
		case SORT_BY_DUEDATE:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_DUEDATE + " DESC";
			else
				sortOrder = KEY_DUEDATE + " ASC";
			break;
		case SORT_BY_MODIFIEDDATE:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_MODIFIEDDATE + " DESC";
			else
				sortOrder = KEY_MODIFIEDDATE + " ASC";
			break;
		case SORT_BY_PRIORITY:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_PRIORITY + " DESC," + KEY_DUEDATE + " ASC";
			else
				sortOrder = KEY_PRIORITY + " ASC," + KEY_DUEDATE + " ASC";
			break;
		case SORT_BY_STATUS:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_STATUS + " DESC," + KEY_DUEDATE + " ASC";
			else
				sortOrder = KEY_STATUS + " ASC," + KEY_DUEDATE + " ASC";
			break;
		case SORT_BY_TITLE:
			if (sortDir == SORT_DESC)
				sortOrder = KEY_NAME + " DESC";
			else
				sortOrder = KEY_NAME + " ASC";
			break;
		}

		Calendar cal;
		long toTimeMillis = 0, fromTimeMillis = 0;

		// Each date case takes local midnight today as fromTimeMillis and adds a span to get
		// toTimeMillis. With showCompleted it first adds "(completed and due within the window)
		// OR". It then opens one of two groups: "due up to the window end" under showOverDue,
		// which also takes in everything already past due, or "due within the window" otherwise.
		switch (featureID) {
		case FILTER_NEXT3DAYS:// Next 3 days
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// 72 hours is 259,200,000 ms. The multiplication is done in int, which can hold this
			// value, but a span longer than about 24.8 days would overflow before it is widened to
			// long.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 72);

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += "(" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += "((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ")";
			}

			break;
		case FILTER_NEXTWEEK:// Next 1 week
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// 7 days is 604,800,000 ms, which still fits the int multiplication.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 24 * 7);

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += "(" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += "((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ")";
			}

			break;
		case FILTER_NEXTMONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();

			// Advancing by a calendar month uses the real month length. The lenient Calendar rolls
			// December over into January of the next year, and turns January 31 plus one month
			// into a day in early March.
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
			toTimeMillis = cal.getTimeInMillis();

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += "(" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += "((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ")";
			}

			break;
		case FILTER_NEXTYEAR:
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();

			// One calendar year later; on February 29 the lenient Calendar moves the end of the
			// window to March 1.
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			toTimeMillis = cal.getTimeInMillis();

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += "(" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += "((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ") ";
			}

			break;
		case FILTER_TODAYTOMORROW:// Show today and tomorrow's tasks
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// Ends 48 hours after midnight today, so the window covers today and tomorrow up to
			// and including the following midnight.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 48);

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += "(" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += "((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ")";
			}

			break;
		case FILTER_SHOWALL:// Show All
			// Show All ignores the hour of day. curTime is the current time with only seconds and
			// milliseconds cleared, so without showOverDue only tasks due from the current minute
			// on are kept, while with showOverDue the 1=1 keeps every due date.
			cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			long curTime = cal.getTimeInMillis();

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' ) OR";
			}
			if (!showOverDue) {
				filterTasks += "((" + KEY_DUEDATE + ">=" + curTime + ") ";
			} else {
				filterTasks += "( 1=1 ";
			}
			break;
		// month is a zero-based Calendar month. The window runs from midnight of that day to
		// 23:59:00, which is 86,400,000 − 60,000 ms later; day 15 with month 0 covers January 15.
		// showOverDue is not read in this case.
		case FILTER_DAYOFMONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.YEAR, year);
			fromTimeMillis = cal.getTimeInMillis();

			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 24) - (1000 * 60);

			if (showCompleted) {
				filterTasks += "(" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			filterTasks += "(" + KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
					+ KEY_DUEDATE + "<=" + toTimeMillis + " ";
			break;
		case FILTER_TODAY:// Show today's tasks
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// Ends exactly at the next midnight, and both bounds are inclusive, so a task due at
			// 00:00 tomorrow also counts as due today.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 24);

			if (showCompleted) {
				filterTasks += " (" + KEY_STATUS + "= 'Completed' AND "
						+ KEY_DUEDATE + ">=" + fromTimeMillis + " AND "
						+ KEY_DUEDATE + "<=" + toTimeMillis + ") OR ";
			}
			if (showOverDue) {
				filterTasks += " (" + KEY_DUEDATE + "<=" + toTimeMillis;
			} else {
				filterTasks += " ((" + KEY_DUEDATE + ">=" + fromTimeMillis
						+ " AND " + KEY_DUEDATE + "<=" + toTimeMillis + ")";
			}

			break;

		}

		// For tasks, the open group is closed with a not-completed test. This gives "( (completed
		// in window) OR ((in window) AND status <> 'Completed' )) AND (not a note)". When no date
		// case ran, the string is still just "(", and it is replaced by the not-a-note test alone.
		if (listType == TaskMasterDbAdapter.TYPE_TASKS){
			if(filterTasks != null && !filterTasks.equals("(")){
				filterTasks += " AND " + KEY_STATUS + "<> 'Completed' )) " + " AND (" + KEY_ISNOTE + "<> 'Y' AND "+ KEY_ISNOTE + "<> 'true')";
			}else{
				filterTasks = "(" + KEY_ISNOTE + "<> 'Y' AND "+ KEY_ISNOTE + "<> 'true')";
			}

		}else{
			// For notes, the open group is closed and the folder test joined to it with AND, as the
			// not-a-note test is for tasks. With no date case the clause is the folder test alone,
			// "(isnote = 'Y' and category = 'Work')". sqlEscapeString wraps the folder name in
			// quotes and doubles any single quote inside it.
			if(filterTasks != null && !filterTasks.equals("(")){
				filterTasks += " )) AND (" + KEY_ISNOTE + "= 'Y'" + " and " + KEY_CATEGORY + "=" + DatabaseUtils.sqlEscapeString(folder) + ")";			
			}else{
				filterTasks = "(" + KEY_ISNOTE + "= 'Y'" + " and " + KEY_CATEGORY + "=" + DatabaseUtils.sqlEscapeString(folder) +")";
			}		
		}
		
		// Priority filtering
		if (filterHighPriority || filterMedPriority || filterLowPriority ) {
			// Builds a comma-separated IN list from the flags that are set. The else-if chains add
			// a leading comma only when an earlier value is already in the list. High and low set
			// gives priority IN('High','Low'); medium alone gives IN('Medium').
			String priorityFilter = KEY_PRIORITY + " IN(";
			if (filterHighPriority) {
				priorityFilter += "'High'";
			}
			if (filterMedPriority && filterHighPriority) {
				priorityFilter += ",'Medium'";
			}else if (filterMedPriority) {
				priorityFilter += "'Medium'";
			}
			if (filterLowPriority && (filterHighPriority || filterMedPriority)) {
				priorityFilter += ",'Low'";
			}else if (filterLowPriority) {
				priorityFilter += "'Low'";
			}
			priorityFilter += ")";

			// filterTasks is never null at this point, so the priority test is always joined to it
			// with and.
			if (filterTasks != null ) {
				filterTasks += " and " + priorityFilter;
			} else {
				filterTasks = priorityFilter;
			}

		}

		// Selects every column except modifieddate, and the rows follow sortOrder.
		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, filterTasks,
				null, null, null, sortOrder);
		
		// Each row becomes a new entity, and its due date is read with getLong and wrapped in a
		// Calendar in the default time zone.
		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));
				taskItem.setOtherData(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_OTHERDATA)));
				taskItem
						.setRepeat(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_REPEAT)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);

				taskItems.add(taskItem);
			} while (taskCursor.moveToNext());
			taskCursor.close();
		}

		// This close also covers the case where the query returned no rows, which the close inside
		// the loop branch does not reach.
		if (taskCursor != null)
			taskCursor.close();
		return taskItems;
	}

	/**
	 * Lists tasks that still need an alarm at timeNow. A row qualifies if its alarm is something
	 * other than 'None' or NULL, it is not completed, and it is either due after timeNow or
	 * snoozed to a time after it.
	 */
	public ArrayList<TaskNoteEntity> fetchAllTasksWithReminders(
			long timeNow
			) {
		
		String sortOrder = null;
		// The snooze branch depends on setTaskSnoozeAlarm writing a time into modifieddate, and
		// the <> '' test drops rows whose column holds an empty string. With timeNow 1,000, a task
		// due at 900 but snoozed to 1,500 is returned, while a task due at 900 whose modifieddate
		// is NULL is not.
		String filterTasks = KEY_ALARM + "<>'None' and " + KEY_ALARM + " IS NOT NULL and " + 
		KEY_STATUS + "<>'Completed' and (" +
		KEY_DUEDATE + ">" + timeNow + " OR (" + KEY_MODIFIEDDATE + " > " + timeNow + " AND " + 
		KEY_MODIFIEDDATE + " <> ''))";
		taskItems = new ArrayList<TaskNoteEntity>();

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA,KEY_MODIFIEDDATE }, filterTasks, null, 
				null, null, sortOrder);
		
		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);
				
				long modDateMillis = taskCursor.getLong(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_MODIFIEDDATE));
				Calendar modifiedDate = Calendar.getInstance();
				// A stored zero leaves the entity's modified date unset instead of pointing it at
				// the epoch.
				if(modDateMillis != 0){
					modifiedDate.setTimeInMillis(modDateMillis);
					taskItem.setModifiedDate(modifiedDate);
				}	

				taskItems.add(taskItem);
			} while (taskCursor.moveToNext());
			taskCursor.close();
		}

		if (taskCursor != null)
			taskCursor.close();
		return taskItems;
	}
	
	/**
	 * Returns the tasks linked to one note, matched by isnote equal to NT@ followed by the note
	 * id; for noteId 42 the clause is isnote = 'NT@42'. noteId is a long, so the value placed
	 * between the quotes is always digits.
	 */
	public ArrayList<TaskNoteEntity> fetchNoteTasks(
			long noteId
			) {
		
		String sortOrder = null;
		String filterTasks = KEY_ISNOTE + " = 'NT@" + noteId + "'";
		taskItems = new ArrayList<TaskNoteEntity>();

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, filterTasks, null, 
				null, null, sortOrder);
		
		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));
				taskItem
						.setRepeat(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_REPEAT)));
				taskItem.setOtherData(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_OTHERDATA)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);

				taskItems.add(taskItem);
			} while (taskCursor.moveToNext());
			taskCursor.close();
		}

		if (taskCursor != null) taskCursor.close();
		
		return taskItems;
	}

	/**
	 * Moves each listed task to the given year, zero-based month and day while keeping its time of
	 * day; taskIds must be a comma-separated list of numbers. A task due at 14:30 that is
	 * rescheduled with month 0 and day 15 ends up due January 15 at 14:30.
	 */
	public void rescheduleTasks(String taskIds, int year, int month, int day) {

		String filterTasks = KEY_ROWID + " IN ("
				+ taskIds + ")";
		taskItems = new ArrayList<TaskNoteEntity>();

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_DUEDATE }, filterTasks, null, null, null, null);
		long rowid;
		long dueDateMillis;
		Calendar dueDate;
		// One ContentValues object is reused. Its single duedate entry is replaced for every row
		// before that row's update.
		ContentValues args = new ContentValues();
		if (taskCursor.moveToFirst()) {
			do {
				rowid = taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID));
				// A fresh Calendar for each row starts from the row's stored milliseconds, so
				// hour, minute and second survive the change of date.
				dueDate = Calendar.getInstance();
				dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				dueDate.setTimeInMillis(dueDateMillis);
				dueDate.set(Calendar.YEAR, year);
				dueDate.set(Calendar.MONTH, month);
				dueDate.set(Calendar.DAY_OF_MONTH, day);
				args.put(KEY_DUEDATE, dueDate.getTimeInMillis());
				mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "=" + rowid,
						null);
			} while (taskCursor.moveToNext());
		}
		if (taskCursor != null)
			taskCursor.close();
	}

	
	/**
	 * Sets the shared static flag to 1 the first time any adapter calls this; later calls change
	 * nothing.
	 */
	private void checkAndUpdateDB(){
		if(updateDBQueryExecuted == 0){
			updateDBQueryExecuted = 1;
		}
	}

	/**
	 * Return the list of all note folders with their lock state and note
	 * counts
	 * 
	 * @return List of all folders
	 */
	public ArrayList<NoteFolderEntity> fetchAllFolders() {

		ArrayList<NoteFolderEntity> folderEntityList = new ArrayList<NoteFolderEntity>();
		// Folder names only, used to find the position of a folder in the list
		ArrayList<String> foldersList = new ArrayList<String>();
		String sortOrder = KEY_FOLDER_NAME + " ASC";

		// Load all folders with their lock state
		{
			// First pass: reads every folder in name order with its lock flag and passcode.
			// foldersList keeps the names in the same order as folderEntityList, so a position in
			// one list is the same position in the other.
			SQLiteQueryBuilder folderBuilder = new SQLiteQueryBuilder();
			folderBuilder.setTables(DATABASE_TABLE_FOLDERS);

			String[] colsToReturn = { KEY_FOLDER_NAME, KEY_FOLDER_LOCKED, "pwd" };
			sortOrder = KEY_FOLDER_NAME + " ASC";

			Cursor folderCursor = folderBuilder.query(mDb, colsToReturn, null,
					null, null, null, sortOrder);
			if (folderCursor.moveToFirst()) {
				do {
					NoteFolderEntity folderEntity = new NoteFolderEntity();
					String folder = folderCursor.getString(folderCursor.getColumnIndex(KEY_FOLDER_NAME));
					folderEntity.setName(folder);
					folderEntity.setLocked(folderCursor.getString(folderCursor.getColumnIndex(KEY_FOLDER_LOCKED)));
					folderEntity.setPwd(folderCursor.getString(folderCursor.getColumnIndex("pwd")));
					foldersList.add(folder);
					folderEntityList.add(folderEntity);

				} while (folderCursor.moveToNext());
			}
			if (folderCursor != null) folderCursor.close();
		}

		// Count the notes of every folder
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		// Second pass: a left outer join from folders to the rows whose category equals the folder
		// name, so a folder with no rows still appears once, with a NULL row id.
		qBuilder.setTables(DATABASE_TABLE_FOLDERS + " left outer join " + DATABASE_TABLE_TASKNOTES + " on " +
				DATABASE_TABLE_FOLDERS + "." + KEY_FOLDER_NAME + "=" + DATABASE_TABLE_TASKNOTES + "." + KEY_CATEGORY);

		// count over the task table's _id skips the NULL produced for a folder with no rows, so
		// such a folder counts 0.
		String[] colsToReturn = { KEY_FOLDER_NAME, "count(" + DATABASE_TABLE_TASKNOTES
				+ "." + KEY_ROWID + ") as notescount" };
		sortOrder = KEY_FOLDER_NAME + " ASC";
		String groupBy = KEY_FOLDER_NAME;
		String having = null;
		// Keeps joined rows that are notes ('Y' or 'true'), plus the single NULL row of a folder
		// that has no rows at all. A folder whose matching rows are all tasks forms no group, so
		// setCount is never called on its entity. For example, a folder with two notes and one
		// task joins to three rows, keeps two and gets count 2.
		String whereClause = " (" + KEY_ISNOTE + " = 'Y'" + " or " + KEY_ISNOTE
				+ " = 'true') or " + DATABASE_TABLE_TASKNOTES + "." + KEY_ROWID + " is null ";

		Cursor c = qBuilder.query(mDb, colsToReturn, whereClause, null, groupBy, having,
				sortOrder);
		
		if (c.moveToFirst()) {
			do {
				String folder = c.getString(c
						.getColumnIndex(KEY_FOLDER_NAME));
				// indexOf returns the first folder with this name, so if names repeat, only that
				// entity receives the count.
				int i = foldersList.indexOf(folder);
				if (i > -1) {
					NoteFolderEntity folderEntity = folderEntityList.get(i);
					folderEntity.setCount(c.getInt(c
							.getColumnIndex("notescount")));
				}

			} while (c.moveToNext());
		}
		c.close();

		return folderEntityList;
	}

	/**
	 * Return the passcode of the given folder
	 * 
	 * @return the passcode, or null if the folder is not locked
	 */
	public String fetchPasscode(String folder) {

		// Stays null unless a matching folder is locked.
		String passcode = null;
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables(DATABASE_TABLE_FOLDERS);

		String[] colsToReturn = { KEY_FOLDER_LOCKED, "pwd" };
		// String.valueOf turns a null folder into the text null, so a null argument looks up a
		// folder literally named null instead of throwing.
		String whereClause = " " + KEY_FOLDER_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(folder));

		Cursor c = qBuilder.query(mDb, colsToReturn, whereClause, null, null,
				null, null);
		if (c.moveToFirst()) {
			do {
				String locked = c.getString(c
						.getColumnIndex(KEY_FOLDER_LOCKED));
				// endsWith("Y") accepts 'Y' and any value that ends in it, while NULL or 'N'
				// leaves passcode null. If several folders share the name, the last locked one in
				// cursor order wins.
				if(locked != null && locked.endsWith("Y"))
					passcode = c.getString(c.getColumnIndex("pwd")); 	

			} while (c.moveToNext());
			
		}
		if (c != null) c.close();
		return passcode;
	}
	
	/**
	 * Return the names of all folders
	 * 
	 * @return List of folder names
	 */
	public ArrayList<String> fetchAllFoldersWithoutCount() {

		ArrayList<String> foldersList = new ArrayList<String>();

		// Returns only the names in ascending order, without note counts or lock state.
		String sortOrder = KEY_FOLDER_NAME + " ASC";
		{
			Cursor c = mDb.query(DATABASE_TABLE_FOLDERS, new String[] { KEY_FOLDER_NAME }, null, null, null,
					null, sortOrder);

			if (c.moveToFirst()) {
				do {
					foldersList.add(c.getString(c
							.getColumnIndex(KEY_FOLDER_NAME)));
				} while (c.moveToNext());
			}

			if (c != null) c.close();
		}

		return foldersList;
	}
	
	/**
	 * Return the names of all categories
	 * 
	 * @return List of category names
	 */
	public ArrayList<String> fetchAllCategories() {
		
		ArrayList<String> categoriesList = new ArrayList<String>();

		// Sorted by SQLite's default text collation, which compares bytes, so upper-case names
		// come before lower-case ones.
		String sortOrder = KEY_CATNAME + " ASC";
		{
			Cursor c = mDb.query(DATABASE_TABLE_CATEGORIES, new String[] { KEY_CATNAME }, null, null, null,
					null, sortOrder);

			if (c.moveToFirst()) {
				do {
					categoriesList.add(c.getString(c
							.getColumnIndex(KEY_CATNAME)));
				} while (c.moveToNext());
			}

			if (c != null) c.close();
		}

		return categoriesList;
	}

	/**
	 * Return the taskOrNote that matches the given rowId
	 * 
	 * @param rowId
	 *            id of TaskOrNote to retrieve
	 * @return the matching taskOrNote, or an empty entity if none was found
	 */
	public TaskNoteEntity fetchTaskOrNote(long rowId) throws SQLException {
		// A distinct query on the primary key returns at most one row. If the id does not exist,
		// the method returns the new entity built below without filling in any field.
		Cursor taskCursor = mDb.query(true, DATABASE_TABLE_TASKNOTES, new String[] {
				KEY_ROWID, KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION,
				KEY_ACTION_VAL, KEY_PRIORITY, KEY_STATUS, KEY_DUEDATE,
				KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA,KEY_MODIFIEDDATE }, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);

		TaskNoteEntity taskItem = new TaskNoteEntity();
		if (taskCursor.moveToFirst()) {
			do {

				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);
				// Needs a non-null isnote value in the row. Only notes get their modified date
				// copied, so a snooze time that a task keeps in the same column is not loaded.
				if(taskItem.getIsNote().equals("Y")){
					long modDateMillis = taskCursor
					.getLong(taskCursor
							.getColumnIndex(TaskMasterDbAdapter.KEY_MODIFIEDDATE));
					Calendar modifiedDate = Calendar.getInstance();
					modifiedDate.setTimeInMillis(modDateMillis);
					taskItem.setModifiedDate(modifiedDate);
				}

				taskItem.setOtherData(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_OTHERDATA)));

				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));

				taskItem
						.setRepeat(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_REPEAT)));

			} while (taskCursor.moveToNext());
		}
		if (taskCursor != null) taskCursor.close();
		return taskItem;
	}

	/**
	 * Check if a task entry already exists using the passed parameters. If the
	 * entry is created already the method returns true.
	 * 
	 * @param taskName
	 * @param duedate
	 * @return true if the entry exists
	 */
	public boolean taskOrNoteExists(String taskName, long duedate)
			throws SQLException {

		// Matches the exact name and the exact due time in milliseconds, so the same name due one
		// millisecond later counts as a different entry; tasks and notes are both checked.
		Cursor c = mDb.query(true, DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID },
				KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(taskName) + " and "
						+ KEY_DUEDATE + "=" + duedate, null, null, null,
				null, null);
		boolean taskExists = false;

		if (c.moveToFirst()) {
			do {
				taskExists = true;
			} while (c.moveToNext());

		}
		if (c != null) c.close();
		return taskExists;
	}

	/**
	 * Check if a folder already exists. If the entry is created already the
	 * method returns true.
	 * 
	 * @param db
	 * @param folder
	 * @return true if the folder exists
	 */
	public boolean folderExists(SQLiteDatabase db, String folder) {
		// Queries the database passed in rather than mDb, so it works on whatever handle the
		// caller gives it. Names match exactly and case-sensitively, and a null name becomes the
		// text null.
		boolean folderExists = false;
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables(DATABASE_TABLE_FOLDERS);

		String[] colsToReturn = { KEY_ROWID };
		StringBuffer whereClause = new StringBuffer(KEY_FOLDER_NAME);
		whereClause.append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(folder)));

		Cursor c = qBuilder.query(db, colsToReturn, whereClause.toString(),
				null, null, null, null);
		if (c.moveToFirst()) {
			do {
				folderExists = true;

			} while (c.moveToNext());

		}
		if (c != null) c.close();

		return folderExists;
	}
	/**
	 * Check if a Category already exists. If the entry is created already the
	 * method returns true.
	 * 
	 * @param db
	 * @param cat category name
	 * @return true if the category exists
	 */
	public boolean categoryExists(SQLiteDatabase db, String cat) {
		// Same check as folderExists, run against the categories table.
		boolean categoryExists = false;
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables(DATABASE_TABLE_CATEGORIES);

		String[] colsToReturn = { KEY_ROWID };
		StringBuffer whereClause = new StringBuffer(KEY_CATNAME);
		whereClause.append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(cat)));

		Cursor c = qBuilder.query(db, colsToReturn, whereClause.toString(),
				null, null, null, null);
		if (c.moveToFirst()) {
			do {
				categoryExists = true;

			} while (c.moveToNext());

		}
		if (c != null) c.close();

		return categoryExists;
	}

	/**
	 * Update the TaskOrNote using the details provided. The note to be updated
	 * is specified using the rowId, and it is altered to use the provided
	 * values
	 * 
	 * @param rowId
	 *            id of task or note to update
	 * @param taskOrNote
	 *            values to set the properties of the note to
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateTaskOrNote(long rowId, TaskNoteEntity taskOrNote) {
		// Writes every entity field over the row, so a field left null in the entity becomes NULL
		// in the row. Unlike createTaskOrNote it needs a non-null due date, and an entity marked
		// 'Y' needs a modified date.
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, taskOrNote.getName());
		args.put(KEY_DESC, taskOrNote.getDescription());
		args.put(KEY_CATEGORY, taskOrNote.getCategory());
		args.put(KEY_ACTION, taskOrNote.getAction());
		args.put(KEY_ACTION_VAL, taskOrNote.getActionVal());
		args.put(KEY_PRIORITY, taskOrNote.getPriority());
		args.put(KEY_STATUS, taskOrNote.getStatus());
		args.put(KEY_ALARM, taskOrNote.getAlarm());
		args.put(KEY_REPEAT, taskOrNote.getRepeat());
		args.put(KEY_ISNOTE, taskOrNote.getIsNote());
		args.put(KEY_DUEDATE, taskOrNote.getDueDate().getTimeInMillis());
		if (taskOrNote.getIsNote().equals("Y")) {
			args.put(KEY_MODIFIEDDATE, taskOrNote.getModifiedDate()
					.getTimeInMillis());
		}
		args.put(KEY_OTHERDATA, taskOrNote.getOtherData());

		// Returns true when a row with that id was updated.
		return mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Store the snooze alarm time of a task in its modified date column
	 * 
	 * @param taskId
	 *            id of task to update
	 * @param snoozeForTime
	 *            time of the snoozed alarm in millis
	 * @return true if the task was successfully updated, false otherwise
	 */
	public boolean setTaskSnoozeAlarm(long taskId, long snoozeForTime) {
		// Changes only modifieddate. fetchAllTasksWithReminders returns the task while this time
		// is later than its timeNow, even after the due date has passed.
		ContentValues args = new ContentValues();
		args.put(KEY_MODIFIEDDATE, snoozeForTime);
		return mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "=" + taskId, null) > 0;
	}
	
	/**
	 * Update the note title using the details provided. The note to be updated
	 * is specified using the rowId, and it is altered to use the provided
	 * values
	 * 
	 * @param rowId
	 *            id of note to update
	 * @param name
	 *            new values to set the note title
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateNoteTitle(long rowId, String name) {
		// Changes only the name column; every other field, modifieddate included, stays as it was.
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		return mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Update the note folder using the details provided. The note to be updated
	 * is specified using the rowId, and it is altered to use the provided
	 * values
	 * 
	 * @param rowId
	 *            id of note to update
	 * @param folder
	 *            new folder of the note
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateNoteFolder(long rowId, String folder) {
		// Moves one row to another folder by rewriting its category; the new name is not checked
		// against the folders table.
		ContentValues args = new ContentValues();
		args.put(KEY_CATEGORY, folder);
		return mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Save the check list data of a note
	 * 
	 * @param rowId
	 *            id of the note to save
	 * @param otherData
	 *            values to save
	 */
	public void saveCheckListData(Long rowId, String otherData) {
		// Overwrites the row's otherdata and ignores how many rows changed. rowId is a boxed
		// Long, so a null id puts the text null into the clause, which matches no row.
		ContentValues values = new ContentValues();
		values.put(KEY_OTHERDATA, otherData);
		mDb.update(DATABASE_TABLE_TASKNOTES, values, KEY_ROWID + "=" + rowId, null);
	}

	/**
	 * Update the status of the task with the given rowId
	 * 
	 * @param rowId
	 *            id of task to update
	 * @param status
	 *            new status of the task
	 * @return always true
	 */
	public boolean markTaskComplete(long rowId, String status) {
		// status is stored as given, so this call can set any status, not only Completed. The id
		// is bound as a parameter, and the result is true even when no row matched.
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		this.mDb.update(DATABASE_TABLE_TASKNOTES, args, KEY_ROWID + "= ?",
				new String[] { "" + rowId });
		return true;
	}

	/**
	 * Return a Cursor over the list of all taskornotes from a given category in
	 * the database
	 * 
	 * @param catName
	 * @return Cursor over all notes
	 */
	public Cursor fetchTasksAndNotesByCategory(String catName) {
		// Returns an open Cursor over tasks and notes in this category, which the caller must
		// close.
		return mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID, KEY_NAME,
				KEY_CATEGORY, KEY_PRIORITY, KEY_DUEDATE }, KEY_CATEGORY + "="
				+ DatabaseUtils.sqlEscapeString(catName), null, null, null, null);
	}

	/**
	 * Return a ArrayList over the list of all tasks or notes whose name or
	 * description contains the search string
	 * 
	 * @param listType
	 *            TYPE_NOTES to search notes, otherwise tasks are searched
	 * @param searchStr
	 *            The value to find
	 */
	public ArrayList<TaskNoteEntity> searchTasksOrNotes(int listType, String searchStr) {
		
		// The % signs are added before escaping, so the pattern becomes '%text%' in quotes. Any %
		// or _ typed by the user still acts as a LIKE wildcard, and SQLite's LIKE ignores case
		// only for ASCII letters.
		String escapedsearchStr = DatabaseUtils.sqlEscapeString("%" + searchStr + "%");
		
		String selection = " (" + KEY_NAME + " like " + escapedsearchStr + " OR " +
				KEY_DESC + " like " + escapedsearchStr + ")";
		
		// The task branch uses <> 'Y', so it also returns tasks linked to notes (NT@ values) and
		// rows marked 'true', but never rows whose isnote is NULL.
		if(listType == TaskMasterDbAdapter.TYPE_NOTES){
			selection += " AND " + KEY_ISNOTE + " = 'Y'" ;
		}else{
			selection += " AND " + KEY_ISNOTE + " <> 'Y'" ;
		}
							
		// Newest due date first.
		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, 
				selection, null, null, null, KEY_DUEDATE + " DESC");
			
		taskItems = new ArrayList<TaskNoteEntity>();
		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);
				taskItem
						.setOtherData(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_OTHERDATA)));
				taskItem
						.setRepeat(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_REPEAT)));

				taskItems.add(taskItem);
			} while (taskCursor.moveToNext());
		}

		if (taskCursor != null) taskCursor.close();
		
		return taskItems;
	}

	/**
	 * Return the tasks to be shown on the widget, filtered by the widget
	 * preferences
	 * 
	 * @param dueDateFilter
	 *            due date filter option of the widget
	 * @param priEntityFilter
	 *            entity (category, priority or status) to filter by
	 * @param priEntityFilterVal
	 *            value of the entity to filter by
	 */
	public ArrayList<TaskNoteEntity> fetchWidgetTasks(String dueDateFilter, String priEntityFilter,
			String priEntityFilterVal, boolean showOverdue, boolean showCompleted) {

		// Sorted by ascending due date, and the query below adds a limit of 5, so the widget gets
		// at most the five earliest matching tasks.
		String sortOrder = KEY_DUEDATE;
		StringBuffer filterTasks = new StringBuffer();
		Calendar cal;
		long toTimeMillis = 0, fromTimeMillis = 0;

		// dueDateFilter must be non-null and is compared against
		// WidgetPreferencesActivity.widgetDateFilterOptions. Entries 1 to 6 choose a window that
		// starts at local midnight today and ends one minute before the span is up.
		if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[1])) {
			// next 1 day
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// 86,400,000 − 60,000 ms after midnight, which is 23:59:00 today. With showOverdue
			// every earlier due date is included as well; otherwise only today's tasks are kept.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 24) - (1000 * 60);

			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}
		} else if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[2])) {
			// next 2 days
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// 172,800,000 − 60,000 ms after midnight, which is up to 23:59 tomorrow.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 48) - (1000 * 60);
			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}

		} else if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[3])) {
			// next 3 days
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			// Runs up to 23:59 on the third day, counting today as the first.
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 72) - (1000 * 60);

			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}

		} else if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[4])) {
			// Next 1 week
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			toTimeMillis = fromTimeMillis + (1000 * 60 * 60 * 24 * 7) - (1000 * 60);

			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}
		} else if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[5])) {
			// Next 1 month
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();

			// A calendar month ahead, minus one minute; the same lenient rollover as in
			// FILTER_NEXTMONTH applies.
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
			toTimeMillis = cal.getTimeInMillis() - (1000 * 60);

			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}
		} else if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[6])) {
			// Next 1 year
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();

			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			toTimeMillis = cal.getTimeInMillis() - (1000 * 60);

			if (showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			} else {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis);
				filterTasks.append(" and ").append(KEY_DUEDATE).append("<=").append(toTimeMillis).append(") ");
			}
		}

		// Entry 0 has no window. Without showOverdue it keeps tasks due from midnight today on;
		// with showOverdue there is no date condition at all. Every branch ends with the
		// not-a-note test, and the else branch joins that test to the window of entries 1 to 6
		// with and.
		if (dueDateFilter.equals(WidgetPreferencesActivity.widgetDateFilterOptions[0])) {
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			fromTimeMillis = cal.getTimeInMillis();
			if (!showOverdue) {
				filterTasks.append(" (").append(KEY_DUEDATE).append(">=").append(fromTimeMillis).append(") ");
				filterTasks.append("and " + KEY_ISNOTE + "<>'Y'");
			} else {
				filterTasks.append(" " + KEY_ISNOTE + "<>'Y'");
			}
		} else {
			filterTasks.append(" " + "and " + KEY_ISNOTE + "<>'Y'");
		}

		// Entries 1, 2 and 3 of widgetPriEntityOptions add an exact match on category, priority or
		// status, and any other value adds nothing. String.valueOf turns a null value into the
		// text null.
		if (priEntityFilter.equals(WidgetPreferencesActivity.widgetPriEntityOptions[1])) {
			// Showing cat-based tasks
			filterTasks.append(" and ").append(KEY_CATEGORY).append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(priEntityFilterVal)));
		} else if (priEntityFilter.equals(WidgetPreferencesActivity.widgetPriEntityOptions[2])) {
			// Showing pri-based tasks
			filterTasks.append(" and ").append(KEY_PRIORITY).append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(priEntityFilterVal)));
		} else if (priEntityFilter.equals(WidgetPreferencesActivity.widgetPriEntityOptions[3])) {
			// Showing status-based tasks
			filterTasks.append(" and ").append(KEY_STATUS).append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(priEntityFilterVal)));
		}

		// Completed tasks are dropped unless showCompleted is set, even when they fall inside the
		// date window.
		if (!showCompleted) {
			filterTasks.append(" and ").append(KEY_STATUS).append("<>'Completed'");
		}

		ArrayList<TaskNoteEntity> widgetTasks = new ArrayList<TaskNoteEntity>();

		// The last argument is the text of the LIMIT clause, so at most five rows come back.
		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, filterTasks.toString(), null,
				null, null, sortOrder, " 5 ");

		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);

				widgetTasks.add(taskItem);
			} while (taskCursor.moveToNext());
		}

		if (taskCursor != null)
			taskCursor.close();

		return widgetTasks;
	}
	
	/**
	 * Return the list of all completed tasks
	 * 
	 * @return List of completed tasks
	 */
	public ArrayList<TaskNoteEntity> fetchAllCompletedTasks() {
		
		// Newest due date first.
		String sortOrder = "duedate desc";
		StringBuffer filterTasks = new StringBuffer();
		
		// Returns every completed row that is not a note, whatever its date; rows whose isnote is
		// NULL are not returned.
		filterTasks.append(" " + KEY_ISNOTE + "<>'Y'").append(" and ").append(KEY_STATUS).append("='Completed'");
				
		ArrayList<TaskNoteEntity> tasks = new ArrayList<TaskNoteEntity>();

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, filterTasks.toString(), null,
				null, null, sortOrder, null);

		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);

				tasks.add(taskItem);
			} while (taskCursor.moveToNext());
			taskCursor.close();
		}

		if (taskCursor != null)
			taskCursor.close();

		return tasks;
	}
	
	/**
	 * Return the list of all overdue tasks
	 * 
	 * @return List of overdue tasks
	 */
	public ArrayList<TaskNoteEntity> fetchAllOverdueTasks() {

		String sortOrder = "duedate desc";
		StringBuffer filterTasks = new StringBuffer();
		// The current time is taken to the millisecond, so a task due earlier today counts as
		// overdue as soon as its time has passed.
		Calendar now= Calendar.getInstance();
		
		// A row qualifies if it is not a note, is due at or before now and is not completed; the
		// newest due date comes first.
		filterTasks.append(" " + KEY_ISNOTE + "<>'Y'").append(" and ").append(KEY_DUEDATE).
		append("<=" + now.getTimeInMillis()).append(" and ").append(KEY_STATUS).append("<>'Completed'");

		ArrayList<TaskNoteEntity> tasks = new ArrayList<TaskNoteEntity>();

		Cursor taskCursor = mDb.query(DATABASE_TABLE_TASKNOTES, new String[] { KEY_ROWID,
				KEY_NAME, KEY_DESC, KEY_CATEGORY, KEY_ACTION, KEY_ACTION_VAL, KEY_PRIORITY,
				KEY_STATUS, KEY_DUEDATE, KEY_ALARM, KEY_REPEAT, KEY_ISNOTE, KEY_OTHERDATA }, filterTasks.toString(),
				null, null, null, sortOrder, null);

		if (taskCursor.moveToFirst()) {
			do {
				TaskNoteEntity taskItem = new TaskNoteEntity();
				taskItem.setId(taskCursor.getInt(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ROWID)));
				taskItem.setName(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_NAME)));
				taskItem.setDescription(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_DESC)));
				taskItem.setCategory(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_CATEGORY)));
				taskItem.setPriority(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_PRIORITY)));
				taskItem
						.setAction(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION)));
				taskItem.setActionVal(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ACTION_VAL)));
				taskItem
						.setStatus(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_STATUS)));
				taskItem.setAlarm(taskCursor.getString(taskCursor
						.getColumnIndex(TaskMasterDbAdapter.KEY_ALARM)));
				taskItem
						.setIsNote(taskCursor.getString(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_ISNOTE)));

				long dueDateMillis = taskCursor
						.getLong(taskCursor
								.getColumnIndex(TaskMasterDbAdapter.KEY_DUEDATE));
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTimeInMillis(dueDateMillis);
				taskItem.setDueDate(dueDate);

				tasks.add(taskItem);
			} while (taskCursor.moveToNext());
		}

		if (taskCursor != null)
			taskCursor.close();

		return tasks;
	}
}
