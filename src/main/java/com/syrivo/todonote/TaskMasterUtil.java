/*
 * Turns the app's stored task fields into things to show or do. The action, priority and status
 * strings are compared against localized resource strings to pick icons and display text, repeat
 * strings give the next due date, and reminder strings become an AlarmManager broadcast.
 * Contact-backed values, marked by TASK_ACTION_VAL_SOURCE in a task's extra data, are looked up
 * through the legacy Contacts provider below API level ECLAIR and through TaskMasterUtil2 on later
 * levels. Other helpers read default shared preferences, start the widget update service for the
 * placed widgets, and encrypt a string with a fixed AES key.
 */
package com.syrivo.todonote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.util.Log;
import android.view.View;

import com.syrivo.todonote.appwidget.WidgetUpdateService;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* Utility Class */
public class TaskMasterUtil {

    public static final String SDCARD_PICTURES_DIR = "/TaskNoteApp/.pictures/";
    
    public static final int SEARCH_TYPE_TASKS = 1;
    public static final int SEARCH_TYPE_NOTES = 2;
    public static final String SEARCH_TYPE = "SEARCH_TYPE";
    public static final String NOTE_TASK_PREFIX = "NT@";
    public static final String IMAGE_DATA_SEPERATOR = "[><]";
    public static final String IMAGE_CAPTION_DATA_SEPERATOR = "(~)";
	public static final String DEFAULT_NOTE_FOLDER = "Unassigned";
	
    public static final String HIDE_NOTE = "HIDE_NOTE";
	
    public static final float SCALED_PIXEL_SIZE_SMALLER = 15;
    public static final float SCALED_PIXEL_SIZE_LARGER = 30;
    public static final float SCALED_PIXEL_SIZE_SMALL = 18;
    public static final float SCALED_PIXEL_SIZE_DEFAULT = 22;
    public static final float SCALED_PIXEL_SIZE_LARGE = 26;
    public static final float SCALED_PIXEL_SIZE_HUGE = 35;
	
    /**
     * Marker stored in a task's other-data field meaning the action value is a contact id to
     * resolve, not literal text; the display and contact lookup methods below compare against it,
     * and TaskMasterUtil2 keeps its own copy with the same value.
     */
    public static final String TASK_ACTION_VAL_SOURCE = "<C0N>";
    public static final String TASK_ACTION_WEBSITE_URL_SOURCE = "<BM>";
    
    public static final int ACTIVITY_CREATE = 0;
    public static final int ACTIVITY_EDIT = 1;    
	
	/**
	 * One shared instance; SimpleDateFormat keeps mutable parsing state, so it is meant for use
	 * from one thread at a time.
	 */
	public static final SimpleDateFormat LONG_DATE_FORMATTER = new SimpleDateFormat("EEE MMM dd yyyy hh:mm a");
    
    /**
     * Calls equals on the localized resource string, never on taskAction, so a null or unknown
     * action falls through to the plain task icon.
     */
    public static int getTaskIcon(Context context, String taskAction){
    	return context.getString(R.string.callaction).equals(taskAction) ? R.drawable.sym_action_call_24 :
    		context.getString(R.string.contact_action).equals(taskAction) ? R.drawable.contact_24 :
    		context.getString(R.string.emailaction).equals(taskAction) ? R.drawable.launcher_email :
    		context.getString(R.string.visitaction).equals(taskAction) ? R.drawable.launcher_maps :
    		context.getString(R.string.listaction).equals(taskAction) ? R.drawable.list_24 :
    		context.getString(R.string.browseaction).equals(taskAction) ? R.drawable.launcher_browser :
    		context.getString(R.string.smsaction).equals(taskAction) ? R.drawable.comments : 
    			R.drawable.task;
    }

    /**
     * taskPriority must be non-null since equals is called on it; anything other than the medium
     * or high strings, low included, maps to the low-priority icon.
     */
    public static int getTaskPriorityIcon(Context context, String taskPriority){
    	return taskPriority.equals(context.getString(R.string.prioritymedium)) ?  
    			R.drawable.mediumpriority : taskPriority.equals(context.getString(R.string.priorityhigh)) ? 
    					R.drawable.highpriority :  R.drawable.lowpriority;
    }
    
    /**
     * Maps the four known status strings to red, turquoise, green and violet buttons; any other
     * non-null status gets the orange button.
     */
    public static int getTaskStatusIcon(Context context, String taskStatus){
    	return taskStatus.equals(context.getString(R.string.statusnotstarted)) ?  
    			R.drawable.red_button : taskStatus.equals(context.getString(R.string.statusinprogress)) ? 
    					R.drawable.turquoise_button :  taskStatus.equals(context.getString(R.string.statuscompleted)) ? 
    							R.drawable.green_button : taskStatus.equals(context.getString(R.string.statuswaiting)) ? 
        								R.drawable.violet_button : R.drawable.orange_button;
    }    
    
	/**
	 * Collects the ids of every placed instance of the widget provider and passes them to
	 * WidgetUpdateService.requestUpdate before starting the service; an empty array is passed when
	 * no widget is placed.
	 */
	public static void setWidgetUpdateService(Context context) {
		Log.d("","############# inside setWidgetUpdateAlarmService");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    ComponentName thisWidget = new ComponentName(context, com.syrivo.todonote.appwidget.TaskMasterAppWidgetProvider.class);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    	WidgetUpdateService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, WidgetUpdateService.class));
	}    
    
	/**
	 * Returns the verb text for an action, or null when taskAction matches none of the six action
	 * strings; taskAction must be non-null, and a list action returns its own action string.
	 */
	public static String getTaskActionText(Context context, String taskAction){
		String actionTxt = null;
		if (taskAction.equals(context.getString(R.string.callaction))){
			actionTxt = context.getString(R.string.callcontact);
		} else if (taskAction.equals(context.getString(R.string.emailaction))){
			actionTxt = context.getString(R.string.emailcontact);		
		} else if (taskAction.equals(context.getString(R.string.visitaction))){
			actionTxt = context.getString(R.string.visitlocation);		
		} else if (taskAction.equals(context.getString(R.string.browseaction))){
			actionTxt = context.getString(R.string.visitwebsite);		
		} else if (taskAction.equals(context.getString(R.string.smsaction))){
			actionTxt = context.getString(R.string.sendsms);		
		} else if (taskAction.equals(context.getString(R.string.listaction))){
			actionTxt = context.getString(R.string.listaction);		
		}
		return actionTxt;
	}
	
	/**
	 * Builds the label shown under a task: two leading spaces, a per-action prefix, then the
	 * value. For call, email, visit and SMS, when otherData equals TASK_ACTION_VAL_SOURCE the
	 * value is a contact id and is replaced by that contact's name through getContactName;
	 * otherwise it is shown as stored. Unmatched actions give null.
	 */
	public static String getTaskActionDisplayText(Context context, String taskAction, String taskActionVal, String otherData){
		String actionTxt = null;
		if (taskAction.equals(context.getString(R.string.callaction))){
			actionTxt = "  " + context.getString(R.string.callactiontasknameprefix) + 
				(TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData) ? getContactName(context, taskActionVal) : taskActionVal);
		} else if (taskAction.equals(context.getString(R.string.emailaction))){
			actionTxt = "  " + context.getString(R.string.emailactiontasknameprefix)+ 
				(TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData) ? getContactName(context, taskActionVal) : taskActionVal);		
		} else if (taskAction.equals(context.getString(R.string.visitaction))){
			actionTxt = "  " + context.getString(R.string.visitactiontasknameprefix)+ 
				(TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData) ? getContactName(context, taskActionVal) : taskActionVal);		
		} else if (taskAction.equals(context.getString(R.string.browseaction))){
			// Website values are always shown as stored and reuse the visit prefix.
			actionTxt = "  " + context.getString(R.string.visitactiontasknameprefix)+ taskActionVal;		
		} else if (taskAction.equals(context.getString(R.string.smsaction))){
			actionTxt = "  " + context.getString(R.string.smsactiontasknameprefix) + 
				(TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData) ? getContactName(context, taskActionVal) : taskActionVal);		
		} else if (taskAction.equals(context.getString(R.string.listaction))){
			// A checklist shows a fixed edit label and ignores taskActionVal.
			actionTxt = "  " + context.getString(R.string.editchecklist);		
		}
		
		return actionTxt;
	}

	/**
	 * Same contact-name resolution as getTaskActionDisplayText but with no spaces or prefix, so a
	 * call action holding a contact id yields just the contact's display name, or an empty string
	 * when getContactName finds no row.
	 */
	public static String getTaskActionValDisplayText(Context context, String taskAction, String taskActionVal, String otherData){
		String actionTxt = null;
		if (taskAction.equals(context.getString(R.string.callaction))){
			if (TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData)){
				actionTxt = getContactName(context, taskActionVal);
			} else {
				actionTxt = taskActionVal;
			}
		} else if (taskAction.equals(context.getString(R.string.emailaction))){
			if (TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData)){
				actionTxt = getContactName(context, taskActionVal);
			} else {
				actionTxt = taskActionVal;
			}			
		} else if (taskAction.equals(context.getString(R.string.visitaction))){
			if (TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData)){
				actionTxt = getContactName(context, taskActionVal);
			} else {
				actionTxt = taskActionVal;
			}			
		} else if (taskAction.equals(context.getString(R.string.browseaction))){
			actionTxt = taskActionVal;		
		} else if (taskAction.equals(context.getString(R.string.smsaction))){
			if (TaskMasterUtil.TASK_ACTION_VAL_SOURCE.equals(otherData)){
				actionTxt = getContactName(context, taskActionVal);
			} else {
				actionTxt = taskActionVal;
			}			
		} else if (taskAction.equals(context.getString(R.string.listaction))){
			actionTxt = context.getString(R.string.listaction);		
		}
		
		return actionTxt;
	}
	
	/**
	 * Advances the Calendar returned by taskRecord.getDueDate() by one repeat step and returns it;
	 * any repeat string other than daily, weekly, monthly or yearly, one-time included, gives
	 * null. The repeat string must be non-null.
	 */
	public static Calendar getRepeatTaskDueDate(TaskNoteEntity taskRecord, Context context) {
		String repeatFrequency = taskRecord.getRepeat();
		Calendar cal = taskRecord.getDueDate();
		if (repeatFrequency.equals(context.getString(R.string.recurrencedaily))){
			// Setting DAY_OF_MONTH to one past its value relies on Calendar's default lenient mode
			// to roll over, so day 31 of a 30-day month's successor computation gives day 1 of the
			// next month, and day 30 of a 30-day month also becomes day 1 of the next month.
			int nextTaskDay = cal.get(Calendar.DAY_OF_MONTH);
			++nextTaskDay;
			cal.set(Calendar.DAY_OF_MONTH, nextTaskDay);
			Log.d("","&&&&&&&Next taskt due date:" + cal.getTime());
		} else if (repeatFrequency.equals(context.getString(R.string.recurrenceweekly))){
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			Log.d("","&&&&&&&Next taskt due date:" + cal.getTime());
		} else if (repeatFrequency.equals(context.getString(R.string.recurrencemonthly))){
			// add clamps to the last valid day, so a due day of 31 moved into a 30-day month
			// becomes day 30.
			cal.add(Calendar.MONTH, 1);
			Log.d("","&&&&&&&Next taskt due date:" + cal.getTime());
		} else if (repeatFrequency.equals(context.getString(R.string.recurrenceyearly))){
			// Setting YEAR directly keeps month and day; a leap-day due date landing in a non-leap
			// year is normalized by the lenient Calendar to the first day of the following month.
			int nextTaskYear = cal.get(Calendar.YEAR);
			++nextTaskYear;
			cal.set(Calendar.YEAR, nextTaskYear);
			Log.d("","&&&&&&&Next taskt due date:" + cal.getTime());
		} else {
			cal = null;
		}
		return cal;
	}
	
	/**
	 * Every repeat value except the one-time string counts as repeatable, unknown values included,
	 * while getRepeatTaskDueDate returns null for those unknown values.
	 */
	public static boolean isTaskRepeatable(String repeatFrequency, Context context) {
		return (!(repeatFrequency.equals(context.getString(R.string.recurrenceonetime))));
	}

    public static String getStringPreferenceValue(Context context, String key, String defValue){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defValue);
    }
    
    /**
     * defValue is auto-unboxed for getBoolean, so passing null throws NullPointerException.
     */
    public static boolean getBooleanPreferenceValue(Context context, String key, Boolean defValue){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }
    
    /**
     * Build.VERSION.SDK is the API level as a string; levels below ECLAIR use the legacy People
     * table, later ones get the ContactsContract URI from TaskMasterUtil2, whose newer contact
     * classes are reached only on those levels.
     */
    public static Uri getContactURI() {
    	return Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR ? Contacts.People.CONTENT_URI : TaskMasterUtil2.getContactURI();
    }
    
    /**
     * When otherData is TASK_ACTION_VAL_SOURCE, contactID is a contact id and every phone number
     * stored for it is returned; otherwise contactID is itself the number and comes back as a
     * one-element array. The legacy branch returns bare numbers, while TaskMasterUtil2 prefixes
     * each with a type label and a colon.
     */
    public static String[] getContactPhones(Context context, String contactID, String otherData) {
    	
    	String phoneNum[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	    	ArrayList<String> phoneList = new ArrayList<String>();
	    	
	        int sdk = Integer.parseInt(Build.VERSION.SDK);
	        Log.d("","###########dddddddddddddddd:" + sdk);
	        if (sdk < Build.VERSION_CODES.ECLAIR){
	    		ContentResolver cr =  context.getContentResolver();
	        
	    		Cursor pCur = cr.query(Contacts.Phones.CONTENT_URI, 
	    				null, 
	    				Contacts.Phones.PERSON_ID +" = ? ", 
	    				new String[]{contactID}, null);
	    		
	    		while (pCur.moveToNext()) {
	    			// The one-element array is only scratch space for each row; the collected
	    			// values live in phoneList.
	    			phoneNum = new String[1];
	    			phoneNum[0] = pCur.getString(pCur.getColumnIndex(Contacts.Phones.NUMBER));
	    			phoneList.add(phoneNum [0]);
	    		}	    		
	    		pCur.close();
	    		
	    		// Replaces the scratch array with the full list, so a contact with no phones
	    		// yields a zero-length array rather than null.
	    		phoneNum = phoneList.toArray(new String[phoneList.size()]);
	        	
	        } else {
	        	phoneNum = TaskMasterUtil2.getContactPhones(context, contactID, otherData);
	        }
    	} else {
    		phoneNum = new String[1];
    		phoneNum [0] = contactID;
    	}
        return phoneNum;
    }
 
    /**
     * Same shape as getContactPhones: a contact-backed value returns every email address of the
     * contact, possibly none, and any other value wraps contactID itself as the one address.
     */
    public static String[] getContactEmails(Context context, String contactID, String otherData) {
    	
    	String email[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	    	ArrayList<String> emailList = new ArrayList<String>();
	    	
	        int sdk = Integer.parseInt(Build.VERSION.SDK);
	        if (sdk < Build.VERSION_CODES.ECLAIR){
	        	
	    		ContentResolver cr =  context.getContentResolver();        
	        
	    		Cursor emailCur =  cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, 
	    				null, 
	                    Contacts.ContactMethods.PERSON_ID +" = ?", 
	                    new String[]{contactID}, null);
	    		
	    		while (emailCur.moveToNext()) {
	    			email = new String[1];
	    			email[0] = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethods.DATA));
	    			emailList.add(email [0]);
	    		}
	    		
	    		emailCur.close();
	    		
	    		email = emailList.toArray(new String[emailList.size()]);
	        	
	        } else {
	        	email = TaskMasterUtil2.getContactEmails(context, contactID, otherData);
	        }
    	} else {
    		email = new String[1];
    		email [0] = contactID;
    	}
        return email;
    }
        
    /**
     * Same shape again for postal addresses; on the legacy provider they live in ContactMethods
     * next to other kinds, so the query filters by both person id and the postal kind.
     */
    public static String[] getContactAddresses(Context context, String contactID, String otherData) {
    	
    	String address[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	        int sdk = Integer.parseInt(Build.VERSION.SDK);
	        if (sdk < Build.VERSION_CODES.ECLAIR){
		    	ArrayList<String> addressList = new ArrayList<String>();
		    	
		        String where =
	            // the kind of all addresses is KIND_POSTAL
	           Contacts.ContactMethods.PERSON_ID + " = ? AND "
	                + Contacts.ContactMethods.KIND + " = ?";

		        // The kind is bound as a string parameter, in the same order as the two
		        // placeholders in where.
		        String[] whereParameters =
		        {
		        	contactID, Integer.toString(Contacts.KIND_POSTAL)       
		        };
		        
	    		ContentResolver cr = context.getContentResolver();        
	        
	    		Cursor addrCur =  cr.query(Contacts.ContactMethods.CONTENT_URI, 
	    				null, 
	                    where, 
	                    whereParameters, null);
	    		
	    		while (addrCur.moveToNext()) {
	    			address = new String[1];
	    			address[0] = addrCur.getString(addrCur.getColumnIndex(Contacts.ContactMethods.DATA));
	    			addressList.add(address [0]);
	    		}
	    		
	    		addrCur.close();
		        
		    	address = addressList.toArray(new String[addressList.size()]);
		    	
	        } else {
	          	address = TaskMasterUtil2.getContactAddresses(context, contactID, otherData);
	        }
    	} else {
    		address = new String[1];
    		address [0] = contactID;
    	}
        
        return address;
    }
    
    /**
     * Sole input to the key derivation in encrypt; changing it changes every value encrypt
     * produces.
     */
    private static final String SEED = "!@#$%)(*&";
    /**
     * Encrypts val's bytes, taken in the platform default charset, with AES under the fixed key,
     * using the provider's default mode and padding for the bare "AES" name, and turns the
     * ciphertext bytes back into a String with the default charset. Any exception is only printed,
     * leaving encrypted null.
     */
    public static String  encrypt(String val) {
        
    	byte[] encrypted = (byte[])null;
        
        try {
        	// The key is made from SEED alone, so a passcode always encrypts to the same value; a
        	// seeded SHA1PRNG no longer repeats its output, which left no stored passcode matching.
        	byte[] rawKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(SEED.getBytes()), 16);
        SecretKeySpec  skeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        
        encrypted = cipher.doFinal(val.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
           
        }
    
        return new String(encrypted);
    }
	
    
    /**
     * Returns the display name of the contact with this id, or an empty string when no row
     * matches; if several rows matched, the last one read would win.
     */
    public static String getContactName(Context context, String id){
    	
		String name = "";
		
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        if (sdk < Build.VERSION_CODES.ECLAIR){
	        ContentResolver cr = context.getContentResolver();
	        Cursor cur = cr.query(Contacts.People.CONTENT_URI,
	                null, Contacts.People._ID + " = ?", new String[]{id}, null);
	        if (cur.getCount() > 0) {
	            while (cur.moveToNext()) {
	                 name = cur.getString(
	                            cur.getColumnIndex(Contacts.People.DISPLAY_NAME));	                 
	            }
	        }
	        cur.close();
        } else {
        	
        	name = TaskMasterUtil2.getContactName(context, id);
        	
        }
        return name;
    }
    
    /**
     * Both quick-contact helpers delegate straight to TaskMasterUtil2 with no API-level check, so
     * they need ContactsContract, present from ECLAIR on.
     */
    public static void showQuickContact(final Context context, final View v, String id) {
        
    	TaskMasterUtil2.showQuickContact(context, v, id);
    	
    }

    public static void showQuickContactById(final Context context, final View v, String id) {
        
    	TaskMasterUtil2.showQuickContactById(context, v, id);
    	
    }
    
    /**
     * Schedules, or clears, the reminder broadcast for task mRowId. taskTime is the due time in
     * epoch milliseconds; taskAlarmStr is either the task-due reminder string or a count followed
     * by a minutes, hours, days or weeks word, whose span is subtracted from taskTime.
     */
    public static void setAlarmService(Context context, long mRowId, long taskTime, String taskName, String taskAlarmStr){

    	long alarmTime = 0;
    	String alarmText;
    	
    	if (context.getString(R.string.remindertaskdue).equals(taskAlarmStr)){
    		alarmTime = taskTime;
    		alarmText = context.getString(R.string.alarm_notification_msg_prefix_due) + taskName;
    	} else {
    		// Units are tried in the order minutes, hours, days, weeks; an index of 0 or -1 means
    		// that unit word is absent or has no count before it, so the next unit is tried. For
    		// example, a count of 2 before the hours word sets alarmTime to taskTime minus
    		// 7,200,000 ms.
    		int minuteIndex = taskAlarmStr.indexOf(context.getString(R.string.minutes));
    		if (minuteIndex > 0){
    			alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, minuteIndex))*60*1000);
    		} else {
    			int hourIndex = taskAlarmStr.indexOf(context.getString(R.string.hours));
    			if (hourIndex > 0){
    				alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, hourIndex))*60*60*1000);
    			} else {
    				int dayIndex = taskAlarmStr.indexOf(context.getString(R.string.days));
    				if (dayIndex > 0){
    					// The 1000L makes the day and week products long: one day is 86,400,000
    					// ms, so a count of 25 days would already pass the int range.
    					alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, dayIndex))*24*60*60*1000L);
    				} else {
    					int weekIndex = taskAlarmStr.indexOf(context.getString(R.string.weeks));
    					if (weekIndex > 0){
    						alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, weekIndex))*7*24*60*60*1000L);
    					}
    				}
    			}
    		}
    		
    		alarmText = context.getString(R.string.alarm_notification_msg_prefix_reminder) + taskName;
    	}
   		
    	// When no unit word matched, alarmTime stays 0 and nothing is cancelled or scheduled.
    	if (alarmTime > 0){
	    	Intent alarmTaskIntent = new Intent(context, AlarmIntentReceiver.class);
	    	alarmTaskIntent.putExtra("_id", mRowId);
	    	alarmTaskIntent.putExtra("name", alarmText);
	    	// The data URI makes each task's intent distinct under Intent.filterEquals, so
	    	// although every task uses request code 0, the cancel and set below only touch this
	    	// task's pending broadcast.
	    	alarmTaskIntent.setData(Uri.parse("taskId://"+mRowId));
	    	PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, alarmTaskIntent, 0);
	    	
	    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first drops any reminder set earlier for this task; if the new time is
			// already past, the task is left with no alarm.
			am.cancel(mAlarmSender);
	    	if (alarmTime > Calendar.getInstance().getTimeInMillis()){
	            am.set(AlarmManager.RTC_WAKEUP, alarmTime, mAlarmSender);
	    	}
    	}
    }
    
}
