/*
 * Robolectric tests of the AlarmTask reminder screen. Each test stores a task through
 * RemindersTest, opens the screen with its id in the "_id" extra, clicks buttons, and checks the
 * shown text, the started intents, the scheduled alarms and the database rows.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmTaskTest {

	private static final long MINUTE = 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume, so its views are filled before
	 * the test reads them.
	 */
	private static AlarmTask open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmTask.class).putExtra("_id", id);
		return Robolectric.buildActivity(AlarmTask.class, intent).setup().get();
	}

	private static String text(AlarmTask screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the action button and the first row of the dialog it shows; returns the intent sent out. */
	private static Intent runAction(AlarmTask screen) {
		screen.findViewById(R.id.taskaction).performClick();
		// Picks the first row of whatever list dialog the action button opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void reminderScreenShowsTaskAndEditsSnoozesCompletesAndCloses() {
		// Due ten minutes ago, so the task is already overdue when the screen opens.
		long due = Calendar.getInstance().getTimeInMillis() - 10 * MINUTE;
		TaskNoteEntity task = RemindersTest.task("Water plants", due, app.getString(R.string.remindertaskdue));
		task.setRepeat(app.getString(R.string.recurrencedaily));
		long id = RemindersTest.store(task, 0);
		AlarmTask screen = open(id);
		assertEquals("Water plants", text(screen, R.id.tasknameval));
		assertEquals("Personal", text(screen, R.id.taskcatval));
		assertEquals(app.getString(R.string.statusnotstarted), text(screen, R.id.taskstatusval));

		screen.findViewById(R.id.taskedit).performClick();
		// getNextStartedActivity removes the intent from the queue, so later calls see only newer
		// ones.
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewTask.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("_id", 0));

		// before and after bracket the snooze click, so the trigger time must fall between before
		// + 5 min and after + 5 min.
		long before = Calendar.getInstance().getTimeInMillis();
		screen.findViewById(R.id.tasksnooze).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 5 minutes
		long after = Calendar.getInstance().getTimeInMillis();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The alarm's data URI carries the task id, which identifies which task to snooze.
		assertEquals("taskId://snoozealarm/" + id, shadowOf(alarm.operation).getSavedIntent().getDataString());
		assertTrue(alarm.triggerAtTime >= before + 5 * MINUTE && alarm.triggerAtTime <= after + 5 * MINUTE);
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(app).open();
		// The snoozed time is stored as the row's modified date, which must match the scheduled
		// trigger time exactly.
		assertEquals(alarm.triggerAtTime,
				db.fetchAllTasksWithReminders(after).get(0).getModifiedDate().getTimeInMillis());

		screen.findViewById(R.id.taskmarkcomplete).performClick();
		String completed = app.getString(R.string.statuscompleted);
		assertEquals(completed, text(screen, R.id.taskstatusval));
		assertEquals(completed, db.fetchTaskOrNote(id).getStatus());
		// Completing a daily task inserts its next occurrence as the next row, so it is read at id
		// + 1.
		TaskNoteEntity next = db.fetchTaskOrNote(id + 1);
		assertEquals("Water plants", next.getName());
		assertEquals(app.getString(R.string.statusnotstarted), next.getStatus());
		Calendar nextDue = Calendar.getInstance();
		nextDue.setTimeInMillis(due);
		nextDue.add(Calendar.DAY_OF_MONTH, 1);
		// The next due date is the old due date plus one day, not the time of completion.
		assertEquals(nextDue.getTimeInMillis(), next.getDueDate().getTimeInMillis());
		db.close();

		screen.findViewById(R.id.taskignore).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aRecreatedReminderScreenStillShowsItsTask() {
		long later = Calendar.getInstance().getTimeInMillis() + 60 * MINUTE;
		long id = RemindersTest.store(RemindersTest.task("Water plants", later, app.getString(R.string.noreminder)), 0);
		Intent intent = new Intent(app, AlarmTask.class).putExtra("_id", id);
		// recreate() rebuilds the activity, so the task has to be loaded again from the intent
		// extra.
		AlarmTask screen = Robolectric.buildActivity(AlarmTask.class, intent).setup().recreate().get();
		assertEquals("Water plants", text(screen, R.id.tasknameval));
	}

	@Test
	public void deletedTaskIsReportedAsDeleted() {
		// No row has id 999, so the screen falls back to the deleted message and hides edit and
		// snooze.
		AlarmTask screen = open(999);
		assertEquals(app.getString(R.string.reminder_task_deleted_msg), text(screen, R.id.tasknameval));
		assertEquals(View.GONE, screen.findViewById(R.id.taskedit).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tasksnooze).getVisibility());
	}

	@Test
	public void visitActionOpensContactAddressOrTypedAddress() {
		StandIns.register();
		long contact = StandIns.addContact("Ann");
		long addressRow = StandIns.addData(contact, StructuredPostal.CONTENT_ITEM_TYPE, "1 High St",
				StructuredPostal.TYPE_HOME);
		long later = Calendar.getInstance().getTimeInMillis() + 60 * MINUTE;
		TaskNoteEntity task = RemindersTest.task("Visit Ann", later, app.getString(R.string.noreminder));
		task.setAction(app.getString(R.string.visitaction));
		// With otherData set to TASK_ACTION_VAL_SOURCE, actionVal is read as a contact id, and the
		// intent points at that contact's postal data row.
		task.setActionVal(String.valueOf(contact));
		task.setOtherData(TaskMasterUtil.TASK_ACTION_VAL_SOURCE);
		assertEquals("content://com.android.contacts/data/" + addressRow,
				runAction(open(RemindersTest.store(task, 0))).getDataString());

		// The same entity is stored again as a new row; with empty otherData, actionVal is a typed
		// address and is sent as a geo query.
		task.setActionVal("2 Low Rd");
		task.setOtherData("");
		assertEquals("geo:0,0?q=2 Low Rd", runAction(open(RemindersTest.store(task, 0))).getDataString());
	}

	@Test
	public void checklistActionOpensTheChecklist() {
		long later = Calendar.getInstance().getTimeInMillis() + 60 * MINUTE;
		TaskNoteEntity task = RemindersTest.task("Shopping", later, app.getString(R.string.noreminder));
		task.setAction(app.getString(R.string.listaction));
		task.setOtherData("[0]milk<|>");
		AlarmTask screen = open(RemindersTest.store(task, 0));
		// The list action starts the checklist directly, without a dialog, and passes otherData
		// unchanged.
		screen.findViewById(R.id.taskaction).performClick();
		Intent checkList = shadowOf(screen).getNextStartedActivity();
		assertEquals(CheckList.class.getName(), checkList.getComponent().getClassName());
		assertEquals("[0]milk<|>", checkList.getStringExtra("otherdata"));
	}
}
