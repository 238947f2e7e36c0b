/*
 * Robolectric tests of the TaskNoteSettings preference screen. They drive it the way a user would:
 * they click preferences, pick list entries from their dialogs and feed results back to the
 * ringtone picker. They then check the stored SharedPreferences values, the summaries the screen
 * shows and the intents it starts. All activities in a test share the default SharedPreferences,
 * so a NewTask built later in the same test reads the defaults chosen here. Ringtone lookups need
 * the media info provider that start() installs before the activity runs its lifecycle.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Spinner;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Installs the provider before setup() runs, because setup() takes the activity through create
	 * and resume, and the ringtone summary is worked out during that.
	 */
	private static TaskNoteSettings start() {
		// The device's sounds: any ringtone the settings look up can be opened.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return Robolectric.buildActivity(TaskNoteSettings.class).setup().get();
	}

	/** The preference with the given title, searched through the categories. */
	private static Preference byTitle(PreferenceGroup group, CharSequence title) {
		// Searches depth first and returns the first match. It descends into categories but not
		// into nested PreferenceScreens, so entries on a sub-screen are not found. It returns null
		// when nothing matches.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (title.equals(p.getTitle())) return p;
			if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen)) {
				Preference found = byTitle((PreferenceGroup) p, title);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Idling the main looper runs whatever the click posted. The returned intent is taken off the
	 * activity's started-activity queue, so a second call sees only later starts, and it is null
	 * if nothing was started.
	 */
	private static Intent click(TaskNoteSettings activity, Preference p) {
		p.performClick(activity.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Picks the list entry in the preference's own dialog, as a user would. */
	private static void choose(TaskNoteSettings activity, String key, int index) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The position and the id are both the entry index, and the preference saves the entry at
		// that index.
		dialog.getListView().performItemClick(null, index, index);
		// The preference posts this dismiss to the dialog's decor view, which is not attached here.
		dialog.dismiss();
		// Runs the posted work so that the stored value and the summary are up to date before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsAreStoredUnderTheirKeysAndSummariesFollow() {
		TaskNoteSettings activity = start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String current = activity.getString(R.string.current_default_pref);
		// A summary is the current_default_pref string followed by the entry's text. A new install
		// shows "Tasks" as the start view.
		assertEquals(current + "Tasks", activity.findPreference("DEFAULT_START_VIEW").getSummary());

		// The indices map to the texts listed in expected below. For example, index 2 of
		// DEFAULT_START_VIEW stores "Notes", and its summary becomes current + "Notes".
		choose(activity, "DEFAULT_START_VIEW", 2);
		choose(activity, "NEW_TASK_DEFAULT_PRIORITY", 2);
		choose(activity, "NEW_TASK_DEFAULT_STATUS", 1);
		choose(activity, "NEW_TASK_DEFAULT_REMINDER", 9);
		String[][] expected = {{"DEFAULT_START_VIEW", "Notes"}, {"NEW_TASK_DEFAULT_PRIORITY", "High"},
				{"NEW_TASK_DEFAULT_STATUS", "In Progress"}, {"NEW_TASK_DEFAULT_REMINDER", "15 minutes"}};
		for (String[] e : expected) {
			assertEquals(e[1], prefs.getString(e[0], null));
			assertEquals(current + e[1], activity.findPreference(e[0]).getSummary());
		}
		// NewTask is built only after the choices are stored, so its spinners start on the new
		// defaults.
		NewTask newTask = Robolectric.buildActivity(NewTask.class).setup().get();
		assertEquals("High", ((Spinner) newTask.findViewById(R.id.taskpriority)).getSelectedItem());
		assertEquals("In Progress", ((Spinner) newTask.findViewById(R.id.taskstatus)).getSelectedItem());
		assertEquals("15 minutes", ((Spinner) newTask.findViewById(R.id.taskalarm)).getSelectedItem());

		click(activity, activity.findPreference("REMINDER_VIBRATE_KEY"));
		// The default of true passed to getBoolean means this only passes if the click actually
		// wrote false.
		assertFalse(prefs.getBoolean("REMINDER_VIBRATE_KEY", true));
		Preference longAlarm = activity.findPreference("LONG_ALARM_KEY");
		// Unlike the list preferences, this summary stays the fixed resource text and is not
		// prefixed with the current value.
		assertEquals(activity.getString(R.string.reminder_long_alarm_pref_sum), longAlarm.getSummary());
		click(activity, longAlarm);
		assertTrue(prefs.getBoolean("LONG_ALARM_KEY", false));

		PreferenceScreen root = activity.getPreferenceScreen();
		// These entries are looked up by title because the test has no key for them; each click is
		// expected to start a screen of the app.
		Intent backup = click(activity, byTitle(root, activity.getString(R.string.backup_restore)));
		assertEquals(BackupRestoreActivity.class.getName(), backup.getComponent().getClassName());
		Intent imp = click(activity, byTitle(root, activity.getString(R.string.import_birth_anniv_pref_title)));
		assertEquals(ImportBirthdayAnniversaryActivity.class.getName(), imp.getComponent().getClassName());
	}

	@Test
	public void openingSettingsKeepsTheNewTaskReminderDefaultNone() {
		TaskNoteSettings activity = start();
		String none = activity.getString(R.string.noreminder);
		// With no reminder ever chosen, both the summary and NewTask's alarm spinner show the
		// noreminder string.
		assertEquals(activity.getString(R.string.current_default_pref) + none,
				activity.findPreference("NEW_TASK_DEFAULT_REMINDER").getSummary());
		NewTask newTask = Robolectric.buildActivity(NewTask.class).setup().get();
		assertEquals(none, ((Spinner) newTask.findViewById(R.id.taskalarm)).getSelectedItem());
	}

	@Test
	public void ringtoneSummaryShowsPickedTitleOrSilent() {
		TaskNoteSettings activity = start();
		Preference ringtone = activity.findPreference("REMINDER_RINGTONE_NOTIFICATION_KEY");
		// The click is expected to start the system ringtone picker. receiveResult below hands a
		// result for that same intent back to the activity.
		Intent picker = click(activity, ringtone);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		String current = activity.getString(R.string.current_default_pref);

		Uri chime = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
		assertEquals(chime.toString(), PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("REMINDER_RINGTONE_NOTIFICATION_KEY", null));
		// The summary is expected to show the file name of the picked URI after the prefix.
		assertEquals(current + "Chime.ogg", ringtone.getSummary());

		// A result whose picked URI is null is expected to show "Silent".
		shadowOf(activity).receiveResult(click(activity, ringtone), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
		assertEquals(current + "Silent", ringtone.getSummary());
		// A freshly started settings screen also shows "Silent", so the silent choice is saved and
		// read back on setup.
		assertEquals(current + "Silent", start().findPreference("REMINDER_RINGTONE_NOTIFICATION_KEY").getSummary());
	}

	@Test
	public void settingsOpenWhenTheSavedSoundIsGone() throws Exception {
		TaskNoteSettings activity = start();
		Uri gone = Uri.parse("file:///sdcard/Notifications/Gone.ogg");
		// Makes the shadow media player throw IOException whenever that URI is set as its data
		// source, as if the file had been deleted.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, gone), new IOException("deleted"));
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("REMINDER_RINGTONE_NOTIFICATION_KEY", gone.toString()).commit();
		// Building must not throw, and the stored URI must still be there unchanged afterwards.
		TaskNoteSettings reopened = Robolectric.buildActivity(TaskNoteSettings.class).setup().get();
		assertEquals(gone.toString(), ((RingtonePreference) reopened.findPreference("REMINDER_RINGTONE_NOTIFICATION_KEY"))
				.getSharedPreferences().getString("REMINDER_RINGTONE_NOTIFICATION_KEY", null));
	}

	@Test
	public void infoAndSupportEntriesShowVersionAndSendTheirIntents() throws Exception {
		TaskNoteSettings activity = start();
		PreferenceScreen root = activity.getPreferenceScreen();
		// The version entry's summary is expected to equal the installed package's versionName.
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
				byTitle(root, activity.getString(R.string.version)).getSummary());

		// Buy, help and contact each start an outside intent: two ACTION_VIEW intents with fixed
		// data URIs, and an ACTION_SEND whose EXTRA_EMAIL holds only the support_email string.
		Intent buy = click(activity, byTitle(root, activity.getString(R.string.buy_pro)));
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("market://details?id=com.syrivo.taskmaster", buy.getDataString());
		Intent help = click(activity, byTitle(root, activity.getString(R.string.help)));
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/how-to/", help.getDataString());
		Intent mail = click(activity, byTitle(root, activity.getString(R.string.contactsupport)));
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {activity.getString(R.string.support_email)},
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
