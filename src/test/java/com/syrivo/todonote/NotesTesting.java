package com.syrivo.todonote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared steps of NotesGridTest and NoteEditorTest. */
final class NotesTesting {

	private NotesTesting() {
	}

	static TaskMasterDbAdapter db() {
		return new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** Puts a note row in, as NoteEditor saves one, dated created and modified minutes ago. */
	static long note(String folder, String title, String text, int createdMinutesAgo, int modifiedMinutesAgo) {
		TaskNoteEntity note = new TaskNoteEntity();
		note.setIsNote("Y");
		note.setName(title);
		note.setDescription(text);
		note.setCategory(folder);
		note.setDueDate(minutesAgo(createdMinutesAgo));
		note.setModifiedDate(minutesAgo(modifiedMinutesAgo));
		note.setOtherData("FSt=1||FSi1||");
		return db().createTaskOrNote(note);
	}

	static Calendar minutesAgo(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -minutes);
		return c;
	}

	/** Runs the pending UI work, animations included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Idles until the condition holds, for work the app hands to its own threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits until no progress dialog shows, then returns the latest alert dialog. */
	static AlertDialog alert() throws InterruptedException {
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The items of the popup last shown (QuickAction or QuickAction2). */
	static ViewGroup popupItems() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
	}

	static void clickPopupItem(int index) {
		View item = popupItems().getChildAt(index);
		item.performClick();
		idle();
	}

	/** Only a mail app taking mailto: and the system chooser are installed. */
	static void onlyMailtoAndChooser() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "mail";
		app.activityInfo.name = "mail.Compose";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app);
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), app);
	}
}
