/*
 * Builds the app's main screen as a four-tab host (Tasks, Calendar, Notes, Settings) under a
 * custom title bar with exit and "more" buttons. onCreate must run its steps in order: request the
 * custom title feature, create the tabs, install the title layout, then wire the title buttons. On
 * the first creation in a process it also reads the database for tasks with reminders and
 * schedules an AlarmManager broadcast for each upcoming reminder or snooze time. The "more" button
 * opens a QuickAction2 popup whose items start the new-task or new-note editor.
 */
package com.syrivo.todonote;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskMaster extends TabActivity implements View.OnClickListener{

	 private static final byte[] SALT = new byte[] {
	        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	        0, 0, 0, 0, 0, 0, 0, 0, 0
	    };
	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final int APP_EXIT_CONFIRM_DIALOG = 1;
	/**
	 * Static, so alarms are scheduled only on the first onCreate in a process; later recreations
	 * of this activity (for example after rotation) skip the database scan until the process is
	 * restarted.
	 */
	private static boolean oneTimeAlarmLoad = true;
	private ImageButton moreBut;
	/**
	 * Holds the popup most recently built by onClick, so its item listeners and
	 * onConfigurationChanged can dismiss it.
	 */
	private QuickAction2 qa;
	private Handler mHandler;
	boolean p = true;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature only works before the content view exists, and getTabHost on the
        // next line installs the tab host's content view, so this call has to come first.
        requestCustomTitle();        
        TabHost tabHost = getTabHost();
        tabHost.setId(9999);
        
        // Make an Intent to describe the activity to create and start the Activity
        Intent intent = new Intent().setClass(this, TaskList.class);
        
        // Make something to hold the Intent
        TabHost.TabSpec spec = tabHost.newTabSpec("tasklisttab");
        spec.setIndicator(getString(R.string.tasks), getResources().getDrawable(R.drawable.task_complete32));
        spec.setContent(intent);
        
        // Tab indexes follow the order of the addTab calls (Tasks 0, Calendar 1, Notes 2, Settings
        // 3); the start-view switch at the end of onCreate relies on these numbers.
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("calendartab")
        		.setIndicator(getString(R.string.calendar), getResources().getDrawable(R.drawable.calendar_big))
        		.setContent(new Intent(this, CalendarGrid.class));
               
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("notestab")
		.setIndicator(getString(R.string.notes), getResources().getDrawable(R.drawable.note))
		.setContent(new Intent(this, NotesGrid.class));
        
		tabHost.addTab(spec);
		
		// FLAG_ACTIVITY_CLEAR_TOP is set only on the settings tab's intent, so opening that tab
		// clears anything started above an existing TaskNoteSettings instance.
		spec = tabHost.newTabSpec("settings")
			.setIndicator(getString(R.string.settings), getResources().getDrawable(R.drawable.gear_32))
			.setContent(new Intent(this, TaskNoteSettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	
		tabHost.addTab(spec);
		
		setCustomTitle(getString(R.string.app_display_name));
	    // The exit and "more" buttons are looked up in the window after setCustomTitle installs
	    // the title layout; called earlier, the lookups would find no view and setVisibility would
	    // throw.
	    setWindowCloseEvent();
	    setNewTaskNoteEvent();
	    checkLicense();
	    // The flag is cleared whether or not scheduling ran, so the scan happens at most once per
	    // process.
	    if(oneTimeAlarmLoad) setAlarmService();
	    oneTimeAlarmLoad = false;
		// "Calendar" selects tab 1 and "Notes" selects tab 2. Any other stored value, including
		// the default "Tasks", leaves the first tab selected.
		String tabName = TaskMasterUtil.getStringPreferenceValue(this, "DEFAULT_START_VIEW", "Tasks");
		if(tabName.equals("Calendar")){
			tabHost.setCurrentTab(1);
		} else if(tabName.equals("Notes")) {
			tabHost.setCurrentTab(2);
		}
    }
    
    protected void checkLicense(){
        Log.i("LICENSE", "checkLicense");
    	mHandler = new Handler();

        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    
    }
    
    private void displayResult(final String result) {
    	mHandler.post(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
   
    }

    /**
     * Shows the "more" button and makes this activity its listener, so taps reach onClick below.
     */
    private void setNewTaskNoteEvent(){
        
    	moreBut = (ImageButton)getWindow().findViewById(R.id.morebut);
    	moreBut.setVisibility(View.VISIBLE);
    	moreBut.setOnClickListener(this);
       
    }
   
   /**
    * For each task returned for the current time, works out up to two alarm times: the reminder
    * before the due date and a snooze time taken from the modified date. Each time is scheduled as
    * a wake-up broadcast to AlarmIntentReceiver carrying the task id and the notification text.
    */
   private void setAlarmService(){
       TaskMasterDbAdapter mDbHelper = new TaskMasterDbAdapter(this);
       mDbHelper.open();
       long now = Calendar.getInstance().getTimeInMillis();
       String alarmText = "";
       long alarmTime = 0;
       ArrayList<TaskNoteEntity> tasksList = mDbHelper.fetchAllTasksWithReminders(Calendar.getInstance().getTimeInMillis());
       for(int i = 0; i < tasksList.size(); i++){
    	   TaskNoteEntity taskNote = tasksList.get(i);
    	   alarmTime = 0;
    	   String alarm = taskNote.getAlarm();
    	   long dueDate = taskNote.getDueDate().getTimeInMillis();
    	   // Reminders are only worked out for tasks whose due date is still ahead; the snooze
    	   // check below runs either way.
    	   if (dueDate > now) {
    		   if(getString(R.string.remindertaskdue).equals(alarm)){
    			   alarmTime = dueDate;
    			   alarmText = getString(R.string.alarm_notification_msg_prefix_due)+taskNote.getName();
    		   } else {
    			   alarmText = getString(R.string.alarm_notification_msg_prefix_reminder)+taskNote.getName();
    			   int index = -1;
    			   // The number is the text before the unit word. For example, if the reminder
    			   // text is "2" followed by the hours string, index is 1 and parseInt("2") gives
    			   // 2. With a 10:00 due date the alarm is 08:00, or 7,200,000 ms earlier. Units
    			   // are tried in order (minutes, hours, days, weeks), and a match at position 0
    			   // counts as no match.
    			   if ((index = alarm.indexOf(getString(R.string.minutes))) > 0) {
    				   alarmTime = dueDate - Integer.parseInt(alarm.substring(0, index)) * 60 * 1000;
    			   }else if ((index = alarm.indexOf(getString(R.string.hours))) > 0) {
    				   alarmTime = dueDate - Integer.parseInt(alarm.substring(0,index)) * 60 * 60 * 1000;
    			   }else if ((index = alarm.indexOf(getString(R.string.days))) > 0){
    				   alarmTime = dueDate - Integer.parseInt(alarm.substring(0,index)) * 24 * 60 * 60 * 1000L;
    			   } else if ((index = alarm.indexOf(getString(R.string.weeks))) > 0) {
    				   // The last factor is long, so 4 weeks (2419200000 ms, past Integer.MAX_VALUE)
    				   // does not wrap before being subtracted from the long due date.
    				   alarmTime = dueDate - Integer.parseInt(alarm.substring(0,index)) * 7 * 24 * 60 * 60 * 1000L;
    			   }
    		   }
    		   // A zero here means the reminder text matched no unit; no alarm is set for it, nor
    		   // for a reminder time that has passed.
    		   if(alarmTime > now){
    			   Intent alarmTaskIntent = new Intent(this, AlarmIntentReceiver.class);
    			   alarmTaskIntent.putExtra("_id", taskNote.getId());
    			   alarmTaskIntent.putExtra("name", alarmText);
    			   // The data URI embeds the task id, so each task gets its own PendingIntent even
    			   // though every call uses request code 0. Without it, all tasks would share one
    			   // alarm, and each would replace the one before.
    			   alarmTaskIntent.setData(Uri.parse("taskId://" + taskNote.getId()));
    			   PendingIntent mAlarmSender = PendingIntent.getBroadcast(this,0,alarmTaskIntent,0);
    			   AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    			   // Cancelling the matching PendingIntent first replaces any alarm already set
    			   // for this task instead of stacking a second one.
    			   am.cancel(mAlarmSender);
    			   
    			   // Schedule the alarm!
    			   am.set(AlarmManager.RTC_WAKEUP,alarmTime,mAlarmSender);
    		   }
		   }
    	   //setting up alarm for snooze
    	   if(taskNote.getModifiedDate() != null){
    		   alarmText = getString(R.string.alarm_notification_msg_prefix_reminder)+taskNote.getName();
    		   // A non-null modified date that is still in the future is treated as the snooze
    		   // time and scheduled directly, with no offset.
    		   long alarmDate = taskNote.getModifiedDate().getTimeInMillis();
    		   if(alarmDate > now){
    			   Intent alarmTaskIntent = new Intent(this, AlarmIntentReceiver.class);
    			   alarmTaskIntent.putExtra("_id", taskNote.getId());
    			   alarmTaskIntent.putExtra("name", alarmText);
    			   // The "snoozealarm/" path keeps this PendingIntent distinct from the same
    			   // task's due or reminder alarm, so setting one never cancels the other.
    			   alarmTaskIntent.setData(Uri.parse("taskId://snoozealarm/" + taskNote.getId()));
    			   PendingIntent mAlarmSender = PendingIntent.getBroadcast(this,0,alarmTaskIntent,0);
    			   AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    			   am.cancel(mAlarmSender);
    			   
    			   // Schedule the alarm!
    			   am.set(AlarmManager.RTC_WAKEUP,alarmDate,mAlarmSender);
    		   }
    	   }
       }
       // The adapter is opened and closed within this method; the task list is already fully
       // loaded before this point.
       mDbHelper.close();
       Log.d("","#######No. of Alarms set: "+tasksList.size());
   }
    
    protected void requestCustomTitle(){
	   requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }
    
    /**
     * Must run after the content view exists, because it fills in the title text view inside the
     * custom title layout.
     */
    protected void setCustomTitle(String str){
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);	
        TextView tv = (TextView)getWindow().findViewById(R.id.headerTitleTxtVw);
        tv.setText(str);      
    }
    
    /**
     * The exit button only shows the confirmation dialog. The activity finishes only if the user
     * chooses the positive button.
     */
    private void setWindowCloseEvent(){
        
        ImageButton closeBut = (ImageButton)findViewById(R.id.exitappbut);
        closeBut.setVisibility(View.VISIBLE);
        closeBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(APP_EXIT_CONFIRM_DIALOG);
            }
        });
 
    }
    
	/**
	 * showDialog calls this once per id and reuses the returned dialog afterwards; any id other
	 * than the two handled here returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case APP_EXIT_CONFIRM_DIALOG:
			dialog = new AlertDialog.Builder(TaskMaster.this)
			.setIcon(R.drawable.asterisk_yellow)
			.setTitle(R.string.alert_dialog_app_exit_title_msg)
			.setMessage(R.string.alert_dialog_app_exit_confirm_msg)
			.setPositiveButton(R.string.alert_dialog_yes, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					finish();
					
				}
			})
			.setNegativeButton(R.string.alert_dialog_no, 
					new DialogInterface.OnClickListener() {
				// The empty listener still gives the dialog a "no" button; pressing it closes the
				// dialog and leaves the app running.
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.create();
			break;
		// Not cancelable, so this dialog can only be closed through its two buttons. Both finish
		// the activity; the positive one first opens the app's store page.
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			  builder.setTitle(R.string.unlicensed_dialog_title);   
			  builder.setMessage(R.string.unlicensed_dialog_body);   
			  builder.setCancelable(false);   
			  builder.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {   
			    public void onClick(DialogInterface dialog, int which) {   
			      Intent marketIntent = new Intent(
			          Intent.ACTION_VIEW,
			          Uri.parse("http://market.android.com/details?id=" + getPackageName()));
			      startActivity(marketIntent);   
			      finish();   
			    }   
			 }); 
			 builder.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {   
			    public void onClick(DialogInterface dialog, int which) {   
			               finish();   
			           }   
			       });   
			  dialog = builder.create();
			break;
        default:
        	dialog = null;
		}
		return dialog;
	}
	
	 /**
	  * Dismisses any open popup so it does not stay on screen, anchored to the old layout, after
	  * the configuration change.
	  */
	 @Override
     public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    	if(qa != null){
	    		qa.dismiss();
	    	}
     }

	/**
	 * Builds a new popup on every tap with two items, replacing the reference held in qa. Both
	 * items start their editor for a result with the same ACTIVITY_CREATE request code.
	 */
	public void onClick(View v) {
		if(v == moreBut){
			qa = new QuickAction2(moreBut);
			ActionItem newTask = new ActionItem();
			newTask.setTitle(getString(R.string.createnewtask));
			newTask.setIcon(getResources().getDrawable(R.drawable.newtask_24));
			newTask.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Dismisses the popup before starting the new activity so it is not left open
					// over this screen.
					qa.dismiss();
					Intent newTaskIntent = new Intent(TaskMaster.this, NewTask.class);
					startActivityForResult(newTaskIntent,TaskMasterUtil.ACTIVITY_CREATE);
				}
			});
			qa.addActionItem(newTask);
			ActionItem newNote = new ActionItem();
			newNote.setTitle(getString(R.string.createnewnote));
			newNote.setIcon(getResources().getDrawable(R.drawable.note_add_24));
			newNote.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
					Intent newNoteIntent = new Intent(TaskMaster.this, NoteEditor.class);
					// NoteEditor receives STATE_INSERT and the folder "Unassigned" as its starting
					// values; both are passed under literal keys that must match the keys that
					// activity reads.
					newNoteIntent.putExtra("STATE", NoteEditor.STATE_INSERT);
					newNoteIntent.putExtra("FOLDER", "Unassigned");
					startActivityForResult(newNoteIntent,TaskMasterUtil.ACTIVITY_CREATE);
				}
			});
			qa.addActionItem(newNote);
			qa.setAnimStyle(2);
			qa.show();
		}		
	}
    
}
