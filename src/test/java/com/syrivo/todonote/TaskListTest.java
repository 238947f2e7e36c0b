/*
 * Robolectric tests of the TaskList screen. The screen is an expandable inbox grouped by the
 * current sort, with sort and filter dialogs, a popup of actions for a tapped task, and overdue
 * and completed lists. Each test inserts rows through TaskRows before start() builds the activity,
 * then reads the screen back through helpers such as groups(), which renders each group as
 * "label:task,task". The tests expect a fresh database to hold one task named SEED, with id 1, due
 * today, filed under Errands, Medium and In Progress. Actions that work on background threads are
 * driven through clickAndWait so the rows are written before any assertion. Scheduled alarms and
 * started services are read from the Robolectric shadows.
 */
package com.syrivo.todonote;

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
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrivo.todonote.appwidget.WidgetUpdateService;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

	/**
	 * The name of the task every fresh inbox is expected to hold; the website action below opens
	 * the address taken from it.
	 */
	private static final String SEED = "Visit notesapp.example";
	/**
	 * Date-group labels use this pattern in the default locale. Today and tomorrow get "Today, "
	 * or "Tomorrow, " in front of it, and other days show it alone.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("EEE MMM dd");

	// ---- helpers -------------------------------------------------------------------------------

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static TaskList start() {
		TaskList activity = Robolectric.buildActivity(TaskList.class).setup().get();
		settle();
		return activity;
	}

	private static void settle() {
		// Advances the paused main looper by one second of fake time, running posted and delayed
		// tasks due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs a click, waits for the threads it started (the app commits and completes on threads), then settles. */
	private static void clickAndWait(View v) throws InterruptedException {
		// Any thread that appears only after the click is treated as started by it and joined for
		// up to ten seconds each. The settle afterwards runs the UI updates those threads posted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		v.performClick();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(10000);
			}
		}
		settle();
	}

	/**
	 * The tests treat at(d, h, m) as d days from today at h:m. For example, at(1, 0, 0) gives
	 * tomorrow's label and at(8, 8, 30) is one week after at(1, 8, 30).
	 */
	private static Calendar at(int daysFromToday, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TaskRows.daysAhead(daysFromToday, hour, minute));
		return c;
	}

	private static TaskMasterDbAdapter db() {
		// Each call opens a new adapter; row() closes the one it opens.
		return new TaskMasterDbAdapter(app()).open();
	}

	/**
	 * Several tests read the next task's row as id + 1, so they rely on inserts handing out
	 * consecutive ids.
	 */
	private static long addTask(String name, String category, String priority, String status, Calendar due,
			String alarm, String repeat, String action, String otherData) {
		TaskNoteEntity t = new TaskNoteEntity();
		t.setName(name);
		t.setCategory(category);
		t.setPriority(priority);
		t.setStatus(status);
		t.setDueDate(due);
		t.setAlarm(alarm);
		t.setRepeat(repeat);
		t.setAction(action);
		t.setOtherData(otherData);
		t.setIsNote("N");
		return TaskRows.insert(t);
	}

	private static long addTask(String name, String category, String priority, String status, Calendar due) {
		// Defaults: no alarm, one-time repeat, no action and no extra data.
		return addTask(name, category, priority, status, due, "None", "One Time", "None", null);
	}

	private static ExpandableListView list(TaskList activity) {
		return (ExpandableListView) activity.findViewById(android.R.id.list);
	}

	/** Each group of the inbox as "label:task,task". */
	private static List<String> groups(TaskList activity) {
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// The label comes from the group object's toString. Children are joined by commas with
			// no spaces, in adapter order.
			StringBuilder s = new StringBuilder(adapter.getGroup(g).toString()).append(":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				s.append(c > 0 ? "," : "").append(((TaskNoteEntity) adapter.getChild(g, c)).getName());
			}
			out.add(s.toString());
		}
		return out;
	}

	/** Opens the task's group by tapping its header, taps the task's row and returns the popup's items. */
	private static ViewGroup tapTask(TaskList activity, String name) {
		ExpandableListView list = list(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (!((TaskNoteEntity) adapter.getChild(g, c)).getName().equals(name)) {
					continue;
				}
				// A child has a flat list position only while its group is expanded, so the header
				// is tapped first and the child's position is computed after that.
				if (!list.isGroupExpanded(g)) {
					clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)));
				}
				clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
				// The popup's items sit inside the view with id tracks. item() then finds one by
				// its title text.
				return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
						.getContentView().findViewById(R.id.tracks);
			}
		}
		// Reached when no child in any group has this name.
		throw new AssertionError(name + " not listed");
	}

	private static void clickRow(ListView list, int position) {
		// getChildAt takes an index among the laid-out rows, so the first visible position is
		// subtracted from the flat position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	private static View item(ViewGroup items, String title) {
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not in popup");
	}

	private static AlertDialog openDialog(TaskList activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		settle();
		// Returns the most recent dialog, on the assumption that the button click opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * The ids are clicked in the given order, which matters when one click enables or changes
	 * another option. The filter test, for example, clicks turnofffilter before any option.
	 */
	private static void choose(AlertDialog dialog, int... ids) {
		for (int id : ids) {
			dialog.findViewById(id).performClick();
		}
	}

	private static void ok(AlertDialog dialog) throws InterruptedException {
		// Applying the dialog may finish on a background thread, so the click goes through
		// clickAndWait.
		clickAndWait(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** The overdue or completed list. */
	private static ListView moreList(TaskList activity) {
		return (ListView) activity.findViewById(R.id.morelist);
	}

	private static void tick(TaskList activity, String name) {
		ListView more = moreList(activity);
		// Only rows that are laid out are searched, unlike moreNames, which walks the whole
		// adapter.
		for (int i = 0; i < more.getChildCount(); i++) {
			View row = more.getChildAt(i);
			if (((TextView) row.findViewById(R.id.taskname)).getText().toString().equals(name)) {
				row.findViewById(R.id.bcheck).performClick();
				return;
			}
		}
		throw new AssertionError(name + " not in list");
	}

	private static List<String> moreNames(TaskList activity) {
		ListView more = moreList(activity);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < more.getAdapter().getCount(); i++) {
			out.add(((TaskNoteEntity) more.getAdapter().getItem(i)).getName());
		}
		return out;
	}

	private static void showFromMore(TaskList activity, String title) {
		activity.findViewById(R.id.more).performClick();
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
		item(items, title).performClick();
		settle();
	}

	private static Set<String> alarmUris() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Set<String> out = new HashSet<String>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			assertEquals(AlarmIntentReceiver.class.getName(), i.getComponent().getClassName());
			out.add(i.getData() + "@" + a.triggerAtTime);
		}
		return out;
	}

	/** The class of the service the app started first since the last call, "none" if none. */
	private static String startedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Clears the queue, so calling this before an action drains earlier starts and the next
		// call sees only what the action started.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return started == null ? "none" : started.getComponent().getClassName();
	}

	private static TaskNoteEntity row(long id) {
		TaskMasterDbAdapter db = db();
		TaskNoteEntity t = db.fetchTaskOrNote(id);
		db.close();
		return t;
	}

	private static String today() {
		return "Today, " + DAY.format(Calendar.getInstance().getTime());
	}

	private static String tomorrow() {
		return "Tomorrow, " + DAY.format(at(1, 0, 0).getTime());
	}

	// ---- jobs ----------------------------------------------------------------------------------

	@Test
	public void sortDialogRegroupsAndTheChoiceSurvivesARestart() throws Exception {
		addTask("Call Bob", "Work", "High", "Not Started", at(1, 10, 0));
		TaskList activity = start();
		// Tasks due today come before tomorrow's by default, and the due-date option starts
		// checked.
		assertEquals(Arrays.asList(today() + ":" + SEED, tomorrow() + ":Call Bob"), groups(activity));

		AlertDialog sort = openDialog(activity, R.id.sort);
		assertTrue(((RadioButton) sort.findViewById(R.id.byduedate)).isChecked());
		choose(sort, R.id.bycategory, R.id.sortdesc);
		ok(sort);
		// Category descending puts Work before Errands.
		assertEquals(Arrays.asList("Work:Call Bob", "Errands:" + SEED), groups(activity));

		sort = openDialog(activity, R.id.sort);
		choose(sort, R.id.bypriority, R.id.sortasc);
		ok(sort);
		assertEquals(Arrays.asList("High:Call Bob", "Medium:" + SEED), groups(activity));

		sort = openDialog(activity, R.id.sort);
		choose(sort, R.id.byduedate, R.id.sortdesc);
		ok(sort);
		assertEquals(Arrays.asList(tomorrow() + ":Call Bob", today() + ":" + SEED), groups(activity));

		sort = openDialog(activity, R.id.sort);
		// Only the field is clicked here, so the descending order picked in the round before stays
		// on, and "Not Started" comes before "In Progress".
		choose(sort, R.id.bystatus);
		ok(sort);
		assertEquals(Arrays.asList("Not Started:Call Bob", "In Progress:" + SEED), groups(activity));

		// A second activity shows the same grouping and checked buttons, so both the field and the
		// order are saved across activities.
		TaskList restarted = start();
		assertEquals(Arrays.asList("Not Started:Call Bob", "In Progress:" + SEED), groups(restarted));
		sort = openDialog(restarted, R.id.sort);
		assertTrue(((RadioButton) sort.findViewById(R.id.bystatus)).isChecked());
		assertTrue(((RadioButton) sort.findViewById(R.id.sortdesc)).isChecked());
	}

	@Test
	public void focusFilterHidesWhatItExcludesAndFilterOffShowsAll() throws Exception {
		addTask("Buy milk", "Errands", "Low", "Not Started", at(1, 10, 0));
		addTask("Old report", "Work", "High", "Completed", at(1, 9, 0));
		TaskList activity = start();
		assertEquals(Arrays.asList(today() + ":" + SEED, tomorrow() + ":Old report,Buy milk"), groups(activity));

		AlertDialog filter = openDialog(activity, R.id.filter);
		CheckBox low = (CheckBox) filter.findViewById(R.id.optionlowpriority);
		// The option boxes stay disabled until turnofffilter is clicked.
		assertFalse(low.isEnabled());
		choose(filter, R.id.turnofffilter);
		assertTrue(low.isEnabled());
		choose(filter, R.id.optionlowpriority, R.id.optionshowcompleted);
		ok(filter);
		// With these two boxes clicked, Buy milk (Low) and Old report (Completed) both drop out,
		// leaving only the seed.
		assertEquals(Arrays.asList(today() + ":" + SEED), groups(activity));

		filter = openDialog(activity, R.id.filter);
		choose(filter, R.id.optionhighpriority, R.id.optionmediumpriority);
		assertTrue("the last ticked priority stays ticked",
				((CheckBox) filter.findViewById(R.id.optionmediumpriority)).isChecked());
		// Clicking turnofffilter again brings back every task, whatever boxes are ticked.
		choose(filter, R.id.turnofffilter);
		ok(filter);
		assertEquals(Arrays.asList(today() + ":" + SEED, tomorrow() + ":Old report,Buy milk"), groups(activity));
	}

	@Test
	public void markCompleteFromThePopupMakesTheNextCopyOfAWeeklyTask() throws Exception {
		long id = addTask("Water plants", "Personal", "Low", "Not Started", at(1, 8, 30), "None", "Weekly", "None",
				null);
		TaskList activity = start();
		clickAndWait(item(tapTask(activity, "Water plants"), "Mark Complete"));

		assertEquals("Task marked as completed", ShadowToast.getTextOfLatestToast());
		assertEquals("Completed", row(id).getStatus());
		// The next copy is the row inserted right after the original; it is not started and is due
		// one week later at the same time.
		TaskNoteEntity copy = row(id + 1);
		assertEquals("Water plants", copy.getName());
		assertEquals("Not Started", copy.getStatus());
		assertEquals(at(8, 8, 30).getTimeInMillis(), copy.getDueDate().getTimeInMillis());
		assertTrue(groups(activity).contains(DAY.format(at(8, 0, 0).getTime()) + ":Water plants"));
	}

	@Test
	public void deleteAsksFirstAndYesDeletes() throws Exception {
		TaskList activity = start();
		item(tapTask(activity, SEED), "Delete").performClick();
		settle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to delete this task?", shadowOf(confirm).getMessage().toString());
		// The negative button keeps the task, so its single group is still listed.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(1, groups(activity).size());

		item(tapTask(activity, SEED), "Delete").performClick();
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Task deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(groups(activity).isEmpty());
	}

	@Test
	public void completingATaskWhoseGroupHeaderIsScrolledOffRedrawsTheList() throws Exception {
		long last = 0;
		// Sixteen tasks due tomorrow at 8:00 through 8:15 fill group 1, after today's group 0.
		// Selecting the last one scrolls the group header off screen before the task is completed.
		for (int i = 0; i < 16; i++) {
			last = addTask("Task " + i, "Work", "Low", "Not Started", at(1, 8, i));
		}
		TaskList activity = start();
		ExpandableListView list = list(activity);
		list.expandGroup(1);
		list.setSelectedChild(1, 15, true);
		settle();
		assertNull("the header is off screen", list.findViewById(1));
		clickAndWait(item(tapTask(activity, "Task 15"), "Mark Complete"));
		assertEquals("Completed", row(last).getStatus());
	}

	@Test
	public void overdueAndCompletedListsDeleteTickedRows() throws Exception {
		addTask("Call plumber", "Personal", "High", "Not Started", at(-1, 10, 0));
		addTask("Pay bill", "Personal", "Medium", "Waiting", at(-2, 10, 0));
		addTask("Filed taxes", "Work", "Low", "Completed", at(-3, 10, 0));
		TaskList activity = start();

		showFromMore(activity, "Show Overdue");
		assertEquals(View.VISIBLE, moreList(activity).getVisibility());
		// The overdue count is expected to include the seed along with the two past tasks. The
		// completed task is not in the overdue list.
		assertEquals("Overdue Tasks (3)", ((TextView) activity.findViewById(R.id.viewname2)).getText().toString());
		assertEquals(Arrays.asList(SEED, "Call plumber", "Pay bill"), moreNames(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reschedule).getVisibility());
		tick(activity, "Call plumber");
		tick(activity, "Pay bill");
		activity.findViewById(R.id.deletecompleted).performClick();
		settle();
		startedService();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Tasks deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(WidgetUpdateService.class.getName(), startedService());
		assertEquals(Arrays.asList(SEED), moreNames(activity));
		assertEquals("Overdue Tasks (1)", ((TextView) activity.findViewById(R.id.viewname2)).getText().toString());

		showFromMore(activity, "Show Completed");
		assertEquals(Arrays.asList("Filed taxes"), moreNames(activity));
		// Reschedule is offered only in the overdue list.
		assertEquals(View.GONE, activity.findViewById(R.id.reschedule).getVisibility());
		tick(activity, "Filed taxes");
		activity.findViewById(R.id.deletecompleted).performClick();
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(moreNames(activity).isEmpty());

		activity.findViewById(R.id.backtoinbox).performClick();
		settle();
		assertEquals(View.VISIBLE, list(activity).getVisibility());
		assertEquals(Arrays.asList(today() + ":" + SEED), groups(activity));
		// Back to inbox also sets the static TaskList.currentView, which outlives the activity.
		assertEquals(TaskList.SHOW_INBOX, TaskList.currentView);
	}

	@Test
	public void completingOrDeletingCancelsTheReminderAlarm() throws Exception {
		Calendar due1 = at(1, 10, 0);
		Calendar due2 = at(1, 11, 0);
		long daily = addTask("Take pills", "Personal", "High", "Not Started", due1, "When Due", "Daily", "None", null);
		long once = addTask("Return book", "Errands", "Low", "Not Started", due2, "When Due", "One Time", "None",
				null);
		TaskMasterUtil.setAlarmService(app(), daily, due1.getTimeInMillis(), "Take pills", "When Due");
		TaskMasterUtil.setAlarmService(app(), once, due2.getTimeInMillis(), "Return book", "When Due");
		// Both alarms are scheduled directly, so the test starts from a known set of two.
		assertEquals(2, alarmUris().size());
		TaskList activity = start();

		clickAndWait(item(tapTask(activity, "Take pills"), "Mark Complete"));
		item(tapTask(activity, "Return book"), "Delete").performClick();
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		// The daily task's copy is inserted after both tasks, so its id is once + 1. Its only
		// alarm is at at(2, 10, 0), one day after due1. Completing the original cancelled its
		// alarm, and deleting the one-time task cancelled Return book's.
		long copy = once + 1;
		assertEquals(new HashSet<String>(Arrays.asList("taskId://" + copy + "@" + at(2, 10, 0).getTimeInMillis())),
				alarmUris());
	}

	@Test
	public void toolbarAndPopupOpenTheOtherScreensAndTheTasksAction() throws Exception {
		long list = addTask("Groceries", "Errands", "Medium", "In Progress", at(1, 18, 0), "None", "One Time",
				"Checklist", "milk[1]<|>eggs[0]");
		TaskList activity = start();
		activity.findViewById(R.id.newtask).performClick();
		assertEquals(NewTask.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.categories).performClick();
		assertEquals(EditCategoriesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		item(tapTask(activity, SEED), "View/Edit").performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewTask.class.getName(), view.getComponent().getClassName());
		// The seed task is expected to have id 1.
		assertEquals(1L, view.getLongExtra("_id", 0));

		item(tapTask(activity, SEED), "Visit Website").performClick();
		settle();
		// The first entry of the website dialog is expected to open the address named in the
		// seed's title with ACTION_VIEW.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://notesapp.example"), browse.getData());

		item(tapTask(activity, "Groceries"), "Checklist").performClick();
		Intent checklist = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckList.class.getName(), checklist.getComponent().getClassName());
		assertEquals(list, checklist.getLongExtra("_id", 0));
		// The checklist screen gets the task's id, its name and its otherdata string exactly as
		// stored.
		assertEquals("milk[1]<|>eggs[0]", checklist.getStringExtra("otherdata"));
		assertEquals("Groceries", checklist.getStringExtra("name"));
	}

	@Test
	public void visitOfAContactOpensTheAddressPicked() throws Exception {
		// Registers the contacts provider and adds Ann with a home and a work postal address; the
		// task's action points at her contact id.
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		long home = StandIns.addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St", StructuredPostal.TYPE_HOME);
		StandIns.addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "9 Side Rd", StructuredPostal.TYPE_WORK);
		TaskRows.add("See Ann", "Visit a Location", String.valueOf(ann), "<C0N>", TaskRows.daysAhead(1, 9, 0), "None",
				"One Time");
		TaskList activity = start();
		item(tapTask(activity, "See Ann"), "Visit Location").performClick();
		settle();
		AlertDialog addresses = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, addresses.getListView().getAdapter().getCount());
		shadowOf(addresses).clickOnItem(0);
		// Picking the first entry opens the data row of the home address inserted first.
		assertEquals("content://com.android.contacts/data/" + home, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// ---- rules ---------------------------------------------------------------------------------

	@Test
	public void dueDateGroupsAreTodayTomorrowOverdueOrTheDate() {
		addTask("Call plumber", "Personal", "High", "Not Started", at(-1, 10, 0));
		addTask("Filed taxes", "Work", "Low", "Completed", at(-1, 9, 0));
		addTask("Buy milk", "Errands", "Low", "Not Started", at(1, 10, 0));
		addTask("Dentist", "Personal", "Medium", "Not Started", at(3, 10, 0));
		// A completed task due yesterday gets its date label, not Overdue. Overdue sorts before
		// Today, and days after tomorrow show the date alone.
		assertEquals(Arrays.asList(DAY.format(at(-1, 0, 0).getTime()) + ":Filed taxes", "Overdue:Call plumber",
				today() + ":" + SEED, tomorrow() + ":Buy milk", DAY.format(at(3, 0, 0).getTime()) + ":Dentist"),
				groups(start()));
	}

	@Test
	public void dueRangeAndOverdueOptionsOfTheFilter() throws Exception {
		addTask("Call plumber", "Personal", "High", "Not Started", at(-1, 10, 0));
		addTask("Buy milk", "Errands", "Low", "Not Started", at(2, 10, 0));
		addTask("Dentist", "Personal", "Medium", "Not Started", at(20, 10, 0));
		TaskList activity = start();

		AlertDialog filter = openDialog(activity, R.id.filter);
		choose(filter, R.id.turnofffilter, R.id.optiontoday, R.id.optionshowoverdue);
		ok(filter);
		// With today and the overdue option clicked, only the seed remains.
		assertEquals(Arrays.asList(today() + ":" + SEED), groups(activity));

		filter = openDialog(activity, R.id.filter);
		choose(filter, R.id.optionnext3days, R.id.optionshowoverdue);
		ok(filter);
		// With the next-three-days option and another click on the overdue option, the task due in
		// two days and the overdue one appear. The one due in twenty days stays hidden.
		assertEquals(Arrays.asList("Overdue:Call plumber", today() + ":" + SEED,
				DAY.format(at(2, 0, 0).getTime()) + ":Buy milk"), groups(activity));
	}

	@Test
	public void nextDueDateOfEachRepeatKind() {
		// One-time tasks do not repeat, so only the other repeat kinds get a next due date.
		assertFalse(TaskMasterUtil.isTaskRepeatable("One Time", app()));
		assertTrue(TaskMasterUtil.isTaskRepeatable("Daily", app()));
		// The cases cross year ends and months of different lengths. Monthly from 31 January
		// expects 28 February 2026, the last day of the shorter month, and weekly from 29 December
		// expects 5 January.
		String[][] cases = {
				{ "Daily", "2025-12-31 10:30", "2026-01-01 10:30" },
				{ "Weekly", "2025-12-29 10:30", "2026-01-05 10:30" },
				{ "Weekly", "2025-03-05 10:30", "2025-03-12 10:30" },
				{ "Monthly", "2025-11-15 10:30", "2025-12-15 10:30" },
				{ "Monthly", "2025-12-15 10:30", "2026-01-15 10:30" },
				{ "Monthly", "2026-01-31 10:30", "2026-02-28 10:30" },
				{ "Yearly", "2025-03-15 10:30", "2026-03-15 10:30" } };
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String[] c : cases) {
			TaskNoteEntity t = new TaskNoteEntity();
			t.setRepeat(c[0]);
			Calendar due = Calendar.getInstance();
			due.setTime(parse(f, c[1]));
			t.setDueDate(due);
			assertEquals(c[0] + " after " + c[1], c[2],
					f.format(TaskMasterUtil.getRepeatTaskDueDate(t, app()).getTime()));
		}
	}

	private static java.util.Date parse(SimpleDateFormat f, String s) {
		try {
			return f.parse(s);
		} catch (java.text.ParseException e) {
			// Turns the checked ParseException into a test failure, so a mistyped case fails
			// loudly.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aCompletedChecklistTasksCopyHasItsItemsUnticked() throws Exception {
		long id = addTask("Groceries", "Errands", "Medium", "In Progress", at(1, 18, 0), "None", "Daily", "Checklist",
				"milk[1]<|>eggs[0]<|>bread[1]");
		TaskList activity = start();
		clickAndWait(item(tapTask(activity, "Groceries"), "Mark Complete"));
		assertEquals("Completed", row(id).getStatus());
		// Each [1] in the completed task's otherdata is expected to become [0] in its copy, while
		// [0] stays [0].
		assertEquals("milk[0]<|>eggs[0]<|>bread[0]", row(id + 1).getOtherData());
	}

	@Test
	public void overdueTasksMoveToThePickedDayKeepingTheirTime() throws Exception {
		long a = addTask("Call plumber", "Personal", "High", "Not Started", at(-1, 10, 15));
		long b = addTask("Pay bill", "Personal", "Medium", "Waiting", at(-5, 17, 45));
		TaskList activity = start();
		showFromMore(activity, "Show Overdue");
		tick(activity, "Call plumber");
		tick(activity, "Pay bill");
		activity.findViewById(R.id.reschedule).performClick();
		settle();
		CalendarGridDialog picker = (CalendarGridDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.button_nextmonth).performClick();
		startedService();
		dayButton(picker.getWindow().getDecorView(), "15").performClick();
		settle();
		assertEquals("Tasks rescheduled", ShadowToast.getTextOfLatestToast());
		assertEquals(WidgetUpdateService.class.getName(), startedService());
		assertEquals(Arrays.asList(SEED), moreNames(activity));
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		day.add(Calendar.MONTH, 1);
		// Counts whole days from now to the 15th of next month at the current time, rounded so a
		// one-hour shift from daylight saving does not change the count. Worked example: on 20
		// March the target is 15 April, so days is 11 + 15 = 26.
		int days = (int) Math.round((day.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 86400000.0);
		// Each task moves to the picked day but keeps its own time of day.
		assertEquals(at(days, 10, 15).getTimeInMillis(), row(a).getDueDate().getTimeInMillis());
		assertEquals(at(days, 17, 45).getTimeInMillis(), row(b).getDueDate().getTimeInMillis());
	}

	private static View dayButton(View v, String day) {
		// Depth-first search for a Button whose text equals the day number; it returns null if no
		// button in the tree has that text.
		if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(day)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = dayButton(((ViewGroup) v).getChildAt(i), day);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
