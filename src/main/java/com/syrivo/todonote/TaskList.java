/*
 * Shows the task inbox as an expandable list whose groups come from category, due date, priority
 * or status, and a second flat list of completed or overdue tasks reached by a 3D flip of the
 * container. Sort and focus-filter choices are read from one SharedPreferences file into activity
 * fields, and MyExpandableListAdapter.initData passes those fields to
 * TaskMasterDbAdapter.fetchAllTasks. Tapping a task stores it in selectedTaskForMod and opens a
 * QuickAction2 popup whose items show managed dialogs or start other screens. Those dialogs read
 * selectedTaskForMod when onCreateDialog builds them, so most are removed before being shown
 * again. Completing, deleting or rescheduling writes through the database adapter and then
 * rebuilds the affected list.
 */
package com.syrivo.todonote;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The activity is its own listener for child taps, group expand, collapse and click, filter
 * checkbox changes and toolbar clicks, so each handler tells its sources apart by comparing the
 * view it receives against the stored widget references.
 */
public class TaskList extends ExpandableListActivity
        implements OnChildClickListener, OnGroupExpandListener, OnGroupCollapseListener, OnGroupClickListener,
        OnCheckedChangeListener, OnClickListener {

    /**
     * One private preferences file holds both the sort settings and the focus-filter settings;
     * every method that reads or writes it opens it lazily into filterPref.
     */
    public static final String PREFS_NAME = "TasksFilterPrefsFile";
    /**
     * Ids for managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog; they only have to differ from each other.
     */
    private static final int DIALOG_SORTBY = Menu.FIRST;
    private static final int TASK_MOD = Menu.FIRST + 1;
    private static final int TASK_MOD_PROGRESS_DIALOG = Menu.FIRST + 2;
    private static final int DIALOG_FILTER = Menu.FIRST + 3;
    private static final int TASK_MOD_CALL_ACTION_DIALOG = Menu.FIRST + 20;
    private static final int TASK_MOD_EMAIL_ACTION_DIALOG = Menu.FIRST + 21;
    private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG = Menu.FIRST + 22;
    private static final int TASK_MOD_BROWSE_ACTION_DIALOG = Menu.FIRST + 23;
    private static final int TASK_MOD_SMS_ACTION_DIALOG = Menu.FIRST + 24;
    private static final int DIALOG_DELETE_TASK_YES_NO_MESSAGE = Menu.FIRST + 25;
    private static final int DIALOG_DELETE_TASKS_YES_NO_MESSAGE = Menu.FIRST + 26;
    private static final int DATE_PICKER_DIALOG = Menu.FIRST + 27;
    /**
     * Request code for the checklist screen; onActivityResult refreshes on any RESULT_OK without
     * looking at the request code.
     */
    private static final int EDIT_CHECKLIST_REQUEST = 4;

    /**
     * Toolbar buttons found in onCreate; onClick matches the clicked view against them by
     * identity.
     */
    Button newTaskBut;
    Button categoriesBut;
    private Button searchTasksBut = null;
    Button sortByBut;
    /**
     * These three are looked up only in switchView, the first time a secondary list is shown, so
     * they stay null until then; identity checks against a null field in onClick simply never
     * match.
     */
    Button backToInboxBut;
    Button moreBut;
    Button deleteCompletedBut;
    Button rescheduleBut;
    Button filterBut;
    DatePickerDialog rescheduleDatePickerDialog = null;

    /**
     * Popup for the tapped inbox task, rebuilt on every child tap; each of its items dismisses it,
     * and onConfigurationChanged dismisses it too.
     */
    private QuickAction2 taskPopup;
    /**
     * morePopup is the popup under the More button and moreRowPopup the popup for a row in the
     * secondary list; both are created anew on every tap.
     */
    QuickAction2 morePopup;
    QuickAction2 moreRowPopup;

    /**
     * The grouped inbox list and the adapter that owns its group and child data.
     */
    private ExpandableListView view;
    private MyExpandableListAdapter adapter;
    private CustomTaskListAdapter customAdapter;
    /**
     * Flat list for completed or overdue tasks, looked up once in switchView and rebound to
     * customAdapter on every switch.
     */
    private ListView moreview;

    /**
     * The task that the popups and the task dialogs act on; setSelectedTask replaces it on each
     * child tap and createRepeatTask changes it in place.
     */
    private TaskNoteEntity selectedTaskForMod;
    /**
     * Label of the group that held the last tapped task; refreshTaskListView looks it up again by
     * label to re-expand that group after rebuilding.
     */
    private String selectedGroup;
    private SharedPreferences filterPref;
    /**
     * One editor shared by both store methods; values put into it accumulate until commitPref
     * commits them.
     */
    SharedPreferences.Editor prefEditor;
    /**
     * Application context used for toasts and for TaskMasterUtil icon and text lookups.
     */
    private Context mContext;

    /**
     * viewName belongs to the inbox and moreViewName to the secondary list; SwapViews shows one and
     * hides the other, and updateViewHeader fills moreViewName.
     */
    TextView viewName;
    TextView moreViewName;

    /**
     * Option views inflated anew each time the sort or filter dialog is built; the dialog handlers
     * and the checkbox listener read their widgets from these.
     */
    View sortByOptionsView;
    View filterOptionsView;

    /**
     * Group header height in pixels, converted from 35 dp in onCreate and applied in getGroupView.
     */
    private int groupHeaderHeightPx;

    /**
     * Filter flags passed to fetchAllTasks; they start permissive and are replaced from
     * preferences only while the stored filter is switched on.
     */
    private boolean showOverdue = true;
    private boolean showCompleted = true;
    private boolean showHighPri = true;
    private boolean showLowPri = true;
    private boolean showMedPri = true;

    /**
     * Due-date filter code passed to fetchAllTasks. The filter dialog maps its radio buttons to 12
     * (all), 20 (today), 11 (today and tomorrow), 13 (next 3 days), 14 (next week), 15 (next
     * month) and 16 (next year), and the code uses -1 whenever the filter switch is on.
     */
    private int filterGroupSelected = TaskMasterDbAdapter.FILTER_NEXTMONTH;
    /**
     * Sort direction passed to fetchAllTasks: 0 ascending, 1 descending, stored under
     * sortOrderChecked.
     */
    private int sortDir = TaskMasterDbAdapter.SORT_ASC;
    /**
     * Grouping key as well as sort key: 1 category, 2 due date, 3 priority, 4 status; initData
     * groups by it and getChildView picks the row's attribute text from it.
     */
    private int sortBy = TaskMasterDbAdapter.SORT_BY_DUEDATE; // Sort by Due Date as default

    /**
     * 86,400,000 ms; isToday and isTomorrow use it as the width of a one-day window after a
     * midnight.
     */
    private final static long millisInADay = 1000 * 60 * 60 * 24;

    /**
     * View type codes passed to CustomTaskListAdapter.initData and kept in currentView.
     */
    static final int SHOW_ONLY_COMPLETED = 1;
    static final int SHOW_ONLY_OVERDUE = 2;
    static final int SHOW_INBOX = 3;

    /**
     * Static, so the current view type outlives this activity instance within the process; the
     * Back key, the header and the bulk delete handler branch on it.
     */
    static int currentView = SHOW_INBOX;

    /**
     * Opened in onCreate and closed in onDestroy; both adapters and all dialogs query or update
     * tasks through it.
     */
    private TaskMasterDbAdapter mDbHelper;
    /**
     * The container that applyRotation spins; both lists and their headers live inside it.
     */
    private ViewGroup mContainer;

    /**
     * Pattern gives weekday, month, day and 12-hour time with an AM/PM marker, used for the
     * attribute line in both adapters.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd hh:mm a");

    /**
     * Order matters here: requestWindowFeature has to come before setContentView, the database has
     * to be open before the adapter queries it, and sortByBut has to be assigned before
     * initDataOnStartup changes its icon.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);

        // Converts 35 dp to whole pixels with rounding; at density 1.5 this is 35 * 1.5 + 0.5 =
        // 53.0, cast down to 53.
        groupHeaderHeightPx = (int) (35 * getResources().getDisplayMetrics().density + 0.5f);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasklist);

        mContext = getApplicationContext();
        // Needed before any flip, because applyRotation reads its size and animates it.
        mContainer = (ViewGroup) findViewById(R.id.container);

        mDbHelper = new TaskMasterDbAdapter(this);
        mDbHelper.open();

        newTaskBut = (Button) findViewById(R.id.newtask);
        newTaskBut.setOnClickListener(this);
        categoriesBut = (Button) findViewById(R.id.categories);
        categoriesBut.setOnClickListener(this);
        searchTasksBut = (Button) findViewById(R.id.searchtasks);
        searchTasksBut.setOnClickListener(this);
        sortByBut = (Button) findViewById(R.id.sort);
        sortByBut.setOnClickListener(this);
        moreBut = (Button) findViewById(R.id.more);
        moreBut.setOnClickListener(this);
        viewName = (TextView) findViewById(R.id.viewname);
        moreViewName = (TextView) findViewById(R.id.viewname2);
        filterBut = (Button) findViewById(R.id.filter);
        filterBut.setOnClickListener(this);

        view = (ExpandableListView) findViewById(android.R.id.list);
        adapter = new MyExpandableListAdapter();
        // Loads stored sort and filter settings into the fields before the first query, so the
        // first list already honours them.
        adapter.initDataOnStartup();
        view.setAdapter(adapter);

        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Runs after onCreate as well, so a fresh start queries the list twice; on return from any
     * other screen it re-reads the database and so shows changes made there.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTaskListView();
        AdView adView = (AdView) findViewById(R.id.ad);
        adView.requestFreshAd();
    }

    /**
     * Sets the collapse icon on the tapped header; returning false lets the list perform its own
     * expand or collapse.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        TextView textView = (TextView) v;
        textView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.collapse_24), null, null, null);
        return false;
    }

    /**
     * Shows the secondary list's title with its row count, e.g. the overdue title followed by (4)
     * for four rows; in the inbox nothing changes. Requires customAdapter to be loaded.
     */
    private void updateViewHeader() {
        if (currentView == SHOW_ONLY_COMPLETED) {
            moreViewName.setText(getString(R.string.completedtasks) + "(" + customAdapter.getCount() + ")");
        } else if (currentView == SHOW_ONLY_OVERDUE) {
            moreViewName.setText(getString(R.string.overduetasks) + "(" + customAdapter.getCount() + ")");
        }
    }

    /**
     * Flips to the flat completed (1) or overdue (2) list, creating its adapter and buttons on
     * first use.
     */
    private void switchView(int viewType) {

        // Starts the first half of the flip at once; the data below loads while it plays, and
        // SwapViews swaps the visible views when it ends.
        applyRotation(0, 0, 90);

        if (customAdapter == null) {
            customAdapter = new CustomTaskListAdapter(this, R.layout.taskitemwithcheckbox);
        }
        // initData also empties the checked set, so every switch starts with no rows checked.
        customAdapter.initData(viewType);

        if (moreview == null) {
            moreview = (ListView) findViewById(R.id.morelist);
        }
        // The adapter doubles as the row click listener, which opens the per-row popup.
        moreview.setAdapter(customAdapter);
        moreview.setOnItemClickListener(customAdapter);
        // Set before updateViewHeader because the header text and the reschedule button both
        // branch on currentView.
        currentView = viewType;
        updateViewHeader();
        if (backToInboxBut == null) {
            backToInboxBut = (Button) findViewById(R.id.backtoinbox);
            backToInboxBut.setOnClickListener(this);
            deleteCompletedBut = (Button) findViewById(R.id.deletecompleted);
            deleteCompletedBut.setOnClickListener(this);
            rescheduleBut = (Button) findViewById(R.id.reschedule);
            rescheduleBut.setOnClickListener(this);
        }
        // Only the overdue list offers rescheduling; the completed list hides the button.
        if (currentView == SHOW_ONLY_OVERDUE) {
            rescheduleBut.setVisibility(View.VISIBLE);
        } else {
            rescheduleBut.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches toolbar and secondary-list button clicks by comparing the view with the stored
     * button references.
     */
    public void onClick(View v) {
        if (v == newTaskBut) {
            Intent newTaskIntent = new Intent(this, NewTask.class);
            // Started with request code 0; onActivityResult rebuilds the list whenever the result
            // is RESULT_OK.
            startActivityForResult(newTaskIntent, TaskMasterUtil.ACTIVITY_CREATE);
        } else if (v == categoriesBut) {
            Intent categoriesIntent = new Intent(this, EditCategoriesActivity.class);
            startActivityForResult(categoriesIntent, 0);
        } else if (v == deleteCompletedBut) {
            showDialog(DIALOG_DELETE_TASKS_YES_NO_MESSAGE);
        } else if (v == rescheduleBut) {
            // Removing first discards the cached managed dialog, so onCreateDialog builds a new
            // picker without the earlier choice.
            removeDialog(DATE_PICKER_DIALOG);
            showDialog(DATE_PICKER_DIALOG);
        } else if (v == searchTasksBut) {
            onSearchRequested();
        } else if (v == moreBut) {
            // A new two-item popup anchored to the button is built on every tap; each item
            // dismisses it and flips to the overdue (2) or completed (1) list.
            ActionItem showOverdueAction = new ActionItem();
            showOverdueAction.setTitle(getString(R.string.optionshowoverdue));
            showOverdueAction.setIcon(getResources().getDrawable(R.drawable.task_overdue_24));
            showOverdueAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    morePopup.dismiss();
                    switchView(SHOW_ONLY_OVERDUE);
                }
            });

            ActionItem showCompletedAction = new ActionItem();
            showCompletedAction.setTitle(getString(R.string.optionshowcompleted));
            showCompletedAction.setIcon(getResources().getDrawable(R.drawable.task_complete24));
            showCompletedAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    morePopup.dismiss();
                    switchView(SHOW_ONLY_COMPLETED);
                }
            });

            morePopup = new QuickAction2(v);
            morePopup.setAnimStyle(2);
            morePopup.addActionItem(showOverdueAction);
            morePopup.addActionItem(showCompletedAction);
            morePopup.show();
        } else if (v == sortByBut) {
            // Rebuilding the dialog inflates a new options view that setSortbyOptionPref preloads
            // from preferences.
            removeDialog(DIALOG_SORTBY);
            showDialog(DIALOG_SORTBY);
        } else if (v == filterBut) {
            removeDialog(DIALOG_FILTER);
            showDialog(DIALOG_FILTER);
        } else if (v == backToInboxBut) {
            currentView = SHOW_INBOX;
            backToInboxView();
        }
    }

    /**
     * Flips back with a negative position so SwapViews shows the inbox, then re-queries so changes
     * made in the secondary list appear.
     */
    private void backToInboxView() {
        applyRotation(-1, 0, -90);
        refreshTaskListView();
    }

    /**
     * Keeps the filter dialog consistent: checking the master switch disables every other option,
     * unchecking it enables them again, and unchecking a priority box is refused when it would
     * leave none checked. Only the switch and the three priority boxes have this listener
     * attached.
     */
    public void onCheckedChanged(CompoundButton checkboxView, boolean newCheckState) {
        if (newCheckState) { // If just checked, do some validation/enabling of other views
            // validate either turnoff filter or atleast one priority is checked.
            if (checkboxView == filterOptionsView.findViewById(R.id.turnofffilter)) {
                // Changes the field at once, before OK is pressed; the OK handler sets -1 again
                // when the switch is still checked.
                filterGroupSelected = TaskMasterDbAdapter.FILTER_NONE;
                // Disable all other filter options
                ((CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority)).setEnabled(false);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority)).setEnabled(false);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority)).setEnabled(false);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionshowoverdue)).setEnabled(false);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionshowcompleted)).setEnabled(false);

                ((RadioButton) filterOptionsView.findViewById(R.id.optionall)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optiontoday)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optiontodaytomorrow)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnext3days)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextweek)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextmonth)).setEnabled(false);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextyear)).setEnabled(false);
            }
        } else {
            // Validate at least one of the 3 priority checkboxes stays checked
            if (checkboxView == filterOptionsView.findViewById(R.id.optionlowpriority)) {
                // When validate re-checks the box, this listener fires again with true, which does
                // nothing for a priority box, so it cannot loop.
                validateAtLeastOnePriorityChecked(checkboxView);
            } else if (checkboxView == filterOptionsView.findViewById(R.id.optionmediumpriority)) {
                validateAtLeastOnePriorityChecked(checkboxView);
            } else if (checkboxView == filterOptionsView.findViewById(R.id.optionhighpriority)) {
                validateAtLeastOnePriorityChecked(checkboxView);
            } // end priority boxes check
            if (checkboxView == filterOptionsView.findViewById(R.id.turnofffilter)) {
                // Enable all other filter options
                ((CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority)).setEnabled(true);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority)).setEnabled(true);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority)).setEnabled(true);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionshowoverdue)).setEnabled(true);
                ((CheckBox) filterOptionsView.findViewById(R.id.optionshowcompleted)).setEnabled(true);

                ((RadioButton) filterOptionsView.findViewById(R.id.optionall)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optiontoday)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optiontodaytomorrow)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnext3days)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextweek)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextmonth)).setEnabled(true);
                ((RadioButton) filterOptionsView.findViewById(R.id.optionnextyear)).setEnabled(true);
            }
        }
    }

    /**
     * Reads the three boxes after the change; e.g. with only Low checked, unchecking Low leaves
     * all three false, so Low is checked again. The else-if chain stops at the first checked box
     * it finds.
     */
    private void validateAtLeastOnePriorityChecked(CompoundButton checkboxView) {
        boolean atLeastOneChecked = false;
        if (((CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority)).isChecked()) {
            atLeastOneChecked = true;
        } else if (((CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority)).isChecked()) {
            atLeastOneChecked = true;
        } else if (((CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority)).isChecked()) {
            atLeastOneChecked = true;
        }
        if (!atLeastOneChecked) {
            // Set the box that is currently being unchecked as checked.
            ((CheckBox) checkboxView).setChecked(true);
        }
    }

    /**
     * Preselects the sort dialog's radio buttons from preferences, defaulting to ascending and due
     * date when nothing is stored.
     */
    private void setSortbyOptionPref() {
        if (filterPref == null) {
            filterPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
        if (filterPref.getInt("sortOrderChecked", TaskMasterDbAdapter.SORT_ASC) == TaskMasterDbAdapter.SORT_ASC) {
            ((RadioButton) sortByOptionsView.findViewById(R.id.sortasc)).setChecked(true);
        } else {
            ((RadioButton) sortByOptionsView.findViewById(R.id.sortdesc)).setChecked(true);
        }

        // A stored value other than 1 to 4 leaves the sort-by group as the layout defines it.
        int sortByChecked = filterPref.getInt("sortByChecked", TaskMasterDbAdapter.SORT_BY_DUEDATE);
        if (sortByChecked == TaskMasterDbAdapter.SORT_BY_DUEDATE) {
            ((RadioButton) sortByOptionsView.findViewById(R.id.byduedate)).setChecked(true);
        } else if (sortByChecked == TaskMasterDbAdapter.SORT_BY_CAT) {
            ((RadioButton) sortByOptionsView.findViewById(R.id.bycategory)).setChecked(true);
        } else if (sortByChecked == TaskMasterDbAdapter.SORT_BY_PRIORITY) {
            ((RadioButton) sortByOptionsView.findViewById(R.id.bypriority)).setChecked(true);
        } else if (sortByChecked == TaskMasterDbAdapter.SORT_BY_STATUS) {
            ((RadioButton) sortByOptionsView.findViewById(R.id.bystatus)).setChecked(true);
        }
    }

    /**
     * Saves both sort values; the caller updates the fields itself and then refreshes.
     */
    private void storeSortbyOptionPref(int sortDir, int sortBy) {
        if (filterPref == null) {
            filterPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
        if (prefEditor == null) {
            prefEditor = filterPref.edit();
        }
        prefEditor.putInt("sortOrderChecked", sortDir);
        prefEditor.putInt("sortByChecked", sortBy);
        commitPref();
    }

    /**
     * Commits on a new thread so the UI thread does not wait for the write; everything put into
     * the shared editor before the commit is written together, and the commit result is not
     * checked.
     */
    private void commitPref() {
        Thread commitPref = new Thread() {
            @Override
            public void run() {
                prefEditor.commit();
            }
        };
        commitPref.start();
    }

    /**
     * Loads stored filter choices into the freshly inflated filter view. Listeners are attached
     * after setChecked, so these initial values do not fire onCheckedChanged; that is why
     * disabling the options for a switched-off filter is done here directly. The overdue and
     * completed boxes get no listener.
     */
    private void setFocusFilterPreferences() {
        if (filterPref == null) {
            filterPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
        CheckBox turnOffFilter = (CheckBox) filterOptionsView.findViewById(R.id.turnofffilter);
        turnOffFilter.setChecked(filterPref.getBoolean("filterTurnedOff", true));
        turnOffFilter.setOnCheckedChangeListener(this);
        // setChecked on the priority boxes below does not touch their enabled state, so they stay
        // disabled when the switch is checked.
        if (filterPref.getBoolean("filterTurnedOff", true)) {
            // Disable all other filter options
            ((CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority)).setEnabled(false);
            ((CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority)).setEnabled(false);
            ((CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority)).setEnabled(false);
            ((CheckBox) filterOptionsView.findViewById(R.id.optionshowoverdue)).setEnabled(false);
            ((CheckBox) filterOptionsView.findViewById(R.id.optionshowcompleted)).setEnabled(false);

            ((RadioButton) filterOptionsView.findViewById(R.id.optionall)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optiontoday)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optiontodaytomorrow)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnext3days)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextweek)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextmonth)).setEnabled(false);
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextyear)).setEnabled(false);
        }

        CheckBox lowPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority);
        lowPriorityOption.setChecked(filterPref.getBoolean("lowPriorityOptionChecked", true));
        lowPriorityOption.setOnCheckedChangeListener(this);

        CheckBox highPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority);
        highPriorityOption.setChecked(filterPref.getBoolean("highPriorityOptionChecked", true));
        highPriorityOption.setOnCheckedChangeListener(this);

        CheckBox mediumPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority);
        mediumPriorityOption.setChecked(filterPref.getBoolean("mediumPriorityOptionChecked", true));
        mediumPriorityOption.setOnCheckedChangeListener(this);

        CheckBox showCompletedTasksOption = (CheckBox) filterOptionsView.findViewById(R.id.optionshowcompleted);
        showCompletedTasksOption.setChecked(filterPref.getBoolean("showCompletedTasksOptionChecked", true));

        CheckBox showOverdueTasksOption = (CheckBox) filterOptionsView.findViewById(R.id.optionshowoverdue);
        showOverdueTasksOption.setChecked(filterPref.getBoolean("showOverdueTasksOptionChecked", true));

        // Defaults to 12 (all); a stored value outside the seven codes leaves the radio group as
        // the layout defines it.
        int dueDateFilterOptionChecked = filterPref.getInt("dueDateFilterOptionChecked", TaskMasterDbAdapter.FILTER_SHOWALL);
        if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_SHOWALL) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optionall)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_NEXT3DAYS) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnext3days)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_NEXTMONTH) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextmonth)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_NEXTWEEK) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextweek)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_NEXTYEAR) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optionnextyear)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_TODAYTOMORROW) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optiontodaytomorrow)).setChecked(true);
        } else if (dueDateFilterOptionChecked == TaskMasterDbAdapter.FILTER_TODAY) {
            ((RadioButton) filterOptionsView.findViewById(R.id.optiontoday)).setChecked(true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Saves every widget's state plus the due-date code, then commits in the background. The three
     * priority fields are copied only while the filter is on; when it is off the OK handler sets
     * them all.
     */
    private void storeFocusFilterPreferences(int filterGroupSelected) {
        if (filterPref == null) {
            filterPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
        if (prefEditor == null) {
            prefEditor = filterPref.edit();
        }

        CheckBox turnOffFilter = (CheckBox) filterOptionsView.findViewById(R.id.turnofffilter);
        prefEditor.putBoolean("filterTurnedOff", turnOffFilter.isChecked());

        CheckBox lowPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionlowpriority);
        prefEditor.putBoolean("lowPriorityOptionChecked", lowPriorityOption.isChecked());

        CheckBox highPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionhighpriority);
        prefEditor.putBoolean("highPriorityOptionChecked", highPriorityOption.isChecked());

        CheckBox mediumPriorityOption = (CheckBox) filterOptionsView.findViewById(R.id.optionmediumpriority);
        prefEditor.putBoolean("mediumPriorityOptionChecked", mediumPriorityOption.isChecked());

        CheckBox showCompletedTasksOption = (CheckBox) filterOptionsView.findViewById(R.id.optionshowcompleted);
        prefEditor.putBoolean("showCompletedTasksOptionChecked", showCompletedTasksOption.isChecked());

        CheckBox showOverdueTasksOption = (CheckBox) filterOptionsView.findViewById(R.id.optionshowoverdue);
        prefEditor.putBoolean("showOverdueTasksOptionChecked", showOverdueTasksOption.isChecked());

        prefEditor.putInt("dueDateFilterOptionChecked", filterGroupSelected);

        // When the switch is on, the OK handler replaces filterGroupSelected with -1 afterwards,
        // while the priority fields are left untouched here.
        if (!turnOffFilter.isChecked()) {
            showLowPri = lowPriorityOption.isChecked();
            showHighPri = highPriorityOption.isChecked();
            showMedPri = mediumPriorityOption.isChecked();
        }

        commitPref();
    }

    /**
     * Builds each managed dialog from the current state. Android caches a dialog after its first
     * build, so callers that need fresh contents call removeDialog before showDialog; the
     * single-task delete confirmation is shown without removal, but its handler reads
     * selectedTaskForMod at click time and so still acts on the current task. Unknown ids return
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SORTBY:
            // A new option view is inflated on every build, and the OK handler reads this instance
            // through sortByOptionsView.
            LayoutInflater dialogFactory = LayoutInflater.from(this);
            sortByOptionsView = dialogFactory.inflate(R.layout.sortbydialog, null);
            setSortbyOptionPref();
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.sort)
                    .setTitle(R.string.sortbyoptions)
                    .setView(sortByOptionsView)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Maps the checked radio button to the sort code and gives the sort
                            // button a matching icon; with no match sortBy keeps its previous
                            // value.
                            RadioGroup sortByGroup = (RadioGroup) sortByOptionsView.findViewById(R.id.sortbygroup);
                            if (sortByGroup.getCheckedRadioButtonId() == R.id.bycategory) {
                                sortBy = TaskMasterDbAdapter.SORT_BY_CAT;
                                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.sort), null, getResources().getDrawable(R.drawable.tag_green), null);
                            } else if (sortByGroup.getCheckedRadioButtonId() == R.id.byduedate) {
                                sortBy = TaskMasterDbAdapter.SORT_BY_DUEDATE;
                                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.sort), null, getResources().getDrawable(R.drawable.calendar), null);
                            } else if (sortByGroup.getCheckedRadioButtonId() == R.id.bystatus) {
                                sortBy = TaskMasterDbAdapter.SORT_BY_STATUS;
                                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.sort), null, getResources().getDrawable(R.drawable.green_button),
                                        null);
                            } else if (sortByGroup.getCheckedRadioButtonId() == R.id.bypriority) {
                                sortBy = TaskMasterDbAdapter.SORT_BY_PRIORITY;
                                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                                        R.drawable.sort), null, getResources().getDrawable(R.drawable.highpriority),
                                        null);
                            }

                            // Anything other than the ascending button counts as descending (1).
                            RadioGroup sortOrderGroup = (RadioGroup) sortByOptionsView.findViewById(R.id.sortordergroup);
                            if (sortOrderGroup.getCheckedRadioButtonId() == R.id.sortasc) {
                                sortDir = TaskMasterDbAdapter.SORT_ASC;
                            } else {
                                sortDir = TaskMasterDbAdapter.SORT_DESC;
                            }

                            // Persists first, then re-queries with the new field values.
                            storeSortbyOptionPref(sortDir, sortBy);
                            refreshTaskListView();
                        }
                    }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked Cancel. Do nothing
                        }
                    }).create();
            break;
        // Entries come from TaskMasterUtil.getContactPhones for the task's action value and other
        // data; an empty array still gives a dialog, titled with the no-contact text, with no
        // items.
        case TASK_MOD_CALL_ACTION_DIALOG:

            final String[] tasksModCallPhones = TaskMasterUtil.getContactPhones(this, selectedTaskForMod.getActionVal(),
                    selectedTaskForMod.getOtherData());
            dialog = new AlertDialog.Builder(this)
                    .setTitle(
                            (tasksModCallPhones.length != 0) ? getString(R.string.call_sms_action_select_phonenumber)
                                    : getString(R.string.no_contact_found))
                    .setIcon(
                            (tasksModCallPhones.length != 0) ? R.drawable.sym_action_call : R.drawable.asterisk_yellow)
                    .setItems(tasksModCallPhones, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dials the text after the first colon of the tapped entry; with no
                            // colon indexOf gives -1, and +1 makes it 0, so the whole entry is
                            // used. ACTION_DIAL opens the dialer with the number filled in and
                            // does not place the call.
                            Intent dialIntent = new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:"
                                            + tasksModCallPhones[which].substring(tasksModCallPhones[which]
                                                    .indexOf(":") + 1)));
                            startActivityForResult(dialIntent, 0);
                        }
                    }).create();
            break;
        case TASK_MOD_EMAIL_ACTION_DIALOG:
            final String[] tasksModEmails = TaskMasterUtil.getContactEmails(this, selectedTaskForMod.getActionVal(),
                    selectedTaskForMod.getOtherData());
            // Holds the checked addresses in tap order; unchecking removes the first equal entry.
            final ArrayList<String> selectedEmailIds = new ArrayList<String>();
            dialog = new AlertDialog.Builder(this)
                    .setTitle(tasksModEmails.length != 0 ? getString(R.string.select_email_ids)
                            : getString(R.string.no_contact_found))
                    .setIcon(tasksModEmails.length != 0 ? R.drawable.launcher_email : R.drawable.asterisk_yellow)
                    .setMultiChoiceItems(tasksModEmails, null, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int selectedItem, boolean isChecked) {
                            if (isChecked) {
                                selectedEmailIds.add(tasksModEmails[selectedItem]);
                            } else {
                                selectedEmailIds.remove(tasksModEmails[selectedItem]);
                            }
                        }
                    }).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Tries ACTION_SEND first, with the chosen addresses as
                                // EXTRA_EMAIL and empty subject and body; if no activity can
                                // handle it, the catch block falls back to a mailto URI.
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent
                                        .putExtra(android.content.Intent.EXTRA_EMAIL, selectedEmailIds
                                                .toArray(new String[selectedEmailIds.size()]));
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                startActivityForResult(emailIntent, 0);
                            } catch (ActivityNotFoundException e) {
                                Log.d("", "Email ActivityNotFoundException");
                                // ArrayList.toString gives the form [x, y]; dropping the first and
                                // last characters leaves x, y as the mailto recipient list. With
                                // nothing checked it is [], which leaves an empty recipient.
                                String emailIdsStr = selectedEmailIds.toString();
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"
                                                + emailIdsStr.substring(1, emailIdsStr.length() - 1)));
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                startActivityForResult(emailIntent, 0);
                            }

                        }
                    }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked Cancel. Do nothing
                        }
                    }).create();
            break;
        case TASK_MOD_VISITADDRESS_ACTION_DIALOG:

            // Entries come from TaskMasterUtil.getContactAddresses for the task's action value and
            // other data; an empty result gives the no-contact title and no items.
            final String[] tasksModAddresses = TaskMasterUtil.getContactAddresses(this, selectedTaskForMod.getActionVal(),
                    selectedTaskForMod.getOtherData());
            dialog = new AlertDialog.Builder(this)
                    .setTitle(tasksModAddresses.length != 0 ? getString(R.string.visitaction_select_address)
                            : getString(R.string.no_contact_found))
                    .setIcon(tasksModAddresses.length != 0 ? R.drawable.launcher_maps : R.drawable.asterisk_yellow)
                    .setItems(tasksModAddresses, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // If the address is from a contact and the API level is 5 or above,
                            // pass in the contact data ID
                            Intent mapIntent;
                            // Only a task whose other data equals the marker compared here uses
                            // the tapped entry or the contact row; every other task searches for
                            // its own action value, whichever entry was tapped.
                            if (selectedTaskForMod.getOtherData() != null
                                    && selectedTaskForMod.getOtherData().equals("<C0N>")) {
                                // Build.VERSION.SDK holds the API level as a string; below 5 a geo
                                // query for the tapped address is used, from 5 on the contact's
                                // data row at the tapped position is opened by the ID that
                                // TaskMasterUtil2 returns.
                                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
                                    mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
                                            + tasksModAddresses[which]));
                                } else { // For API 5 and above, view content://com.android.contacts/data/ID
                                    mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/"
                                            + TaskMasterUtil2.getContactAddressID(TaskList.this,
                                                    selectedTaskForMod.getActionVal(), which)));
                                }
                            } else {
                                mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
                                        + selectedTaskForMod.getActionVal()));
                            }

                            startActivityForResult(mapIntent, 0);
                        }
                    }).create();
            break;
        case TASK_MOD_BROWSE_ACTION_DIALOG:
            // The dialog always has exactly one item: the stored URL, or a placeholder label when
            // none is stored.
            String webURL;
            if (selectedTaskForMod.getActionVal() != null) {
                webURL = selectedTaskForMod.getActionVal();
            } else {
                webURL = "[URL is blank]. Launch Browser";
            }
            final String[] tasksModBrowse = { webURL };

            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.selectwebsiteurl))
                    .setIcon(R.drawable.launcher_browser)
                    .setItems(tasksModBrowse, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String url = selectedTaskForMod.getActionVal();
                            if (url == null || url.length() <= 0) {
                                url = "http://www.google.com";
                            } else if (!(url.indexOf("http://") > -1) && !(url.indexOf("https://") > -1)) {
                                url = "http://" + selectedTaskForMod.getActionVal();
                            }
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivityForResult(browseIntent, 0);
                        }
                    }).create();
            break;
        case TASK_MOD_SMS_ACTION_DIALOG:

            // Same phone lookup as the call dialog, shown with the SMS icon.
            final String[] tasksModSMSPhones = TaskMasterUtil.getContactPhones(this, selectedTaskForMod.getActionVal(),
                    selectedTaskForMod.getOtherData());
            dialog = new AlertDialog.Builder(this)
                    .setTitle(
                            tasksModSMSPhones.length != 0 ? getString(R.string.call_sms_action_select_phonenumber)
                                    : getString(R.string.no_contact_found))
                    .setIcon(tasksModSMSPhones.length != 0 ? R.drawable.comments : R.drawable.asterisk_yellow)
                    .setItems(tasksModSMSPhones, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Extract only the phone number. Also replace the "-" char in
                            // the string.
                            String phoneNum;
                            // Drops the text up to the first colon, then removes hyphens; e.g.
                            // Cell:12-34 has its colon at 4, so 12-34 is kept, giving 1234.
                            phoneNum = tasksModSMSPhones[which].substring(
                                    tasksModSMSPhones[which].indexOf(":") + 1).replace("-", "");
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
                            startActivityForResult(smsIntent, 0);
                        }
                    }).create();
            break;
        // Confirmation for deleting the selected task; its Yes handler reads selectedTaskForMod
        // when clicked.
        case DIALOG_DELETE_TASK_YES_NO_MESSAGE:
            dialog = new AlertDialog.Builder(TaskList.this)
                    .setIcon(R.drawable.asterisk_yellow)
                    .setTitle(R.string.alert_dialog_task_delete_title_msg)
                    .setMessage(R.string.alert_dialog_task_delete_confirm_msg)
                    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Toast.makeText(mContext, getString(R.string.taskdeleted), Toast.LENGTH_LONG).show();
                            // The alarm is cancelled before the row is deleted, while
                            // selectedTaskForMod still carries the id and name that cancelAlarm
                            // needs; the list and the widget are refreshed afterwards.
                            cancelAlarm();
                            mDbHelper.deleteTaskOrNote(selectedTaskForMod.getId());
                            refreshTaskListView();
                            TaskMasterUtil.setWidgetUpdateService(TaskList.this);
                        }

                    }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            /* User clicked Cancel. Do nothing */
                        }
                    }).create();
            break;

        // Confirmation for deleting every checked row in the secondary list.
        case DIALOG_DELETE_TASKS_YES_NO_MESSAGE:
            dialog = new AlertDialog.Builder(TaskList.this)
                    .setIcon(R.drawable.asterisk_yellow)
                    .setTitle(R.string.alert_dialog_tasks_delete_title_msg)
                    .setMessage(R.string.alert_dialog_tasks_delete_confirm_msg)
                    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Toast.makeText(mContext, getString(R.string.tasksdeleted), Toast.LENGTH_LONG).show();
                            // getSelectedTasks gives the checked ids comma-joined, or an empty
                            // string when none are checked; the list shown is then reloaded, with
                            // anything other than the completed view reloading the overdue list.
                            mDbHelper.deleteTasks(customAdapter.getSelectedTasks());
                            if (currentView == SHOW_ONLY_COMPLETED) {
                                customAdapter.initData(SHOW_ONLY_COMPLETED);
                            } else {
                                customAdapter.initData(SHOW_ONLY_OVERDUE);
                            }
                            customAdapter.notifyDataSetChanged();
                            updateViewHeader();
                            TaskMasterUtil.setWidgetUpdateService(TaskList.this);
                        }

                    }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            /* User clicked Cancel. Do nothing */
                        }
                    }).create();
            break;
        // Lists the actions from getTaskModActions and dispatches by comparing the tapped label
        // with the same string resources, so the labels in both places must match exactly.
        case TASK_MOD:
            final String[] tasksModActions = getTaskModActions();

            dialog = new AlertDialog.Builder(this).setTitle(selectedTaskForMod.getName())
                    .setIcon(TaskMasterUtil.getTaskIcon(mContext, selectedTaskForMod.getAction()))
                    .setItems(tasksModActions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Handle click from the task actions list
                            if (tasksModActions[which].equals(getString(R.string.callaction))) {
                                try {
                                    removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
                                } catch (Exception e) {
                                    Log.d("", e.getMessage());
                                }
                                showDialog(TASK_MOD_CALL_ACTION_DIALOG);
                            } else if (tasksModActions[which].equals(getString(R.string.emailaction))) {
                                try {
                                    removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                                } catch (Exception e) {
                                    Log.d("", e.getMessage());
                                }
                                showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                            } else if (tasksModActions[which].equals(getString(R.string.visitaction))) {
                                try {
                                    removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                                } catch (Exception e) {
                                    Log.d("", e.getMessage());
                                }
                                showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                            } else if (tasksModActions[which].equals(getString(R.string.browseaction))) {
                                try {
                                    removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
                                } catch (Exception e) {
                                    Log.d("", e.getMessage());
                                }
                                showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
                            } else if (tasksModActions[which].equals(getString(R.string.smsaction))) {
                                try {
                                    removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
                                } catch (Exception e) {
                                    Log.d("", e.getMessage());
                                }
                                showDialog(TASK_MOD_SMS_ACTION_DIALOG);
                            } else if (getString(R.string.listaction).equals(tasksModActions[which])) {
                                Intent checkListIntent = new Intent(TaskList.this, CheckList.class);
                                checkListIntent.putExtra("_id", selectedTaskForMod.getId());
                                checkListIntent.putExtra("otherdata", selectedTaskForMod.getOtherData());
                                checkListIntent.putExtra("name", selectedTaskForMod.getName());
                                startActivityForResult(checkListIntent, EDIT_CHECKLIST_REQUEST);
                            } else if (tasksModActions[which].equals(getString(R.string.deletetask))) {
                                // Show the delete confirmation dialog
                                showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
                            } else if (tasksModActions[which].equals(getString(R.string.showedittask))) {
                                Intent editTaskIntent = new Intent(TaskList.this, ViewTask.class);
                                editTaskIntent.putExtra("_id", selectedTaskForMod.getId());
                                startActivityForResult(editTaskIntent, 0);
                            } else if (tasksModActions[which].equals(getString(R.string.markcompletetask))) {

                                // Here the completion runs on the UI thread, unlike the popup path
                                // in setTaskActionItems, which runs it on a background thread.
                                Toast.makeText(mContext, getString(R.string.taskmarkcomplete), Toast.LENGTH_LONG)
                                        .show();
                                mDbHelper.markTaskComplete(selectedTaskForMod.getId(),
                                        getString(R.string.statuscompleted));
                                cancelAlarm();
                                refreshTaskListView();
                                TaskMasterUtil.setWidgetUpdateService(TaskList.this);
                                // Now check if the task is repeatable. If yes, then create another
                                // reminder
                                if (TaskMasterUtil.isTaskRepeatable(selectedTaskForMod.getRepeat(), TaskList.this)) {
                                    // Runs last because it overwrites the due date, checklist and
                                    // status of selectedTaskForMod in memory.
                                    createRepeatTask();
                                }
                            }
                        }
                    }).create();
            break;
        // Indeterminate, cancelable progress dialog built when this id is shown.
        case TASK_MOD_PROGRESS_DIALOG:
            Dialog dialogProgress = new ProgressDialog(this);
            ((ProgressDialog) dialogProgress).setMessage("Deleting Task: Please wait...");
            ((ProgressDialog) dialogProgress).setIndeterminate(true);
            ((ProgressDialog) dialogProgress).setCancelable(true);
            dialog = dialogProgress;
            break;
        // Inflates a new filter view on each build and preloads it from preferences; the OK
        // handler turns the widgets into field values and re-queries.
        case DIALOG_FILTER:
            LayoutInflater filterFactory = LayoutInflater.from(this);
            filterOptionsView = filterFactory.inflate(R.layout.filterdialog, null);
            setFocusFilterPreferences();
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.filter_32)
                    .setTitle(R.string.focusfilter)
                    .setView(filterOptionsView)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            RadioGroup filterGroup = (RadioGroup) filterOptionsView
                                    .findViewById(R.id.duedatefiltergroup);
                            // Radio button to due-date code; with no match the previous
                            // filterGroupSelected is kept.
                            if (filterGroup.getCheckedRadioButtonId() == R.id.optionall) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_SHOWALL;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optiontoday) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_TODAY;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optiontodaytomorrow) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_TODAYTOMORROW;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optionnext3days) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_NEXT3DAYS;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optionnextmonth) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_NEXTMONTH;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optionnextweek) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_NEXTWEEK;
                            } else if (filterGroup.getCheckedRadioButtonId() == R.id.optionnextyear) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_NEXTYEAR;
                            }

                            CheckBox showOverdueCheckbox = (CheckBox) filterOptionsView
                                    .findViewById(R.id.optionshowoverdue);
                            if (showOverdueCheckbox.isChecked()) {
                                showOverdue = true;
                            } else {
                                showOverdue = false;
                            }

                            CheckBox showCompletedCheckbox = (CheckBox) filterOptionsView
                                    .findViewById(R.id.optionshowcompleted);
                            if (showCompletedCheckbox.isChecked()) {
                                showCompleted = true;
                            } else {
                                showCompleted = false;
                            }

                            // Saved before the -1 override below, so the stored preference keeps
                            // the chosen range even while the filter is off, and reopening the
                            // dialog shows it.
                            storeFocusFilterPreferences(filterGroupSelected);

                            CheckBox turnOffFilter = (CheckBox) filterOptionsView.findViewById(R.id.turnofffilter);
                            // With the filter off the query gets -1 as the due-date code and
                            // every priority, as initDataOnStartup gives it; showOverdue and
                            // showCompleted were still taken from their boxes above.
                            if (turnOffFilter.isChecked()) {
                                filterGroupSelected = TaskMasterDbAdapter.FILTER_NONE;
                                showLowPri = showMedPri = showHighPri = true;
                            }
                            refreshTaskListView();
                        }
                    }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked Cancel. Do nothing
                        }
                    }).create();
            break;
        // Custom calendar dialog for rescheduling the checked overdue tasks.
        case DATE_PICKER_DIALOG:
            CalendarGridDialog customDatePicker = new CalendarGridDialog(this, false);
            customDatePicker.setTitle("Select Reschedule Date");
            // Acts on dismissal rather than on a button: a non-null selected date reschedules all
            // checked tasks to that day, reloads the overdue list and header; a dismissal without
            // a date changes nothing.
            customDatePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    CalendarGridDialog picker = (CalendarGridDialog) dialog;

                    Calendar selectedDate = picker.getSelectedDate();
                    if (selectedDate != null) {

                        // Calendar.MONTH is zero-based, and that raw value is what rescheduleTasks
                        // receives.
                        int year = selectedDate.get(Calendar.YEAR);
                        int month = selectedDate.get(Calendar.MONTH);
                        int day = selectedDate.get(Calendar.DAY_OF_MONTH);

                        mDbHelper.rescheduleTasks(customAdapter.getSelectedTasks(), year, month, day);
                        Toast.makeText(mContext, getString(R.string.tasks_reschedules_msg), Toast.LENGTH_LONG).show();
                        customAdapter.initData(SHOW_ONLY_OVERDUE); // Only tasks for DB viewtype=2 have
                        // rescheduling option.
                        customAdapter.notifyDataSetChanged();
                        updateViewHeader();
                        TaskMasterUtil.setWidgetUpdateService(TaskList.this);
                        if (rescheduleDatePickerDialog != null) {
                            rescheduleDatePickerDialog.dismiss();
                            rescheduleDatePickerDialog = null;
                        }
                    }
                }
            });
            dialog = customDatePicker;
            break;
        default:
            break;
        }

        return dialog;
    }

    /**
     * Turns the selected task into its next occurrence and inserts it as a new row: due date from
     * getRepeatTaskDueDate, status not-started and, for checklist tasks, every [1] mark set to
     * [0]. An alarm is scheduled for the new row's id unless the alarm value is the no-reminder
     * text.
     */
    private void createRepeatTask() {

        Calendar repeatTaskDue = TaskMasterUtil.getRepeatTaskDueDate(selectedTaskForMod, this);

        selectedTaskForMod.setDueDate(repeatTaskDue);
        // If there are checklist items, then uncheck them.
        if (selectedTaskForMod.getAction().equals(getString(R.string.listaction))) {
            // Replaces every occurrence, so other data such as a[1]b[1] becomes a[0]b[0].
            String checkList = selectedTaskForMod.getOtherData().replace("[1]", "[0]");
            selectedTaskForMod.setOtherData(checkList);
        }
        selectedTaskForMod.setStatus(getString(R.string.statusnotstarted));
        long newTaskId = mDbHelper.createTaskOrNote(selectedTaskForMod);
        // The alarm time is the new due date in epoch milliseconds, the same instant the row was
        // given.
        if (!selectedTaskForMod.getAlarm().equals(getString(R.string.noreminder))) {
            TaskMasterUtil.setAlarmService(this, newTaskId, repeatTaskDue.getTimeInMillis(),
                    selectedTaskForMod.getName(), selectedTaskForMod.getAlarm());
        }

    }

    /**
     * Rebuilds a broadcast PendingIntent to AlarmIntentReceiver with request code 0 and a per-task
     * data URI, and cancels any alarm registered with a matching one.
     */
    private void cancelAlarm() {
        // ///// Cancel any alarms set for this reminder, if it has any. ///////
        Intent alarmIntent = new Intent(this, AlarmIntentReceiver.class);
        alarmIntent.putExtra("_id", selectedTaskForMod.getId());
        alarmIntent.putExtra("name", selectedTaskForMod.getName());
        // In order to make each alarm unique as datas are NOT compared by putExtra
        alarmIntent.setData(Uri.parse("taskId://" + selectedTaskForMod.getId()));

        // PendingIntent matching compares action, data, type, class and categories but not extras,
        // so the taskId data URI is what separates one task's alarm from another's.
        PendingIntent alarmSender = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmSender);
    }

    /**
     * Order: the task's own action (left out when it is the none action), view/edit, delete, and
     * mark-complete only for tasks not yet completed; e.g. an in-progress email task gives four
     * entries.
     */
    private String[] getTaskModActions() {
        ArrayList<String> taskActions = new ArrayList<String>();
        if (!selectedTaskForMod.getAction().equals(getString(R.string.noneaction))) {
            taskActions.add(selectedTaskForMod.getAction());
        }
        taskActions.add(getString(R.string.showedittask));
        taskActions.add(getString(R.string.deletetask));
        if (!selectedTaskForMod.getStatus().equals(getString(R.string.statuscompleted))) {
            taskActions.add(getString(R.string.markcompletetask));
        }
        return taskActions.toArray(new String[taskActions.size()]);
    }

    /**
     * Any RESULT_OK from a screen started here, including the checklist, rebuilds the grouped
     * list; other results leave it as is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            refreshTaskListView();
        }

    }

    /**
     * Clears and re-queries the grouped data with the current sort and filter fields, then expands
     * and scrolls to the group that held the last tapped task.
     */
    private void refreshTaskListView() {
        if (adapter != null) {
            adapter.clearData();
            adapter.initData();
            adapter.notifyDataSetChanged();
        }

        // The group is found again by its label; if it no longer exists, for example because its
        // last task was deleted, indexOf returns -1 and nothing is expanded.
        int selectGroupNum = adapter.getGroupPosition(selectedGroup);
        if (selectGroupNum != -1) {
            view.expandGroup(selectGroupNum);
            view.setSelectedGroup(selectGroupNum);
        }
    }

    /**
     * Fills taskPopup for the tapped task. A task with a single action, neither none nor contact,
     * gets one item that opens its dialog or the checklist screen; a contact task gets call, email,
     * SMS and visit items; every task then gets edit and delete, and unfinished tasks get
     * mark-complete. It must run after setSelectedTask because the dialogs read
     * selectedTaskForMod.
     */
    private void setTaskActionItems(final TaskNoteEntity entity) {

        ArrayList<String> taskActions = new ArrayList<String>();
        if (!entity.getAction().equals(getString(R.string.noneaction))
                && !entity.getAction().equals(getString(R.string.contact_action))) {
            taskActions.add(entity.getAction());
            ActionItem taskAction = new ActionItem();
            taskAction.setTitle(TaskMasterUtil.getTaskActionText(mContext, entity.getAction()));
            taskAction.setIcon(getResources().getDrawable(TaskMasterUtil.getTaskIcon(mContext, entity.getAction())));
            taskAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Compares the action string against each action resource in turn; a dialog is
                    // removed before being shown so it is rebuilt for the current task.
                    if (getString(R.string.callaction).equals(entity.getAction())) {
                        try {
                            removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
                        } catch (Exception e) {
                            Log.d("", e.getMessage());
                        }
                        showDialog(TASK_MOD_CALL_ACTION_DIALOG);
                    } else if (getString(R.string.emailaction).equals(entity.getAction())) {
                        try {
                            removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                        } catch (Exception e) {
                            Log.d("", e.getMessage());
                        }
                        showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                    } else if (getString(R.string.visitaction).equals(entity.getAction())) {
                        try {
                            removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                        } catch (Exception e) {
                            Log.d("", e.getMessage());
                        }
                        showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                    } else if (getString(R.string.browseaction).equals(entity.getAction())) {
                        try {
                            removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
                        } catch (Exception e) {
                            Log.d("", e.getMessage());
                        }
                        showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
                    } else if (getString(R.string.smsaction).equals(entity.getAction())) {
                        try {
                            removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
                        } catch (Exception e) {
                            Log.d("", e.getMessage());
                        }
                        showDialog(TASK_MOD_SMS_ACTION_DIALOG);
                    } else if (getString(R.string.listaction).equals(entity.getAction())) {
                        // Passes the task's id, other data and name to the checklist screen; the
                        // request code makes a RESULT_OK return refresh the list.
                        Intent checkListIntent = new Intent(TaskList.this, CheckList.class);
                        checkListIntent.putExtra("_id", entity.getId());
                        checkListIntent.putExtra("otherdata", entity.getOtherData());
                        checkListIntent.putExtra("name", entity.getName());
                        startActivityForResult(checkListIntent, EDIT_CHECKLIST_REQUEST);
                    }
                    // Runs after every branch, including an action string that matches none of
                    // them.
                    taskPopup.dismiss();
                }
            });
            taskPopup.addActionItem(taskAction);
        } else if (entity.getAction().equals(getString(R.string.contact_action))) {
            ActionItem callAction = new ActionItem();
            callAction.setTitle(getString(R.string.call));
            callAction.setIcon(getResources().getDrawable(R.drawable.sym_action_call_24));
            callAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                    showDialog(TASK_MOD_CALL_ACTION_DIALOG);
                    taskPopup.dismiss();
                }
            });

            ActionItem emailAction = new ActionItem();
            emailAction.setTitle(getString(R.string.emailcontact));
            emailAction.setIcon(getResources().getDrawable(R.drawable.launcher_email));
            emailAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                    showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
                    taskPopup.dismiss();
                }
            });

            ActionItem smsAction = new ActionItem();
            smsAction.setTitle(getString(R.string.sendsms));
            smsAction.setIcon(getResources().getDrawable(R.drawable.comments_25));
            smsAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                    showDialog(TASK_MOD_SMS_ACTION_DIALOG);
                    taskPopup.dismiss();
                }
            });

            ActionItem visitAction = new ActionItem();
            visitAction.setTitle(getString(R.string.visitlocation));
            visitAction.setIcon(getResources().getDrawable(R.drawable.launcher_maps));
            visitAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                    showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
                    taskPopup.dismiss();
                }
            });
            taskPopup.addActionItem(callAction);
            taskPopup.addActionItem(emailAction);
            taskPopup.addActionItem(smsAction);
            taskPopup.addActionItem(visitAction);
        }

        ActionItem editTask = new ActionItem();
        editTask.setTitle(getString(R.string.viewedit));
        editTask.setIcon(getResources().getDrawable(R.drawable.edit_25));
        editTask.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                taskPopup.dismiss();
                // Uses selectedTaskForMod, which at this point is the same object as entity.
                Intent editTaskIntent = new Intent(TaskList.this, ViewTask.class);
                editTaskIntent.putExtra("_id", selectedTaskForMod.getId());
                startActivityForResult(editTaskIntent, 0);
            }
        });
        taskPopup.addActionItem(editTask);
        ActionItem deleteTask = new ActionItem();
        deleteTask.setTitle(getString(R.string.delete));
        deleteTask.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
        deleteTask.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                taskPopup.dismiss();
                // Not removed first; the confirmation's handler reads selectedTaskForMod at click
                // time.
                showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
            }
        });
        taskPopup.addActionItem(deleteTask);
        if (!entity.getStatus().equals(getString(R.string.statuscompleted))) {
            ActionItem completedTask = new ActionItem();
            completedTask.setTitle(getString(R.string.markcomplete));
            completedTask.setIcon(getResources().getDrawable(R.drawable.completed_tick));
            completedTask.setOnClickListener(new OnClickListener() {

                // Shows a progress dialog, runs the database work on a background thread, and
                // reports back through a Handler whose handleMessage dismisses the dialog, shows
                // the toast and refreshes the list.
                public void onClick(View v) {
                    taskPopup.dismiss();
                    final ProgressDialog myProgressDialog = ProgressDialog.show(TaskList.this, "Please wait...",
                            "Updating data...", true);
                    // Created here on the UI thread, so handleMessage also runs on the UI thread,
                    // where touching the list views is allowed.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            myProgressDialog.dismiss();
                            Toast.makeText(mContext, getString(R.string.taskmarkcomplete), Toast.LENGTH_LONG).show();
                            refreshTaskListView();
                        }
                    };

                    Thread doDBUpdate = new Thread() {
                        @Override
                        public void run() {
                            mDbHelper.markTaskComplete(selectedTaskForMod.getId(), getString(R.string.statuscompleted));
                            TaskMasterUtil.setWidgetUpdateService(TaskList.this);
                            // Now check if the task is repeatable. If yes, then create another
                            // reminder
                            if (TaskMasterUtil.isTaskRepeatable(selectedTaskForMod.getRepeat(), TaskList.this)) {
                                createRepeatTask();
                            }
                            // The UI update is queued before cancelAlarm, which then runs on the
                            // background thread.
                            handler.sendEmptyMessage(0);
                            cancelAlarm();
                        }
                    };
                    doDBUpdate.start();
                }
            });
            taskPopup.addActionItem(completedTask);
        }
    }

    /**
     * Records the task and its group first, since setTaskActionItems and every dialog read
     * selectedTaskForMod; the popup is anchored to the row's icon. Returning false leaves the
     * click to the list's default handling.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        setSelectedTask(groupPosition, childPosition);
        taskPopup = new QuickAction2(v.findViewById(R.id.icon));
        setTaskActionItems(selectedTaskForMod);
        taskPopup.show();
        return false;
    }

    /**
     * Both lookups go through the adapter's current data, so positions must come from the list as
     * it is now.
     */
    private void setSelectedTask(int groupPosition, int childPosition) {
        selectedTaskForMod = adapter.getTask(groupPosition, childPosition);
        selectedGroup = adapter.getGroupName(groupPosition);
    }

    /**
     * Finds the header, the TextView getGroupView returns, by the id it gave it, equal to the group
     * position, and swaps in the expand icon only when the header is on screen.
     */
    public void onGroupCollapse(int groupPosition) {
        View groupView = view.findViewById(groupPosition);
        TextView groupHeader = (TextView) groupView;
        if (groupHeader != null) {
            groupHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.expand_24),
                    null, null, null);

        }
    }

    /**
     * Mirror of onGroupCollapse that sets the collapse icon.
     */
    public void onGroupExpand(int groupPosition) {
        View groupView = view.findViewById(groupPosition);
        TextView groupHeader = (TextView) groupView;
        if (groupHeader != null) {
            groupHeader.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.collapse_24),
                    null, null, null);

        }
    }

    /**
     * Keeps groups as an ordered list of labels plus a map from each label to its tasks. Groups
     * appear in the order their labels first occur in the query result, so the database sort
     * decides group order, and tasks keep query order inside a group. initData appends, so callers
     * clear first.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Keyed by group label; every label in groups has an entry here, since both are filled
         * together in initData.
         */
        private HashMap<String, ArrayList<TaskNoteEntity>> groupChildrenMap = new HashMap<String, ArrayList<TaskNoteEntity>>();
        /**
         * Position in this list is the group position the list view uses.
         */
        private ArrayList<String> groups = new ArrayList<String>();

        /**
         * Copies stored filter and sort settings into the activity fields before the first query.
         * With the filter off, only filterGroupSelected changes (to -1) and the show flags keep
         * their permissive defaults. Sort settings are always applied and the sort button's icon
         * is set.
         */
        public void initDataOnStartup() {
            if (filterPref == null) {
                filterPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            }
            boolean filterturnedOff = filterPref.getBoolean("filterTurnedOff", true);

            if (!filterturnedOff) {
                showLowPri = filterPref.getBoolean("lowPriorityOptionChecked", true);
                showHighPri = filterPref.getBoolean("highPriorityOptionChecked", true);
                showMedPri = filterPref.getBoolean("mediumPriorityOptionChecked", true);

                showCompleted = filterPref.getBoolean("showCompletedTasksOptionChecked", true);
                showOverdue = filterPref.getBoolean("showOverdueTasksOptionChecked", true);

                filterGroupSelected = filterPref.getInt("dueDateFilterOptionChecked", TaskMasterDbAdapter.FILTER_SHOWALL);
            } else { // Filter is turned off. Turn off all filters.
                filterGroupSelected = TaskMasterDbAdapter.FILTER_NONE;
            }

            int sortOrderCheckedId = filterPref.getInt("sortOrderChecked", TaskMasterDbAdapter.SORT_ASC);
            // Any nonzero stored value means descending.
            if (sortOrderCheckedId == TaskMasterDbAdapter.SORT_ASC) {
                sortDir = TaskMasterDbAdapter.SORT_ASC;
            } else {
                sortDir = TaskMasterDbAdapter.SORT_DESC;
            }

            // A stored value other than 1 to 4 leaves sortBy at its initial 2 and the button icon
            // unchanged.
            int sortByCheckedId = filterPref.getInt("sortByChecked", TaskMasterDbAdapter.SORT_BY_DUEDATE);
            if (sortByCheckedId == TaskMasterDbAdapter.SORT_BY_CAT) {
                sortBy = TaskMasterDbAdapter.SORT_BY_CAT;
                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sort), null,
                        getResources().getDrawable(R.drawable.tag_green), null);
            } else if (sortByCheckedId == TaskMasterDbAdapter.SORT_BY_DUEDATE) {
                sortBy = TaskMasterDbAdapter.SORT_BY_DUEDATE;
                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sort), null,
                        getResources().getDrawable(R.drawable.calendar), null);
            } else if (sortByCheckedId == TaskMasterDbAdapter.SORT_BY_STATUS) {
                sortBy = TaskMasterDbAdapter.SORT_BY_STATUS;
                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sort), null,
                        getResources().getDrawable(R.drawable.green_button), null);
            } else if (sortByCheckedId == TaskMasterDbAdapter.SORT_BY_PRIORITY) {
                sortBy = TaskMasterDbAdapter.SORT_BY_PRIORITY;
                sortByBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.sort), null,
                        getResources().getDrawable(R.drawable.highpriority), null);
            }
            initData();
        }

        /**
         * Queries with the current fields and buckets each task under a label derived from sortBy.
         */
        public void initData() {
            // The argument order is fixed by fetchAllTasks: sort key, direction, completed and
            // overdue flags, due-date code, then the low, medium and high priority flags.
            ArrayList<TaskNoteEntity> tasksList = mDbHelper.fetchAllTasks(sortBy, sortDir, showCompleted, showOverdue,
                    filterGroupSelected, showLowPri, showMedPri, showHighPri);
            // Day-level pattern, so tasks due on the same date share a label however their times
            // differ.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd");

            for (int i = 0; i < tasksList.size(); i++) {
                TaskNoteEntity entity = tasksList.get(i);
                ArrayList<TaskNoteEntity> childrenList;
                // For keys 1, 3 and 4 the task's category, priority or status string is itself the
                // label; an unknown sortBy adds nothing and leaves the list empty.
                switch (sortBy) {
                case TaskMasterDbAdapter.SORT_BY_CAT: // Category
                    if (!groups.contains(entity.getCategory())) {
                        groups.add(entity.getCategory());
                    }

                    if (groupChildrenMap.containsKey(entity.getCategory())) {
                        childrenList = groupChildrenMap.get(entity.getCategory());
                        childrenList.add(entity);
                    } else {
                        childrenList = new ArrayList<TaskNoteEntity>();
                        childrenList.add(entity);
                    }
                    // Needed for the new-list branch; for an existing key it stores the same list
                    // again.
                    groupChildrenMap.put(entity.getCategory(), childrenList);

                    break;
                case TaskMasterDbAdapter.SORT_BY_PRIORITY: // Priority
                    if (!groups.contains(entity.getPriority())) {
                        groups.add(entity.getPriority());
                    }

                    if (groupChildrenMap.containsKey(entity.getPriority())) {
                        childrenList = groupChildrenMap.get(entity.getPriority());
                        childrenList.add(entity);
                    } else {
                        childrenList = new ArrayList<TaskNoteEntity>();
                        childrenList.add(entity);
                    }
                    groupChildrenMap.put(entity.getPriority(), childrenList);
                    break;
                case TaskMasterDbAdapter.SORT_BY_STATUS: // Status
                    if (!groups.contains(entity.getStatus())) {
                        groups.add(entity.getStatus());
                    }

                    if (groupChildrenMap.containsKey(entity.getStatus())) {
                        childrenList = groupChildrenMap.get(entity.getStatus());
                        childrenList.add(entity);
                    } else {
                        childrenList = new ArrayList<TaskNoteEntity>();
                        childrenList.add(entity);
                    }
                    groupChildrenMap.put(entity.getStatus(), childrenList);
                    break;
                // Labels are tried in order: today plus the date, tomorrow plus the date, a single
                // overdue label for past unfinished tasks, otherwise the plain date. Today is
                // tested first, so a task due earlier today stays under today and the overdue
                // label only gathers tasks due before today's midnight; a completed past task gets
                // its plain date.
                case TaskMasterDbAdapter.SORT_BY_DUEDATE: // Due date
                    String dueDate;
                    // Each test gets a fresh Calendar because isToday and isTomorrow change the
                    // one passed in.
                    if (isToday(Calendar.getInstance(), entity.getDueDate())) {
                        dueDate = getString(R.string.today) + dateFormat.format(entity.getDueDate().getTime());
                    } else if (isTomorrow(Calendar.getInstance(), entity.getDueDate())) {
                        dueDate = getString(R.string.tomorrow) + dateFormat.format(entity.getDueDate().getTime());
                    } else if (isOverdue(Calendar.getInstance(), entity.getDueDate())
                            && !entity.getStatus().equals(getString(R.string.statuscompleted))) {
                        dueDate = getString(R.string.overdue);
                    } else {
                        dueDate = dateFormat.format(entity.getDueDate().getTime());
                    }

                    if (!groups.contains(dueDate)) {
                        groups.add(dueDate);
                    }

                    if (groupChildrenMap.containsKey(dueDate)) {
                        childrenList = groupChildrenMap.get(dueDate);
                        childrenList.add(entity);
                    } else {
                        childrenList = new ArrayList<TaskNoteEntity>();
                        childrenList.add(entity);
                    }
                    groupChildrenMap.put(dueDate, childrenList);

                    break;
                default:
                    break;
                }

            }
        }

        /**
         * Truncates now to today's midnight in place, then accepts due times from that instant up
         * to 24 hours later, both ends inclusive; the caller's Calendar is changed.
         */
        private boolean isToday(Calendar now, Calendar taskDueDate) {
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            return taskDueDate.getTimeInMillis() >= now.getTimeInMillis()
                    && taskDueDate.getTimeInMillis() <= now.getTimeInMillis() + millisInADay;
        }

        /**
         * Compares with the current instant, not with midnight.
         */
        private boolean isOverdue(Calendar now, Calendar taskDueDate) {
            return taskDueDate.getTimeInMillis() < now.getTimeInMillis();
        }

        /**
         * Moves now forward one day and truncates it to midnight; Calendar is lenient by default,
         * so day 31 plus 1 rolls into the next month. A due time exactly at that midnight already
         * matched isToday, which the caller tests first.
         */
        private boolean isTomorrow(Calendar now, Calendar taskDueDate) {
            now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            return taskDueDate.getTimeInMillis() >= now.getTimeInMillis()
                    && taskDueDate.getTimeInMillis() <= now.getTimeInMillis() + millisInADay;
        }

        // Groups
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Same lookup as getChild, typed for callers in the activity.
         */
        public TaskNoteEntity getTask(int groupPosition, int childPosition) {
            return groupChildrenMap.get(groups.get(groupPosition)).get(childPosition);
        }

        /**
         * -1 when no group has that label.
         */
        public int getGroupPosition(String groupName) {
            return groups.indexOf(groupName);
        }

        public String getGroupName(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Must precede initData, which only appends.
         */
        public void clearData() {
            groupChildrenMap.clear();
            groups.clear();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // Children
        public Object getChild(int groupPosition, int childPosition) {
            return groupChildrenMap.get(groups.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return groupChildrenMap.get(groups.get(groupPosition)).size();
        }

        // View stuff
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Inflates a new header on each call without reusing convertView; the icon reflects
            // whether the group is expanded.
            TextView textView = getGenericView();
            if (isExpanded) {
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.collapse_24), null, null, null);

            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.expand_24),
                        null, null, null);
            }
            // The id equals the group position so onGroupExpand, onGroupCollapse and getChildView
            // can find this header; the text is the label plus its child count, e.g. Work [3].
            textView.setId(groupPosition);

            String group = (getGroup(groupPosition)).toString();
            // Display total rows with the group
            textView.setText(group + " [" + groupChildrenMap.get(group).size() + "]");
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setHeight(groupHeaderHeightPx);
            return textView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates the group row layout and returns only its inner TextView, given full width and
         * a zero height in its layout params; getGroupView then sets the pixel height with
         * setHeight.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);

            LayoutInflater inflater = LayoutInflater.from(TaskList.this);
            View groupRow = inflater.inflate(R.layout.grouptextview, null);
            TextView textView = (TextView) groupRow.findViewById(R.id.groupview);
            textView.setLayoutParams(lp);
            return textView;
        }

        /**
         * Builds a new row on each call. Drawing a child means its group is open, so the header
         * found by the position id gets the collapse icon.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            View groupView = findViewById(groupPosition);
            if (groupView != null && groupView instanceof TextView) {
                TextView groupHeader = (TextView) groupView;
                if (groupHeader != null) {
                    groupHeader.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.collapse_24), null, null, null);
                }
            }

            LayoutInflater inflater = LayoutInflater.from(TaskList.this);
            View rowView = inflater.inflate(R.layout.tasklistitem, null);

            TextView taskNameView = (TextView) rowView.findViewById(R.id.taskname);
            TaskNoteEntity entity = (TaskNoteEntity) getChild(groupPosition, childPosition);
            taskNameView.setText(entity.getName());
            TextView taskAttrView = (TextView) rowView.findViewById(R.id.taskAttr1);
            // The attribute line varies with sortBy: due date when grouped by category, category
            // plus bracketed due date when grouped by due date, due date plus bracketed category
            // for priority and status.
            if (sortBy == TaskMasterDbAdapter.SORT_BY_CAT) {
                // Show Due date field
                String dueDate = dateFormatter.format(entity.getDueDate().getTime());
                taskAttrView.setText(dueDate);
            } else if (sortBy == TaskMasterDbAdapter.SORT_BY_DUEDATE) {
                // Show Category + due date field
                taskAttrView.setText(entity.getCategory() + " ["
                        + dateFormatter.format(entity.getDueDate().getTime()) + "]");
            } else if (sortBy == TaskMasterDbAdapter.SORT_BY_PRIORITY || sortBy == TaskMasterDbAdapter.SORT_BY_STATUS) {
                // Show Due date + category field
                String dueDate = dateFormatter.format(entity.getDueDate().getTime());
                taskAttrView.setText(dueDate + " [" + entity.getCategory() + "]");
            }
            // Past-due text turns red; the completed branch below sets grey afterwards, so a
            // completed past task shows grey.
            if (Calendar.getInstance().getTimeInMillis() > entity.getDueDate().getTimeInMillis()) {
                taskAttrView.setTextColor(getResources().getColor(R.color.purered));
            }

            if (entity.getStatus() != null && entity.getStatus().equals(getString(R.string.statuscompleted))) {
                taskNameView.setPaintFlags(taskNameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameView.setTextColor(Color.LTGRAY);
                taskAttrView.setPaintFlags(taskAttrView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskAttrView.setTextColor(Color.LTGRAY);
            }

            ImageView imgView = (ImageView) rowView.findViewById(R.id.priorityicon);

            // Only medium and high get an icon; low keeps whatever the layout shows.
            if (entity.getPriority().equals(getString(R.string.prioritymedium))) {
                imgView.setImageResource(R.drawable.mediumpriority);
            } else if (entity.getPriority().equals(getString(R.string.priorityhigh))) {
                imgView.setImageResource(R.drawable.highpriority);
            }

            // The clock appears for any alarm value other than the no-reminder text.
            if (!entity.getAlarm().equals(getString(R.string.noreminder))) {
                imgView = (ImageView) rowView.findViewById(R.id.alarmicon);
                imgView.setImageResource(R.drawable.clock);
            }

            imgView = (ImageView) rowView.findViewById(R.id.taskactionicon);
            // An isNote value containing NT@ gets the note icon.
            if (entity.getIsNote().contains("NT@")) {
                imgView.setImageResource(R.drawable.note_task_24);
            }

            imgView = (ImageView) rowView.findViewById(R.id.icon);
            if (entity.getAction().equals(getString(R.string.callaction))) {
                imgView.setImageResource(R.drawable.sym_action_call_24);
            } else if (entity.getAction().equals(getString(R.string.contact_action))) {
                imgView.setImageResource(R.drawable.contact_24);
            } else if (entity.getAction().equals(getString(R.string.emailaction))) {
                imgView.setImageResource(R.drawable.launcher_email);
            } else if (entity.getAction().equals(getString(R.string.visitaction))) {
                imgView.setImageResource(R.drawable.launcher_maps);
            } else if (entity.getAction().equals(getString(R.string.browseaction))) {
                imgView.setImageResource(R.drawable.launcher_browser);
            } else if (entity.getAction().equals(getString(R.string.smsaction))) {
                imgView.setImageResource(R.drawable.comments);
            } else if (entity.getAction().equals(getString(R.string.listaction))) {
                imgView.setImageResource(R.drawable.list);
            } else {
                imgView.setImageResource(R.drawable.task);
            }

            imgView = (ImageView) rowView.findViewById(R.id.statusicon);
            // A status matching none of the five strings keeps the layout's default icon.
            if (entity.getStatus().equals(getString(R.string.statusnotstarted))) {
                imgView.setImageResource(R.drawable.red_button);
            } else if (entity.getStatus().equals(getString(R.string.statusinprogress))) {
                imgView.setImageResource(R.drawable.turquoise_button);
            } else if (entity.getStatus().equals(getString(R.string.statuscompleted))) {
                imgView.setImageResource(R.drawable.green_button);
            } else if (entity.getStatus().equals(getString(R.string.statusdeferred))) {
                imgView.setImageResource(R.drawable.orange_button);
            } else if (entity.getStatus().equals(getString(R.string.statuswaiting))) {
                imgView.setImageResource(R.drawable.violet_button);
            }

            return rowView;
        }

    }

    /**
     * In a secondary list, the first Back press (repeat count 0) flips back to the inbox and is
     * consumed; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyConsumedFlag = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            switch (currentView) {
            case SHOW_ONLY_COMPLETED:
            case SHOW_ONLY_OVERDUE:
                // Reset before the flip so later Back presses fall through.
                currentView = SHOW_INBOX;
                backToInboxView();
                keyConsumedFlag = true;
                break;
            }
        }
        if (!keyConsumedFlag) {
            keyConsumedFlag = super.onKeyDown(keyCode, event);
        }
        return keyConsumedFlag;
    }

    /**
     * Starts the platform search with SEARCH_TYPE set to 1 in the app data bundle, which travels
     * with the search intent; returning true marks the request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        appDataBundle.putInt("SEARCH_TYPE", TaskMasterUtil.SEARCH_TYPE_TASKS);
        startSearch(null, false, appDataBundle, false);
        return true;
    }

    private class CustomTaskListAdapter extends ArrayAdapter<TaskNoteEntity> implements OnClickListener,
            OnItemClickListener {

        private ArrayList<TaskNoteEntity> todoItems;
        /**
         * Task ids of checked rows; keyed by id rather than position so row recycling cannot shift
         * the selection.
         */
        private ArrayList<Long> selectedItems = new ArrayList<Long>();
        private Context context;

        public CustomTaskListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        /**
         * Clears the old list and the selection, then loads the completed (1) or overdue (2) tasks
         * from the database.
         */
        public void initData(int viewID) {
            if (this.todoItems != null) {
                this.todoItems.clear();
            }

            if (this.selectedItems != null) {
                this.selectedItems.clear();
            }

            if (viewID == SHOW_ONLY_COMPLETED) {
                todoItems = mDbHelper.fetchAllCompletedTasks();
            } else if (viewID == SHOW_ONLY_OVERDUE) {
                todoItems = mDbHelper.fetchAllOverdueTasks();
            }

        }

        @Override
        public TaskNoteEntity getItem(int position) {
            return todoItems.get(position);
        }

        @Override
        public int getCount() {
            return todoItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given one, so every bound field is set again from the task at
         * this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.taskitemwithcheckbox, null);
            }

            TaskNoteEntity entity = todoItems.get(position);
            CheckBox bCheck = (CheckBox) view.findViewById(R.id.bcheck);
            // The tag carries the task id as a Long for onClick.
            bCheck.setTag(Long.valueOf(entity.getId()));
            bCheck.setOnClickListener(this);
            // A recycled row still has the previous task's check state, so it is recomputed from
            // selectedItems on every bind.
            if (selectedItems.contains(entity.getId())) {
                bCheck.setChecked(true);
            } else {
                bCheck.setChecked(false);
            }

            TextView taskNameView = (TextView) view.findViewById(R.id.taskname);
            taskNameView.setText(entity.getName());

            TextView taskAttrView = (TextView) view.findViewById(R.id.taskAttr1);
            taskAttrView.setText(dateFormatter.format(entity.getDueDate().getTime()) + " ["
                    + entity.getCategory()  + "]");
            if (Calendar.getInstance().getTimeInMillis() > entity.getDueDate().getTimeInMillis()) {
                taskAttrView.setTextColor(getResources().getColor(R.color.purered));
            }

            if (entity.getStatus() != null && entity.getStatus().equals(getString(R.string.statuscompleted))) {
                taskNameView.setPaintFlags(taskNameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameView.setTextColor(Color.LTGRAY);
                taskAttrView.setPaintFlags(taskAttrView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskAttrView.setTextColor(Color.LTGRAY);
            }

            ImageView imgView = (ImageView) view.findViewById(R.id.icon);
            if (entity.getAction().equals(getString(R.string.callaction))) {
                imgView.setImageResource(android.R.drawable.stat_sys_phone_call);
            } else if (entity.getAction().equals(getString(R.string.contact_action))) {
                imgView.setImageResource(R.drawable.contact_24);
            } else if (entity.getAction().equals(getString(R.string.emailaction))) {
                imgView.setImageResource(R.drawable.launcher_email);
            } else if (entity.getAction().equals(getString(R.string.visitaction))) {
                imgView.setImageResource(R.drawable.launcher_maps);
            } else if (entity.getAction().equals(getString(R.string.browseaction))) {
                imgView.setImageResource(R.drawable.launcher_browser);
            } else if (entity.getAction().equals(getString(R.string.smsaction))) {
                imgView.setImageResource(R.drawable.comments);
            } else if (entity.getAction().equals(getString(R.string.listaction))) {
                imgView.setImageResource(R.drawable.list);
            } else {
                imgView.setImageResource(R.drawable.task);
            }
            return view;
        }

        // Track the checked state of a task's checkbox
        public void onClick(View v) {
            // Adds or removes the row's task id according to the checkbox's new state; the
            // contains checks keep each id at most once.
            CheckBox cBox = (CheckBox) v;
            Long itemId = (Long) cBox.getTag();
            if (cBox.isChecked()) {
                if (!selectedItems.contains(itemId)) {
                    selectedItems.add(itemId);
                }
            } else {
                if (selectedItems.contains(itemId)) {
                    // itemId is a Long object, so this calls remove(Object) and removes by value;
                    // an int argument would remove by index instead.
                    selectedItems.remove(itemId);
                }
            }
        }

        /**
         * Joins ids with commas and no spaces in the order they were checked, e.g. 4, 9 and 12
         * give 4,9,12; nothing checked gives an empty string.
         */
        public String getSelectedTasks() {
            StringBuffer savedItems = new StringBuffer();
            for (int i = 0; i < selectedItems.size(); i++) {
                if (savedItems.length() > 0) {
                    savedItems.append(",").append(selectedItems.get(i));
                } else {
                    savedItems.append(selectedItems.get(i));
                }
            }
            return savedItems.toString();
        }

        /**
         * Opens a popup with only view/edit for the tapped row.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Captured as final so the edit item still targets this task even if the list is
            // reloaded before the tap.
            final TaskNoteEntity task = todoItems.get(position);
            moreRowPopup = new QuickAction2(v.findViewById(R.id.icon));
            ActionItem editTask = new ActionItem();
            editTask.setTitle(getString(R.string.viewedit));
            editTask.setIcon(getResources().getDrawable(R.drawable.edit_25));
            editTask.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    moreRowPopup.dismiss();
                    Intent editTaskIntent = new Intent(TaskList.this, ViewTask.class);
                    editTaskIntent.putExtra("_id", task.getId());
                    startActivityForResult(editTaskIntent, 0);
                }
            });
            moreRowPopup.addActionItem(editTask);
            moreRowPopup.show();
        }

    }

    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param position
     *            0 or greater to show the more views list, or -1 to show the inbox list
     * @param start
     *            the start angle at which the rotation must begin
     * @param end
     *            the end angle of the rotation
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        // The pivot is the container's centre, read from its current size.
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // Each half lasts 250 ms, so a full flip takes 500 ms; fill-after holds the container at
        // the end angle until SwapViews starts the second half.
        rotation.setDuration(250);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation. It then posts a new action that effectively
     * swaps the views when the container is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        /**
         * Same meaning as applyRotation's position: -1 means the inbox, anything else the
         * secondary list.
         */
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Posting to the container's queue runs the swap after this callback returns rather than
         * changing views inside it.
         */
        public void onAnimationEnd(Animation animation) {
            mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * This class is responsible for swapping the views and start the second half of the animation.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        /**
         * Runs when the container is turned edge-on: it toggles which set of views is visible and
         * then turns the container the rest of the way with deceleration.
         */
        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // The second half starts from the opposite edge: after a 0 to 90 first half the
            // secondary list comes in from -90, and after 0 to -90 the inbox comes in from 90.
            if (mPosition > -1) {
                View mainView = findViewById(R.id.inboxtable);
                mainView.setVisibility(View.GONE);
                mainView = findViewById(android.R.id.list);
                mainView.setVisibility(View.GONE);
                viewName.setVisibility(View.GONE);
                mainView = findViewById(R.id.moreviewstable);
                mainView.setVisibility(View.VISIBLE);
                mainView = findViewById(R.id.morelist);
                mainView.setVisibility(View.VISIBLE);
                moreViewName.setVisibility(View.VISIBLE);
                // Both branches end at 0, leaving the container face-on.
                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
            } else {
                View mainView = findViewById(R.id.inboxtable);
                mainView.setVisibility(View.VISIBLE);
                mainView = findViewById(android.R.id.list);
                mainView.setVisibility(View.VISIBLE);
                viewName.setVisibility(View.VISIBLE);
                mainView = findViewById(R.id.moreviewstable);
                mainView.setVisibility(View.GONE);
                mainView = findViewById(R.id.morelist);
                mainView.setVisibility(View.GONE);
                moreViewName.setVisibility(View.GONE);
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

    /**
     * Closes the database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        mDbHelper.close();
        super.onDestroy();
    }

    /**
     * Called only for configuration changes the activity is declared to handle itself; the inbox
     * and More popups are dismissed there.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (taskPopup != null) {
            taskPopup.dismiss();
        }
        if (morePopup != null) {
            morePopup.dismiss();
        }
    }

}
