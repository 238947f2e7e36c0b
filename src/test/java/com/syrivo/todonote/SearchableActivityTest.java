/*
 * Runs SearchableActivity on ACTION_SEARCH intents shaped like those the system delivers, with
 * SEARCH_TYPE in APP_DATA; the tests use 1 for tasks and 2 for notes. Each test puts rows in
 * through an adapter opened before it and closed after. The tests check the "N results" header and
 * the result rows. They also check the quick action popup (own action, view/edit, delete, mark
 * complete) and re-querying on resume and on a new intent. The visit action must either list a
 * contact's postal addresses or map a typed address.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened in openDb and closed in closeDb, so each test shares one connection with the
	 * activity's own.
	 */
	private TaskMasterDbAdapter db;

	@Before
	public void openDb() {
		db = new TaskMasterDbAdapter(app).open();
	}

	@After
	public void closeDb() {
		db.close();
	}

	/** The ACTION_SEARCH intent the system sends after startSearch with this APP_DATA. */
	private Intent search(int type, String word) {
		Bundle appData = new Bundle();
		// The activity reads the search type from this bundle rather than from the intent's own
		// extras.
		appData.putInt("SEARCH_TYPE", type);
		return new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableActivity.class)
				.putExtra(SearchManager.QUERY, word).putExtra(SearchManager.APP_DATA, appData);
	}

	/**
	 * The same Calendar sets both due and modified dates, daysAhead days from now. The action is a
	 * resource id turned into its text, and actionVal holds what that action needs: a URL, phone
	 * number, contact id or typed address.
	 */
	private long add(String name, String isNote, int action, String actionVal, String otherData, int daysAhead) {
		TaskNoteEntity e = new TaskNoteEntity();
		e.setName(name);
		e.setDescription("");
		e.setCategory("Errands");
		e.setAction(app.getString(action));
		e.setActionVal(actionVal);
		e.setStatus(app.getString(R.string.statusnotstarted));
		e.setRepeat(app.getString(R.string.recurrenceonetime));
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, daysAhead);
		e.setDueDate(due);
		e.setModifiedDate(due);
		e.setIsNote(isNote);
		e.setOtherData(otherData);
		return db.createTaskOrNote(e);
	}

	private static String header(SearchableActivity a) {
		return ((TextView) a.findViewById(R.id.searchresultsheader)).getText().toString();
	}

	private static ListView list(SearchableActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Makes the ListView build its row views, so getChildAt and performItemClick have rows to
		// act on.
		shadowOf(list).populateItems();
		return list;
	}

	/** Taps result row and then item of its quick action popup. */
	private void popupItem(SearchableActivity a, int row, int item) {
		// Tapping a task row opens the popup; the latest popup window is taken as that one.
		shadowOf(list(a)).performItemClick(row);
		ViewGroup tracks = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tracks);
		tracks.getChildAt(item).performClick();
		// Runs whatever the item click posted before the caller checks dialogs or started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchTasksResultPopupAndRefresh() throws Exception {
		long milk = add("Buy milk", "N", R.string.browseaction, "example.com", null, 1);
		add("Call plumber", "N", R.string.callaction, "555", null, 2);
		ActivityController<SearchableActivity> c = Robolectric.buildActivity(SearchableActivity.class,
				search(1, "milk")).setup();
		SearchableActivity a = c.get();
		// The header counts only matching tasks: "Call plumber" does not contain "milk".
		assertEquals("1 results for \"milk\"", header(a));
		TextView name = (TextView) list(a).getChildAt(0).findViewById(R.id.notetitle);
		assertEquals("Buy milk", name.getText().toString());

		popupItem(a, 0, 0); // the task's own action: browse
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("http://example.com", shadowOf(a).getNextStartedActivity().getDataString());

		popupItem(a, 0, 1); // view/edit
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewTask.class.getName(), view.getComponent().getClassName());
		assertEquals(milk, view.getLongExtra("_id", -1));

		popupItem(a, 0, 3); // mark complete, on a worker thread
		String done = app.getString(R.string.taskmarkcomplete);
		// Polls up to 500 times, 10 ms apart, idling each time, because the toast is posted from
		// work done off the main thread.
		for (int i = 0; i < 500 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.statuscompleted), db.fetchTaskOrNote(milk).getStatus());

		add("Milk the cow", "N", R.string.noneaction, null, null, 3);
		// Pause and resume make the activity re-run the query, so the task added after setup now
		// shows.
		c.pause().resume();
		assertEquals("2 results for \"milk\"", header(a));

		popupItem(a, 1, 2); // delete "Buy milk" (now below the newer task), then yes
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<TaskNoteEntity> left = db.searchTasksOrNotes(1, "milk");
		assertEquals(1, left.size());
		assertEquals("Milk the cow", left.get(0).getName());
		// Deleting refreshes the header as well as the database.
		assertEquals("1 results for \"milk\"", header(a));

		// A new intent replaces the query in the same activity; no match gives a zero count and an
		// empty adapter.
		c.newIntent(search(1, "nothingmatches"));
		assertEquals("0 results for \"nothingmatches\"", header(a));
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void searchNotesTapOpensNoteEditor() {
		// Both rows contain "garden", but search type 2 must return only the note.
		long note = add("Garden plans", "Y", R.string.noneaction, null, null, 0);
		add("Garden task", "N", R.string.noneaction, null, null, 0);
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search(2, "garden"))
				.setup().get();
		assertEquals("1 results for \"garden\"", header(a));
		// A note row opens NoteEditor directly, with no popup, with STATE 0 and the note's _id.
		shadowOf(list(a)).performItemClick(0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(0, edit.getIntExtra("STATE", -1));
		assertEquals(note, edit.getLongExtra("_id", -1));
	}

	@Test
	public void visitOpensContactAddressRowOrMapsTypedAddress() {
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		// Ann gets two postal addresses; the id of the first row is kept to check the URI opened.
		long row = StandIns.addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St", 1);
		StandIns.addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "9 Side Rd", 2);
		add("Go to Ann", "N", R.string.visitaction, String.valueOf(ann), "<C0N>", 2);
		add("Go to shop", "N", R.string.visitaction, "2 High St", null, 1);
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search(1, "go to")).setup()
				.get();

		// The task whose actionVal is a contact id lists that contact's addresses; choosing one
		// opens its contacts data row.
		popupItem(a, 0, 0);
		AlertDialog contactDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 Main St", contactDialog.getListView().getAdapter().getItem(0));
		assertEquals(2, contactDialog.getListView().getAdapter().getCount());
		shadowOf(contactDialog).clickOnItem(0);
		assertEquals("content://com.android.contacts/data/" + row,
				shadowOf(a).getNextStartedActivity().getDataString());

		// A typed address has no contact behind it, so its first dialog item opens a "geo:0,0?q="
		// query with the text as given.
		popupItem(a, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("geo:0,0?q=2 High St", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
