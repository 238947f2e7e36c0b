/*
 * Drives the Notes tab under Robolectric. It covers folder tiles with note counts, opening a
 * folder into its notes grid, sorting, renaming and deleting folders, passcode locks, and the
 * popup actions on each note tile. Tests put rows in through the shared NotesTesting helpers
 * before start(), because the screen reads the database when it is set up. Each helper that clicks
 * something then idles the main looper, so the work queued by the click has run before anything is
 * asserted. Tiles are found by their shown text, dialogs through alert() and click(), and popup
 * entries by their index.
 */
package com.syrivo.todonote;

import static com.syrivo.todonote.NotesTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesGridTest {

	/**
	 * Set only by start(); every helper below reads its views from it, so start() must run first
	 * in each test.
	 */
	private NotesGrid grid;

	/** Starts the Notes tab's activity from TaskMaster's "notestab" spec. */
	private void start() {
		// TaskMaster is built first so that the Notes activity gets the intent from the real
		// "notestab" spec rather than one made by hand.
		TaskMaster taskMaster = Robolectric.buildActivity(TaskMaster.class).setup().get();
		Intent notesTab = shadowOf(shadowOf(taskMaster.getTabHost()).getSpecByTag("notestab")).getContentAsIntent();
		grid = Robolectric.buildActivity(NotesGrid.class, notesTab).setup().get();
		// Lets the looper work posted during setup finish, so the folder grid has its children
		// before a test reads them.
		idle();
	}

	private GridView folders() {
		return grid.findViewById(R.id.notesfoldergrid);
	}

	/**
	 * Reads the text of the laid-out child views rather than the adapter, so it sees what the user
	 * sees, such as "Work(3)" or "b\ntwo...". It idles first, because children appear only after
	 * layout.
	 */
	private List<String> tiles(int gridId) {
		idle();
		GridView view = grid.findViewById(gridId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			texts.add(((TextView) view.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/**
	 * Returns the child at the same index as the matching text, since both lists follow the grid's
	 * child order; fails with the shown tiles listed when nothing matches.
	 */
	private View folderTile(String name) {
		List<String> texts = tiles(R.id.notesfoldergrid);
		for (int i = 0; i < texts.size(); i++) {
			// Matching on name plus "(" means "Work" finds "Work(3)" but not a tile such as
			// "Workshop(0)", and the shown count does not matter.
			if (texts.get(i).startsWith(name + "(")) {
				return folders().getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in " + texts);
	}

	private void open(String folder) {
		// On a locked folder this click brings up the passcode prompt rather than the notes, as
		// the lock tests rely on.
		folderTile(folder).performClick();
		idle();
	}

	private void button(int id) {
		grid.findViewById(id).performClick();
		idle();
	}

	/** Types into the field of the dialog last shown and presses its OK button. */
	private void answer(int fieldId, String text) throws Exception {
		// alert() first waits for any progress dialog to go away; the latest dialog must be an
		// AlertDialog that holds fieldId.
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(fieldId)).setText(text);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Titles of the notes grid in adapter order. */
	private List<String> noteTitles() {
		// Reads the adapter rather than the child views, so the order is checked right after a
		// sort is chosen.
		GridView notes = grid.findViewById(R.id.notesgrid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < notes.getAdapter().getCount(); i++) {
			titles.add(((TaskNoteEntity) notes.getAdapter().getItem(i)).getName());
		}
		return titles;
	}

	/**
	 * Item indexes used by the tests: 0 opens the editor, 1 deletes, 2 shares, 3 emails and 4
	 * sends a message.
	 */
	private void clickNoteTile(int index, int item) {
		idle();
		((GridView) grid.findViewById(R.id.notesgrid)).getChildAt(index).performClick();
		clickPopupItem(item);
	}

	@Test
	public void foldersWithCountsOpenSortAndBack() {
		// Notes are (created, modified) minutes ago: b (30, 10), c (20, 30), a (10, 20). Every
		// sort therefore gives a distinct order.
		note("Work", "b", "two", 30, 10);
		note("Work", "c", "three", 20, 30);
		note("Work", "a", "one", 10, 20);
		// Only Personal gets an encrypted passcode before start, so its tile must use the locked
		// drawable while Work keeps the plain one.
		db().updateFolderPasscode(TaskMasterUtil.encrypt("1234"), "Personal");
		start();
		// Ideas, Personal and Unassigned exist without being seeded here, and Unassigned already
		// holds one note; tiles come in name order, each with its note count.
		assertEquals(List.of("Ideas(0)", "Personal(0)", "Unassigned(1)", "Work(3)"), tiles(R.id.notesfoldergrid));
		assertEquals(R.drawable.notes_folder_locked_btn, shadowOf(folderTile("Personal").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.notes_folder_btn, shadowOf(folderTile("Work").getBackground()).getCreatedFromResId());

		open("Work");
		// Opening a folder swaps the folder grid for the notes grid and puts the folder name in
		// the title.
		assertEquals(View.GONE, folders().getVisibility());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.notesgrid).getVisibility());
		assertEquals("Work", ((TextView) grid.findViewById(R.id.noteslisttitle)).getText().toString());
		assertEquals(3, tiles(R.id.notesgrid).size());
		// The default order puts b first, since it was created longest ago (30 minutes); a tile
		// shows the title, a newline, then the text.
		assertTrue(tiles(R.id.notesgrid).get(0).startsWith("b\ntwo"));

		// popup order: created asc, created desc, modified desc, modified asc, title asc, title desc
		String[] orders = {"[b, c, a]", "[a, c, b]", "[b, a, c]", "[c, a, b]", "[a, b, c]", "[c, b, a]"};
		// Each pass reopens the six-item popup. Example: created ascending is b(30), c(20), a(10),
		// giving [b, c, a]; modified descending is b(10), a(20), c(30), giving [b, a, c].
		for (int i = 0; i < orders.length; i++) {
			button(R.id.sortnotes);
			assertEquals(6, popupItems().getChildCount());
			clickPopupItem(i);
			assertEquals(orders[i], noteTitles().toString());
		}

		// Back from a folder returns to the folder grid rather than leaving the activity.
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.VISIBLE, folders().getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.notesgrid).getVisibility());
	}

	@Test
	public void newRenameAndDeleteFolderWithItsNotes() throws Exception {
		start();
		button(R.id.addfolder);
		answer(R.id.foldername, "Trips");
		assertTrue(tiles(R.id.notesfoldergrid).contains("Trips(0)"));
		// The note is added after the screen is built; open() still finds the tile by its "Trips("
		// prefix, whatever count it shows.
		long note = note("Trips", "Rome", "flights", 1, 1);

		open("Trips");
		button(R.id.editfolder);
		// The rename dialog opens filled with the current folder name.
		assertEquals("Trips", ((EditText) alert().findViewById(R.id.foldername)).getText().toString());
		answer(R.id.foldername, "Travel");
		assertEquals("Travel", ((TextView) grid.findViewById(R.id.noteslisttitle)).getText().toString());
		// Renaming moves the folder's notes too: the stored note's category follows the new name.
		assertEquals("Travel", db().fetchTaskOrNote(note).getCategory());

		button(R.id.deletefolder);
		// Deleting asks for confirmation first; only the positive button deletes.
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Folder 'Travel' deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(db().fetchAllFoldersWithoutCount().contains("Travel"));
		// A deleted row comes back from fetchTaskOrNote as an entity with id 0, not null, which
		// shows the folder's notes went with it.
		assertEquals(0, db().fetchTaskOrNote(note).getId());
		assertEquals(List.of("Ideas(0)", "Personal(0)", "Unassigned(1)", "Work(0)"), tiles(R.id.notesfoldergrid));
	}

	@Test
	public void folderNamesMustBeNewAndNotBlankAndUnassignedStays() throws Exception {
		start();
		button(R.id.addfolder);
		answer(R.id.foldername, "work");
		assertEquals("Folder 'work' already exists", ShadowToast.getTextOfLatestToast());
		button(R.id.addfolder);
		answer(R.id.foldername, "");
		assertEquals(grid.getString(R.string.msg_folder_not_created), ShadowToast.getTextOfLatestToast());

		open("Ideas");
		button(R.id.editfolder);
		answer(R.id.foldername, "PERSONAL");
		assertEquals("Folder 'PERSONAL' already exists", ShadowToast.getTextOfLatestToast());
		// Neither refused name changed the folder list.
		assertEquals(List.of("Ideas", "Personal", "Unassigned", "Work"), db().fetchAllFoldersWithoutCount());

		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// No idle after the key event is needed here, because open() reads tiles(), which idles
		// first.
		open("Unassigned");
		// Taken before the delete press so that assertSame proves no confirmation dialog was shown
		// for Unassigned.
		Dialog before = ShadowDialog.getLatestDialog();
		button(R.id.deletefolder);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The folder 'Unassigned' cannot be deleted"));
		assertSame(before, ShadowDialog.getLatestDialog());
		assertTrue(db().fetchAllFoldersWithoutCount().contains("Unassigned"));
	}

	/**
	 * Opens the lock dialog, sets the checkbox and passcode field as given, and confirms;
	 * disabling goes through the same path with the box unchecked.
	 */
	private void lockDialog(boolean enable, String passcode) throws Exception {
		button(R.id.lockfolder);
		AlertDialog dialog = alert();
		((CheckBox) dialog.findViewById(R.id.enablepasscodelock)).setChecked(enable);
		((EditText) dialog.findViewById(R.id.passcode)).setText(passcode);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void lockAsksPasscodeRefusesWrongOneAndUnlocks() throws Exception {
		note("Work", "Salary", "secret", 1, 1);
		start();
		open("Work");
		lockDialog(true, "4321");
		assertEquals(grid.getString(R.string.folder_passcode_set_msg), ShadowToast.getTextOfLatestToast());
		button(R.id.backtofoldergrid);
		assertEquals(R.drawable.notes_folder_locked_btn, shadowOf(folderTile("Work").getBackground()).getCreatedFromResId());
		open("Work");
		// This fills in the passcode prompt that open() brought up, not the lock dialog.
		answer(R.id.passcode, "0000");
		assertEquals(grid.getString(R.string.passcode_auth_failed_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, folders().getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.notesgrid).getVisibility());

		open("Work");
		answer(R.id.passcode, "4321");
		assertEquals(View.VISIBLE, grid.findViewById(R.id.notesgrid).getVisibility());
		button(R.id.lockfolder);
		assertTrue(((CheckBox) alert().findViewById(R.id.enablepasscodelock)).isChecked());
		// Cancel closes the lock dialog without changing anything before it is reopened to disable
		// the lock.
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		lockDialog(false, "");
		assertEquals(grid.getString(R.string.passcode_protection_removed_msg), ShadowToast.getTextOfLatestToast());
		assertNull(db().fetchPasscode("Work"));
	}

	@Test
	public void lockDialogOkUnchangedKeepsThePasscode() throws Exception {
		start();
		open("Work");
		lockDialog(true, "4711");
		button(R.id.lockfolder);
		// OK pressed without touching either field must keep 4711, which the later unlock proves.
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		button(R.id.backtofoldergrid);
		open("Work");
		answer(R.id.passcode, "4711");
		assertEquals(View.VISIBLE, grid.findViewById(R.id.notesgrid).getVisibility());
	}

	@Test
	public void passcodeShorterThanFourIsRefused() throws Exception {
		start();
		open("Ideas");
		// Three digits are refused and nothing is stored; the test name sets four as the minimum
		// length.
		lockDialog(true, "123");
		assertEquals(grid.getString(R.string.invalid_passcode_msg), ShadowToast.getTextOfLatestToast());
		assertNull(db().fetchPasscode("Ideas"));
	}

	@Test
	public void newNoteAndViewStartTheEditor() {
		long id = note("Work", "Plan", "steps", 1, 1);
		start();
		open("Work");
		button(R.id.newnote);
		// New note starts NoteEditor in insert state with the open folder passed as FOLDER.
		Intent create = shadowOf(grid).getNextStartedActivity();
		assertEquals(NoteEditor.class.getName(), create.getComponent().getClassName());
		assertEquals(NoteEditor.STATE_INSERT, create.getIntExtra("STATE", -1));
		assertEquals("Work", create.getStringExtra("FOLDER"));

		// The first popup item on a tile opens the same editor in edit state with the note's _id.
		clickNoteTile(0, 0);
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(NoteEditor.STATE_EDIT, view.getIntExtra("STATE", -1));
		assertEquals(id, view.getLongExtra("_id", 0));
	}

	@Test
	public void deleteNoteFromTile() throws Exception {
		long id = note("Work", "Old", "gone soon", 1, 1);
		note("Work", "Kept", "stays", 2, 2);
		start();
		open("Work");
		// Looked up by title because Kept was created earlier (2 minutes against 1) and so sorts
		// first by default; here Old is index 1.
		clickNoteTile(noteTitles().indexOf("Old"), 1);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(grid.getString(R.string.alert_dialog_note_deleted_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db().fetchTaskOrNote(id).getId());
		assertEquals(List.of("Kept"), noteTitles());
	}

	@Test
	public void shareEmailAndMessageFromTile() {
		note("Work", "Groceries", "milk, eggs", 1, 1);
		start();
		open("Work");
		// Share wraps an ACTION_SEND text/plain intent in a chooser, carrying the title as subject
		// and the note text as body.
		clickNoteTile(0, 2);
		Intent chooser = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Groceries", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("milk, eggs", share.getStringExtra(Intent.EXTRA_TEXT));

		clickNoteTile(0, 3);
		Intent email = shadowOf(grid).getNextStartedActivity();
		assertEquals("Groceries", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("milk, eggs", email.getStringExtra(Intent.EXTRA_TEXT));

		clickNoteTile(0, 4);
		Intent sms = shadowOf(grid).getNextStartedActivity();
		// With the apps present, messaging targets that compose activity directly, with the text
		// in "sms_body".
		assertEquals("com.android.mms.ui.ComposeMessageActivity", sms.getComponent().getClassName());
		assertEquals("milk, eggs", sms.getStringExtra("sms_body"));
	}

	@Test
	public void emailAndMessagingFromTileFallBackWhenTheirAppsAreMissing() {
		note("Work", "Groceries", "milk, eggs", 1, 1);
		// With only a mailto: handler and the chooser resolvable, both actions must take their
		// fallback paths.
		onlyMailtoAndChooser();
		start();
		open("Work");
		clickNoteTile(0, 3);
		Intent email = shadowOf(grid).getNextStartedActivity();
		// Email falls back to ACTION_SENDTO on a bare "mailto:" URI and keeps the subject.
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals("Groceries", email.getStringExtra(Intent.EXTRA_SUBJECT));

		clickNoteTile(0, 4);
		// Messaging falls back to a chooser whose wrapped intent names no component but still
		// carries the text.
		Intent sms = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(sms.getComponent());
		assertEquals("milk, eggs", sms.getStringExtra("sms_body"));
	}
}
