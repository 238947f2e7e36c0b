/*
 * Drives the CalendarGrid activity under Robolectric and checks its month grid, the day dialog a
 * cell opens, the action popup on that dialog's task rows, and how many days CalendarGrid and
 * CalendarGridDialog show in a month. Tests insert their tasks into the app database before
 * starting the activity, so the grid counts them when it is first built. The helpers find a cell
 * by resource name, open a day, find a row by task name and tap it. Every test also relies on the
 * fresh database's seed task, id 1, "Visit notesapp.example", which falls on today's cell. Checks
 * read the latest dialog, popup, toast or started intent from Robolectric's shadows, so each check
 * must come straight after the action it checks.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Calendar tab: month grid, day agenda and its row actions, month lengths. */
@RunWith(RobolectricTestRunner.class)
public class CalendarGridTest {

	/**
	 * setup() runs create, start and resume, so the grid is laid out for the current month before
	 * a test reads it.
	 */
	private static CalendarGrid start() {
		return Robolectric.buildActivity(CalendarGrid.class).setup().get();
	}

	/** A fresh database holds the sample task (due now, "Visit a Website") and the sample note. */
	private static TaskMasterDbAdapter db() {
		// Opens a separate adapter on the database the activity writes to, which is how tests see
		// deletes and completions made through the UI; callers close it when done.
		return new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * Only name, due time and repeat vary: action "None" keeps the row popup to three items, and
	 * alarm "None" leaves nothing scheduled. The returned id is what later fetchTaskOrNote calls
	 * take.
	 */
	private static long addTask(String name, Calendar due, String repeat) {
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName(name);
		task.setCategory("Personal");
		task.setAction("None");
		task.setPriority("Low");
		task.setStatus("Not Started");
		task.setDueDate(due);
		task.setAlarm("None");
		task.setRepeat(repeat);
		task.setIsNote("N");
		return TaskRows.insert(task);
	}

	/** The cell of the given day in a grid showing that day's month (Sunday is column 0). */
	private static Button cell(View root, Calendar day) {
		// lead counts the blank cells before day 1, since DAY_OF_WEEK is 1 for Sunday. For a month
		// that starts on a Wednesday (4), lead is 3 and day 10 sits at index 3 + 10 - 1 = 12.
		int lead = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1)
				.get(Calendar.DAY_OF_WEEK) - 1;
		return cell(root, lead + day.get(Calendar.DAY_OF_MONTH) - 1);
	}

	private static Button cell(View root, int index) {
		// Rows and columns are 1-based in the id name. Index 12 gives "button_row" + 2 + 6 =
		// "button_row26", and index 41 gives "button_row67". The id is looked up by name at run
		// time, not through a generated R constant.
		int id = root.getResources().getIdentifier("button_row" + (index / 7 + 1) + (index % 7 + 1), "id",
				root.getContext().getPackageName());
		return (Button) root.findViewById(id);
	}

	private static int enabledDays(View root) {
		int days = 0;
		// Scans all 42 cells, six rows of seven. The month-length test needs the grid to enable
		// only the cells of days in the shown month.
		for (int i = 0; i < 42; i++) {
			if (cell(root, i).isEnabled()) {
				days++;
			}
		}
		return days;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String header(Calendar month) {
		// Uses the default locale, the same way the header text such as "February 2028" is
		// compared in the tests.
		return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
	}

	/** Taps a day cell and returns the task list of the day dialog it opens. */
	private static ListView openDay(CalendarGrid grid, Calendar day) {
		// The cell is looked up in the month the grid currently shows, so a caller must first page
		// to the day's month.
		cell(grid.getWindow().getDecorView(), day).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Runs pending main-looper work so the dialog's list has adapted and laid out its rows
		// before getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) dialog.findViewById(R.id.calendarpoptasklist);
	}

	/** The position of the named task's row. */
	private static int row(ListView list, String name) {
		// Searches only the child views that exist now, so the row must be laid out. fail ends the
		// test, and the -1 only satisfies the compiler.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.taskname))) {
				return i;
			}
		}
		fail("no row " + name);
		return -1;
	}

	/** Taps the row of the named task and returns the items of the popup it shows. */
	private static ViewGroup tapRow(ListView list, String name) {
		int i = row(list, name);
		// Position and id are both i. The popup is a PopupWindow, read back as the application's
		// latest one, and its items are the children of R.id.tracks.
		list.performItemClick(list.getChildAt(i), i, i);
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
	}

	private static ArrayList<String> titles(ViewGroup items) {
		ArrayList<String> titles = new ArrayList<String>();
		// Keeps the menu order, so a test can compare the whole menu as one list string.
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(text(items.getChildAt(i), R.id.title));
		}
		return titles;
	}

	@Test
	public void monthGridCountsTasksMarksTodayAndMovesMonths() {
		// Setting day 10 before adding a month keeps the date in range. Starting from the 31st,
		// adding first would let the day clamp.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 10);
		next.add(Calendar.MONTH, 1);
		addTask("Dentist", next, "One Time");
		addTask("Pay rent", next, "One Time");
		CalendarGrid grid = start();
		View root = grid.getWindow().getDecorView();
		Calendar today = Calendar.getInstance();

		assertEquals(header(today), text(root, R.id.textmonth));
		Button todayCell = cell(root, today);
		// The sample task is counted on today; the sample note is not.
		assertEquals(String.format("%02d\n1", today.get(Calendar.DAY_OF_MONTH)), todayCell.getText().toString());
		assertEquals(grid.getResources().getColor(R.color.solid_red), todayCell.getCurrentTextColor());

		// todayCell keeps the same Button object after paging, so the black colour checked below
		// shows that the red highlight is cleared when the cells are reused for another month.
		root.findViewById(R.id.button_nextmonth).performClick();
		assertEquals(header(next), text(root, R.id.textmonth));
		// Both tasks added for day 10 of next month are counted on that cell.
		assertEquals("10\n2", cell(root, next).getText().toString());
		assertEquals(grid.getResources().getColor(R.color.black), todayCell.getCurrentTextColor());

		root.findViewById(R.id.button_previousmonth).performClick();
		// Two backward clicks from next month land on last month.
		root.findViewById(R.id.button_previousmonth).performClick();
		Calendar previous = Calendar.getInstance();
		// Day 1 is set before subtracting, so a month is never skipped. From March 31, subtracting
		// first would clamp to February's last day, but the grid header would still be right.
		previous.set(Calendar.DAY_OF_MONTH, 1);
		previous.add(Calendar.MONTH, -1);
		assertEquals(header(previous), text(root, R.id.textmonth));
	}

	@Test
	public void dayTapListsThatDaysTasksAndCreateTaskCarriesTheDay() {
		CalendarGrid grid = start();
		Calendar today = Calendar.getInstance();
		ListView list = openDay(grid, today);
		Dialog day = ShadowDialog.getLatestDialog();
		assertEquals("Tasks due on " + new SimpleDateFormat("EEE MMM dd").format(today.getTime()),
				text(day.getWindow().getDecorView(), R.id.calpopupheader));
		// Only the seed task is listed. The seed note on the same day is not.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Visit notesapp.example", text(list.getChildAt(0), R.id.taskname));
		assertEquals(View.GONE, day.findViewById(R.id.notasks).getVisibility());
		// Dismissed so that the next getLatestDialog returns the new day dialog.
		day.dismiss();

		// The grid pages to next month first, because cell() looks days up in the month on screen.
		grid.findViewById(R.id.button_nextmonth).performClick();
		Calendar empty = Calendar.getInstance();
		empty.set(Calendar.DAY_OF_MONTH, 10);
		empty.add(Calendar.MONTH, 1);
		list = openDay(grid, empty);
		day = ShadowDialog.getLatestDialog();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, day.findViewById(R.id.notasks).getVisibility());

		// Create-new-task closes the dialog and starts NewTask with the tapped day in "duedate" as
		// millis. Only year and day of year are compared, since the time of day is not part of
		// this check.
		day.findViewById(R.id.createnewtask).performClick();
		assertFalse(day.isShowing());
		Intent newTask = shadowOf(grid).getNextStartedActivity();
		assertEquals(NewTask.class.getName(), newTask.getComponent().getClassName());
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(newTask.getLongExtra("duedate", 0));
		assertEquals(empty.get(Calendar.YEAR), due.get(Calendar.YEAR));
		assertEquals(empty.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void rowPopupRunsTheActionOpensViewTaskAndDeletes() {
		CalendarGrid grid = start();
		Calendar today = Calendar.getInstance();
		ViewGroup items = tapRow(openDay(grid, today), "Visit notesapp.example");
		// The seed task's website action puts "Visit Website" first. A task with action "None"
		// gets only the last three items, which shifts every index down by one.
		assertEquals("[Visit Website, View/Edit, Delete, Mark Complete]", titles(items).toString());

		items.getChildAt(0).performClick();
		AlertDialog urls = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(urls.isShowing());
		shadowOf(urls).clickOnItem(0);
		Intent browse = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://notesapp.example", browse.getDataString());

		// The day dialog is reopened and the row tapped again before each action, to get a fresh
		// popup.
		items = tapRow(openDay(grid, today), "Visit notesapp.example");
		items.getChildAt(1).performClick();
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(ViewTask.class.getName(), view.getComponent().getClassName());
		// "_id" carries the seed task's row id, 1.
		assertEquals(1L, view.getLongExtra("_id", 0));

		items = tapRow(openDay(grid, today), "Visit notesapp.example");
		items.getChildAt(2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks first. The row goes only after the positive button is pressed and the looper
		// runs.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Task deleted", ShadowToast.getTextOfLatestToast());
		TaskMasterDbAdapter db = db();
		// A fetch by a deleted id still returns an entity, with a null name.
		assertNull(db.fetchTaskOrNote(1).getName());
		db.close();
		// The count after the newline is gone, so today's cell was redrawn once the task was
		// deleted.
		assertEquals(String.format("%02d\n", today.get(Calendar.DAY_OF_MONTH)),
				cell(grid.getWindow().getDecorView(), today).getText().toString());
	}

	@Test
	public void smsFromTheDayListGoesToTheNumberAfterALabelWithAHyphen() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		// A custom label that itself contains a hyphen, "Work-Cell", before the number "555-1234".
		StandIns.addData(ann, Phone.CONTENT_ITEM_TYPE, "555-1234", Phone.TYPE_CUSTOM, "Work-Cell");
		// An SMS task whose action value is the contact's id, with the "<C0N>" marker in other
		// data.
		TaskRows.add("Text Ann", "Send SMS", String.valueOf(ann), "<C0N>", TaskRows.daysAhead(0, 23, 59), "None", "One Time");
		CalendarGrid grid = start();
		tapRow(openDay(grid, Calendar.getInstance()), "Text Ann").getChildAt(0).performClick();
		AlertDialog phones = ShadowAlertDialog.getLatestAlertDialog();
		// Each phone choice is shown as label, colon, number.
		assertEquals("Work-Cell:555-1234", shadowOf(phones).getItems()[0].toString());
		shadowOf(phones).clickOnItem(0);
		// The URI holds only the number's digits, "5551234". Nothing from the label or its hyphen
		// gets in.
		assertEquals(Uri.parse("smsto:5551234"), shadowOf(grid).getNextStartedActivity().getData());
	}

	@Test
	public void completingARepeatingTaskMarksItAndAddsTheNextCopy() {
		Calendar due = Calendar.getInstance();
		// 23:00 keeps the task on today's cell. The next copy is then expected at exactly 23:00
		// tomorrow.
		due.set(Calendar.HOUR_OF_DAY, 23);
		due.set(Calendar.MINUTE, 0);
		long id = addTask("Water plants", due, "Daily");
		CalendarGrid grid = start();
		ViewGroup items = tapRow(openDay(grid, Calendar.getInstance()), "Water plants");
		// Action "None", so the popup has no action item and "Mark Complete" is at index 2.
		assertEquals("[View/Edit, Delete, Mark Complete]", titles(items).toString());

		items.getChildAt(2).performClick();
		assertEquals("Task marked as completed", ShadowToast.getTextOfLatestToast());
		TaskMasterDbAdapter db = db();
		assertEquals("Completed", db.fetchTaskOrNote(id).getStatus());
		// due becomes the expected due time of the copy: one day later, same time.
		due.add(Calendar.DAY_OF_MONTH, 1);
		// Queries the adapter for the shifted day, passing that day, month and year. Exactly one
		// row is expected, the new copy.
		ArrayList<TaskNoteEntity> tomorrow = db.fetchAllTasksAndNotesList(2, 1, true, false, 19, false, false,
				false, due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.MONTH), due.get(Calendar.YEAR), 1, null);
		db.close();
		assertEquals(1, tomorrow.size());
		assertEquals("Water plants", tomorrow.get(0).getName());
		// The copy starts again as "Not Started" while the original keeps "Completed".
		assertEquals("Not Started", tomorrow.get(0).getStatus());
		assertEquals(due.getTimeInMillis(), tomorrow.get(0).getDueDate().getTimeInMillis());
	}

	@Test
	public void february2028Has29DaysAndApril2028Has30InBothGrids() {
		CalendarGrid grid = start();
		View root = grid.getWindow().getDecorView();
		// The dialog gets the same clicks as the activity, so both grids show the same month
		// throughout.
		CalendarGridDialog picker = new CalendarGridDialog(grid, true);
		View pickerRoot = picker.getWindow().getDecorView();
		Calendar now = Calendar.getInstance();
		// Month distance to February 2028. From May 2025 (MONTH 4) it is 3 * 12 + 1 - 4 = 33
		// forward clicks. A negative result means backward clicks, and the loop runs abs(months)
		// times.
		int months = (2028 - now.get(Calendar.YEAR)) * 12 + Calendar.FEBRUARY - now.get(Calendar.MONTH);
		for (int i = 0; i < Math.abs(months); i++) {
			int button = months > 0 ? R.id.button_nextmonth : R.id.button_previousmonth;
			root.findViewById(button).performClick();
			pickerRoot.findViewById(button).performClick();
		}
		assertEquals("February 2028", text(root, R.id.textmonth));
		// 2028 is a leap year, so 29 cells are enabled in each grid.
		assertEquals(29, enabledDays(root));
		assertEquals(29, enabledDays(pickerRoot));

		// February to March to April, which has 30 days.
		for (int i = 0; i < 2; i++) {
			root.findViewById(R.id.button_nextmonth).performClick();
			pickerRoot.findViewById(R.id.button_nextmonth).performClick();
		}
		assertEquals("April 2028", text(root, R.id.textmonth));
		assertEquals(30, enabledDays(root));
		assertEquals(30, enabledDays(pickerRoot));
	}

	/** Stores a task due now with a "15 minutes" reminder and arms its alarm, as NewTask does. */
	private static void taskWithReminder(String name) {
		// The task is due now, but the alarm is armed for an hour ahead. With a 15-minute offset
		// it fires about 45 minutes from now, so it stays scheduled while the test runs.
		long id = TaskRows.add(name, "None", null, null, System.currentTimeMillis(), "15 minutes", "One Time");
		TaskMasterUtil.setAlarmService(RuntimeEnvironment.getApplication(), id,
				System.currentTimeMillis() + 3600000, name, "15 minutes");
	}

	@Test
	public void completingOrDeletingFromTheDayDialogCancelsTheReminder() {
		taskWithReminder("Water plants");
		taskWithReminder("Pay rent");
		assertEquals(2, TaskRows.alarms().size());
		CalendarGrid grid = start();
		Calendar today = Calendar.getInstance();
		// No action on these tasks, so index 2 is "Mark Complete". Only that task's alarm is
		// expected to go.
		tapRow(openDay(grid, today), "Water plants").getChildAt(2).performClick();
		assertEquals(1, TaskRows.alarms().size());
		// Index 1 is "Delete". The second alarm goes only after the confirmation and the looper
		// run.
		tapRow(openDay(grid, today), "Pay rent").getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TaskRows.alarms().isEmpty());
	}

	@Test
	public void theDayListShowsTheClockOnlyOnATaskWithAReminder() {
		taskWithReminder("Pay rent");
		ListView list = openDay(start(), Calendar.getInstance());
		// TaskRows.clock is expected to return the clock drawable's resource id, or 0 for the seed
		// task, which has no reminder.
		assertEquals(R.drawable.clock, TaskRows.clock(list.getChildAt(row(list, "Pay rent"))));
		assertEquals(0, TaskRows.clock(list.getChildAt(row(list, "Visit notesapp.example"))));
	}

	@Test
	public void aRecycledDayRowDropsThePriorityAndNoteIconsOfItsLastTask() {
		TaskNoteEntity noteTask = TaskRows.task("Call about note", "None", null, null, System.currentTimeMillis(),
				"None", "One Time");
		// Gives the row the "NT@1" isNote value the test uses for a task with a note.
		noteTask.setIsNote("NT@1");
		TaskRows.insert(noteTask);
		addTask("Pay rent", Calendar.getInstance(), "None");
		ListView list = openDay(start(), Calendar.getInstance());
		View recycled = list.getChildAt(row(list, "Call about note"));
		// Passes the note task's row view as convertView for the "Pay rent" position. The adapter
		// must clear the priority and action icons rather than keep those of the row's last task.
		View row = list.getAdapter().getView(row(list, "Pay rent"), recycled, list);
		assertEquals("Pay rent", text(row, R.id.taskname));
		assertNull(((ImageView) row.findViewById(R.id.priorityicon)).getDrawable());
		assertNull(((ImageView) row.findViewById(R.id.taskactionicon)).getDrawable());
	}
}
