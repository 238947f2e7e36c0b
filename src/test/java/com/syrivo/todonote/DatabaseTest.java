/*
 * Checks TaskMasterDbAdapter on its own: the rows a fresh database is seeded with, the upgrade of
 * a version-1 file to version 2, and fetching notes by folder. Each test opens its own adapter on
 * the application context and closes it at the end.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * The seed categories in the order fetchAllCategories returns them, which is alphabetical.
	 */
	private static final java.util.List<String> SEED_CATEGORIES = Arrays.asList("Errands", "Personal", "Work");

	@Test
	public void newDatabaseHasTheSeedRows() {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		assertEquals(Arrays.asList("Ideas", "Personal", "Unassigned", "Work"), db.fetchAllFoldersWithoutCount());
		assertEquals(SEED_CATEGORIES, db.fetchAllCategories());
		// Ordering by _id lists the two seed rows in insert order: the task ("N"), then the note
		// ("Y").
		Cursor c = db.getSQLiteDatabase().rawQuery("select name, category, isnote from tasksandnotes order by _id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('/').append(c.getString(1)).append('/').append(c.getString(2)).append(';');
		}
		c.close();
		assertEquals("Visit notesapp.example/Errands/N;Todo+Note app/Unassigned/Y;", rows.toString());
		db.close();
	}

	@Test
	public void versionOneDatabaseIsUpgradedAndOpens() {
		Application app = RuntimeEnvironment.getApplication();
		// Writes a version-1 "taskmaster" file where the adapter opens its database, so opening it
		// must run the upgrade.
		File file = app.getDatabasePath("taskmaster");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table tasksandnotes (_id integer primary key autoincrement, name text not null, category text not null)");
		old.execSQL("create table categories (_id integer primary key autoincrement, categoryname text not null)");
		old.execSQL("create table folders (_id integer primary key autoincrement, foldername text not null)");
		// The "Old" category written into the version-1 file is not in the upgraded list. Only the
		// seed categories remain.
		old.execSQL("insert into categories (categoryname) values ('Old')");
		old.setVersion(1);
		old.close();

		TaskMasterDbAdapter db = new TaskMasterDbAdapter(app).open();
		assertEquals(2, db.getSQLiteDatabase().getVersion());
		assertEquals(SEED_CATEGORIES, db.fetchAllCategories());
		db.close();
	}

	@Test
	public void notesOfAFolderCanBeFetchedWithADateFilter() {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		// The seed note is in folder "Unassigned".
		assertEquals("Todo+Note app", db.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_TITLE, TaskMasterDbAdapter.SORT_ASC,
				false, true, TaskMasterDbAdapter.FILTER_SHOWALL, "Unassigned").get(0).getName());
		// Folder "Errands" holds only the seed task, and a notes query returns no tasks.
		assertEquals(0, db.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_TITLE, TaskMasterDbAdapter.SORT_ASC,
				false, true, TaskMasterDbAdapter.FILTER_SHOWALL, "Errands").size());
		db.close();
	}
}
