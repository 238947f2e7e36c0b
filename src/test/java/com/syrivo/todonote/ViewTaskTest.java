package com.syrivo.todonote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.TextView;

import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewTaskTest {

	/** As TaskList, CalendarGrid and the search start it: the task's "_id". */
	private static ViewTask start(long id) {
		// setup() runs create through resume with the "_id" extra; the idle that follows lets work
		// ViewTask posted during setup finish before fields are read.
		ViewTask activity = Robolectric.buildActivity(ViewTask.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewTask.class).putExtra("_id", id)).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ViewTask activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the task's action button and returns the dialog it opens. */
	private static AlertDialog runAction(ViewTask activity) {
		activity.findViewById(R.id.taskactionbut).performClick();
		// Idling first lets a dialog shown through posted work be recorded before the latest one
		// is fetched.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a list item of the dialog, idles so the click handler's startActivity runs, and
	 * returns that intent. getNextStartedActivity consumes it, so each started activity is
	 * returned once.
	 */
	private static Intent chooseItem(ViewTask activity, AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static ScheduledAlarm alarmFor(long id) {
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (Uri.parse("taskId://" + id).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void showsTheTasksFields() {
		// Due two days on at 16:30, so the date is in the future; the shown text is compared with
		// LONG_DATE_FORMATTER's output for the same milliseconds.
		long due = TaskRows.daysAhead(2, 16, 30);
		long id = TaskRows.add("Pay rent", "None", null, null, due, "30 minutes", "Weekly");
		ViewTask activity = start(id);
		assertEquals(activity.getString(R.string.viewtask), text(activity, R.id.headerTitleTxtVw));
		assertEquals("Pay rent", text(activity, R.id.taskname));
		assertEquals("Work", text(activity, R.id.taskcat));
		assertEquals("High", text(activity, R.id.taskpriority));
		assertEquals("In Progress", text(activity, R.id.taskstatus));
		assertEquals(TaskMasterUtil.LONG_DATE_FORMATTER.format(due), text(activity, R.id.taskduedate));
		assertEquals("30 minutes", text(activity, R.id.taskreminder));
		assertEquals("Weekly", text(activity, R.id.taskrepeat));
		assertEquals("notes of Pay rent", text(activity, R.id.tasknotes));
		// With action "None" and isNote "N", only the normal action row is shown; the action
		// button row and the view-note row stay gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tasknormalactionrow).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.taskactionbutrow).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.viewnoterow).getVisibility());
	}

	@Test
	public void aRecreatedViewStillShowsItsTask() {
		long id = TaskRows.add("Pay rent", "None", null, null, TaskRows.daysAhead(2, 16, 30), "None", "One Time");
		// recreate() tears the activity down and rebuilds it from the same intent, so the name
		// must still be loaded after the rebuild.
		ViewTask activity = Robolectric.buildActivity(ViewTask.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewTask.class).putExtra("_id", id)).setup().recreate()
				.get();
		assertEquals("Pay rent", text(activity, R.id.taskname));
	}

	@Test
	public void aTaskMadeFromANoteOpensThatNote() {
		TaskNoteEntity task = TaskRows.task("Reply", "None", null, null, TaskRows.daysAhead(1, 9, 0), "None",
				"One Time");
		// With this isNote value ViewTask is expected to show the view-note row instead of the
		// notes row. It then opens NoteEditor for note _id 2 in STATE 0.
		task.setIsNote("NT@2");
		ViewTask activity = start(TaskRows.insert(task));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewnoterow).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tasknoterow).getVisibility());

		activity.findViewById(R.id.viewnotebut).performClick();
		Intent note = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteEditor.class.getName(), note.getComponent().getClassName());
		assertEquals(2L, note.getLongExtra("_id", 0));
		assertEquals(0, note.getIntExtra("STATE", -1));
	}

	@Test
	public void callDialsTheChosenPhoneOfTheContact() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		StandIns.addData(ann, Phone.CONTENT_ITEM_TYPE, "555-1234", Phone.TYPE_MOBILE);
		StandIns.addData(ann, Phone.CONTENT_ITEM_TYPE, "555-9999", Phone.TYPE_HOME);
		ViewTask activity = start(TaskRows.add("Call Ann", "Call", String.valueOf(ann), "<C0N>",
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		// For Call the button text starts with two spaces; Contact's text further down has none.
		assertEquals("  Call Ann", text(activity, R.id.taskactionbut));

		AlertDialog phones = runAction(activity);
		// Items read "label:number" in insertion order, so index 1 picks the home number and dials
		// tel:555-9999.
		assertArrayEquals(new CharSequence[] {"Mobile:555-1234", "Home:555-9999"}, shadowOf(phones).getItems());
		Intent dial = chooseItem(activity, phones, 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:555-9999"), dial.getData());
	}

	@Test
	public void smsGoesToTheTypedNumberWithoutHyphens() {
		ViewTask activity = start(TaskRows.add("SMS 555-1234", "Send SMS", "555-1234", null,
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		Intent sms = chooseItem(activity, runAction(activity), 0);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The hyphen in the stored 555-1234 is dropped, giving smsto:5551234.
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());
	}

	@Test
	public void emailIsSentToTheTickedAddresses() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		StandIns.addData(ann, Email.CONTENT_ITEM_TYPE, "ann@home.example", Email.TYPE_HOME);
		StandIns.addData(ann, Email.CONTENT_ITEM_TYPE, "ann@work.example", Email.TYPE_WORK);
		ViewTask activity = start(TaskRows.add("Email Ann", "Email", String.valueOf(ann), "<C0N>",
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		AlertDialog emails = runAction(activity);
		// Ticks only the second, work, address; the positive button sends to the ticked addresses,
		// so EXTRA_EMAIL holds just that one.
		shadowOf(emails).clickOnItem(1);
		emails.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"ann@work.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void visitOpensTheContactsAddressOrAMapOfTheTypedOne() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		long postal = StandIns.addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St", StructuredPostal.TYPE_HOME);
		ViewTask activity = start(TaskRows.add("Visit Ann", "Visit a Location", String.valueOf(ann), "<C0N>",
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		Intent view = chooseItem(activity, runAction(activity), 0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// With a contact id, the visit opens the postal data row by its content URI. With typed
		// text it becomes a geo query, geo:0,0?q= followed by the text.
		assertEquals(Uri.parse("content://com.android.contacts/data/" + postal), view.getData());

		activity = start(TaskRows.add("Visit", "Visit a Location", "2 High St", null, TaskRows.daysAhead(1, 9, 0),
				"None", "One Time"));
		view = chooseItem(activity, runAction(activity), 0);
		assertEquals(Uri.parse("geo:0,0?q=2 High St"), view.getData());
	}

	@Test
	public void browseOpensTheUrlWithItsScheme() {
		ViewTask activity = start(TaskRows.add("Visit example.com", "Visit a Website", "example.com", null,
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		Intent browse = chooseItem(activity, runAction(activity), 0);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://example.com"), browse.getData());
	}

	@Test
	public void checklistOpensTheCheckListOfTheTask() {
		long id = TaskRows.add("Shopping", "Checklist", null, "Milk[0]<|>Eggs[1]", TaskRows.daysAhead(1, 9, 0),
				"None", "One Time");
		ViewTask activity = start(id);
		// Checklist shows no dialog: one click starts CheckList with the row id, the item text in
		// "otherdata" and the task name.
		activity.findViewById(R.id.taskactionbut).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckList.class.getName(), list.getComponent().getClassName());
		assertEquals(id, list.getLongExtra("_id", 0));
		assertEquals("Milk[0]<|>Eggs[1]", list.getStringExtra("otherdata"));
		assertEquals("Shopping", list.getStringExtra("name"));
	}

	@Test
	public void contactOpensTheQuickContactOfThePerson() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		ViewTask activity = start(TaskRows.add("Contact Ann", "Contact", String.valueOf(ann), "<C0N>",
				TaskRows.daysAhead(1, 9, 0), "None", "One Time"));
		assertEquals("Contact Ann", text(activity, R.id.taskactionbut));
		activity.findViewById(R.id.taskactionbut).performClick();
		Intent quick = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
		// The quick-contact data is the lookup URI with the contact's lookup key appended, which
		// the test expects to be lookup-Ann.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "lookup-Ann"), quick.getData());
	}

	@Test
	public void completeMarksItCompletedCancelsItsReminderAndCopiesARepeatingTask() {
		long due = TaskRows.daysAhead(1, 10, 0);
		long id = TaskRows.add("Water plants", "None", null, null, due, "30 minutes", "Daily");
		// Schedules the reminder the way the app does, so completing has one to cancel. For "30
		// minutes" it fires 30 minutes before due, as the last assertion shows.
		TaskMasterUtil.setAlarmService(RuntimeEnvironment.getApplication(), id, due, "Water plants", "30 minutes");
		ViewTask activity = start(id);
		activity.findViewById(R.id.completetask).performClick();
		idle();

		assertEquals(activity.getString(R.string.taskmarkcomplete), ShadowToast.getTextOfLatestToast());
		assertEquals("Completed", TaskRows.get(id).getStatus());
		assertEquals("Completed", text(activity, R.id.taskstatus));
		assertNull(alarmFor(id));
		// The copy is expected at the very next row id. Daily moves its due time one day on, from
		// tomorrow 10:00 to the day after at 10:00, and its reminder is set 30 × 60000 ms before
		// that.
		TaskNoteEntity copy = TaskRows.get(id + 1);
		assertEquals("Water plants", copy.getName());
		assertEquals("Not Started", copy.getStatus());
		assertEquals(TaskRows.daysAhead(2, 10, 0), copy.getDueDate().getTimeInMillis());
		assertEquals(copy.getDueDate().getTimeInMillis() - 30 * 60000L, alarmFor(id + 1).triggerAtTime);
	}

	@Test
	public void aWeeklyChecklistCopyStartsUntickedAWeekOnAndAOneTimeTaskGetsNoCopy() {
		// A fixed due time late in the year makes the weekly copy cross into the next year. The
		// copy's other data must have every [1] tick reset to [0].
		Calendar due = new GregorianCalendar(2026, Calendar.DECEMBER, 29, 9, 0);
		long list = TaskRows.add("Shopping", "Checklist", null, "Milk[1]<|>Eggs[1]", due.getTimeInMillis(), "None",
				"Weekly");
		start(list).findViewById(R.id.completetask).performClick();
		assertEquals("Milk[0]<|>Eggs[0]", TaskRows.get(list + 1).getOtherData());
		assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 5, 9, 0).getTimeInMillis(),
				TaskRows.get(list + 1).getDueDate().getTimeInMillis());

		long once = TaskRows.add("Once", "None", null, null, TaskRows.daysAhead(1, 9, 0), "None", "One Time");
		start(once).findViewById(R.id.completetask).performClick();
		assertEquals("Completed", TaskRows.get(once).getStatus());
		// An id with no row gives an entity with a null name, so this shows no copy was made for a
		// one-time task.
		assertNull(TaskRows.get(once + 1).getName());
	}

	@Test
	public void completingAgainOrACompletedTaskMakesNoSecondCopy() {
		long id = TaskRows.add("Water plants", "None", null, null, TaskRows.daysAhead(1, 10, 0), "None", "Daily");
		ViewTask activity = start(id);
		activity.findViewById(R.id.completetask).performClick();
		// A second click on the same screen must not add another copy, and neither must completing
		// the already completed row opened afresh.
		activity.findViewById(R.id.completetask).performClick();
		assertEquals("Water plants", TaskRows.get(id + 1).getName());
		assertNull(TaskRows.get(id + 2).getName());

		start(id).findViewById(R.id.completetask).performClick();
		assertNull(TaskRows.get(id + 2).getName());
	}

	@Test
	public void deleteAsksFirstThenDeletesAndCancelsTheReminder() {
		long due = TaskRows.daysAhead(1, 10, 0);
		long id = TaskRows.add("Old task", "None", null, null, due, "When Due", "One Time");
		TaskMasterUtil.setAlarmService(RuntimeEnvironment.getApplication(), id, due, "Old task", "When Due");
		ViewTask activity = start(id);
		activity.findViewById(R.id.deletetask).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling first must leave the row and keep the screen open. Only the positive button
		// deletes the row, drops its alarm, shows the toast and finishes the activity.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Old task", TaskRows.get(id).getName());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.deletetask).performClick();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.taskdeleted), ShadowToast.getTextOfLatestToast());
		assertNull(TaskRows.get(id).getName());
		assertNull(alarmFor(id));
		assertTrue(activity.isFinishing());
	}
}
