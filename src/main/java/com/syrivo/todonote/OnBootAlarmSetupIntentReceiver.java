/*
 * Loads tasks that have reminders, using the current time, and registers up to two AlarmManager
 * alarms for each, both delivered to AlarmIntentReceiver. The first is a reminder alarm. Its time
 * is the due time itself, or the due time minus an offset read from the task's alarm text. The
 * second is a snooze alarm at the task's modified date. onReceive stores the context in a field
 * before the per-task method reads it, so that order must hold.
 */
package com.syrivo.todonote;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Re-registers the reminder and snooze alarms of pending tasks.
 */
public class OnBootAlarmSetupIntentReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of each onReceive; setAlarmService reads it for strings and system
	 * services.
	 */
	Context context;

	NotificationManager mNM;
	private TaskMasterDbAdapter mDbHelper;

	String taskName = null;

	int mRowIdInt;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mDbHelper = new TaskMasterDbAdapter(context);
		mDbHelper.open();
		// The adapter applies the selection; this passes the current time in milliseconds.
		ArrayList<TaskNoteEntity> tasksList = mDbHelper
				.fetchAllTasksWithReminders(Calendar.getInstance()
						.getTimeInMillis());
		for (int i = 0; i < tasksList.size(); i++) {
			
			TaskNoteEntity entity = tasksList.get(i);
			setAlarmService(entity);
		}
		mDbHelper.close();
	}

	private void setAlarmService(TaskNoteEntity entity) {
		Log.d("", "#######OnBootAlarmSetupIntentReceiver on Receive started");
		long alarmTime = 0;
		String alarmStr = "";
		String taskAlarmStr = entity.getAlarm();
		long taskTime = entity.getDueDate().getTimeInMillis();
		Calendar nowCal = Calendar.getInstance();
		long now = nowCal.getTimeInMillis();
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A task whose due time has passed gets no reminder alarm. Its snooze alarm is still
		// checked below.
		if (taskTime > now) {
			
			Log.d("", "entity.getDueDate():"+entity.getDueDate().getTime());
			
			if (context.getString(R.string.remindertaskdue).equals(
					taskAlarmStr)) {
				alarmTime = taskTime;
				alarmStr = context
						.getString(R.string.alarm_notification_msg_prefix_due)
						+ entity.getName();

			} else {
				// The number must come before the unit word, and index > 0 needs at least one
				// character in front of it. Minutes, hours, days and weeks are tried in that
				// order, and the first match wins. Example: prefix 2 with the hours word subtracts
				// 2*3600000 = 7200000 ms.
				int index = taskAlarmStr
						.indexOf(context.getString(R.string.minutes));
				if (index > 0) {
					alarmTime = taskTime
							- Integer
									.parseInt(taskAlarmStr.substring(0, index))
							* 60 * 1000;
				} else {
					index = taskAlarmStr.indexOf(context
							.getString(R.string.hours));
					if (index > 0) {
						alarmTime = taskTime
								- Integer.parseInt(taskAlarmStr.substring(0,
										index))
								* 60 * 60 * 1000;
					} else {
						index = taskAlarmStr.indexOf(context
								.getString(R.string.days));
						if (index > 0) {
							// The last factor is long, so 25 days (2160000000, past the int limit)
							// does not wrap before being taken from the long due time.
							alarmTime = taskTime
									- Integer.parseInt(taskAlarmStr.substring(
											0, index))
									* 24 * 60 * 60 * 1000L;
						} else {
							index = taskAlarmStr.indexOf(context
									.getString(R.string.weeks));
							if (index > 0) {
								// Example: 2 weeks is 2*7*24*60*60*1000 = 1209600000 ms before the
								// due time.
								alarmTime = taskTime
										- Integer.parseInt(taskAlarmStr
												.substring(0, index))
										* 7
										* 24
										* 60
										* 60
										* 1000L;
							}
						}
					}
				}
				alarmStr = context
						.getString(R.string.alarm_notification_msg_prefix_reminder)
						+ entity.getName();

			}
			// Stays 0 when no unit word matched; no reminder alarm is set for it, nor for a
			// reminder time that has passed.
			if (alarmTime > now) {
				Intent alarmTaskIntent = new Intent(context,
						AlarmIntentReceiver.class);
				alarmTaskIntent.putExtra("_id", entity.getId());
				alarmTaskIntent.putExtra("name", alarmStr);
				alarmTaskIntent
						.setData(Uri.parse("taskId://"
								+ entity.getId()));
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(
						context, 0, alarmTaskIntent, 0);
				am.cancel(mAlarmSender);

				am.set(AlarmManager.RTC_WAKEUP, alarmTime, mAlarmSender);
			}
		}
		// The modified date serves as the snooze time. This runs whether or not the due time is
		// past.
		if (entity.getModifiedDate() != null) {
			alarmStr = context
					.getString(R.string.alarm_notification_msg_prefix_reminder)
					+ entity.getName();
			long alarmSnoozeTime = entity.getModifiedDate().getTimeInMillis();
			// snooze alarm tasks
			if (alarmSnoozeTime > now) {
				Intent alarmTaskIntent = new Intent(context,
						AlarmIntentReceiver.class);
				alarmTaskIntent.putExtra("_id", entity.getId());
				alarmTaskIntent.putExtra("name", alarmStr);
				// The snoozealarm path keeps this PendingIntent apart from the task's reminder
				// alarm, so the cancel below does not remove that alarm.
				alarmTaskIntent
						.setData(Uri.parse("taskId://snoozealarm/"
								+ entity.getId()));
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(
						context, 0, alarmTaskIntent, 0);
				am.cancel(mAlarmSender);

				// This Calendar only formats the time for the log line.
				Calendar c = Calendar.getInstance();

				c.setTimeInMillis(alarmSnoozeTime);
				Log.d("", "@@@@@@@snoozealarmTime:" + c.getTime());
				am.set(AlarmManager.RTC_WAKEUP, alarmSnoozeTime, mAlarmSender);
			}
		}
	}

}
