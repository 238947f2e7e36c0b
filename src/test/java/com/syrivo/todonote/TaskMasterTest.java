/*
 * Drives the TaskMaster tab activity under Robolectric and checks four things: its header, the
 * screen behind each of its four tabs, the start tab chosen by the DEFAULT_START_VIEW preference,
 * and the exit and "more" buttons. Each test builds a fresh activity through start(). It then
 * reads views from the activity window and started intents or dialogs from Robolectric's shadows.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskMasterTest {

	/**
	 * setup() runs the lifecycle through resume and makes the activity visible, so the header and
	 * tab host exist before any view is looked up.
	 */
	private static TaskMaster start() {
		return Robolectric.buildActivity(TaskMaster.class).setup().get();
	}

	@Test
	public void startShowsTitleBarAndFourTabs() {
		TaskMaster activity = start();
		TextView title = (TextView) activity.getWindow().findViewById(R.id.headerTitleTxtVw);
		assertEquals(activity.getString(R.string.app_display_name), title.getText().toString());
		assertEquals(View.VISIBLE, activity.getWindow().findViewById(R.id.exitappbut).getVisibility());
		TabHost tabHost = activity.getTabHost();
		assertEquals(0, tabHost.getCurrentTab());
		// Tags and screen classes are paired by index: the tab tagged tags[i] must open
		// screens[i], e.g. "notestab" at index 2 opens NotesGrid.
		String[] tags = {"tasklisttab", "calendartab", "notestab", "settings"};
		Class<?>[] screens = {TaskList.class, CalendarGrid.class, NotesGrid.class, TaskNoteSettings.class};
		for (int i = 0; i < tags.length; i++) {
			// Reads the intent stored in each tab spec through the TabHost and TabSpec shadows, so
			// the content activities are checked without being launched.
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
	}

	@Test
	public void startViewSettingPicksTheFirstTab() {
		// commit() writes at once, so the next start() reads the new value. "Calendar" gives tab 1
		// and "Notes" tab 2, while the first test, with no value stored, starts on tab 0.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("DEFAULT_START_VIEW", "Calendar").commit();
		assertEquals(1, start().getTabHost().getCurrentTab());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("DEFAULT_START_VIEW", "Notes").commit();
		assertEquals(2, start().getTabHost().getCurrentTab());
	}

	@Test
	public void exitButtonAsksAndYesFinishes() {
		TaskMaster activity = start();
		activity.getWindow().findViewById(R.id.exitappbut).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so work posted by the positive button's handler has run before
		// isFinishing is read.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreButtonStartsNewTaskAndNewNote() {
		TaskMaster activity = start();
		View more = activity.getWindow().findViewById(R.id.morebut);
		more.performClick();
		// The application shadow records the latest PopupWindow shown. It is looked up again after
		// the second click, so the child is taken from the popup that click showed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View tracks = popup.getContentView().findViewById(R.id.tracks);
		((android.view.ViewGroup) tracks).getChildAt(0).performClick();
		Intent newTask = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewTask.class.getName(), newTask.getComponent().getClassName());

		more.performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
		Intent newNote = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteEditor.class.getName(), newNote.getComponent().getClassName());
		// Defaults of 0 and null make a missing STATE or FOLDER extra fail these checks.
		assertEquals(1, newNote.getIntExtra("STATE", 0));
		assertEquals("Unassigned", newNote.getStringExtra("FOLDER"));
		assertNotNull(newNote);
	}
}
