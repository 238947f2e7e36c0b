/*
 * Exercises the home-screen widget through Robolectric's AppWidgetManager shadow. Creating a
 * widget makes the app record a WidgetUpdateService start, and refresh() runs that service and
 * waits for it to stop itself before the widget's views are read. Per-widget settings live in
 * default shared preferences under the WidgetPreferencesActivity option keys with the widget id
 * appended. They are written either directly or by clicking through the settings screen, whose
 * stop requests the next refresh.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.todonote.appwidget.TaskMasterAppWidgetProvider;
import com.syrivo.todonote.appwidget.WidgetPreferencesActivity;
import com.syrivo.todonote.appwidget.WidgetUpdateService;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * JUnit makes a new test instance per test, so each test takes these from its own application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Runs the WidgetUpdateService start the app recorded, and waits for its worker thread. */
	private void refresh() throws InterruptedException {
		// Takes the recorded service start, so it fails when nothing asked for an update since the
		// last refresh.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
		WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class, started)
				.create().startCommand(0, 1).get();
		// Polls up to 1000 times at 10 ms, about ten seconds, for the service to call stopSelf,
		// since it works on a thread of its own.
		for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Stores a one-time, high-priority Call task due minutesFromNow minutes from now, negative for
	 * overdue. It writes the row only and asks for no widget update.
	 */
	private void addTask(String name, String category, String status, int minutesFromNow) {
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName(name);
		task.setCategory(category);
		task.setAction(app.getString(R.string.callaction));
		task.setPriority(app.getString(R.string.priorityhigh));
		task.setStatus(status);
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, minutesFromNow);
		task.setDueDate(due);
		task.setAlarm("None");
		task.setRepeat("One Time");
		task.setIsNote("N");
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(app);
		db.open();
		db.createTaskOrNote(task);
		db.close();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetAsksToBeSetThenListsFiveTasksAndOpensScreens() throws Exception {
		int id = widgets.createWidget(TaskMasterAppWidgetProvider.class, R.layout.taskmaster_appwidget);
		refresh();
		View widget = widgets.getViewFor(id);
		// With no stored settings for this widget id, only the tap-to-set prompt is visible.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.taptoset).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widgettaskslisttitle).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.task1).getVisibility());

		// Buttons and the screens they open are paired by index; every intent must carry the
		// widget id.
		int[] buttons = {R.id.taptoset, R.id.settings, R.id.newtask, R.id.newnote, R.id.appiconbutton, R.id.gohome};
		Class<?>[] screens = {WidgetPreferencesActivity.class, WidgetPreferencesActivity.class, NewTask.class,
				NoteEditor.class, TaskMaster.class, TaskMaster.class};
		for (int i = 0; i < buttons.length; i++) {
			widget.findViewById(buttons[i]).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			if (buttons[i] == R.id.newnote) {
				assertEquals(1, opened.getIntExtra("STATE", 0));
				assertEquals("Unassigned", opened.getStringExtra("FOLDER"));
			}
		}

		// Settings as the settings screen stores them: all dates, all tasks, completed and overdue shown.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(WidgetPreferencesActivity.WIDGET_DATE_FILTER_OPTION + id, "All Dates")
				.putString(WidgetPreferencesActivity.WIDGET_PRIMARY_ENTITY_OPTION + id, "Include All")
				.putBoolean(WidgetPreferencesActivity.WIDGET_SHOW_COMPLETED_OPTION + id, true)
				.putBoolean(WidgetPreferencesActivity.WIDGET_SHOW_OVERDUE_OPTION + id, true).commit();
		// With the sample task (due at install): six tasks, so the last is left out.
		addTask("Late report", "Work", app.getString(R.string.statusnotstarted), -120);
		addTask("Paid bills", "Personal", app.getString(R.string.statuscompleted), 120);
		addTask("Task C", "Work", app.getString(R.string.statusnotstarted), 180);
		addTask("Task D", "Work", app.getString(R.string.statusnotstarted), 240);
		addTask("Task E", "Work", app.getString(R.string.statusnotstarted), 300);
		// The new rows change nothing on the widget by themselves; this records the service start
		// that refresh() then runs.
		TaskMasterUtil.setWidgetUpdateService(app);
		refresh();
		widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.taptoset).getVisibility());
		assertEquals("'All' Tasks for 'All Dates'", text(widget, R.id.widgettaskslisttitle));
		// The expected order follows due time, and only five slots exist. The overdue task is
		// first with a red date, the sample task second, the completed one third in light grey
		// with a tick, and Task E is dropped.
		assertEquals("Late report", text(widget, R.id.task1));
		assertEquals(Color.RED, ((TextView) widget.findViewById(R.id.taskduedate1)).getCurrentTextColor());
		assertEquals("Paid bills", text(widget, R.id.task3));
		assertEquals(Color.LTGRAY, ((TextView) widget.findViewById(R.id.task3)).getCurrentTextColor());
		assertEquals(R.drawable.completed_tick,
				shadowOf(((ImageView) widget.findViewById(R.id.taskimage3)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.taskduedate4)).getCurrentTextColor());
		assertEquals("Task D", text(widget, R.id.task5));

		// Saved as NewTask saves a task: the row, then TaskMasterUtil's widget update; it shows after the refresh.
		addTask("Call Bob", "Work", app.getString(R.string.statusnotstarted), 60);
		TaskMasterUtil.setWidgetUpdateService(app);
		refresh();
		widget = widgets.getViewFor(id);
		// Call Bob, due in an hour, lands between the sample task and Paid bills, so the fifth
		// slot now holds Task C and Task D drops out.
		assertEquals("Call Bob", text(widget, R.id.task3));
		assertEquals("Task C", text(widget, R.id.task5));
	}

	/** Clicks the preference at a position of the settings list, then the dialog item, if any. */
	private static void choose(WidgetPreferencesActivity screen, int position, int item) {
		ListView list = screen.getListView();
		// The looper is idled after the row click and again after the item click, so the dialog
		// appears and the listener stores the choice before the next step.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		if (item >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void settingsStoreEachChoiceForTheWidgetAndRefreshItOnStop() throws Exception {
		int id = widgets.createWidget(TaskMasterAppWidgetProvider.class, R.layout.taskmaster_appwidget);
		// Clears the start that creating the widget recorded, so the refresh after stop() only
		// passes if closing the settings screen asked for one.
		shadowOf(app).clearStartedServices();
		addTask("Fix fence", "Work", app.getString(R.string.statusnotstarted), -60);
		addTask("Pick up kids", "Personal", app.getString(R.string.statusnotstarted), -60);

		Intent intent = new Intent(app, WidgetPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<WidgetPreferencesActivity> controller =
				Robolectric.buildActivity(WidgetPreferencesActivity.class, intent).setup();
		WidgetPreferencesActivity screen = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		choose(screen, 4, -1); // the category list opens nothing while show-by is "Include All"
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Positions are rows of the preference list: 1 date range, 3 show by, 4 category, 8 show
		// completed, 9 show overdue.
		choose(screen, 1, 1); // date range: Today
		choose(screen, 3, 1); // show by: Category
		choose(screen, 4, 2); // category: Work (Errands, Personal, Work)
		// Once show-by is Category, the priority filter is disabled.
		assertFalse(screen.findPreference(WidgetPreferencesActivity.WIDGET_PRIORITY_FILTER_OPTION + id).isEnabled());
		choose(screen, 8, -1); // show completed
		choose(screen, 9, -1); // show overdue
		assertEquals("Today", prefs.getString(WidgetPreferencesActivity.WIDGET_DATE_FILTER_OPTION + id, null));
		assertEquals("Category", prefs.getString(WidgetPreferencesActivity.WIDGET_PRIMARY_ENTITY_OPTION + id, null));
		assertEquals("Work", prefs.getString(WidgetPreferencesActivity.WIDGET_CATEGORY_FILTER_OPTION + id, null));
		assertTrue(prefs.getBoolean(WidgetPreferencesActivity.WIDGET_SHOW_COMPLETED_OPTION + id, false));
		assertTrue(prefs.getBoolean(WidgetPreferencesActivity.WIDGET_SHOW_OVERDUE_OPTION + id, false));

		// Stopping the settings screen requests the update. Only Fix fence shows, since Pick up
		// kids is Personal; its overdue due time stays listed because show-overdue is on.
		controller.pause().stop();
		refresh();
		View widget = widgets.getViewFor(id);
		assertEquals("'Work' Tasks for 'Today'", text(widget, R.id.widgettaskslisttitle));
		assertEquals("Fix fence", text(widget, R.id.task1));
		assertEquals(View.GONE, widget.findViewById(R.id.task2).getVisibility());
	}
}
