/*
 * Tests backup, restore and contact import against the real backup file path. Before and After
 * remove the backup file and any folders a test created. Backup, restore and import run a worker
 * behind a ProgressDialog, so run clicks a button and then polls while idling the main looper
 * until the dialog closes. Summaries are read from the latest AlertDialog, and failures are read
 * from the latest toast.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.db.TaskNoteBackupRestore;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Backup, restore and the import screen. They use the app's absolute backup path on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * longForQuery reads the first row's first column, so this assumes a single note row.
	 */
	private static final String NOTE_ID = "select _id from tasksandnotes where isnote = 'Y'";
	private static final File BACKUP = new File(TaskNoteBackupRestore.EXPORT_FILE_NAME);
	/** The folders on the backup path that did not exist before the test, outermost first. */
	private final List<File> made = new ArrayList<File>();

	@Before
	public void noBackupFile() {
		// Walks up from the file's folder while folders are missing, inserting each at the front.
		// If only a/b/c is missing under an existing a, the list ends as [b, c].
		for (File f = BACKUP.getParentFile(); f != null && !f.exists(); f = f.getParentFile()) {
			made.add(0, f);
		}
		// Each test starts with no backup file; restoreWithoutBackupFileSaysSo depends on this.
		BACKUP.delete();
	}

	@After
	public void removeWhatTheTestWrote() {
		BACKUP.delete();
		// Deletes innermost first, because File.delete does not remove a folder that is not empty.
		for (int i = made.size() - 1; i >= 0; i--) {
			made.get(i).delete();
		}
	}

	private static BackupRestoreActivity start() {
		return Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
	}

	/** Clicks the button and waits until the worker it starts has closed the progress dialog. */
	private static ProgressDialog run(Activity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		// Assumes the newest dialog is the progress dialog opened by the click.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
		return progress;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, and idles the main looper each time so the worker's
		// posted UI updates run. If the dialog has not closed after about 10 s, the assertion
		// fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String summary() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Every row of the three tables but the row ids, null read as empty (as the backup writes it). */
	private static String rows(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// Tasks linked to a note are left out because their isnote value holds the note id, which
		// changes on restore. Ordering by name keeps the output independent of ids.
		for (String sql : new String[] {"select * from tasksandnotes where isnote not like 'NT@%' order by name",
				"select * from categories order by categoryname", "select * from folders order by foldername"}) {
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				// Starts at column 1 to skip _id, which restore does not keep.
				for (int i = 1; i < c.getColumnCount(); i++) {
					sb.append(c.isNull(i) ? "" : c.getString(i)).append('|');
				}
				sb.append('\n');
			}
			c.close();
		}
		return sb.toString();
	}

	@Test
	public void backupWritesTheFileAndShowsProgressSummaryAndTime() throws Exception {
		BackupRestoreActivity activity = start();
		TextView time = activity.findViewById(R.id.lastbackuptimeval);
		assertEquals(activity.getString(R.string.no_backup_yet), time.getText().toString());

		// The dialog reaches 100 before it closes.
		assertEquals(100, run(activity, R.id.backupbutton).getProgress());
		assertTrue(summary().contains("Backed Up 1 tasks and 3 categories."));
		assertTrue(summary().contains("Backed Up 1 notes and 4 folders."));
		List<String> lines = Files.readAllLines(BACKUP.toPath());
		// The file holds three sections, each between a START line and an END line.
		assertEquals(3, Collections.frequency(lines, "START"));
		assertEquals(3, Collections.frequency(lines, "END"));

		long saved = PreferenceManager.getDefaultSharedPreferences(activity).getLong("LAST_BACKUP_TIME_PREF", 0);
		String shown = TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(saved));
		assertEquals(shown, time.getText().toString());
		// A freshly started screen shows the same time, so the label is read from preferences on
		// create.
		assertEquals(shown, ((TextView) start().findViewById(R.id.lastbackuptimeval)).getText().toString());
	}

	@Test
	public void restoreBringsBackAnEmptiedDatabaseAndSkipsRowsPresent() throws Exception {
		BackupRestoreActivity activity = start();
		TaskMasterDbAdapter adapter = new TaskMasterDbAdapter(activity).open();
		SQLiteDatabase db = adapter.getSQLiteDatabase();
		long noteId = DatabaseUtils.longForQuery(db, NOTE_ID, null);
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName("Read the note");
		task.setCategory("Work");
		task.setDueDate(Calendar.getInstance());
		// Links the task to the existing note, so restore must re-point the link to the note's new
		// id.
		task.setIsNote("NT@" + noteId);
		adapter.createTaskOrNote(task);
		TaskNoteEntity undated = new TaskNoteEntity();
		undated.setName("Some day");
		undated.setCategory("Personal");
		undated.setIsNote("N");
		adapter.createTaskOrNote(undated);
		// Snapshot of the rows before backup, compared against the rows after restore.
		String before = rows(db);
		run(activity, R.id.backupbutton);
		// Closes the summary dialog before the next action.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (String table : new String[] {"tasksandnotes", "categories", "folders"}) {
			db.delete(table, null, null);
		}

		run(activity, R.id.restorebutton);
		// Three tasks are the one already there plus the two added above; note-linked tasks count
		// among the tasks.
		assertEquals("3 tasks were created\n0 tasks already exist.\n\n1 notes were created\n0 notes already exist.\n\n"
				+ "4 folders were created\n0 folders already exist.\n\n3 categories were created\n0 categories already exist.",
				summary());
		assertEquals(before, rows(db));
		long newNoteId = DatabaseUtils.longForQuery(db, NOTE_ID, null);
		// Restore inserts the note as a new row, so its id changes, and the linked task must
		// follow it.
		assertNotEquals(noteId, newNoteId);
		assertEquals("Read the note", adapter.fetchNoteTasks(newNoteId).get(0).getName());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second restore over the same rows finds everything present and creates nothing.
		run(activity, R.id.restorebutton);
		assertEquals("0 tasks were created\n3 tasks already exist.\n\n0 notes were created\n1 notes already exist.\n\n"
				+ "0 folders were created\n4 folders already exist.\n\n0 categories were created\n3 categories already exist.",
				summary());

		// The note is present, so the task restored next links to it where it now is.
		db.delete("tasksandnotes", "name = 'Read the note'", null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(activity, R.id.restorebutton);
		// Only the deleted task is created again; the other two are counted as existing.
		assertTrue(summary().startsWith("1 tasks were created\n2 tasks already exist."));
		assertEquals("Read the note", adapter.fetchNoteTasks(newNoteId).get(0).getName());
		adapter.close();
	}

	@Test
	public void restoreOfMoreThanAHundredLinesShowsItsSummary() throws Exception {
		BackupRestoreActivity activity = start();
		for (int i = 0; i < 120; i++) {
			// 120 tasks plus the one already there give the 121 checked below, pushing the backup
			// past a hundred lines.
			TaskRows.add("Task " + i, "None", "", "", TaskRows.daysAhead(1, 9, i % 60), "None", "One Time");
		}
		run(activity, R.id.backupbutton);
		assertTrue(summary().contains("Backed Up 121 tasks"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TaskMasterDbAdapter adapter = new TaskMasterDbAdapter(activity).open();
		adapter.getSQLiteDatabase().delete("tasksandnotes", null, null);
		adapter.close();

		run(activity, R.id.restorebutton);
		assertTrue(summary().startsWith("121 tasks were created"));
	}

	@Test
	public void failedBackupOrRestoreClosesTheProgressAndSaysSo() throws Exception {
		BackupRestoreActivity activity = start();
		BACKUP.getParentFile().mkdirs();
		// A section that has a START line, a partial row and no END makes restore fail and show
		// the failure toast.
		Files.write(BACKUP.toPath(), "START\n\"1\"\t\"Cut short\"\t\n".getBytes());
		run(activity, R.id.restorebutton);
		assertEquals(activity.getString(R.string.restore_operation_failed_msg), ShadowToast.getTextOfLatestToast());

		((TaskMasterDbAdapter) ReflectionHelpers.getField(activity, "mDbHelper")).close();
		run(activity, R.id.backupbutton);
		assertEquals(activity.getString(R.string.backup_operation_failed_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreWithoutBackupFileSaysSo() throws Exception {
		BackupRestoreActivity activity = start();
		run(activity, R.id.restorebutton);
		assertEquals(activity.getString(R.string.restore_operation_failed_nobackup_msg), ShadowToast.getTextOfLatestToast());
	}

	/** The imported tasks, one line each, and the labels of a newly opened import screen. */
	private static String imported() {
		// Reads the Personal-category tasks in insertion order, with the due date (column 1)
		// formatted and the other columns raw. It then opens a new import screen so the two labels
		// come from saved preferences.
		TaskMasterDbAdapter adapter = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = adapter.getSQLiteDatabase().rawQuery("select name, duedate, repeat, alarm, category, priority, status,"
				+ " action, actionval, otherdata, isnote from tasksandnotes where category = 'Personal' order by _id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 1 ? TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(c.getLong(i))) : c.getString(i)).append('|');
			}
			sb.append('\n');
		}
		c.close();
		adapter.close();
		Activity reopened = Robolectric.buildActivity(ImportBirthdayAnniversaryActivity.class).setup().get();
		return sb + ((TextView) reopened.findViewById(R.id.lastbirthdayimporttimeval)).getText().toString() + "|"
				+ ((TextView) reopened.findViewById(R.id.lastanniversaryimporttimeval)).getText();
	}

	/** The next month and day, today or later, at 09:00, as the task list formats it. */
	private static String nextAtNine(int month, int day) {
		Calendar c = Calendar.getInstance();
		// Calendar.set leaves the milliseconds as they were; the formatter output is compared, not
		// the raw time.
		c.set(c.get(Calendar.YEAR), month, day, 9, 0, 0);
		// A date earlier than TaskRows.daysAhead(0, 0, 0) moves to next year. For example, if
		// March 14 has already passed, the expected date is March 14 of next year at 09:00.
		if (c.getTimeInMillis() < TaskRows.daysAhead(0, 0, 0)) {
			c.add(Calendar.YEAR, 1);
		}
		return TaskMasterUtil.LONG_DATE_FORMATTER.format(c.getTime());
	}

	@Test
	public void importButtonsMakeOneYearlyCallTaskPerContactEventOfTheirTypeAndShowTheTime() throws Exception {
		ImportBirthdayAnniversaryActivity activity =
				Robolectric.buildActivity(ImportBirthdayAnniversaryActivity.class).setup().get();
		run(activity, R.id.importbirthdaybutton); // no contacts provider: the query fails, the spinner still closes
		StandIns.register();
		// This is ContactsContract's Event item type; the types 3, 1 and 2 used below are its
		// birthday, anniversary and other types, so only Maria's and Sam's events are imported.
		String event = "vnd.android.cursor.item/contact_event";
		long maria = StandIns.addContact("Maria Lopez");
		StandIns.addData(maria, event, "1990-03-14", 3);
		long sam = StandIns.addContact("Sam Kim");
		// A date with no year ("--06-02") is still imported.
		StandIns.addData(sam, event, "--06-02", 1);
		StandIns.addData(StandIns.addContact("Olga Berg"), event, "2001-01-05", 2);
		String birthday = "Birthday: Maria Lopez|" + nextAtNine(Calendar.MARCH, 14)
				+ "|Yearly|None|Personal|Low|Not Started|Call|" + maria + "|<C0N>|N|\n";

		run(activity, R.id.importbirthdaybutton);
		// The second click must not duplicate the task, since the expected text lists each person
		// once.
		run(activity, R.id.importbirthdaybutton);
		long at = PreferenceManager.getDefaultSharedPreferences(activity).getLong("LAST_BIRTHDAY_IMPORT_TIME_PREF", 0);
		assertEquals(birthday + TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(at)) + "|Anniversaries not imported yet",
				imported());

		run(activity, R.id.importanniversarybutton);
		// Importing anniversaries adds Sam's task and keeps Maria's task and the birthday import
		// time unchanged.
		run(activity, R.id.importanniversarybutton);
		long anniAt = PreferenceManager.getDefaultSharedPreferences(activity).getLong("LAST_ANNIVERSARY_IMPORT_TIME_PREF", 0);
		assertEquals(birthday + "Anniversary: Sam Kim|" + nextAtNine(Calendar.JUNE, 2)
				+ "|Yearly|None|Personal|Low|Not Started|Call|" + sam + "|<C0N>|N|\n"
				+ TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(at)) + "|"
				+ TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(anniAt)), imported());
		// The open screen updates its own label too, not only a newly started one.
		assertEquals(TaskMasterUtil.LONG_DATE_FORMATTER.format(new Date(anniAt)),
				((TextView) activity.findViewById(R.id.lastanniversaryimporttimeval)).getText().toString());
	}
}
