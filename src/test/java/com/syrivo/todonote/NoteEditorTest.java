/*
 * Tests the note editor activity under Robolectric. Each test starts it with an intent like one a
 * new-note button, a note view, a text share or a home-screen shortcut would send. It then presses
 * buttons, popup items and dialog buttons, and checks the title bar, view visibility, toasts,
 * started intents, broadcasts and the stored rows. Every test calls start(), which keeps the
 * controller and activity in fields so the later helpers act on that instance. Starting again
 * replaces both. Notes and tasks a test needs are inserted before start, so the editor loads them.
 */
package com.syrivo.todonote;

import static com.syrivo.todonote.NotesTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.todonote.entity.TaskNoteEntity;
import com.syrivo.todonote.stubs.MediaStoreStandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

	/**
	 * Lifecycle handle of the latest start(); pick() uses it to stop and restart the activity
	 * around a result, and recreate() swaps the activity, so editor must be read again afterwards.
	 */
	private ActivityController<NoteEditor> controller;
	private NoteEditor editor;

	/** As NotesGrid's "new note" button and TaskMaster's quick create send it. */
	private static Intent newNote(String folder) {
		// STATE 1 opens an empty editor in create mode; the tests show a row is stored in FOLDER
		// as soon as it starts, before any save, which is why they can read its id right away.
		return new Intent(RuntimeEnvironment.getApplication(), NoteEditor.class).putExtra("STATE", 1).putExtra("FOLDER", folder);
	}

	/** As NotesGrid's tile "View" item sends it. */
	private static Intent viewNote(long id, String folder) {
		// STATE 0 with an _id opens that stored note read-only: the editable field is GONE and the
		// text appears in notereadonly until the edit button is pressed.
		return new Intent(RuntimeEnvironment.getApplication(), NoteEditor.class).putExtra("STATE", 0).putExtra("_id", id).putExtra("FOLDER", folder);
	}

	/** As another app shares text. */
	private static Intent shared(String subject, String text) {
		// No folder is given here, and the tests find the resulting note under "Unassigned".
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
	}

	private NoteEditor start(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the activity is visible and its views are laid
		// out when the test begins.
		controller = Robolectric.buildActivity(NoteEditor.class, intent).setup();
		editor = controller.get();
		alert();
		return editor;
	}

	private void button(int id) {
		// Each click is followed by idle(), so the dialogs, popups and row writes it triggers are
		// in place before the next assertion.
		editor.findViewById(id).performClick();
		idle();
	}

	private EditText text() {
		return editor.findViewById(R.id.note);
	}

	private String shown(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private String titleBar() {
		// The title lives in the window's header rather than among the note views.
		return ((TextView) editor.getWindow().findViewById(R.id.headerTitleTxtVw)).getText().toString();
	}

	private void back() {
		// A lone ACTION_DOWN is enough; the tests show it raises the save confirmation when the
		// note has changed.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void answer(int fieldId, String value) throws Exception {
		// The dialog must already be open when this runs, e.g. right after the button that asks
		// for a title or caption.
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(fieldId)).setText(value);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private void save() throws Exception {
		button(R.id.savenote);
		// Asserting isFinishing right after the wait makes a save that leaves the editor open fail
		// here, not at a later database check.
		waitFor(editor::isFinishing);
		assertTrue(editor.isFinishing());
	}

	/** The note of the folder added last. */
	private static TaskNoteEntity newest(String folder) {
		TaskNoteEntity newest = null;
		for (TaskNoteEntity note : db().fetchAllNotes(2, 1, false, false, -1, folder)) {
			// Keeps the highest id seen: with notes of ids 3, 7 and 5 the result is 7. An empty
			// folder leaves null, and callers then fail on getId().
			newest = newest == null || note.getId() > newest.getId() ? note : newest;
		}
		return newest;
	}

	private static String modifiedDate(long id) {
		// Formats the stored modified date the way the header shows it, 12-hour clock with AM/PM,
		// so it can be compared to noteheader2.
		return new SimpleDateFormat("MMM dd yyyy hh:mm a").format(db().fetchTaskOrNote(id).getModifiedDate().getTime());
	}

	@Test
	public void newNoteSavedWithTextAndTitleInItsFolder() throws Exception {
		// Create mode shows the edit controls at once, the title dialog sets the header before any
		// save, and isNote "Y" marks the saved row as a note.
		start(newNote("Work"));
		assertEquals(editor.getString(R.string.title_create), titleBar());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.editnotecontrols).getVisibility());
		text().setText("Call the plumber about the sink");
		button(R.id.editnotetitle2);
		answer(R.id.notetitle, "Plumber");
		assertEquals("Plumber", titleBar());
		save();
		assertEquals(editor.getString(R.string.alert_dialog_note_saved_msg), ShadowToast.getTextOfLatestToast());
		TaskNoteEntity saved = newest("Work");
		assertEquals("Plumber", saved.getName());
		assertEquals("Call the plumber about the sink", saved.getDescription());
		assertEquals("Work", saved.getCategory());
		assertEquals("Y", saved.getIsNote());
	}

	@Test
	public void sharedTextBecomesANoteTitledBySubject() throws Exception {
		// The subject becomes the title and the text the body; pressing back on a shared note asks
		// a share-specific question, and Yes stores the edited body.
		start(shared("Trip plan", "Day 1: Rome"));
		assertEquals("Trip plan", titleBar());
		assertEquals("Day 1: Rome", text().getText().toString());
		text().append("\nDay 2: Florence");
		back();
		assertEquals(editor.getString(R.string.alert_dialog_note_share_save_confirm_msg), shadowOf(alert()).getMessage().toString());
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		waitFor(editor::isFinishing);
		TaskNoteEntity note = newest("Unassigned");
		assertEquals("Trip plan", note.getName());
		assertEquals("Day 1: Rome\nDay 2: Florence", note.getDescription());
	}

	@Test
	public void sharedTextWithoutSubjectIsTitledByItsFirstWordsAndNoDropsIt() throws Exception {
		// With no subject the title is the first four words, "Buy milk and eggs tomorrow morning"
		// giving "Buy milk and eggs". The row exists from start, and answering No removes it; a
		// missing row comes back with id 0.
		start(shared(null, "Buy milk and eggs tomorrow morning"));
		long id = newest("Unassigned").getId();
		assertEquals("Buy milk and eggs", titleBar());
		assertEquals("Buy milk and eggs", db().fetchTaskOrNote(id).getName());
		back();
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
		assertEquals(0, db().fetchTaskOrNote(id).getId());
	}

	@Test
	public void newNoteLeftWithBackNoLeavesNoRow() throws Exception {
		// The row stored when the editor opened is removed again when the user leaves with back
		// and No, even after typing.
		start(newNote("Work"));
		long id = newest("Work").getId();
		text().setText("draft");
		back();
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, db().fetchTaskOrNote(id).getId());
	}

	@Test
	public void shortcutBroadcastOpensThatNote() throws Exception {
		// Popup item 3 of "more" broadcasts a launcher install request; the last broadcast is
		// taken, and its shortcut intent is started as a new editor to prove it reopens this note.
		long id = note("Ideas", "Garden", "plant tulips", 5, 5);
		start(viewNote(id, "Ideas"));
		button(R.id.more);
		clickPopupItem(3);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Garden", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		start((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertEquals("Garden", titleBar());
		assertEquals("plant tulips", shown(R.id.notereadonly));
	}

	@Test
	public void viewEditTitleAndBackAsksToSave() throws Exception {
		// View mode shows the folder and modified date in the header. A title change there is
		// written to the row at once, before any save, and then edit swaps the read-only text for
		// the field.
		long id = note("Work", "Recipe", "flour", 60, 30);
		start(viewNote(id, "Work"));
		assertEquals("Recipe", titleBar());
		assertEquals("flour", shown(R.id.notereadonly));
		assertEquals("Work", shown(R.id.noteheader));
		assertEquals(modifiedDate(id), shown(R.id.noteheader2));
		assertEquals(View.GONE, text().getVisibility());

		button(R.id.editnotetitle);
		answer(R.id.notetitle, "Bread");
		assertEquals("Bread", titleBar());
		assertEquals(editor.getString(R.string.alert_dialog_note_title_updated_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("Bread", db().fetchTaskOrNote(id).getName());

		button(R.id.editnote);
		assertEquals(View.VISIBLE, text().getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.notereadonly).getVisibility());
		text().setText("flour, sugar");
		back();
		assertEquals(editor.getString(R.string.alert_dialog_note_save_confirm_msg), shadowOf(alert()).getMessage().toString());
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		waitFor(editor::isFinishing);
		assertEquals("flour, sugar", db().fetchTaskOrNote(id).getDescription());
	}

	@Test
	public void revertAndBackWithoutSavingKeepTheStoredText() throws Exception {
		// Both ways out keep the stored text: back answered No, and revert answered Yes; each
		// finishes the editor.
		long id = note("Work", "Recipe", "flour", 60, 30);
		start(viewNote(id, "Work"));
		button(R.id.editnote);
		text().setText("salt");
		back();
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
		assertEquals("flour", db().fetchTaskOrNote(id).getDescription());

		start(viewNote(id, "Work"));
		button(R.id.editnote);
		text().setText("pepper");
		button(R.id.revertnote);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals("flour", db().fetchTaskOrNote(id).getDescription());
	}

	@Test
	public void fontFacesAndSizesApplyAndStayAfterSave() throws Exception {
		long id = note("Work", "Poem", "roses", 5, 5);
		start(viewNote(id, "Work"));
		button(R.id.editnote);
		Typeface previous = text().getTypeface();
		// Faces 0 to 6 must each differ from the one before, so no two neighbouring entries share
		// a typeface.
		for (int face = 0; face < 7; face++) {
			button(R.id.notefont2);
			Typeface offered = ((TextView) popupItems().getChildAt(face).findViewById(R.id.title)).getTypeface();
			clickPopupItem(face);
			assertSame(offered, text().getTypeface());
			assertNotSame(previous, offered);
			previous = offered;
		}
		float density = editor.getResources().getDisplayMetrics().scaledDensity;
		int[] sizes = {35, 30, 26, 22, 18, 15};
		// Size entries 0 to 5 map to 35 down to 15 sp; at scaledDensity 1.5, entry 0 gives
		// (int)(35 × 1.5) = 52 px.
		for (int i = 0; i < sizes.length; i++) {
			button(R.id.notefontsize2);
			clickPopupItem(i);
			assertEquals((int) (sizes[i] * density), (int) text().getTextSize());
		}
		button(R.id.notefont2);
		clickPopupItem(3);
		button(R.id.notefontsize2);
		clickPopupItem(0);
		save();
		// Face entry 3 is stored as FSt=4 (one above its index) and size entry 0 as FSi5, ahead of
		// the rest of the other data.
		assertTrue(db().fetchTaskOrNote(id).getOtherData().startsWith("FSt=4||FSi5||"));

		start(viewNote(id, "Work"));
		// On reopening, the read-only text keeps 35 sp and the font popup marks entry 3 with the
		// selected background.
		assertEquals((int) (35 * density), (int) ((TextView) editor.findViewById(R.id.notereadonly)).getTextSize());
		button(R.id.notefont);
		View corsiva = popupItems().getChildAt(3).findViewById(R.id.actionitemlayout);
		assertEquals(R.drawable.action_item_selected, shadowOf(corsiva.getBackground()).getCreatedFromResId());
	}

	@Test
	public void moveToAnotherFolder() throws Exception {
		// Item 1 of "more2" lists folders in the order fetchAllFoldersWithoutCount returns, so
		// that index picks "Ideas". The move is stored at once and the header follows it.
		long id = note("Work", "Invoice", "send by Friday", 2 * 24 * 60, 30);
		start(viewNote(id, "Work"));
		button(R.id.editnote);
		button(R.id.more2);
		clickPopupItem(1);
		shadowOf(alert()).clickOnItem(db().fetchAllFoldersWithoutCount().indexOf("Ideas"));
		idle();
		assertEquals("Ideas", db().fetchTaskOrNote(id).getCategory());
		assertEquals("Ideas", shown(R.id.noteheader));
		assertEquals(modifiedDate(id), shown(R.id.noteheader2));
		save();
		assertEquals("Ideas", db().fetchTaskOrNote(id).getCategory());
	}

	@Test
	public void deleteFromEditor() throws Exception {
		// Deleting an unsaved new note removes the row created at start, shows a toast and
		// finishes the editor.
		start(newNote("Work"));
		long id = newest("Work").getId();
		text().setText("draft");
		button(R.id.deletenote2);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.alert_dialog_note_deleted_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		assertEquals(0, db().fetchTaskOrNote(id).getId());
	}

	@Test
	public void shareMessageAndEmailCarryTitleAndText() throws Exception {
		long id = note("Work", "Agenda", "1. budget", 5, 5);
		start(viewNote(id, "Work"));
		// Popup items 0, 1 and 2 of "more" are share, message and email. Share is wrapped in a
		// chooser, so its ACTION_SEND sits in EXTRA_INTENT, while message and email are started
		// directly.
		button(R.id.more);
		clickPopupItem(0);
		Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Agenda", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("1. budget", share.getStringExtra(Intent.EXTRA_TEXT));
		button(R.id.more);
		clickPopupItem(1);
		assertEquals("1. budget", shadowOf(editor).getNextStartedActivity().getStringExtra("sms_body"));
		button(R.id.more);
		clickPopupItem(2);
		Intent email = shadowOf(editor).getNextStartedActivity();
		assertEquals("Agenda", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("1. budget", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailAndMessagingFallBackWhenTheirAppsAreMissing() throws Exception {
		long id = note("Work", "Agenda", "1. budget", 5, 5);
		// After onlyMailtoAndChooser(), email starts a mailto: intent that still carries the
		// subject. Messaging goes through a chooser whose inner intent names no component but
		// keeps sms_body.
		onlyMailtoAndChooser();
		start(viewNote(id, "Work"));
		button(R.id.more);
		clickPopupItem(2);
		Intent email = shadowOf(editor).getNextStartedActivity();
		assertEquals("mailto:", email.getDataString());
		assertEquals("Agenda", email.getStringExtra(Intent.EXTRA_SUBJECT));
		button(R.id.more);
		clickPopupItem(1);
		Intent sms = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(sms.getComponent());
		assertEquals("1. budget", sms.getStringExtra("sms_body"));
	}

	/** Opens "Add picture" and answers the gallery picker, the editor stopped meanwhile, with a picture of the media store. */
	private void pick(Uri picture) {
		button(R.id.more2);
		clickPopupItem(0);
		// The result must be delivered against the chooser intent, since that is the intent the
		// editor started.
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The activity is paused and stopped before the result arrives and restarted after it, so
		// editor state has to survive that cycle.
		controller.pause().stop();
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		controller.restart().resume();
		idle();
	}

	private static Uri galleryPicture() {
		// Registers the provider under the "media" authority and inserts a row whose DATA column
		// is a drawable file. The new row's uri is returned, and the editor reads the file path
		// from it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, new File("src/main/res/drawable/no_photo.png").getAbsolutePath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	@Test
	public void pictureIsCopiedCaptionedKeptAndRemoved() throws Exception {
		Uri picture = galleryPicture();
		long id = note("Ideas", "Kitchen", "new tiles", 5, 5);
		start(viewNote(id, "Ideas"));
		button(R.id.editnote);
		text().append(", bring the camera");
		pick(picture);
		assertEquals("new tiles, bring the camera", text().getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.noteimagelayout1).getVisibility());
		File copy = new File(Environment.getExternalStorageDirectory(), "TaskNoteApp/.pictures/no_photo1.jpg");
		assertTrue(copy.exists());
		button(R.id.editcaption1);
		answer(R.id.imagecaption, "Wall [old] | new");
		assertEquals("Wall [old] | new", shown(R.id.imagecaption1));
		save();
		assertEquals("FSt=1||FSi1||/TaskNoteApp/.pictures/no_photo1.jpg(~)Wall [old] | new", db().fetchTaskOrNote(id).getOtherData());
		assertEquals("new tiles, bring the camera", db().fetchTaskOrNote(id).getDescription());

		start(viewNote(id, "Ideas"));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.noteimagelayout1).getVisibility());
		assertEquals("Wall [old] | new", shown(R.id.imagecaption1));
		button(R.id.editnote);
		// Removing a picture in edit mode deletes its copied file, not just the view.
		button(R.id.close1);
		assertEquals(View.GONE, editor.findViewById(R.id.noteimagelayout1).getVisibility());
		assertFalse(copy.exists());
	}

	@Test
	public void fontChoicesStayWhenThePicturePickerReturns() throws Exception {
		Uri picture = galleryPicture();
		long id = note("Work", "Poem", "roses", 5, 5);
		start(viewNote(id, "Work"));
		button(R.id.editnote);
		button(R.id.notefont2);
		clickPopupItem(2);
		button(R.id.notefontsize2);
		clickPopupItem(0);
		Typeface chosen = text().getTypeface();
		float size = text().getTextSize();
		pick(picture);
		assertEquals(chosen, text().getTypeface());
		assertEquals(size, text().getTextSize(), 0);
		save();
		assertTrue(db().fetchTaskOrNote(id).getOtherData().startsWith("FSt=3||FSi5||/TaskNoteApp/.pictures/no_photo"));
	}

	@Test
	public void aPictureThatCannotBeFoundOrCopiedIsNotAdded() throws Exception {
		Uri picture = galleryPicture();
		start(newNote("Ideas"));
		long id = newest("Ideas").getId();
		text().setText("tiles");
		pick(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"));
		File pictures = new File(Environment.getExternalStorageDirectory(), "TaskNoteApp/.pictures");
		pictures.getParentFile().mkdirs();
		assertTrue(pictures.createNewFile());
		try {
			pick(picture);
		} finally {
			// The blocking file is removed even if pick() throws, so later tests can create the
			// folder.
			pictures.delete();
		}
		assertEquals(View.GONE, editor.findViewById(R.id.noteimagelayout1).getVisibility());
		save();
		// Neither failed pick leaves a path behind; only the default font prefix FSt=1||FSi1|| is
		// stored.
		assertEquals("FSt=1||FSi1||", db().fetchTaskOrNote(id).getOtherData());
	}

	@Test
	public void aNewNoteRecreatedKeepsItsOneRow() throws Exception {
		start(newNote("Work"));
		long id = newest("Work").getId();
		// recreate() builds a new activity instance; the test checks it reuses the row made at
		// first start instead of adding another.
		controller.recreate();
		editor = controller.get();
		assertEquals(1, db().fetchAllNotes(2, 1, false, false, -1, "Work").size());
		text().setText("after rotation");
		save();
		assertEquals("after rotation", db().fetchTaskOrNote(id).getDescription());
	}

	@Test
	public void atMostFivePictures() throws Exception {
		Uri picture = galleryPicture();
		start(newNote("Ideas"));
		// Five picks fill the slots noteimagelayout1 to noteimagelayout5.
		for (int i = 0; i < 5; i++) {
			pick(picture);
		}
		assertEquals(View.VISIBLE, editor.findViewById(R.id.noteimagelayout5).getVisibility());
		button(R.id.more2);
		clickPopupItem(0);
		// A sixth attempt only shows the limit toast; no picker intent is started.
		assertEquals(editor.getString(R.string.add_images_limit_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	private ListView openNoteTasks() {
		button(R.id.more);
		// Item 4 of "more" opens a dialog holding the task list of this note.
		clickPopupItem(4);
		return ShadowDialog.getLatestDialog().findViewById(R.id.calendarpoptasklist);
	}

	@Test
	public void noteTasksListCreateAndComplete() throws Exception {
		long id = note("Work", "Bathroom", "renovate", 5, 5);
		start(viewNote(id, "Work"));
		openNoteTasks();
		Dialog tasks = ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.note_tasks), ((TextView) tasks.findViewById(R.id.calpopupheader)).getText().toString());
		// With no linked tasks the empty message shows. createnewtask starts NewTask with the note
		// id and folder as extras.
		assertEquals(View.VISIBLE, tasks.findViewById(R.id.notasks).getVisibility());
		tasks.findViewById(R.id.createnewtask).performClick();
		Intent newTask = shadowOf(editor).getNextStartedActivity();
		assertEquals(NewTask.class.getName(), newTask.getComponent().getClassName());
		assertEquals(id, newTask.getLongExtra("noteid", 0));
		assertEquals("Work", newTask.getStringExtra("foldername"));

		// the row NewTask saves for a task created from this note
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName("Buy tiles");
		task.setCategory("Work");
		task.setAction(editor.getString(R.string.noneaction));
		task.setPriority(editor.getString(R.string.prioritymedium));
		task.setStatus(editor.getString(R.string.statusnotstarted));
		task.setAlarm(editor.getString(R.string.noreminder));
		task.setRepeat(editor.getString(R.string.recurrenceonetime));
		task.setDueDate(Calendar.getInstance());
		// "NT@" followed by the note id links a task row to its note; that is what the list
		// filters on.
		task.setIsNote("NT@" + id);
		long taskId = db().createTaskOrNote(task);

		ListView list = openNoteTasks();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Buy tiles", ((TextView) list.getChildAt(0).findViewById(R.id.taskname)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		// The last entry of a task row's popup marks it completed in the database.
		clickPopupItem(popupItems().getChildCount() - 1);
		assertEquals(editor.getString(R.string.statuscompleted), db().fetchTaskOrNote(taskId).getStatus());
	}

	/** Stores a task of the note with the given reminder and arms its alarm, as NewTask does. */
	@Test
	public void smsOfANoteTaskGoesToTheNumberAfterALabelWithAHyphen() throws Exception {
		// A phone number whose custom label contains a hyphen, "Work-Cell". The chooser shows
		// "label:number", and the smsto uri carries the number without its hyphen: "555-1234"
		// becomes "smsto:5551234". Entry 0 of the row's popup is the message action for this task.
		StandIns.register();
		long ann = StandIns.addContact("Ann");
		StandIns.addData(ann, Phone.CONTENT_ITEM_TYPE, "555-1234", Phone.TYPE_CUSTOM, "Work-Cell");
		long id = note("Work", "Bathroom", "renovate", 5, 5);
		TaskNoteEntity task = TaskRows.task("Text Ann", "Send SMS", String.valueOf(ann), "<C0N>", TaskRows.daysAhead(1, 9, 0), "None", "One Time");
		task.setIsNote("NT@" + id);
		TaskRows.insert(task);
		start(viewNote(id, "Work"));
		ListView list = openNoteTasks();
		idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		clickPopupItem(0);
		AlertDialog phones = alert();
		assertEquals("Work-Cell:555-1234", shadowOf(phones).getItems()[0].toString());
		shadowOf(phones).clickOnItem(0);
		assertEquals(Uri.parse("smsto:5551234"), shadowOf(editor).getNextStartedActivity().getData());
	}

	private static long noteTask(long noteId, String name, String reminder) {
		TaskNoteEntity task = TaskRows.task(name, "None", null, null, TaskRows.daysAhead(1, 9, 0), reminder, "One Time");
		task.setIsNote("NT@" + noteId);
		long id = TaskRows.insert(task);
		// Arms the reminder for the due time in milliseconds, so TaskRows.alarms() counts one
		// alarm per reminding task.
		TaskMasterUtil.setAlarmService(RuntimeEnvironment.getApplication(), id, task.getDueDate().getTimeInMillis(), name, reminder);
		return id;
	}

	/** Taps the note task row at the position and clicks its popup item counted from the end (1: Mark Complete, 2: Delete). */
	private static void noteTaskItem(ListView list, int position, int fromEnd) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		// With five entries and fromEnd 1 this clicks index 4, the last entry; fromEnd 2 clicks
		// index 3.
		clickPopupItem(popupItems().getChildCount() - fromEnd);
	}

	@Test
	public void noteTaskCompletedOrDeletedLeavesNoReminder() throws Exception {
		// Two reminding tasks give two alarms. Completing row 0 removes one, and deleting the row
		// now at position 1, confirmed, removes the other.
		long id = note("Work", "Bathroom", "renovate", 5, 5);
		noteTask(id, "Buy tiles", "15 minutes");
		noteTask(id, "Call tiler", "15 minutes");
		assertEquals(2, TaskRows.alarms().size());
		start(viewNote(id, "Work"));
		ListView list = openNoteTasks();
		idle();
		noteTaskItem(list, 0, 1);
		assertEquals(1, TaskRows.alarms().size());
		noteTaskItem(list, 1, 2);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(TaskRows.alarms().isEmpty());
	}

	@Test
	public void noteTaskRowsShowTheClockOnlyForAReminderAlsoInAReusedRow() throws Exception {
		// Only the task with a reminder shows the clock, and 0 means no drawable. After the first
		// row is deleted, "Measure wall" moves into the view that showed the clock, which must be
		// cleared.
		long id = note("Work", "Bathroom", "renovate", 5, 5);
		noteTask(id, "Buy tiles", "15 minutes");
		noteTask(id, "Measure wall", "None");
		start(viewNote(id, "Work"));
		ListView list = openNoteTasks();
		idle();
		assertEquals(R.drawable.clock, TaskRows.clock(list.getChildAt(0)));
		assertEquals(0, TaskRows.clock(list.getChildAt(1)));
		noteTaskItem(list, 0, 2);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Measure wall", ((TextView) list.getChildAt(0).findViewById(R.id.taskname)).getText().toString());
		assertEquals(0, TaskRows.clock(list.getChildAt(0)));
	}

	@Test
	public void aNoteTaskWithoutStatusIsListedAndALowOneInAReusedRowShowsNoPriority() throws Exception {
		// A task with null status is still listed. When a Low priority task is shown in a reused
		// row, its priority icon must have no drawable.
		long id = note("Work", "Bathroom", "renovate", 5, 5);
		noteTask(id, "Buy tiles", "None");
		TaskNoteEntity low = TaskRows.task("Measure wall", "None", null, null, TaskRows.daysAhead(2, 9, 0), "None", "One Time");
		low.setIsNote("NT@" + id);
		low.setPriority("Low");
		low.setStatus(null);
		TaskRows.insert(low);
		start(viewNote(id, "Work"));
		ListView list = openNoteTasks();
		idle();
		noteTaskItem(list, 0, 2);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Measure wall", ((TextView) list.getChildAt(0).findViewById(R.id.taskname)).getText().toString());
		assertNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.priorityicon)).getDrawable());
	}
}
