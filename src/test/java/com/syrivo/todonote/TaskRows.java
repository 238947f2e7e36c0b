package com.syrivo.todonote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Puts task rows into and reads them from the app's database through its own adapter, for the task tests. */
final class TaskRows {

	private TaskRows() {
	}

	/** Stores a task due at the given time, with the given action, value, other data, alarm and repeat. */
	static long add(String name, String action, String actionVal, String otherData, long due, String alarm,
			String repeat) {
		return insert(task(name, action, actionVal, otherData, due, alarm, repeat));
	}

	static TaskNoteEntity task(String name, String action, String actionVal, String otherData, long due,
			String alarm, String repeat) {
		TaskNoteEntity task = new TaskNoteEntity();
		task.setName(name);
		task.setDescription("notes of " + name);
		task.setCategory("Work");
		task.setAction(action);
		task.setActionVal(actionVal);
		task.setOtherData(otherData);
		task.setPriority("High");
		task.setStatus("In Progress");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(due);
		task.setDueDate(c);
		task.setAlarm(alarm);
		task.setRepeat(repeat);
		task.setIsNote("N");
		return task;
	}

	static long insert(TaskNoteEntity task) {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			return db.createTaskOrNote(task);
		} finally {
			db.close();
		}
	}

	/** The stored row; an id with no row gives an entity with no name. */
	static TaskNoteEntity get(long id) {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			return db.fetchTaskOrNote(id);
		} finally {
			db.close();
		}
	}

	/** Tomorrow (or days ahead) at the given hour and minute, on a whole minute. */
	static long daysAhead(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The data URIs (taskId://id) of the alarms AlarmManager holds. */
	static List<String> alarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<String> uris = new ArrayList<String>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			uris.add(shadowOf(alarm.operation).getSavedIntent().getDataString());
		}
		return uris;
	}

	/** The drawable a task row's reminder clock shows, 0 when it shows none. */
	static int clock(View row) {
		Drawable clock = ((ImageView) row.findViewById(R.id.alarmicon)).getDrawable();
		return clock == null ? 0 : shadowOf(clock).getCreatedFromResId();
	}

	/** Runs the main looper until the activity finishes (NewTask saves on a thread of its own). */
	static void idleUntilFinishing(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
