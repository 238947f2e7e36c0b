package com.syrivo.todonote.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Widget ids are queued in a static queue under sLock, and one worker thread at a time drains it.
 */
public class WidgetUpdateService extends Service implements Runnable {
	private static final String TAG = "WidgetUpdateService";

	private static final long UPDATE_INTERVAL = 60000;

	/**
	 * Read and written only while holding sLock, so that onStart and hasMoreUpdates agree on
	 * whether a worker is alive.
	 */
	private static boolean sThreadRunning = false;
	private static Object sLock = new Object();

	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Our TaskMaster-specific update intent, which allows us to make requests
	 * for all active widgets to be updated.
	 */
	public static final String ACTION_UPDATE_ALL = "com.syrivo.taskmaster.UPDATE_ALL";

	/**
	 * Queue the given widgets for an update by {@link WidgetUpdateService}.
	 * @param appWidgetIds
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Check whether any widget ids are still queued for an update.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			// If empty, we have no more work to perform
			boolean hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) sThreadRunning = false;
			return hasMore;
		}
	}

	private static int getNextUpdate() {
		// Return the next ID of an application widget to update
		synchronized (sLock) {
			// Returns 0 when the queue is empty. It is only called right after hasMoreUpdates
			// returned true.
			if(sAppWidgetIds.peek() == null)
				return 0; //return some illegal value
			return sAppWidgetIds.poll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "Requested Widget UPDATE");
		
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Ask to update all widgets handled by this provider
		WidgetUpdateService.requestUpdate(manager.getAppWidgetIds(
				new ComponentName(this, TaskMasterAppWidgetProvider.class)));

		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	public void run() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Taken before the updates run, so the next alarm is one minute after the pass began, not
		// after it ended.
		long now =  System.currentTimeMillis();
		while (hasMoreUpdates()) {
			int appWidgetId = getNextUpdate();

			// (CONTENT_URI + "/" + appWidgetId)
			Uri appWidgetUri = ContentUris.withAppendedId(TaskMasterAppWidgetProvider.CONTENT_URI, appWidgetId);
			RemoteViews updateViews = TaskMasterAppWidgetProvider.buildUpdate(this, appWidgetUri, appWidgetId);
			if(updateViews != null) {
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		}
			
		// Schedule an alarm to wake ourselves up for the next update, replacing
		// any alarm already pending for this service.
		long nextUpdate = (now + UPDATE_INTERVAL);

		Intent updateIntent = new Intent(ACTION_UPDATE_ALL);
	    updateIntent.setClass(this, WidgetUpdateService.class);
	    // A matching PendingIntent is returned for an equal intent, so cancel followed by set
	    // keeps only one pending alarm.
	    PendingIntent pendingIntent = PendingIntent.getService(this,
	            0 /* no requestCode */, updateIntent, 0 /* no flags */);

	    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	    // RTC does not wake the device; the alarm fires at the next wake-up after nextUpdate.
	    alarmManager.set(AlarmManager.RTC, nextUpdate, pendingIntent);

		stopSelf();
	}
}
