/*
 * Builds the home-screen widget that lists up to five tasks with shortcuts into the app. onUpdate
 * queues the widget ids with WidgetUpdateService and starts that service. buildUpdate reads
 * per-widget options from the default shared preferences, keyed by widget id. If the widget is
 * configured, it queries TaskMasterDbAdapter and fills the rows; otherwise it shows a tap-to-set
 * prompt. buildUpdate writes the shared static `now`, and isOverdue reads it, so a whole build
 * judges overdue against one moment.
 */
package com.syrivo.todonote.appwidget;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.syrivo.todonote.NewTask;
import com.syrivo.todonote.NoteEditor;
import com.syrivo.todonote.R;
import com.syrivo.todonote.TaskMaster;
import com.syrivo.todonote.TaskMasterUtil;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TaskMasterAppWidgetProvider extends AppWidgetProvider {
	public static final String PREFS_NAME = "com.syrivo.taskmaster.appwidget.TaskMasterAppWidgetProvider";
    /**
     * Prefix joined directly with the widget id, so widget 7 uses the key "widget_list_option7" in
     * the PREFS_NAME file.
     */
    public static final String WIDGET_LIST_OPTION_PREFIX_KEY = "widget_list_option";
    private static final String TAG = "TaskMasterAppWidgetProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://com.syrivo.taskmaster/appwidgets");
    private static final String WIDGET_PREF_KEY = "SHOWALLACTIVE";
    /**
     * Shared static formatter used for every due-date label, giving text such as "Mar 05 02:30
     * PM"; month and AM/PM text follow the default locale.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd hh:mm a");
    /**
     * Set at the start of each configured build and read by isOverdue; it stays null until the
     * first configured buildUpdate runs.
     */
    private static Calendar now;
    
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array is replaced by every id currently bound to this provider class, and the
        // ids are handed over before the service is started.
        WidgetUpdateService.requestUpdate(appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(context, TaskMasterAppWidgetProvider.class)) : appWidgetIds);
        context.startService(new Intent(context, WidgetUpdateService.class));
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
	
	/**
	 * Reads the per-widget list option from the private PREFS_NAME file (mode 0) and shows the
	 * calendargridpopup layout in a dialog only when nothing is stored for this id; a stored value
	 * means nothing happens.
	 */
	private void setConfiguration(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String widgetPref = prefs.getString(WIDGET_LIST_OPTION_PREFIX_KEY + appWidgetId, null);
		if (widgetPref == null) {
			Dialog tasksDialog = new Dialog(context);
			tasksDialog.setContentView(R.layout.calendargridpopup);
			tasksDialog.show();
		}
	}
	
	/**
	 * Schedules one broadcast back to this provider 60 000 ms from now. RTC_WAKEUP is the wall-clock
	 * type that wakes the device. Request code 0 with no data means a later call replaces the
	 * earlier alarm rather than adding one.
	 */
	private void setAlarm(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An explicit intent aimed at this provider, so the alarm broadcast is delivered back
		// here.
		Intent widgetUpdateIntent = new Intent(context, TaskMasterAppWidgetProvider.class);
		Log.i("","Setting widgetUpdateIntent Intent alarm");
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        long alarmTime = c.getTimeInMillis() + (60 * 1000);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, mAlarmSender);
	}
	
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix) {
    }
    
    /**
     * Returns a fresh RemoteViews for one widget: click targets are wired first, then the
     * configured or unconfigured layout state is applied.
     */
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, int appWidgetId) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Whether this key is set decides the whole layout: non-null gives the task list, null
        // gives the tap-to-set prompt.
        String widgetPref = prefs.getString("WIDGET_PRIMARY_ENTITY_OPTION" + appWidgetId, null);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taskmaster_appwidget);
        views.setTextViewText(R.id.task1, context.getString(R.string.app_name));

        Intent settingsIntent = new Intent(context, WidgetPreferencesActivity.class);
		settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		settingsIntent.setData(appWidgetUri);
		// All four PendingIntents use request code 0 and flags 0. They stay distinct because each
		// targets a different activity, and setData with the widget URI separates one widget from
		// another; extras alone would not, and with flags 0 an existing matching PendingIntent
		// keeps its first extras.
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);
		views.setOnClickPendingIntent(R.id.taptoset, settingsPendingIntent);
		// The tap-to-set prompt and the settings button open the same preferences screen for this
		// widget.
		views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent);
		
		Intent intentNewTask = new Intent(context, NewTask.class);
		intentNewTask.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentNewTask.setData(appWidgetUri);
		PendingIntent pendingIntentNewTask = PendingIntent.getActivity(context, 0, intentNewTask, 0);
		views.setOnClickPendingIntent(R.id.newtask, pendingIntentNewTask);
		
		Intent intentNewNote = new Intent(context, NoteEditor.class);
		intentNewNote.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Opens the editor in insert state with the note placed in the "Unassigned" folder.
		intentNewNote.putExtra("STATE", NoteEditor.STATE_INSERT);
		intentNewNote.putExtra("FOLDER", "Unassigned");
		intentNewNote.setData(appWidgetUri);
		PendingIntent pendingIntentNewNote = PendingIntent.getActivity(context, 0, intentNewNote, 0);
		views.setOnClickPendingIntent(R.id.newnote, pendingIntentNewNote);
		
		Intent intentMainActivity = new Intent(context, TaskMaster.class);
		intentMainActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentMainActivity.setData(appWidgetUri);
		
		PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, 0, intentMainActivity, 0);
		views.setOnClickPendingIntent(R.id.appiconbutton, pendingIntentMainActivity);
		// The app icon and the home button both open the main activity.
		views.setOnClickPendingIntent(R.id.gohome, pendingIntentMainActivity);
		
		// Configured branch: all fifteen row views start hidden, so only rows filled by the loop
		// appear; with three tasks, rows 4 and 5 stay GONE.
		if (widgetPref != null) {
			views.setViewVisibility(R.id.taptoset, View.GONE);
			views.setViewVisibility(R.id.widgettaskslisttitle, View.VISIBLE);
			views.setViewVisibility(R.id.task1, View.GONE);
			views.setViewVisibility(R.id.task2, View.GONE);
			views.setViewVisibility(R.id.task3, View.GONE);
			views.setViewVisibility(R.id.task4, View.GONE);
			views.setViewVisibility(R.id.task5, View.GONE);
			
			views.setViewVisibility(R.id.taskduedate1, View.GONE);
			views.setViewVisibility(R.id.taskduedate2, View.GONE);
			views.setViewVisibility(R.id.taskduedate3, View.GONE);
			views.setViewVisibility(R.id.taskduedate4, View.GONE);
			views.setViewVisibility(R.id.taskduedate5, View.GONE);
			
			views.setViewVisibility(R.id.taskimage1, View.GONE);
			views.setViewVisibility(R.id.taskimage2, View.GONE);
			views.setViewVisibility(R.id.taskimage3, View.GONE);
			views.setViewVisibility(R.id.taskimage4, View.GONE);
			views.setViewVisibility(R.id.taskimage5, View.GONE);
			
			// Captured once, so every row in this build is compared against the same instant.
			now = Calendar.getInstance();
			
			String dueDatePref = prefs.getString("WIDGET_DATE_FILTER_OPTION_" + appWidgetId, null);
			// Reads the same key as widgetPref, so it is non-null inside this branch.
			String priEntityPref = prefs.getString("WIDGET_PRIMARY_ENTITY_OPTION" + appWidgetId, null);
			String priEntityFilterVal = null; 
			
			StringBuffer widgetTasksListTitle = new StringBuffer();
			// Indices 1, 2 and 3 choose a category, priority or status filter value. Any other
			// option leaves priEntityFilterVal null and produces the "all" title. The key
			// spellings differ: the category and date keys end in an underscore, while the
			// priority and status keys do not.
			if(priEntityPref.equals(WidgetPreferencesActivity.widgetPriEntityOptions[1])) {
				priEntityFilterVal = prefs.getString("WIDGET_CATEGORY_FILTER_OPTION_" + appWidgetId, null);
			} else if(priEntityPref.equals(WidgetPreferencesActivity.widgetPriEntityOptions[2])) {
				priEntityFilterVal = prefs.getString("WIDGET_PRIORITY_FILTER_OPTION" + appWidgetId, null);
			} else if(priEntityPref.equals(WidgetPreferencesActivity.widgetPriEntityOptions[3])) {
				priEntityFilterVal = prefs.getString("WIDGET_STATUS_FILTER_OPTION" + appWidgetId, null);
			}

			// Builds the title "'<filter>' [<priority option> ]<tasks> <for> '<due date>'". The
			// priority option name is inserted only when filtering by priority.
			if(priEntityFilterVal != null) {
				widgetTasksListTitle.append("'").append(priEntityFilterVal)
				.append("' ");
				if(priEntityPref.equals(WidgetPreferencesActivity.widgetPriEntityOptions[2])) {
					widgetTasksListTitle.append(WidgetPreferencesActivity.widgetPriEntityOptions[2]).append(" ");
				}
				widgetTasksListTitle.append(context.getString(R.string.tasks))
				.append(" ").append(context.getString(R.string.widget_txt_for)).
				append(" '").append(dueDatePref).append("'");
			} else {
				// No filter value gives "'<all>' <tasks> <for> '<due date>'". An unset due-date
				// option is appended by StringBuffer as the text "null".
				widgetTasksListTitle.append("'").
				append(context.getString(R.string.widget_txt_all)).append("' ").
				append(context.getString(R.string.tasks)).append(" ").
				append(context.getString(R.string.widget_txt_for)).append(" '").append(dueDatePref).append("'");
			}
			
			// Both flags default to false when unset and are passed unchanged to the query
			// together with the date and entity filters.
			boolean showOverdue = prefs.getBoolean("WIDGET_SHOW_OVERDUE_OPTION_" + appWidgetId, false);
			boolean showCompleted = prefs.getBoolean("WIDGET_SHOW_COMPLETED_OPTION_" + appWidgetId, false);
						
			TaskMasterDbAdapter mDbHelper = new TaskMasterDbAdapter(context);
		    mDbHelper.open();
		    // The order of the returned list decides which tasks take the five rows.
		    ArrayList<TaskNoteEntity> tasksList = 
		    			mDbHelper.fetchWidgetTasks(dueDatePref, priEntityPref, priEntityFilterVal, showOverdue, showCompleted);
		    
		    // The widget layout has five fixed rows; further tasks are not shown
		    for(int i = 0 ; i < tasksList.size(); i++) {
		    	TaskNoteEntity task = tasksList.get(i);
		    	// The five branches are identical apart from the view ids of their row, so a
		    	// change to row rendering must be repeated in each.
		    	if(i == 0) {
					views.setViewVisibility(R.id.task1, View.VISIBLE);
					views.setTextViewText(R.id.task1, getTaskName(task.getName()));
					views.setViewVisibility(R.id.taskduedate1, View.VISIBLE);
					// Shows the due date in brackets with a leading space, e.g. " [Mar 05 02:30
					// PM]"; a task with no due date would fail here.
					views.setTextViewText(R.id.taskduedate1, " [" + dateFormatter.format(task.getDueDate().getTime()) + "]");
					views.setViewVisibility(R.id.taskimage1, View.VISIBLE);
					// Status is compared with the localized "completed" string. Completed tasks
					// get grey text and a tick and skip the overdue check, so they are never shown
					// red.
					if(task.getStatus().equals(context.getString(R.string.statuscompleted))) {
						views.setTextColor(R.id.task1, Color.LTGRAY);
						views.setTextColor(R.id.taskduedate1, Color.LTGRAY);
						views.setImageViewResource(R.id.taskimage1, R.drawable.completed_tick);
					} else {
						views.setTextColor(R.id.task1, Color.WHITE);
						// An open task's due date turns red only when it is strictly earlier than
						// `now`; its name stays white either way.
						if(isOverdue(task.getDueDate())) {
							views.setTextColor(R.id.taskduedate1, Color.RED);
						} else {
							views.setTextColor(R.id.taskduedate1, Color.WHITE);
						}
						// Open tasks show the icon TaskMasterUtil picks for the task's action.
						views.setImageViewResource(R.id.taskimage1, TaskMasterUtil.getTaskIcon(context, task.getAction()));
					}
		    	} else if(i == 1) {
					views.setViewVisibility(R.id.task2, View.VISIBLE);
					views.setTextViewText(R.id.task2, getTaskName(task.getName()));
					views.setViewVisibility(R.id.taskduedate2, View.VISIBLE);
					views.setTextViewText(R.id.taskduedate2, " [" + dateFormatter.format(task.getDueDate().getTime()) + "]");
					views.setViewVisibility(R.id.taskimage2, View.VISIBLE);
					if(task.getStatus().equals(context.getString(R.string.statuscompleted))) {
						views.setTextColor(R.id.task2, Color.LTGRAY);
						views.setTextColor(R.id.taskduedate2, Color.LTGRAY);
						views.setImageViewResource(R.id.taskimage2, R.drawable.completed_tick);
					} else {
						views.setTextColor(R.id.task2, Color.WHITE);
						if(isOverdue(task.getDueDate())) {
							views.setTextColor(R.id.taskduedate2, Color.RED);
						} else {
							views.setTextColor(R.id.taskduedate2, Color.WHITE);
						}
						views.setImageViewResource(R.id.taskimage2, TaskMasterUtil.getTaskIcon(context, task.getAction()));
					}
		    	} else if(i == 2) {
					views.setViewVisibility(R.id.task3, View.VISIBLE);
					views.setTextViewText(R.id.task3, getTaskName(task.getName()));
					views.setViewVisibility(R.id.taskduedate3, View.VISIBLE);
					views.setTextViewText(R.id.taskduedate3, " [" + dateFormatter.format(task.getDueDate().getTime()) + "]");
					views.setViewVisibility(R.id.taskimage3, View.VISIBLE);
					if(task.getStatus().equals(context.getString(R.string.statuscompleted))) {
						views.setTextColor(R.id.task3, Color.LTGRAY);
						views.setTextColor(R.id.taskduedate3, Color.LTGRAY);
						views.setImageViewResource(R.id.taskimage3, R.drawable.completed_tick);
					} else {
						views.setTextColor(R.id.task3, Color.WHITE);
						if(isOverdue(task.getDueDate())) {
							views.setTextColor(R.id.taskduedate3, Color.RED);
						} else {
							views.setTextColor(R.id.taskduedate3, Color.WHITE);
						}
						views.setImageViewResource(R.id.taskimage3, TaskMasterUtil.getTaskIcon(context, task.getAction()));
					}
		    	} else if(i == 3) {
					views.setViewVisibility(R.id.task4, View.VISIBLE);
					views.setTextViewText(R.id.task4, getTaskName(task.getName()));
					views.setViewVisibility(R.id.taskduedate4, View.VISIBLE);
					views.setTextViewText(R.id.taskduedate4, " [" + dateFormatter.format(task.getDueDate().getTime()) + "]");
					views.setViewVisibility(R.id.taskimage4, View.VISIBLE);
					if(task.getStatus().equals(context.getString(R.string.statuscompleted))) {
						views.setTextColor(R.id.task4, Color.LTGRAY);
						views.setTextColor(R.id.taskduedate4, Color.LTGRAY);
						views.setImageViewResource(R.id.taskimage4, R.drawable.completed_tick);
					} else {
						views.setTextColor(R.id.task4, Color.WHITE);
						if(isOverdue(task.getDueDate())) {
							views.setTextColor(R.id.taskduedate4, Color.RED);
						} else {
							views.setTextColor(R.id.taskduedate4, Color.WHITE);
						}
						views.setImageViewResource(R.id.taskimage4, TaskMasterUtil.getTaskIcon(context, task.getAction()));
					}
		    	} else if(i == 4) {
					views.setViewVisibility(R.id.task5, View.VISIBLE);
					views.setTextViewText(R.id.task5, getTaskName(task.getName()));
					views.setViewVisibility(R.id.taskduedate5, View.VISIBLE);
					views.setTextViewText(R.id.taskduedate5, " [" + dateFormatter.format(task.getDueDate().getTime()) + "]");
					views.setViewVisibility(R.id.taskimage5, View.VISIBLE);
					if(task.getStatus().equals(context.getString(R.string.statuscompleted))) {
						views.setTextColor(R.id.task5, Color.LTGRAY);
						views.setTextColor(R.id.taskduedate5, Color.LTGRAY);
						views.setImageViewResource(R.id.taskimage5, R.drawable.completed_tick);
					} else {
						views.setTextColor(R.id.task5, Color.WHITE);
						if(isOverdue(task.getDueDate())) {
							views.setTextColor(R.id.taskduedate5, Color.RED);
						} else {
							views.setTextColor(R.id.taskduedate5, Color.WHITE);
						}
						views.setImageViewResource(R.id.taskimage5, TaskMasterUtil.getTaskIcon(context, task.getAction()));
					}
		    	}
		    }
		    // Closed only after the loop has read every task it needs.
		    mDbHelper.close();
		    
			// The title is set after the query; StringBuffer is passed as a CharSequence.
			views.setTextViewText(R.id.widgettaskslisttitle, widgetTasksListTitle);
		} else {
			// Unconfigured branch: only the tap-to-set prompt is visible, and no database access
			// happens.
			views.setViewVisibility(R.id.taptoset, View.VISIBLE);
			views.setViewVisibility(R.id.widgettaskslisttitle, View.GONE);
			
			views.setViewVisibility(R.id.task1, View.GONE);
			views.setViewVisibility(R.id.task2, View.GONE);
			views.setViewVisibility(R.id.task3, View.GONE);
			views.setViewVisibility(R.id.task4, View.GONE);
			views.setViewVisibility(R.id.task5, View.GONE);
			
			views.setViewVisibility(R.id.taskduedate1, View.GONE);
			views.setViewVisibility(R.id.taskduedate2, View.GONE);
			views.setViewVisibility(R.id.taskduedate3, View.GONE);
			views.setViewVisibility(R.id.taskduedate4, View.GONE);
			views.setViewVisibility(R.id.taskduedate5, View.GONE);
			
			views.setViewVisibility(R.id.taskimage1, View.GONE);
			views.setViewVisibility(R.id.taskimage2, View.GONE);
			views.setViewVisibility(R.id.taskimage3, View.GONE);
			views.setViewVisibility(R.id.taskimage4, View.GONE);
			views.setViewVisibility(R.id.taskimage5, View.GONE);

		}
        
		return views;

    }
    
    /**
     * Equal timestamps are not overdue. This relies on `now` having been set earlier in the same
     * buildUpdate, which is the only caller.
     */
    private static boolean isOverdue(Calendar taskDate) {
    	if(now.getTimeInMillis() > taskDate.getTimeInMillis()) {
    		return true;
    	}
		return false;
    }
    
    /**
     * Names longer than 20 characters are cut to their first 19 plus "...", so a 25-character name
     * becomes 22 characters; a name of exactly 20 is kept whole.
     */
    public static String getTaskName(String name) {
    	if(name.length() > 20) {
    		name = new StringBuilder(name.substring(0, 19)).append("...").toString(); 
    	}
    	return name;
    }
   
}
