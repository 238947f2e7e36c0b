/*
 * Lets the user pick, for one home-screen widget, which tasks it lists and how they are shown, and
 * then asks the widget service to redraw it. onCreate loads the priority and status labels and the
 * category names, and onResume reads the widget id and rebuilds the preference screen, so every
 * key carries that id. While the screen is shown, onSharedPreferenceChanged keeps summaries and
 * enabled states in step with stored values. onStop stops listening, queues the widget with
 * WidgetUpdateService and starts that service.
 */
package com.syrivo.todonote.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.syrivo.todonote.R;
import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.util.ArrayList;

public class WidgetPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	
	/**
	 * Key prefixes: the widget id is appended directly, so with widget 7 the date filter is stored
	 * under WIDGET_DATE_FILTER_OPTION_7 but the primary entity under
	 * WIDGET_PRIMARY_ENTITY_OPTION7. All widgets share the default SharedPreferences file, and the
	 * suffix keeps their settings apart.
	 */
	public static final String WIDGET_DATE_FILTER_OPTION = "WIDGET_DATE_FILTER_OPTION_";
	public static final String WIDGET_SHOW_COMPLETED_OPTION = "WIDGET_SHOW_COMPLETED_OPTION_";
	public static final String WIDGET_SHOW_DUEDATE_OPTION = "WIDGET_SHOW_DUEDATE_OPTION";
	public static final String WIDGET_SHOW_OVERDUE_OPTION = "WIDGET_SHOW_OVERDUE_OPTION_";
	public static final String WIDGET_SHOW_PRIORITY_OPTION = "WIDGET_SHOW_PRIORITY_OPTION_";
	public static final String WIDGET_STATUS_FILTER_OPTION = "WIDGET_STATUS_FILTER_OPTION";
	public static final String WIDGET_PRIORITY_FILTER_OPTION = "WIDGET_PRIORITY_FILTER_OPTION";
	public static final String WIDGET_CATEGORY_FILTER_OPTION = "WIDGET_CATEGORY_FILTER_OPTION_";
	public static final String WIDGET_PRIMARY_ENTITY_OPTION = "WIDGET_PRIMARY_ENTITY_OPTION";
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Built in createPreferenceHierarchy and changed afterwards by the listener, so they are null
	 * until the first onResume.
	 */
	private ListPreference dueDateFilterPref, statusPref, primaryEntityPref, priorityPref, categoryPref;
	private CheckBoxPreference showCompletedCheckBoxPref = null;
	

	
	/**
	 * Re-read from the launching intent on every resume; every key built in this class depends on
	 * it.
	 */
	private int widgetId;
	
	/**
	 * Used both as entries and entry values, so the stored preference value is the label itself,
	 * such as "Next 3 days".
	 */
	public static String[] widgetDateFilterOptions = { "All Dates", "Today", "Today & Tomorrow", "Next 3 days" , "Next Week", "Next Month", "Next Year"};
	
	/**
	 * Index 0 means no filter, 1 Category, 2 Priority and 3 Status; the enable and disable logic
	 * compares stored values against these positions.
	 */
	public static String[] widgetPriEntityOptions = {"Include All", "Category", "Priority", "Status"};
	/**
	 * Static and refilled in each onCreate, from string resources for status and priority and from
	 * the database for categories.
	 */
	private static String[] statusOptions;
	private static String[] priorityOptions;
	private static String[] categoryOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    Log.d("","##### WidgetPreferencesActivity onCreate called");
	    priorityOptions = new String[] { getString(R.string.prioritylow), getString(R.string.prioritymedium), getString(R.string.priorityhigh) };
		statusOptions = new String[] { getString(R.string.statusnotstarted), getString(R.string.statusinprogress), getString(R.string.statuscompleted), getString(R.string.statusdeferred) };
		
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		fetchCategories();
		
	}
	
	/**
	 * Copies the category names into a String array sized to the list and closes the adapter
	 * before returning.
	 */
	private void fetchCategories() {
		
		TaskMasterDbAdapter mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();
	    ArrayList<String> categories = mDbHelper.fetchAllCategories();
	    categoryOptions = new String[categories.size()];
	    categories.toArray(categoryOptions);
	    mDbHelper.close();
		
	}
	
	@Override
	protected void onResume() {
		// This needs to be called so the appwidget id can be obtained in order to get the prefs
		super.onResume();
		Log.d("","##### WidgetPreferencesActivity onResume called");
		getWidgetId();
		setPreferenceScreen(createPreferenceHierarchy());
		// Registered on every resume, and unregistered in onStop.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("","##### WidgetPreferencesActivity onStop called");
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		// WidgetUpdateService.onStart also queues every widget of the provider and starts a worker
		// thread only if none is running. That thread redraws each queued id and sets the next
		// alarm.
		WidgetUpdateService.requestUpdate(new int[] {widgetId});
	    Intent updateIntent = new Intent(this, WidgetUpdateService.class);
	    startService(updateIntent);
	}
	
	private void getWidgetId() {
		
		// Bundle.getInt yields 0 when the extra is absent, so the keys would then end in 0.
		widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		
	}
	
	/**
	 * Rebuilt on every resume, so each summary and enabled state starts from what is stored right
	 * now. The three list filters are enabled only when the stored primary entity selects them.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		Log.d("","Inside Pereference activity:: app widget id:"+widgetId);
		
		PreferenceScreen root = getPreferenceManager()
				.createPreferenceScreen(this);
		
		PreferenceCategory dueDateFilterPrefCat = new PreferenceCategory(this); //create a new category based on the date filter
		dueDateFilterPrefCat.setTitle("Set Task Due Date criteria");
		root.addPreference(dueDateFilterPrefCat);
		
		// filter list to determine what date to do the filter on
		dueDateFilterPref = new ListPreference(this);
		dueDateFilterPref.setEntries(widgetDateFilterOptions);
		dueDateFilterPref.setEntryValues(widgetDateFilterOptions);
		dueDateFilterPref.setDefaultValue(widgetDateFilterOptions[0]);
		dueDateFilterPref.setDialogTitle("Choose One");
		dueDateFilterPref.setKey(WIDGET_DATE_FILTER_OPTION+widgetId);
		dueDateFilterPref.setTitle("Show Tasks for...");
		// Shows the stored label, or "All Dates" if this widget has no date filter yet.
		dueDateFilterPref.setSummary(this.sharedPreferences.getString(WIDGET_DATE_FILTER_OPTION+widgetId, widgetDateFilterOptions[0]));
		dueDateFilterPrefCat.addPreference(dueDateFilterPref);
		
		
		PreferenceCategory priFilterPrefCat = new PreferenceCategory(this); // create a category to separate the filters
		priFilterPrefCat.setTitle("Set Tasks selection criteria");
		root.addPreference(priFilterPrefCat);
		
		
		primaryEntityPref = new ListPreference(this);
		primaryEntityPref.setEntries(widgetPriEntityOptions);
		primaryEntityPref.setEntryValues(widgetPriEntityOptions);
		primaryEntityPref.setDefaultValue(widgetPriEntityOptions[0]);
		primaryEntityPref.setDialogTitle("Show Tasks based on...");
		primaryEntityPref.setKey(WIDGET_PRIMARY_ENTITY_OPTION+widgetId);
		primaryEntityPref.setTitle("Show Tasks based on...");
		// Read once here and used for all three enable checks below and for the completed-tasks
		// checkbox.
		String priEntityPrefVal = sharedPreferences.getString(WIDGET_PRIMARY_ENTITY_OPTION+widgetId, widgetPriEntityOptions[0]);
		primaryEntityPref.setSummary(priEntityPrefVal);
		priFilterPrefCat.addPreference(primaryEntityPref);
		
		
		
		categoryPref = new ListPreference(this);
		categoryPref.setEntries(categoryOptions);
		categoryPref.setEntryValues(categoryOptions);
		categoryPref.setDefaultValue(categoryOptions[0]);
		categoryPref.setDialogTitle("Choose");
		categoryPref.setKey(WIDGET_CATEGORY_FILTER_OPTION+widgetId);
		categoryPref.setTitle("Select Category");
		categoryPref.setSummary(getCategoryPrefSummary(WIDGET_CATEGORY_FILTER_OPTION+widgetId));
		
		// Category is enabled only for option 1; with the default "Include All", all three filter
		// lists start disabled.
		if (!widgetPriEntityOptions[1].equals(priEntityPrefVal))
			categoryPref.setEnabled(false);
		
		priFilterPrefCat.addPreference(categoryPref);
		
		statusPref = new ListPreference(this);
		statusPref.setEntries(statusOptions);
		statusPref.setEntryValues(statusOptions);
		statusPref.setDefaultValue(statusOptions[0]);
		statusPref.setDialogTitle("Choose");
		statusPref.setKey(WIDGET_STATUS_FILTER_OPTION+widgetId);
		statusPref.setTitle("Select Status");
		statusPref.setSummary(getStatusPrefSummary(WIDGET_STATUS_FILTER_OPTION+widgetId));
		
		// Status list is enabled only for option 3, "Status".
		if (!widgetPriEntityOptions[3].equals(priEntityPrefVal))
			statusPref.setEnabled(false);
		
		priFilterPrefCat.addPreference(statusPref);
		
		priorityPref = new ListPreference(this);
		priorityPref.setEntries(priorityOptions);
		priorityPref.setEntryValues(priorityOptions);
		priorityPref.setDefaultValue(priorityOptions[2]);
		priorityPref.setDialogTitle("Choose");
		priorityPref.setKey(WIDGET_PRIORITY_FILTER_OPTION+widgetId);
		priorityPref.setTitle("Select Priority");
		priorityPref.setSummary(getPriorityPrefSummary(WIDGET_PRIORITY_FILTER_OPTION+widgetId));
		
		// Priority list is enabled only for option 2, "Priority".
		if (!widgetPriEntityOptions[2].equals(priEntityPrefVal))
			priorityPref.setEnabled(false);
		
		priFilterPrefCat.addPreference(priorityPref);
		
		PreferenceCategory taskDisplayPrefCat = new PreferenceCategory(this);
		taskDisplayPrefCat.setTitle("Task Display Settings");
		root.addPreference(taskDisplayPrefCat);
		
		showCompletedCheckBoxPref = new CheckBoxPreference(this);
		showCompletedCheckBoxPref.setKey(WIDGET_SHOW_COMPLETED_OPTION+widgetId);
		showCompletedCheckBoxPref.setTitle("Show Completed Tasks");
		// As in onSharedPreferenceChanged, Status as the primary entity disables this checkbox.
		if (widgetPriEntityOptions[3].equals(priEntityPrefVal))
			showCompletedCheckBoxPref.setEnabled(false);
		taskDisplayPrefCat.addPreference(showCompletedCheckBoxPref);
		
		// Has no dependency on the primary entity, so it stays enabled in every case.
		CheckBoxPreference showOverduePrefCheckBox = new CheckBoxPreference(this);
		showOverduePrefCheckBox.setKey(WIDGET_SHOW_OVERDUE_OPTION+widgetId);
		showOverduePrefCheckBox.setTitle("Show Overdue Tasks");
		taskDisplayPrefCat.addPreference(showOverduePrefCheckBox);
		
		return root;
	}
	

	
	/**
	 * Returns an empty string while no value is stored for the key, so the preference then shows a
	 * blank summary instead of a filter sentence.
	 */
	private String getStatusPrefSummary(String key) {
		
		StringBuffer prefSum=new StringBuffer();
		if (sharedPreferences.getString(key, null)!=null)
		{
			prefSum.append("Only tasks in '").append(sharedPreferences.getString(key, statusOptions[0]));
			prefSum.append("' status will be displayed on the widget");
		}
		return prefSum.toString();
		
	}
	
	/**
	 * Same pattern as the status summary: an empty string when nothing is stored, otherwise a
	 * sentence naming the stored priority.
	 */
	private String  getPriorityPrefSummary(String key){
		
		StringBuffer prefSum=new StringBuffer();
		if (sharedPreferences.getString(key, null)!=null)
		{
			prefSum.append("Only tasks with '").append(sharedPreferences.getString(key, priorityOptions[0]));
			prefSum.append("' priority will be displayed on the widget");
		}
		return prefSum.toString();
		
	}
	
	/**
	 * Same pattern again: an empty string when nothing is stored, otherwise a sentence naming the
	 * stored category.
	 */
	private String getCategoryPrefSummary(String key){
		
		StringBuffer prefSum=new StringBuffer();
		if (sharedPreferences.getString(key, null)!=null)
		{
			prefSum.append("Only tasks from '").append(sharedPreferences.getString(key, categoryOptions[0]));
			prefSum.append("' category will be displayed on the widget");
		}
		return prefSum.toString();
		
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
			
		Log.d("", "preference key:"+key);
		
		// Each comparison appends this widget's id, so changes to another widget's keys in the
		// shared file match no branch and are ignored.
		if (key.equals(WIDGET_PRIMARY_ENTITY_OPTION+widgetId)) {
			
			String keyVal = sharedPreferences.getString(key, null);
			// Reads the value a second time for the message; keyVal above holds the same string.
			Toast.makeText(this, "You selected " + sharedPreferences.getString(key, null), Toast.LENGTH_SHORT).show();
			
			// Exactly one filter list is enabled, matching the chosen entity, and its summary is
			// refreshed. Choosing Status also disables the completed-tasks checkbox, and every
			// other choice enables it again.
			if(widgetPriEntityOptions[1].equals(keyVal)) {
				primaryEntityPref.setSummary(keyVal);
				categoryPref.setEnabled(true);
				categoryPref.setSummary(getCategoryPrefSummary(WIDGET_CATEGORY_FILTER_OPTION+widgetId));
				priorityPref.setEnabled(false);
				statusPref.setEnabled(false);
				showCompletedCheckBoxPref.setEnabled(true);
			}
			else if(widgetPriEntityOptions[2].equals(keyVal)) {
				primaryEntityPref.setSummary(keyVal);
				categoryPref.setEnabled(false);
				priorityPref.setEnabled(true);
				priorityPref.setSummary(getPriorityPrefSummary(WIDGET_PRIORITY_FILTER_OPTION+widgetId));
				statusPref.setEnabled(false);
				showCompletedCheckBoxPref.setEnabled(true);
			}
			else if(widgetPriEntityOptions[3].equals(keyVal))
			{
				primaryEntityPref.setSummary(keyVal);
				categoryPref.setEnabled(false);
				priorityPref.setEnabled(false);
				showCompletedCheckBoxPref.setEnabled(false);
				statusPref.setEnabled(true);
				statusPref.setSummary(getStatusPrefSummary(WIDGET_STATUS_FILTER_OPTION+widgetId));
			}
			else if(widgetPriEntityOptions[0].equals(keyVal)) {
				primaryEntityPref.setSummary(keyVal);
				categoryPref.setEnabled(false);
				priorityPref.setEnabled(false);
				statusPref.setEnabled(false);
				showCompletedCheckBoxPref.setEnabled(true);
			}
			
		}
		
		else if (key.equals(WIDGET_DATE_FILTER_OPTION+widgetId)) {
			
			// The stored value is the label itself, so it can be shown as the summary unchanged.
			String keyVal = sharedPreferences.getString(key, null);
			dueDateFilterPref.setSummary(keyVal);
			
		}
		
		else if (key.equals(WIDGET_STATUS_FILTER_OPTION+widgetId)) {
			// Status, priority and category changes only refresh the summary sentence of their own
			// list; enabled states are unaffected.
			statusPref.setSummary(getStatusPrefSummary(key));
		}
		
		
		else if (key.equals(WIDGET_PRIORITY_FILTER_OPTION+widgetId)) {
			
			priorityPref.setSummary(getPriorityPrefSummary(key));
			
		}
		
		else if (key.equals(WIDGET_CATEGORY_FILTER_OPTION+widgetId)) {
			
			categoryPref.setSummary(getCategoryPrefSummary(key));
			
		}
		
	}

}
