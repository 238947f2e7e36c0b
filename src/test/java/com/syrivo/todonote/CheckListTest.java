/*
 * Runs the CheckList activity on a task whose other data stores the items as "text[state]" joined
 * by "<|>". The tests check ticking, editing, deleting, adding and saving, the home-screen
 * shortcut and the screen it opens, and item text that contains separator characters. Views are
 * found by the ids the activity gives each row: row number plus 100 for the check box, 200 for the
 * edit field, 300 for the delete button and 400 for the label, with rows numbered from 1. Each
 * start idles the main looper so the table is built before it is read.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckListTest {

	private static long addList() {
		// Milk unticked and Eggs ticked, so the count starts at "1/2 items". State 1 means ticked.
		return TaskRows.add("Shopping", "Checklist", null, "Milk[0]<|>Eggs[1]", TaskRows.daysAhead(1, 9, 0), "None",
				"One Time");
	}

	/** As ViewTask and TaskList start it: the task's id, list text and name. */
	private static CheckList start(long id) {
		// The extras carry the task id, its current list text from the database and the name shown
		// in the header.
		return start(new Intent(RuntimeEnvironment.getApplication(), CheckList.class).putExtra("_id", id)
				.putExtra("otherdata", TaskRows.get(id).getOtherData()).putExtra("name", "Shopping"));
	}

	private static CheckList start(Intent intent) {
		CheckList activity = Robolectric.buildActivity(CheckList.class, intent).setup().get();
		// Runs posted work so the rows and the count exist before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String count(CheckList activity) {
		return ((TextView) activity.findViewById(R.id.checklistcount)).getText().toString();
	}

	@Test
	public void rowsAreTickedEditedDeletedAddedAndSavedBackIntoTheTask() {
		long id = addList();
		CheckList activity = start(id);
		assertEquals("Checklist-Shopping",
				((TextView) activity.getWindow().findViewById(R.id.headerTitleTxtVw)).getText().toString());
		assertEquals("1/2 items", count(activity));
		((CheckBox) activity.findViewById(1 + 100)).setChecked(true);
		assertEquals("2/2 items", count(activity));

		activity.findViewById(R.id.editchecklist).performClick();
		// Row 2's edit field, id 202, is visible only after edit mode is switched on.
		EditText eggs = (EditText) activity.findViewById(2 + 200);
		assertEquals(View.VISIBLE, eggs.getVisibility());
		eggs.setText("Bread");
		// Deleting row 1 leaves "Bread", which kept Eggs' ticked state, so the count is 1/1.
		activity.findViewById(1 + 300).performClick();
		assertEquals("1/1 items", count(activity));
		activity.findViewById(R.id.addrow).performClick();
		assertEquals("1/2 items", count(activity));
		TableLayout table = (TableLayout) activity.findViewById(R.id.edittasktable);
		((EditText) activity.findViewById(table.getChildAt(1).getId() + 200)).setText("Jam");
		activity.findViewById(R.id.save).performClick();

		assertEquals(activity.getString(R.string.checklistdatasaved), ShadowToast.getTextOfLatestToast());
		// Items are saved in table order, each with its state: "Bread[1]<|>Jam[0]".
		assertEquals("Bread[1]<|>Jam[0]", TaskRows.get(id).getOtherData());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The same text is also returned to the caller in the "otherdata" extra.
		assertEquals("Bread[1]<|>Jam[0]", shadowOf(activity).getResultIntent().getStringExtra("otherdata"));
	}

	@Test
	public void aShortcutIsBroadcastAndOpensTheStoredListOrSaysItIsGone() {
		long id = addList();
		start(id).findViewById(R.id.checklistshortcut).performClick();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut is the last broadcast sent, with the launcher's install action.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Shopping", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CheckList.class.getName(), shortcut.getComponent().getClassName());

		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		// The stored list is changed after the shortcut was made. The screen it opens must
		// therefore read the task from the database, not from data held in the shortcut.
		db.saveCheckListData(id, "Tea[0]");
		CheckList fromShortcut = start(shortcut);
		assertEquals(1, ((TableLayout) fromShortcut.findViewById(R.id.edittasktable)).getChildCount());
		assertEquals("Tea", ((TextView) fromShortcut.findViewById(1 + 400)).getText().toString());
		// Opened from a shortcut, the cancel button reads "close".
		assertEquals(fromShortcut.getString(R.string.close),
				((Button) fromShortcut.findViewById(R.id.cancel)).getText().toString());

		// With the task deleted, the shortcut shows the not-found table, hides the buttons, and
		// its close button finishes the activity.
		db.deleteTaskOrNote(id);
		db.close();
		CheckList gone = start(shortcut);
		assertEquals(View.VISIBLE, gone.findViewById(R.id.itemnotfoundtable).getVisibility());
		assertEquals(View.GONE, gone.findViewById(R.id.buttonLayout).getVisibility());
		gone.findViewById(R.id.close).performClick();
		assertTrue(gone.isFinishing());
	}

	@Test
	public void itemsWithSeparatorCharactersReloadWholeAndSaveUnchanged() {
		// The "<", ">" and "|" inside item text must not split items. Only the full "<|>" joins
		// them.
		long id = TaskRows.add("Shopping", "Checklist", null, "Fish <chips>[1]<|>Salt | pepper[0]", TaskRows.daysAhead(1, 9, 0),
				"None", "One Time");
		CheckList activity = start(id);
		assertEquals(2, ((TableLayout) activity.findViewById(R.id.edittasktable)).getChildCount());
		assertEquals("Fish <chips>", ((TextView) activity.findViewById(1 + 400)).getText().toString());
		assertEquals("Salt | pepper", ((TextView) activity.findViewById(2 + 400)).getText().toString());
		assertEquals("1/2 items", count(activity));
		activity.findViewById(R.id.editchecklist).performClick();
		// Saving straight away in edit mode must write back the same text it read.
		activity.findViewById(R.id.save).performClick();
		assertEquals("Fish <chips>[1]<|>Salt | pepper[0]", TaskRows.get(id).getOtherData());
	}
}
