/*
 * Posts a task reminder as a notification from a started service. Every start, whether through
 * onStart or onStartCommand, passes the intent to handleStart. handleStart stores the task id, the
 * name and the contact URI in fields and calls showNotification, which posts under the int row id.
 * onDestroy cancels that id and shows a toast. The fields are shared across starts, so each new
 * start overwrites the id that onDestroy will cancel. onBind hands out mBinder, a plain Binder.
 */
package com.syrivo.todonote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

public class AlarmService_Service extends Service {
    NotificationManager mNM;
    String taskName;
    int mRowIdInt;
    CharSequence contactURI;

    /**
     * Blocks for 30 seconds on mBinder's monitor. The loop recomputes the remaining time after
     * every wake, so an early notify or a spurious wakeup does not cut the wait short. Exceptions
     * from wait, interrupts included, are swallowed, and waiting simply resumes until the
     * deadline.
     */
    Runnable mTask = new Runnable() {
        public void run() {
            // Just waits for 30 seconds.
            long endTime = System.currentTimeMillis() + 30 * 1000;
            while (System.currentTimeMillis() < endTime) {
                synchronized (mBinder) {
                    try {
                        mBinder.wait(endTime - System.currentTimeMillis());
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        return START_NOT_STICKY;
    }

    private void handleStart(Intent intent) {
        // A missing "_id" extra gives 0. The value is narrowed to int for use as the notification
        // id.
        Long mRowId = intent.getLongExtra("_id", 0);
        taskName = intent.getStringExtra("name");
        mRowIdInt = mRowId.intValue();
        contactURI = intent.getCharSequenceExtra("CONTACT_URI");
        showNotification();
    }

    /**
     * Cancels only the notification of the most recent start, because mRowIdInt holds the last id
     * handled.
     */
    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(mRowIdInt);

        // Tell the user we stopped.
        Toast.makeText(this, R.string.alarm_service_finished, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This is the object that receives interactions from clients.
     */
    private final IBinder mBinder = new Binder() {
        // Passes every transaction to Binder's default handling, so no custom transaction codes
        // are understood.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    private void showNotification() {
        // In this sample, we'll use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.alarm_service_started) + taskName;

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.alarm_taskmaster, text,
                System.currentTimeMillis());
        // The flags are assigned rather than OR-ed, so FLAG_AUTO_CANCEL is the only flag. The
        // notification clears when tapped and never repeats its sound.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Use the ringtone uri set on the settings page, if any

        boolean vibrateOnAlarm = TaskMasterUtil.getBooleanPreferenceValue(this,
                "REMINDER_VIBRATE_KEY", true);

        // When the preference is null, notification.sound stays unset. No defaults are set in this
        // method, so such a notification has no sound.
        String ringToneUri = TaskMasterUtil.getStringPreferenceValue(this,
                "REMINDER_RINGTONE_NOTIFICATION_KEY", null);

        if (ringToneUri != null) {
            notification.sound = Uri.parse(ringToneUri);
        }

        if (vibrateOnAlarm) {

        }

        // The PendingIntent to launch our activity if the user selects this notification
        Intent callTask = new Intent(this, AlarmTask.class);
        callTask.putExtra("_id", new Long(mRowIdInt));
        callTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unique data per task, so each task gets its own PendingIntent.
        callTask.setData(Uri.parse("taskId://" + mRowIdInt));
        // With flags 0, an existing PendingIntent for the same task id is returned unchanged and
        // keeps the extras it was first created with.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0, callTask, 0);
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.alarm_service_label), text,
                contentIntent);

        // Send the notification.
        // The row id identifies the notification so it can be cancelled later.
        mNM.notify(mRowIdInt, notification);
    }
}
