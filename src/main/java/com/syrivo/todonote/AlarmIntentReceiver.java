/*
 * Turns an alarm broadcast into a status-bar notification for one task. onReceive copies the
 * context, the notification manager, the task row id and the task name into fields, then calls
 * showNotification. showNotification reads the reminder preferences through TaskMasterUtil to
 * choose the sound, the vibration and whether the alert repeats. It posts the notification under
 * the row id, and tapping it opens AlarmTask for that task.
 */
package com.syrivo.todonote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AlarmIntentReceiver extends BroadcastReceiver {
    NotificationManager mNM;
    String taskName;
    int mRowIdInt;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing "_id" extra yields 0. That 0 then becomes both the notification id and the
        // task id passed on to AlarmTask.
        Long mRowId = intent.getLongExtra("_id", 0);
        taskName = intent.getStringExtra("name");
        // NotificationManager ids are ints, so only the low 32 bits of the row id are kept.
        mRowIdInt = mRowId.intValue();
        showNotification();
    }

    private void showNotification() {
        Notification notification = new Notification(R.drawable.alarm_taskmaster, taskName,
                System.currentTimeMillis());
        boolean vibrateOnAlarm = TaskMasterUtil.getBooleanPreferenceValue(context,
                "REMINDER_VIBRATE_KEY", true);
        long[] vibrationPattern = {0, 500, 1000};
        String ringToneUri = TaskMasterUtil.getStringPreferenceValue(context,
                "REMINDER_RINGTONE_NOTIFICATION_KEY", null);
        boolean longAlarm = TaskMasterUtil.getBooleanPreferenceValue(context, "LONG_ALARM_KEY",
                false);
        // With the long alarm preference on, FLAG_INSISTENT repeats the sound until the user
        // responds. FLAG_AUTO_CANCEL is set in both branches, so the notification is removed once
        // it is tapped.
        if (longAlarm) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        if (ringToneUri != null) {
            notification.sound = Uri.parse(ringToneUri);
        }
        // The pattern {0, 500, 1000} vibrates at once for 500 ms and then pauses for 1000 ms. When
        // no ringtone is chosen, the default sound is set, with or without the vibration.
        if (vibrateOnAlarm && ringToneUri != null) {
            notification.vibrate = vibrationPattern;
        } else if (vibrateOnAlarm && ringToneUri == null) {
            notification.vibrate = vibrationPattern;
            notification.defaults = Notification.DEFAULT_SOUND;
        } else if (ringToneUri == null) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent launchIntent = new Intent(context, AlarmTask.class);
        launchIntent.putExtra("_id", new Long(mRowIdInt));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Putting the task id in the data URI makes each intent distinct to Intent.filterEquals.
        // PendingIntent.getActivity therefore keeps one PendingIntent per task rather than sharing
        // one across tasks.
        launchIntent.setData(Uri.parse("taskId://" + mRowIdInt));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, context.getText(R.string.alarm_service_label), taskName,
                contentIntent);

        // Send the notification.
        mNM.notify(mRowIdInt, notification);
    }
}
