/*
 * Builds the settings screen in code and keeps each option's summary line in step with what is
 * stored in the default shared preferences. onCreate fills the localized option arrays, then
 * createPreferenceHierarchy builds four categories of preferences keyed by the public constants,
 * and only after that registers the activity as a change listener. Each list and ringtone summary
 * is first set from the stored value, using the same fallback as the widget's default.
 * onSharedPreferenceChanged then rewrites that summary whenever one of those keys is written.
 * Entries that only hold an Intent open another activity, a market page, a help page or an email
 * composer when tapped.
 */
package com.syrivo.todonote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.util.Log;

import java.text.NumberFormat;

/**
 * The activity is its own SharedPreferences listener, so the summary-updating callback can reach
 * the preference fields that createPreferenceHierarchy assigns.
 */
public class TaskNoteSettings extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String DEFAULT_START_VIEW_KEY = "DEFAULT_START_VIEW";
	public static final String REMINDER_ALERT_RINGTONE_KEY = "REMINDER_RINGTONE_NOTIFICATION_KEY";
	public static final String REMINDER_VIBRATE_KEY = "REMINDER_VIBRATE_KEY";
	public static final String NEW_TASK_DEFAULT_PRIORITY = "NEW_TASK_DEFAULT_PRIORITY";
	public static final String NEW_TASK_DEFAULT_STATUS = "NEW_TASK_DEFAULT_STATUS";
	public static final String NEW_TASK_DEFAULT_REMINDER = "NEW_TASK_DEFAULT_REMINDER";
	public static final String LONG_ALARM_KEY = "LONG_ALARM_KEY";
	/**
	 * Used as both entries and entry values, so the stored start-view value is one of these three
	 * literal strings, not an index.
	 */
	public static final String[] defaultStartViewOptions = {"Tasks", 
																														"Calendar", 
																														"Notes"};

	
	private ListPreference defaultStartViewPref;
	private RingtonePreference reminderRingtonePref;
	private CheckBoxPreference reminderVibratePref;
	private ListPreference newTaskPriorityDefaultPref;
	private ListPreference newTaskStatusDefaultPref;
	private ListPreference newTaskReminderDefaultPref;
	private CheckBoxPreference longReminderPref; // preference boolean value for 'long' reminder
	/**
	 * These arrays are static but are rebuilt from string resources on every onCreate, so they
	 * hold labels in the language active at the most recent creation.
	 */
	private static String[] priorityOptions;
	private static String[] statusOptions;
	private static String[] mAlarmStrings;
	/**
	 * Created once when the class loads, with the default locale of that moment; it formats the
	 * numeric prefix of each reminder label.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();
	private SharedPreferences sharedPreferences;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three priority labels and four status labels; index 0 of each is the fallback default
        // used below.
        priorityOptions = new String [] {getString(R.string.prioritylow),
        								          getString(R.string.prioritymedium),
        								          getString(R.string.priorityhigh)};
        statusOptions = new String [] {getString(R.string.statusnotstarted),
        									   getString(R.string.statusinprogress),
        									   getString(R.string.statuscompleted),
        									   getString(R.string.statusdeferred)};
        // Thirty reminder labels: index 0 means no reminder and index 1 means at the due time. The
        // rest are a locale-formatted number joined directly to a unit string, so 15 minutes
        // becomes nf.format(15) followed by the minutes resource text. Because entries and entry
        // values are the same array, the whole label is what gets stored.
        mAlarmStrings = new String[] {
                getString(R.string.noreminder),
                getString(R.string.remindertaskdue),
                nf.format(2) + getString(R.string.minutes),
                nf.format(1) + getString(R.string.minutes),
                nf.format(2) + getString(R.string.minutes),
                nf.format(3) + getString(R.string.minutes),
                nf.format(4) + getString(R.string.minutes),
                nf.format(5) + getString(R.string.minutes),
                nf.format(10) + getString(R.string.minutes),
                nf.format(15) + getString(R.string.minutes),
                nf.format(30) + getString(R.string.minutes),
                nf.format(1) + getString(R.string.hours),
                nf.format(2) + getString(R.string.hours),
                nf.format(3) + getString(R.string.hours),
                nf.format(4) + getString(R.string.hours),
                nf.format(5) + getString(R.string.hours),
                nf.format(6) + getString(R.string.hours),
                nf.format(7) + getString(R.string.hours),
                nf.format(8) + getString(R.string.hours),
                nf.format(9) + getString(R.string.hours),
                nf.format(10) + getString(R.string.hours),
                nf.format(11) + getString(R.string.hours),
                nf.format(12) + getString(R.string.hours),
                nf.format(18) + getString(R.string.hours),
                nf.format(1) + getString(R.string.days),
                nf.format(2) + getString(R.string.days),
                nf.format(3) + getString(R.string.days),
                nf.format(4) + getString(R.string.days),
                nf.format(1) + getString(R.string.weeks),
                nf.format(2) + getString(R.string.weeks)};

        
		// Must be assigned before createPreferenceHierarchy, which reads stored values from it to
		// build the initial summaries.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setPreferenceScreen(createPreferenceHierarchy());
        // Registered only after the hierarchy exists, because the callback dereferences the
        // preference fields set while the hierarchy is built.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("","##### Settings onResume called");
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("","##### Settings onPause called");
	}
    
    /**
     * Builds the whole screen on each call and assigns the preference fields as it goes. Each
     * keyed preference persists itself under its key, while the Intent-only screens store nothing.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        /*-------------- General Settings category -------------------------------*/
        
        PreferenceCategory generalPrefCat = new PreferenceCategory(this);
        generalPrefCat.setTitle(getString(R.string.general_settings_pref_title));
        root.addPreference(generalPrefCat);
        
        defaultStartViewPref = new ListPreference(this);
        // Setting the same array as entries and values means the displayed choice and the
        // persisted string are identical.
        defaultStartViewPref.setEntries(defaultStartViewOptions);
        defaultStartViewPref.setEntryValues(defaultStartViewOptions);
        // setDefaultValue only covers the widget, so the summary below reads the stored value with
        // the same index-0 fallback to show a matching text before anything has been saved.
        defaultStartViewPref.setDefaultValue(defaultStartViewOptions[0]);
        defaultStartViewPref.setDialogTitle(getString(R.string.start_view_pref_dialog_title));
        defaultStartViewPref.setKey(DEFAULT_START_VIEW_KEY);
        defaultStartViewPref.setTitle(getString(R.string.start_view_pref_title));
        // Example: with nothing stored yet, this yields the first start-view option and the
        // summary becomes the current_default_pref text followed by that option.
        String defaultViewPrefVal = sharedPreferences.getString(DEFAULT_START_VIEW_KEY, defaultStartViewOptions[0]);
        defaultStartViewPref.setSummary(getString(R.string.current_default_pref) + defaultViewPrefVal); 
        generalPrefCat.addPreference(defaultStartViewPref);

        reminderRingtonePref = new RingtonePreference(this);
        // Limits the picker to notification sounds, matching the default URI used as the fallback
        // when nothing is stored.
        reminderRingtonePref.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        reminderRingtonePref.setKey(REMINDER_ALERT_RINGTONE_KEY);
        reminderRingtonePref.setTitle(R.string.reminder_ringtone_pref_title);
        Log.d("","%%%%%%%%%saved value:" + sharedPreferences.getString(REMINDER_ALERT_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        String prefVal = sharedPreferences.getString(REMINDER_ALERT_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        // An empty stored string means the user picked silence in the ringtone picker, so no
        // Ringtone lookup is attempted.
        if ("".equals(prefVal)){
        	reminderRingtonePref.setSummary(getString(R.string.current_default_pref) + "Silent");
        } else {
	        // getRingtone returns null for a URI that no longer resolves; the summary is then
	        // left without a title.
	        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefVal));
	        if (ringtone != null)
	        	reminderRingtonePref.setSummary(getString(R.string.current_default_pref) + ringtone.getTitle(this));
        }
        generalPrefCat.addPreference(reminderRingtonePref);
        
        reminderVibratePref = new CheckBoxPreference(this);
        // The vibrate box starts checked and the long-alarm box unchecked until the user changes
        // them. Neither gets a summary update in onSharedPreferenceChanged.
        reminderVibratePref.setDefaultValue(true);
        reminderVibratePref.setKey(REMINDER_VIBRATE_KEY);
        reminderVibratePref.setTitle(R.string.reminder_vibrate_pref_title);
        reminderVibratePref.setSummary("");
        generalPrefCat.addPreference(reminderVibratePref);
        
        longReminderPref = new CheckBoxPreference(this);
        longReminderPref.setDefaultValue(false);
        longReminderPref.setKey(LONG_ALARM_KEY);
        longReminderPref.setTitle(R.string.reminder_long_alarm_pref_title);
        longReminderPref.setSummary(R.string.reminder_long_alarm_pref_sum);
        generalPrefCat.addPreference(longReminderPref);
        

        
        /*-------------- Backup, Restore and Import ------------------------------*/
        
        PreferenceCategory backupRestoreImportPrefCat = new PreferenceCategory(this);
        backupRestoreImportPrefCat.setTitle(getString(R.string.backup_restore_import_pref_title));
        root.addPreference(backupRestoreImportPrefCat);
        
        // Backup and restore container element
        PreferenceScreen backupRestorePref = getPreferenceManager()
				.createPreferenceScreen(this);
		// Tapping a PreferenceScreen that carries an Intent launches that Intent instead of
		// opening a nested screen.
		Intent backupRestoreIntent = new Intent(this, BackupRestoreActivity.class);
		backupRestorePref.setIntent(backupRestoreIntent);
		backupRestorePref.setTitle(R.string.backup_restore);
		backupRestoreImportPrefCat.addPreference(backupRestorePref);

        PreferenceScreen importPref = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent importIntent = new Intent(this, ImportBirthdayAnniversaryActivity.class);
		importPref.setIntent(importIntent);
		importPref.setTitle(R.string.import_birth_anniv_pref_title);
		backupRestoreImportPrefCat.addPreference(importPref);

        
        /*----------------- New task default settings category -------------------*/        
        PreferenceCategory newTaskDefaultsPrefCat = new PreferenceCategory(this);
        newTaskDefaultsPrefCat.setTitle(getString(R.string.new_task_default_settings_pref_title));
        root.addPreference(newTaskDefaultsPrefCat);
        
        // The priority, status and reminder lists repeat the start-view pattern. The localized
        // label is stored as the value, and the summary is seeded from storage with the index-0
        // label as fallback.
        newTaskPriorityDefaultPref = new ListPreference(this);
        newTaskPriorityDefaultPref.setEntries(priorityOptions);
        newTaskPriorityDefaultPref.setEntryValues(priorityOptions);
        newTaskPriorityDefaultPref.setDefaultValue(priorityOptions[0]);
        newTaskPriorityDefaultPref.setDialogTitle(R.string.default_priority_pref_dialog_title);
        newTaskPriorityDefaultPref.setKey(NEW_TASK_DEFAULT_PRIORITY);
        newTaskPriorityDefaultPref.setTitle(R.string.default_priority_pref_title);
        // The fallback here must stay the same as the setDefaultValue argument above, or the
        // summary and the preselected dialog choice would disagree on a fresh install.
        String newTaskPriorityDefaultPrefVal = sharedPreferences.getString(NEW_TASK_DEFAULT_PRIORITY, priorityOptions[0]);
        newTaskPriorityDefaultPref.setSummary(getString(R.string.current_default_pref) + newTaskPriorityDefaultPrefVal);
        newTaskDefaultsPrefCat.addPreference(newTaskPriorityDefaultPref);
        
        newTaskStatusDefaultPref = new ListPreference(this);
        newTaskStatusDefaultPref.setEntries(statusOptions);
        newTaskStatusDefaultPref.setEntryValues(statusOptions);
        newTaskStatusDefaultPref.setDefaultValue(statusOptions[0]);
        newTaskStatusDefaultPref.setDialogTitle(R.string.default_status_pref_dialog_title);
        newTaskStatusDefaultPref.setKey(NEW_TASK_DEFAULT_STATUS);
        newTaskStatusDefaultPref.setTitle(R.string.default_status_pref_title);
        String newTaskStatusDefaultPrefVal = sharedPreferences.getString(NEW_TASK_DEFAULT_STATUS, statusOptions[0]);
        newTaskStatusDefaultPref.setSummary(getString(R.string.current_default_pref) + newTaskStatusDefaultPrefVal);
        newTaskDefaultsPrefCat.addPreference(newTaskStatusDefaultPref);
        
        newTaskReminderDefaultPref = new ListPreference(this);
        newTaskReminderDefaultPref.setEntries(mAlarmStrings);
        newTaskReminderDefaultPref.setEntryValues(mAlarmStrings);
        newTaskReminderDefaultPref.setDefaultValue(mAlarmStrings[0]);
        newTaskReminderDefaultPref.setDialogTitle(R.string.default_reminder_pref_dialog_title);
        newTaskReminderDefaultPref.setKey(NEW_TASK_DEFAULT_REMINDER);
        newTaskReminderDefaultPref.setTitle(R.string.default_reminder_pref_title);
        // Example: if the user earlier picked the fifteen-minute option, the stored string is that
        // formatted label and is shown verbatim after the current_default_pref text.
        String newTaskReminderDefaultPrefVal = sharedPreferences.getString(NEW_TASK_DEFAULT_REMINDER, mAlarmStrings[0]);
        newTaskReminderDefaultPref.setSummary(getString(R.string.current_default_pref) + newTaskReminderDefaultPrefVal);
        newTaskDefaultsPrefCat.addPreference(newTaskReminderDefaultPref);
        
        /*-------------- other category ------------------------------------------*/
        PreferenceCategory infoSupportPrefCat = new PreferenceCategory(this);
        infoSupportPrefCat.setTitle(getString(R.string.info_support));
        root.addPreference(infoSupportPrefCat);

        PreferenceScreen versionPref = getPreferenceManager().createPreferenceScreen(this);
        versionPref.setEnabled(true);
        versionPref.setTitle(R.string.version);
        // Reads the installed versionName of this package for the summary; if the lookup throws,
        // the stack trace is printed and the summary stays unset.
        try {
			versionPref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        infoSupportPrefCat.addPreference(versionPref);
        
        PreferenceScreen buyIntentPref = getPreferenceManager().createPreferenceScreen(this);
        // An Intent with only an action and a data URI; the system decides which app handles it
        // when the entry is tapped.
        buyIntentPref.setIntent(new Intent().setAction(
                Intent.ACTION_VIEW).setData(
                        Uri.parse("market://details?id=com.syrivo.taskmaster"))); 
        buyIntentPref.setTitle(R.string.buy_pro);
        infoSupportPrefCat.addPreference(buyIntentPref);
        
        PreferenceScreen helpIntentPref = getPreferenceManager().createPreferenceScreen(this);
        helpIntentPref.setIntent(new Intent().setAction(
                Intent.ACTION_VIEW).setData(
                        Uri.parse("http://help.example/how-to/"))); 
        helpIntentPref.setTitle(R.string.help);
        infoSupportPrefCat.addPreference(helpIntentPref);
        
        PreferenceScreen supportIntentPref = getPreferenceManager().createPreferenceScreen(this);

        Intent emailIntent;
        //check sdk version
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        // Below API level 5, the intent is a SENDTO with a mailto URI that carries the recipient.
        // From that level on, it is a SEND whose recipients go in the EXTRA_EMAIL array, and the
        // type lets mail apps pick it up.
        if (sdk < Build.VERSION_CODES.ECLAIR){
        	emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.version_number));
        	emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        } else {
	        emailIntent = new Intent(Intent.ACTION_SEND);
	        emailIntent.setType("plain/text"); 
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String [] {getString(R.string.support_email)});
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.version_number));
	        emailIntent.putExtra(Intent.EXTRA_TEXT, ""); 
        }
        
        // The email Intent is fixed at build time, with the subject from the version_number
        // resource and an empty body.
        supportIntentPref.setIntent(emailIntent); 
        supportIntentPref.setTitle(R.string.contactsupport);
        infoSupportPrefCat.addPreference(supportIntentPref);
        
        return root;
    }

	/**
	 * Runs for every key written to the default preferences, including ones with no summary to
	 * refresh, which fall through all the branches untouched. The vibrate and long-alarm keys are
	 * among those.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The four list keys share one rule: the summary becomes the current_default_pref text
		// plus the newly stored string. Example: choosing the second status option stores its
		// label, and this branch shows that label after the prefix.
		if (key.equals(DEFAULT_START_VIEW_KEY)){
	        defaultStartViewPref.setSummary(getString(R.string.current_default_pref) + (sharedPreferences.getString(key, null)));	
		} else if (key.equals(NEW_TASK_DEFAULT_PRIORITY)){
	        newTaskPriorityDefaultPref.setSummary(getString(R.string.current_default_pref) + (sharedPreferences.getString(key, null)));	
		} else if (key.equals(NEW_TASK_DEFAULT_STATUS)){
	        newTaskStatusDefaultPref.setSummary(getString(R.string.current_default_pref) + (sharedPreferences.getString(key, null)));	
		} else if (key.equals(NEW_TASK_DEFAULT_REMINDER)){
	        newTaskReminderDefaultPref.setSummary(getString(R.string.current_default_pref) + (sharedPreferences.getString(key, null)));	
		} else if (key.equals(REMINDER_ALERT_RINGTONE_KEY)){
			// A removed key reads as the system default notification sound, as in
			// createPreferenceHierarchy; the empty string is "Silent".
			String prefVal = sharedPreferences.getString(key, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
			if ("".equals(prefVal)){
				reminderRingtonePref.setSummary(getString(R.string.current_default_pref) + "Silent");
			} else {
		        // getRingtone can return null for a URI it cannot resolve, and then the previous
		        // summary is left in place.
		        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefVal));
		        if (ringtone != null)
		        	reminderRingtonePref.setSummary(getString(R.string.current_default_pref) + ringtone.getTitle(this));	
			}
		}
	}


} // TaskNoteSettings
