/*
 * Tests reminders from storage to screen. Tasks are stored through the database adapter, and
 * alarms are armed through TaskMasterUtil or by boot and app start. The fired broadcast is handed
 * to whichever receiver the manifest resolves it to, and the posted notification and the AlarmTask
 * screen it opens are checked. Boot and TaskMaster start-up re-arm stored reminders, and the tests
 * check which ones get an alarm and when. Settings written to default shared preferences change
 * the notification's sound, vibration and insistence.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Milliseconds per minute; the int product (60000) is widened on assignment, and expressions
	 * such as 120 * MINUTE compute in long.
	 */
	private static final long MINUTE = 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notificationManager =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A one-time task due at the given time with the given reminder and no action. */
	static TaskNoteEntity task(String name, long due, String alarm) {
		Application app = RuntimeEnvironment.getApplication();
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName(name);
		task.setCategory("Personal");
		task.setAction(app.getString(R.string.noneaction));
		task.setPriority(app.getString(R.string.prioritymedium));
		task.setStatus(app.getString(R.string.statusnotstarted));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(due);
		task.setDueDate(c);
		task.setAlarm(alarm);
		task.setRepeat(app.getString(R.string.recurrenceonetime));
		task.setIsNote("N");
		return task;
	}

	/** Stores the task, with a snooze time if not 0, and returns its id. */
	static long store(TaskNoteEntity task, long snooze) {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createTaskOrNote(task);
		// A snooze of 0 means none; otherwise the snooze time is written by a second call once the
		// row exists, using the id just returned.
		if (snooze != 0) {
			db.setTaskSnoozeAlarm(id, snooze);
		}
		db.close();
		return id;
	}

	private static long storeTask(String name, long due, String alarm, long snooze) {
		return store(task(name, due, alarm), snooze);
	}

	/** Delivers a broadcast as the system would: to the receiver that the manifest resolves it to. */
	static void deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Exactly one matching receiver is required, so a missing or doubled manifest entry fails
		// here rather than being skipped.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		// The receiver is made through its no-argument constructor and onReceive runs at once on
		// this thread, so its effects can be asserted straight after.
		Class<?> receiver = Class.forName(receivers.get(0).activityInfo.name);
		((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
	}

	private String alarmData(ScheduledAlarm alarm) {
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmIntentReceiver.class.getName(), fired.getComponent().getClassName());
		return fired.getDataString();
	}

	@Test
	public void alarmBroadcastPostsNotificationThatOpensTheTaskWithTheSettings() throws Exception {
		// Due 60 minutes ahead with a "When Due" reminder.
		long due = Calendar.getInstance().getTimeInMillis() + 60 * MINUTE;
		long id = storeTask("Pay rent", due, "When Due", 0);
		TaskMasterUtil.setAlarmService(app, id, due, "Pay rent", "When Due");
		Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		deliver(alarm);
		// The notification id is the task id cast to int.
		Notification n = shadowOf(notificationManager).getNotification((int) id);
		// With no settings stored: default sound, a three-entry vibration pattern, and not
		// insistent.
		assertEquals("Due: Pay rent", n.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		assertEquals(3, n.vibrate.length);
		assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification's content intent must open AlarmTask showing the task's name.
		AlarmTask screen = Robolectric.buildActivity(AlarmTask.class, open).setup().get();
		assertEquals("Pay rent", ((TextView) screen.findViewById(R.id.tasknameval)).getText().toString());

		// As the settings screen stores them: long alarm on, vibration off, a chosen ringtone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LONG_ALARM_KEY", true)
				.putBoolean("REMINDER_VIBRATE_KEY", false)
				.putString("REMINDER_RINGTONE_NOTIFICATION_KEY", "content://media/internal/audio/media/7").commit();
		// Delivered again after the settings change; the new notification replaces the old one
		// under the same id.
		deliver(alarm);
		n = shadowOf(notificationManager).getNotification((int) id);
		assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
		assertEquals("content://media/internal/audio/media/7", n.sound.toString());
		assertNull(n.vibrate);
		assertEquals(0, n.defaults);
	}

	@Test
	public void reminderWithoutVibrationOrChosenRingtonePlaysTheDefaultSound() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("REMINDER_VIBRATE_KEY", false).commit();
		// Built by hand with the extras the receiver reads, so no stored task is needed.
		deliver(new Intent(app, AlarmIntentReceiver.class).putExtra("_id", 3L).putExtra("name", "Reminder: Dentist"));
		Notification n = shadowOf(notificationManager).getNotification(3);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		assertNull(n.vibrate);
	}

	@Test
	public void bootReArmsFutureRemindersAndSnoozesButNotPastOnes() throws Exception {
		long now = Calendar.getInstance().getTimeInMillis();
		long future = storeTask("Future", now + 120 * MINUTE, "15" + app.getString(R.string.minutes), 0);
		long snoozed = storeTask("Snoozed", now - 60 * MINUTE, "When Due", now + 30 * MINUTE);
		storeTask("Past", now - 60 * MINUTE, "When Due", 0);
		storeTask("Past snooze", now - 60 * MINUTE, "When Due", now - 5 * MINUTE);
		storeTask("Past reminder", now + 10 * MINUTE, "15" + app.getString(R.string.minutes), 0);

		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Alarms are told apart by their data string, since their order is not checked.
			if (alarmData(alarm).equals("taskId://" + future)) {
				assertEquals(now + 105 * MINUTE, alarm.triggerAtTime);
				assertEquals("Reminder: Future", shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"));
			} else {
				assertEquals("taskId://snoozealarm/" + snoozed, alarmData(alarm));
				assertEquals(now + 30 * MINUTE, alarm.triggerAtTime);
			}
		}
	}

	@Test
	public void bootArmsRemindersDaysAndWeeksBeforeAFarDueTime() throws Exception {
		long day = 24 * 60 * MINUTE;
		long due = Calendar.getInstance().getTimeInMillis() + 40 * day;
		long days = storeTask("Days", due, "25" + app.getString(R.string.days), 0);
		storeTask("Weeks", due, "4" + app.getString(R.string.weeks), 0);

		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(due - (alarmData(alarm).equals("taskId://" + days) ? 25 : 28) * day, alarm.triggerAtTime);
		}
	}

	@Test
	public void alarmServicePostsNotificationAndRemovesItWhenStopped() {
		Intent start = new Intent(app, AlarmService_Service.class).putExtra("_id", 7L).putExtra("name", "Call Ann");
		// Starting the service posts a notification under the intent's _id (7) that opens
		// AlarmTask for that task.
		ServiceController<AlarmService_Service> service =
				Robolectric.buildService(AlarmService_Service.class, start).create().startCommand(0, 1);
		Notification n = shadowOf(notificationManager).getNotification(7);
		assertEquals(app.getString(R.string.alarm_service_started) + "Call Ann", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlarmTask.class.getName(), open.getComponent().getClassName());
		assertEquals(7L, open.getLongExtra("_id", 0));

		// Destroying the service removes every notification and shows the finished toast.
		service.destroy();
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertEquals(app.getString(R.string.alarm_service_finished), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startReArmsStoredRemindersOncePerProcess() throws Exception {
		// The static flag is set through reflection so the start-up load runs again in this
		// already running test process.
		Field once = TaskMaster.class.getDeclaredField("oneTimeAlarmLoad");
		once.setAccessible(true);
		once.setBoolean(null, true); // as in a new process
		long now = Calendar.getInstance().getTimeInMillis();
		// Due at +90 with a 1-hour reminder, so it fires at +30; Past reminder's time (+10 - 15 =
		// -5) is already gone and is not armed.
		long id = storeTask("Dentist", now + 90 * MINUTE, "1" + app.getString(R.string.hours), 0);
		storeTask("Past reminder", now + 10 * MINUTE, "15" + app.getString(R.string.minutes), 0);

		Robolectric.buildActivity(TaskMaster.class).setup();
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals("taskId://" + id, alarmData(alarm));
		assertEquals(now + 30 * MINUTE, alarm.triggerAtTime);

		// After the alarm is cancelled, a second start arms nothing, which shows the load ran only
		// once.
		alarmManager.cancel(alarm.operation);
		Robolectric.buildActivity(TaskMaster.class).setup();
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}
}
