package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syrivo.todonote.appwidget.WidgetUpdateService;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {

	/** The new task is the first row after the two seed rows. */
	private static final long NEW_ID = 3;

	private static NewTask start(Intent intent) {
		// setup() and then an idle, so spinners and any dialogs posted during creation are
		// settled.
		NewTask activity = Robolectric.buildActivity(NewTask.class, intent).setup().get();
		idle();
		return activity;
	}

	/** As CalendarGrid starts it after a day is picked: the due date in the "duedate" extra. */
	private static NewTask startDue(long due) {
		return start(new Intent(RuntimeEnvironment.getApplication(), NewTask.class).putExtra("duedate", due));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(NewTask activity, int spinnerId, String label) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// Chooses by label through the spinner's own adapter, then idles so the activity's
		// selection listener runs. Choosing an action opens its dialog.
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label));
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void save(NewTask activity) throws InterruptedException {
		activity.findViewById(R.id.save).performClick();
		// Waits through TaskRows.idleUntilFinishing after the click. The blank-name test shows it
		// also returns when the activity never finishes.
		TaskRows.idleUntilFinishing(activity);
	}

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void newTaskIsSavedWithItsFieldsItsReminderAlarmAndAWidgetRefresh() throws Exception {
		// Due two days ahead at 9:00. The time picker below changes only the time, so the saved
		// due time is two days ahead at 14:45.
		NewTask activity = startDue(TaskRows.daysAhead(2, 9, 0));
		type(activity, R.id.taskname, "Pay rent");
		type(activity, R.id.tasknotes, "by transfer");
		select(activity, R.id.taskcategory, "Work");
		select(activity, R.id.taskpriority, "High");
		select(activity, R.id.taskstatus, "In Progress");
		select(activity, R.id.taskalarm, "30 minutes");
		select(activity, R.id.taskrepeat, "Weekly");
		activity.findViewById(R.id.taskduetime).performClick();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(14, 45);
		timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The due time is shown on a 12-hour clock.
		assertEquals("02:45 PM", ((TextView) activity.findViewById(R.id.taskduetime)).getText().toString());

		save(activity);

		assertEquals(activity.getString(R.string.msgnewtasksaved), ShadowToast.getTextOfLatestToast());
		TaskNoteEntity task = TaskRows.get(NEW_ID);
		assertEquals("Pay rent", task.getName());
		assertEquals("by transfer", task.getDescription());
		assertEquals("Work", task.getCategory());
		assertEquals("High", task.getPriority());
		assertEquals("In Progress", task.getStatus());
		assertEquals("30 minutes", task.getAlarm());
		assertEquals("Weekly", task.getRepeat());
		assertEquals("None", task.getAction());
		Calendar due = task.getDueDate();
		assertEquals(TaskRows.daysAhead(2, 14, 45), due.getTimeInMillis());
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is the due time less the 30-minute offset: due at 14:45 fires at 14:15.
		assertEquals(due.getTimeInMillis() - 30 * 60 * 1000, alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmIntentReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(Uri.parse("taskId://" + NEW_ID), fired.getData());
		assertEquals(WidgetUpdateService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void editingChangesTheSameRowAndNoneCancelsTheAlarm() throws Exception {
		long due = TaskRows.daysAhead(3, 10, 0);
		long id = TaskRows.add("Call Bob", "None", null, null, due, "1 hours", "One Time");
		// Arms the alarm as NewTask would, so the edit below has a scheduled alarm to cancel: "1
		// hours" fires one hour before due.
		TaskMasterUtil.setAlarmService(RuntimeEnvironment.getApplication(), id, due, "Call Bob", "1 hours");
		assertEquals(due - 60 * 60 * 1000, alarmFor(id).triggerAtTime);
		NewTask activity = start(new Intent(RuntimeEnvironment.getApplication(), NewTask.class).putExtra("_id", id));
		assertEquals(activity.getString(R.string.edittask),
				((TextView) activity.getWindow().findViewById(R.id.headerTitleTxtVw)).getText().toString());
		assertEquals("Call Bob", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());
		// The alarm spinner opens on the stored label.
		assertEquals("1 hours", ((Spinner) activity.findViewById(R.id.taskalarm)).getSelectedItem());

		type(activity, R.id.taskname, "Call Bob back");
		select(activity, R.id.taskalarm, "None");
		save(activity);

		assertEquals(activity.getString(R.string.msgedittasksaved), ShadowToast.getTextOfLatestToast());
		assertEquals("Call Bob back", TaskRows.get(id).getName());
		assertEquals("None", TaskRows.get(id).getAlarm());
		assertEquals(due, TaskRows.get(id).getDueDate().getTimeInMillis());
		// No row id + 1 exists, so the edit updated the same row rather than inserting one.
		assertNull(TaskRows.get(id + 1).getName());
		assertNull(alarmFor(id));
	}

	@Test
	public void anEditedTaskKeepsItsRowOverARotation() throws Exception {
		long id = TaskRows.add("Call Bob", "None", null, null, TaskRows.daysAhead(3, 10, 0), "None", "One Time");
		// recreate() destroys and rebuilds the activity as a rotation would. The row id must
		// survive, or the save would insert a new row.
		NewTask activity = Robolectric.buildActivity(NewTask.class,
				new Intent(RuntimeEnvironment.getApplication(), NewTask.class).putExtra("_id", id)).setup().recreate()
				.get();
		idle();
		type(activity, R.id.taskname, "Call Bob back");
		save(activity);

		assertEquals("Call Bob back", TaskRows.get(id).getName());
		assertNull(TaskRows.get(id + 1).getName());
	}

	@Test
	public void saveRefusesABlankNameAndAnActionWithoutItsValue() throws Exception {
		StandIns.register();
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		activity.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.taskname_blank_alert_msg), ShadowToast.getTextOfLatestToast());

		select(activity, R.id.taskaction, "Call");
		// Dismissing the dialog that choosing the action opens leaves the action with no value.
		ShadowDialog.getLatestDialog().dismiss();
		activity.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.contact_notselected_alert_msg), ShadowToast.getTextOfLatestToast());

		select(activity, R.id.taskaction, "Visit a Website");
		ShadowDialog.getLatestDialog().dismiss();
		activity.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.url_notselected_alert_msg), ShadowToast.getTextOfLatestToast());

		TaskRows.idleUntilFinishing(activity);
		assertFalse(activity.isFinishing());
		// After three refused saves the activity is still open and nothing was inserted.
		assertNull(TaskRows.get(NEW_ID).getName());
	}

	@Test
	public void reminderIsTheDueTimeLessTheOffsetOfEachUnitAndNoneOnceThatHasPassed() throws Exception {
		String[] labels = {"When Due", "10 minutes", "3 hours", "2 days", "2 weeks"};
		// Offsets in millis for each label. "2 weeks" is 14 * 86,400,000 = 1,209,600,000. The due
		// time is 30 days ahead, so every trigger is still in the future.
		long[] offsets = {0, 10 * 60000L, 3 * 3600000L, 2 * 86400000L, 14 * 86400000L};
		for (int i = 0; i < labels.length; i++) {
			NewTask activity = startDue(TaskRows.daysAhead(30, 8, 0));
			type(activity, R.id.taskname, labels[i]);
			select(activity, R.id.taskalarm, labels[i]);
			save(activity);
			// Each pass saves one row, so pass i's task is NEW_ID + i.
			long due = TaskRows.get(NEW_ID + i).getDueDate().getTimeInMillis();
			assertEquals(labels[i], due - offsets[i], alarmFor(NEW_ID + i).triggerAtTime);
		}

		// Due in 20 minutes with a 30-minute reminder would fire 10 minutes in the past. Choosing
		// the label shows the time-passed toast.
		NewTask activity = startDue(System.currentTimeMillis() + 20 * 60000L);
		type(activity, R.id.taskname, "soon");
		select(activity, R.id.taskalarm, "30 minutes");
		assertEquals(activity.getString(R.string.msg_alarm_time_passed), ShadowToast.getTextOfLatestToast());
		save(activity);
		// The label is still saved, but no alarm is scheduled for that task.
		assertEquals("30 minutes", TaskRows.get(NEW_ID + labels.length).getAlarm());
		assertNull(alarmFor(NEW_ID + labels.length));
	}

	@Test
	public void aContactPickedIsKeptByItsIdWithTheContactMark() throws Exception {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		select(activity, R.id.taskaction, "Call");
		// Choosing "Call" opens the contact dialog, whose select button starts ACTION_PICK on the
		// contacts URI.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectfromcontacts).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		// Returns the picked contact's URI with Ann's id appended. The task name is filled in from
		// the contact.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		assertEquals("Call Ann", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());
		save(activity);

		TaskNoteEntity task = TaskRows.get(NEW_ID);
		assertEquals("Call", task.getAction());
		assertEquals(String.valueOf(ann), task.getActionVal());
		// The action value is the contact id as text, and other data holds the "<C0N>" marker.
		assertEquals("<C0N>", task.getOtherData());
	}

	@Test
	public void anUnchangedOkKeepsTheLinkedContact() throws Exception {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		long id = TaskRows.add("Call Ann", "Call", String.valueOf(ann), "<C0N>", TaskRows.daysAhead(1, 9, 0), "None",
				"One Time");
		NewTask activity = start(new Intent(RuntimeEnvironment.getApplication(), NewTask.class).putExtra("_id", id));
		activity.findViewById(R.id.taskactionedit).performClick();
		// Reopening the action dialog and pressing OK without a change keeps the stored contact id
		// and marker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Call Ann", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());
		save(activity);

		assertEquals(String.valueOf(ann), TaskRows.get(id).getActionVal());
		assertEquals("<C0N>", TaskRows.get(id).getOtherData());
	}

	@Test
	public void aContactCreatedIsReadBackAsTheNewestPerson() throws Exception {
		StandIns.register();
		StandIns.addContact("Old");
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		select(activity, R.id.taskaction, "Email");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.createnewcontact).performClick();
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// Bob is added only after the insert screen is started. The result carries no data, so the
		// activity must take the newest contact, Bob, not "Old".
		long bob = StandIns.addContact("Bob");

		shadowOf(activity).receiveResult(insert, Activity.RESULT_OK, null);
		assertEquals("Email Bob", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());
		save(activity);

		assertEquals(String.valueOf(bob), TaskRows.get(NEW_ID).getActionVal());
		assertEquals("<C0N>", TaskRows.get(NEW_ID).getOtherData());
	}

	@Test
	public void aTypedValueIsTakenOnlyOnceTypingIsTicked() throws Exception {
		StandIns.register();
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		select(activity, R.id.taskaction, "Send SMS");
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox typing = (CheckBox) options.findViewById(R.id.taskactionvallbl);
		EditText value = (EditText) options.findViewById(R.id.taskactionval);
		assertEquals("Enter Phone number", typing.getText().toString());
		value.setText("555-0000");
		// Text typed before the box is ticked does not stay in the field.
		assertEquals("", value.getText().toString());
		typing.performClick();
		value.setText("555-1234");
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After ticking, the typed number is used both in the name and as the action value.
		assertEquals("SMS 555-1234", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());
		save(activity);

		assertEquals("555-1234", TaskRows.get(NEW_ID).getActionVal());
		// A typed value gets no marker, so other data stays null.
		assertNull(TaskRows.get(NEW_ID).getOtherData());
	}

	@Test
	public void aUrlIsTypedOrChosenFromTheBookmarks() throws Exception {
		StandIns.register();
		StandIns.addBookmark("http://example.org/", "Example");
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		select(activity, R.id.taskaction, "Visit a Website");
		AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner bookmarks = (Spinner) urlDialog.findViewById(R.id.bookmarkslist);
		// Two spinner entries with one bookmark stored.
		assertEquals(2, bookmarks.getCount());
		((EditText) urlDialog.findViewById(R.id.websiteurl)).setText("example.com");
		urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A typed address is used as it is, with no scheme added.
		assertEquals("Visit example.com", ((EditText) activity.findViewById(R.id.taskname)).getText().toString());

		activity.findViewById(R.id.taskactionedit).performClick();
		// A bookmark chosen later replaces the typed address. The saved task gets the bookmark's
		// URL and the "<BM>" marker.
		bookmarks.setSelection(1);
		urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		save(activity);

		TaskNoteEntity task = TaskRows.get(NEW_ID);
		assertEquals("Visit http://example.org/", task.getName());
		assertEquals("http://example.org/", task.getActionVal());
		assertEquals("<BM>", task.getOtherData());
	}

	@Test
	public void aChecklistComesBackFromTheCheckListScreen() throws Exception {
		NewTask activity = startDue(TaskRows.daysAhead(1, 9, 0));
		type(activity, R.id.taskname, "Shopping");
		select(activity, R.id.taskaction, "Checklist");
		// Choosing "Checklist" starts CheckList at once, passing the task name in "name".
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckList.class.getName(), started.getComponent().getClassName());
		assertEquals("Shopping", started.getStringExtra("name"));

		CheckList checkList = Robolectric.buildActivity(CheckList.class, started).setup().get();
		TableLayout table = (TableLayout) checkList.findViewById(R.id.edittasktable);
		// A new checklist starts with two empty rows. Their ids are read from the table, and the
		// edit field and check box are at that id plus 200 and plus 100.
		assertEquals(2, table.getChildCount());
		int first = table.getChildAt(0).getId(), second = table.getChildAt(1).getId();
		((EditText) checkList.findViewById(first + 200)).setText("Milk");
		((EditText) checkList.findViewById(second + 200)).setText("Eggs");
		((CheckBox) checkList.findViewById(second + 100)).setChecked(true);
		checkList.findViewById(R.id.save).performClick();
		// Hands CheckList's result code and intent back to NewTask, as the system would on return.
		shadowOf(activity).receiveResult(started, shadowOf(checkList).getResultCode(),
				shadowOf(checkList).getResultIntent());
		save(activity);

		assertEquals("Checklist", TaskRows.get(NEW_ID).getAction());
		// The second row is ticked, so the saved list text is "Milk[0]<|>Eggs[1]".
		assertEquals("Milk[0]<|>Eggs[1]", TaskRows.get(NEW_ID).getOtherData());
	}

	/** The scheduled alarm whose intent carries the task's data URI, or null. */
	private static ScheduledAlarm alarmFor(long id) {
		// Checks every scheduled alarm, not only the next one, so tests with several tasks can
		// find each one. Null means no alarm for that task.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (Uri.parse("taskId://" + id).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				return alarm;
			}
		}
		return null;
	}
}
