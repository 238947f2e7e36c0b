/*
 * Edits one task record: a new task (row id null or 0), a stored task loaded by id, or a new task
 * tied to a note and its folder. onCreate fills the spinners from string resources, then either
 * loads the stored row through populateEditView or applies defaults. Action choices go through
 * onItemSelected or the edit button into processTaskActionEvent, which opens dialogs or other
 * activities; their results land in the shared fields taskActionValue and otherData. Saving
 * validates on the UI thread, then a worker thread builds a TaskNoteEntity, writes it, sets or
 * cancels the reminder with AlarmManager and posts to a Handler that closes the screen.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.Contacts.People;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Activity for tasks. This is used to create new task, edit existing task and create task from edit note.
 */
public class NewTask extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells results apart by these
	 * numbers.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	/**
	 * The contact pick and the contact insert both use this code, so onActivityResult treats a
	 * picked and a newly created contact the same way.
	 */
	private static final int PICK_CONTACT_REQUEST = 0;
	/**
	 * Request code for the CheckList activity, whose result carries the serialized list in the
	 * "otherdata" extra.
	 */
	private static final int EDIT_CHECKLIST_REQUEST = 4;
	/**
	 * Dialog ids for showDialog and onCreateDialog. The activity builds each dialog once and
	 * reuses it until removeDialog is called for that id.
	 */
	private static final int DIALOG_TASK_DATETIME_ENTRY = 1;
	private static final int DIALOG_WEBSITE_URL_ENTRY = 2;
	private static final int DIALOG_TASKTYPE_LIST = 3;
	private static final int DATE_PICKER_DIALOG = 5;
	private static final int TIME_PICKER_DIALOG = 6;
	private static final int DIALOG_CHOOSE_ACTIONVAL_OPTIONS = 11;
	static final int TIME_DIALOG_ID = 0;
	/**
	 * Appended to a stored category that no longer exists, so the spinner can still show and
	 * select it. The save thread cuts this suffix off again before storing.
	 */
	private static final String DELETED_CATEGORY = "(Deleted Category)";

	/**
	 * Opened in onCreate and closed in onDestroy. Both the UI thread and the save thread call it.
	 */
	private TaskMasterDbAdapter mDbHelper;
	private Spinner taskCategory, taskPriority, taskRepeat, taskStatus;
	private Spinner taskAction, taskAlarm;

	private Button taskEditActionButton;
	private String[] mCategoryStrings;
	private EditText taskName, taskNotes;
	private Button saveButton, cancelButton, taskDueDate, taskDueTime;

	/**
	 * Due date and time in Calendar terms (month zero-based, hour 0 to 23). updateDateDisplay,
	 * verifyAlarmTime and the save thread each rebuild a Calendar from these five fields.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Row id of the task; null and 0 both mean it is not stored yet. saveData sets it after an
	 * insert, and the reminder intent is keyed on it.
	 */
	private Long mRowId;
	/**
	 * When true, the description row is hidden and the description text is not loaded. It ends up
	 * true for every task linked to a note.
	 */
	private boolean hideNotesRow;
	private Context mContext;
	/**
	 * Highest row number handed out in the checklist dialog. A new row takes the next number and
	 * derives its child view ids from it.
	 */
	int checkListDiaRowCount = 0;
	/**
	 * Set just before the alarm listener is attached, so the first alarm callback is skipped
	 * instead of running the past-time warning. The spinner fires that callback for its initial
	 * selection.
	 */
	private boolean byPassAlarmVerify = false;
	private boolean taskActionModified = false;
	/**
	 * Set by populateEditView so that the first action callback after loading keeps the stored
	 * action value and opens no dialog. processTaskActionEvent clears it again.
	 */
	private boolean bypassOnItemSelected = false;
	/**
	 * Folder of the note a new or edited task belongs to. When it is non-null, the task is saved
	 * with an "NT@" link to noteID.
	 */
	private String noteTaskFolder = null;
	/**
	 * False when the note's folder is not yet a stored category; saveData then creates the
	 * category before inserting the task.
	 */
	private boolean noteTaskFolderExists = true;

	/**
	 * Value the chosen action works on: a phone number, e-mail, address or contact id for the
	 * contact-based actions, or a URL for browse. Null or empty means none was chosen, which the
	 * save check rejects for those actions.
	 */
	private String taskActionValue;

	/**
	 * Kept in a field so onActivityResult can close it once a contact has been picked or created.
	 */
	private AlertDialog taskActionValOptionsDialog;

	/**
	 * Id of the linked note. For a new task it comes from the "noteid" extra; for an edited task
	 * it is parsed from the stored link.
	 */
	private long noteID;

	/**
	 * Must run before setContentView, because Android accepts window features only if they are
	 * requested before content is set.
	 */
	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	}

	/**
	 * Fills the custom title bar. It runs after setContentView, once the feature asked for in
	 * requestCustomTitle is active.
	 */
	protected void setCustomTitle(String msg) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
		TextView tv = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
		tv.setText(msg);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestCustomTitle();

		// Keeps the soft keyboard closed when the screen opens, so the whole form is visible
		// first.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();

		setContentView(R.layout.edittask);
		mContext = this.getApplicationContext();
		// A saved state takes precedence over the intent, so a recreated activity reloads the row
		// it had saved. getLong gives 0 for a missing key, and 0 is then treated like null, as a
		// new task.
		mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong("_id");
		Bundle extras = getIntent().getExtras();
		// The intent extra is consulted only when no saved state exists; a missing "_id" extra
		// also yields 0.
		mRowId = (mRowId == null) ? (extras != null ? extras.getLong("_id") : null) : mRowId;

		if (mRowId != null && mRowId != 0)
			setCustomTitle(getString(R.string.edittask));
		else
			setCustomTitle(getString(R.string.createtask));

		// Priority labels. The label text itself is stored on the task and mapped back with
		// getPosition, so the order here only sets display order.
		String[] priorityStrings = new String[3];
		priorityStrings[0] = getString(R.string.prioritylow);

		priorityStrings[1] = getString(R.string.prioritymedium);

		priorityStrings[2] = getString(R.string.priorityhigh);

		taskCategory = (Spinner) findViewById(R.id.taskcategory);

		// Only the new-task path builds the category list here. Editing builds it in
		// populateEditView, where a deleted category can be added back.
		if (mRowId == null || mRowId == 0) {
			ArrayList<String> categoryList = mDbHelper.fetchAllCategories();
			if (extras != null) {
				noteTaskFolder = extras.getString("foldername");
				noteID = extras.getLong("noteid");
				// A non-zero note id means the task is being created from a note, so the separate
				// description row is hidden.
				if (noteID != 0) {
					hideNotesRow = true;
					findViewById(R.id.tasknoterow).setVisibility(View.GONE);
				}

			}

			// A task started from a note is offered only the note's folder, whether or not it is
			// already a stored category. The flag records whether saveData must create that
			// category first.
			if (noteTaskFolder != null) {
				if (!categoryList.contains(noteTaskFolder)) {
					noteTaskFolderExists = false;
				}

				categoryList.clear();
				categoryList.add(noteTaskFolder);
			}
			// toArray fills this array in place because it has exactly the list's size.
			mCategoryStrings = new String[categoryList.size()];

			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					categoryList.toArray(mCategoryStrings));
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			taskCategory.setAdapter(categoryAdapter);

			if (noteTaskFolder != null)
				taskCategory.setSelection(categoryAdapter.getPosition(noteTaskFolder));

		}

		// Action labels. Every later branch decides by comparing the selected label with these
		// same resources, so the spinner text is the action key.
		String[] actionStrings = new String[7];

		actionStrings[0] = getString(R.string.noneaction);

		actionStrings[1] = getString(R.string.callaction);
		actionStrings[2] = getString(R.string.emailaction);
		actionStrings[3] = getString(R.string.smsaction);
		actionStrings[4] = getString(R.string.visitaction);
		actionStrings[5] = getString(R.string.browseaction);
		actionStrings[6] = getString(R.string.listaction);

		taskAction = (Spinner) findViewById(R.id.taskaction);
		MyCustomListAdapter taskActionAdapter = new MyCustomListAdapter(this, android.R.layout.simple_spinner_item,
				actionStrings);
		taskActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskAction.setAdapter(taskActionAdapter);

		// Re-runs the handler for the current action, which lets the user reopen the URL dialog,
		// checklist or contact chooser without changing the selection.
		taskEditActionButton = (Button) findViewById(R.id.taskactionedit);

		taskEditActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processTaskActionEvent((String) taskAction.getSelectedItem());

			}
		});

		taskPriority = (Spinner) findViewById(R.id.taskpriority);
		MyCustomListAdapter taskPriorityAdapter = new MyCustomListAdapter(this, android.R.layout.simple_spinner_item,
				priorityStrings);
		taskPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskPriority.setAdapter(taskPriorityAdapter);

		String[] statusStrings = new String[5];
		statusStrings[0] = getString(R.string.statusnotstarted);

		statusStrings[1] = getString(R.string.statusinprogress);

		statusStrings[2] = getString(R.string.statuscompleted);

		statusStrings[3] = getString(R.string.statusdeferred);

		statusStrings[4] = getString(R.string.statuswaiting);

		taskStatus = (Spinner) findViewById(R.id.taskstatus);
		MyCustomListAdapter taskStatusAdapter = new MyCustomListAdapter(this, android.R.layout.simple_spinner_item,
				statusStrings);
		taskStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskStatus.setAdapter(taskStatusAdapter);

		// Opens the calendar dialog; its dismiss listener writes back only year, month and day.
		taskDueDate = (Button) findViewById(R.id.taskduedate);
		taskDueDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_PICKER_DIALOG);

			}
		});

		// Opens the time picker; its listener writes back only hour and minute.
		taskDueTime = (Button) findViewById(R.id.taskduetime);
		taskDueTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TIME_PICKER_DIALOG);

			}
		});

		// Formats the counts in the locale's digits; setAlarmService later reads them back with
		// Integer.parseInt.
		NumberFormat nf = NumberFormat.getInstance();

		// Reminder choices: index 0 means none, index 1 means at the due time, and later entries
		// are a number followed by a unit label. setAlarmService and verifyAlarmTime split each
		// label at the unit text and parse the leading number, so any new entry must keep this
		// number-then-unit form.
		String[] alarmStrings = new String[30];
		alarmStrings[0] = getString(R.string.noreminder);
		alarmStrings[1] = getString(R.string.remindertaskdue);
		alarmStrings[2] = new StringBuilder(nf.format(2)).append(getString(R.string.minutes)).toString();
		alarmStrings[3] = new StringBuilder(nf.format(1)).append(getString(R.string.minutes)).toString();
		alarmStrings[4] = new StringBuilder(nf.format(2)).append(getString(R.string.minutes)).toString();
		alarmStrings[5] = new StringBuilder(nf.format(3)).append(getString(R.string.minutes)).toString();
		alarmStrings[6] = new StringBuilder(nf.format(4)).append(getString(R.string.minutes)).toString();
		alarmStrings[7] = new StringBuilder(nf.format(5)).append(getString(R.string.minutes)).toString();
		alarmStrings[8] = new StringBuilder(nf.format(10)).append(getString(R.string.minutes)).toString();
		alarmStrings[9] = new StringBuilder(nf.format(15)).append(getString(R.string.minutes)).toString();
		alarmStrings[10] = new StringBuilder(nf.format(30)).append(getString(R.string.minutes)).toString();
		alarmStrings[11] = new StringBuilder(nf.format(1)).append(getString(R.string.hours)).toString();
		alarmStrings[12] = new StringBuilder(nf.format(2)).append(getString(R.string.hours)).toString();
		alarmStrings[13] = new StringBuilder(nf.format(3)).append(getString(R.string.hours)).toString();
		alarmStrings[14] = new StringBuilder(nf.format(4)).append(getString(R.string.hours)).toString();
		alarmStrings[15] = new StringBuilder(nf.format(5)).append(getString(R.string.hours)).toString();
		alarmStrings[16] = new StringBuilder(nf.format(6)).append(getString(R.string.hours)).toString();
		alarmStrings[17] = new StringBuilder(nf.format(7)).append(getString(R.string.hours)).toString();
		alarmStrings[18] = new StringBuilder(nf.format(8)).append(getString(R.string.hours)).toString();
		alarmStrings[19] = new StringBuilder(nf.format(9)).append(getString(R.string.hours)).toString();
		alarmStrings[20] = new StringBuilder(nf.format(10)).append(getString(R.string.hours)).toString();
		alarmStrings[21] = new StringBuilder(nf.format(11)).append(getString(R.string.hours)).toString();
		alarmStrings[22] = new StringBuilder(nf.format(12)).append(getString(R.string.hours)).toString();
		alarmStrings[23] = new StringBuilder(nf.format(18)).append(getString(R.string.hours)).toString();
		alarmStrings[24] = new StringBuilder(nf.format(1)).append(getString(R.string.days)).toString();
		alarmStrings[25] = new StringBuilder(nf.format(2)).append(getString(R.string.days)).toString();
		alarmStrings[26] = new StringBuilder(nf.format(3)).append(getString(R.string.days)).toString();
		alarmStrings[27] = new StringBuilder(nf.format(4)).append(getString(R.string.days)).toString();
		alarmStrings[28] = new StringBuilder(nf.format(1)).append(getString(R.string.weeks)).toString();
		alarmStrings[29] = new StringBuilder(nf.format(2)).append(getString(R.string.weeks)).toString();

		taskAlarm = (Spinner) findViewById(R.id.taskalarm);
		ArrayAdapter<String> taskAlarmAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				alarmStrings);
		taskAlarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskAlarm.setAdapter(taskAlarmAdapter);

		// Repeat labels; like priority and status, the chosen text is what the task stores.
		String[] repeatStrings = new String[5];
		repeatStrings[0] = getString(R.string.recurrenceonetime);

		repeatStrings[1] = getString(R.string.recurrencedaily);

		repeatStrings[2] = getString(R.string.recurrenceweekly);

		repeatStrings[3] = getString(R.string.recurrencemonthly);

		repeatStrings[4] = getString(R.string.recurrenceyearly);

		taskRepeat = (Spinner) findViewById(R.id.taskrepeat);
		// The closed spinner uses the app's own layout; the drop-down uses the platform one.
		ArrayAdapter<String> taskRepeatAdapter = new ArrayAdapter<String>(this, R.layout.spinnerstyle, repeatStrings);
		taskRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskRepeat.setAdapter(taskRepeatAdapter);


		taskName = (EditText) findViewById(R.id.taskname);
		taskNotes = (EditText) findViewById(R.id.tasknotes);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		// Editing loads the stored row. Otherwise the due time comes from a positive "duedate"
		// extra in milliseconds, or else from the current time, and the saved defaults are
		// applied.
		if (mRowId != null && mRowId !=0 ) {
			// The caller can ask for the note link row to stay hidden, for example when it is
			// itself showing the note.
			hideNotesRow = extras.getBoolean("HIDE_NOTE");
			populateEditView();
		} else {
			if (extras != null && extras.getLong("duedate") > 0) {

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(extras.getLong("duedate"));
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
			} else {

				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
			}
			updateDateDisplay();
			setNewTaskDefaultPreferences();
		}

		// Listeners are attached last, after every initial selection has been set. The spinner
		// still reports its initial selection once after layout, and this flag absorbs that one
		// alarm callback.
		byPassAlarmVerify = true;
		taskAction.setOnItemSelectedListener(this);
		taskAlarm.setOnItemSelectedListener(this);

	}

	/**
	 * Applies stored defaults to a new task. Each preference holds the label text itself, with low
	 * priority, not started and no reminder as fallbacks, and getPosition turns that text into a
	 * spinner index.
	 */
	private void setNewTaskDefaultPreferences() {
		String defPriorityPref = TaskMasterUtil.getStringPreferenceValue(mContext,
				"NEW_TASK_DEFAULT_PRIORITY", getString(R.string.prioritylow));
		taskPriority.setSelection(((ArrayAdapter<String>) taskPriority.getAdapter()).getPosition(defPriorityPref));

		String defStatusPref = TaskMasterUtil.getStringPreferenceValue(mContext,
				"NEW_TASK_DEFAULT_STATUS", getString(R.string.statusnotstarted));
		taskStatus.setSelection(((ArrayAdapter<String>) taskStatus.getAdapter()).getPosition(defStatusPref));

		String defReminderPref = TaskMasterUtil.getStringPreferenceValue(mContext,
				"NEW_TASK_DEFAULT_REMINDER", getString(R.string.noreminder));
		taskAlarm.setSelection(((ArrayAdapter<String>) taskAlarm.getAdapter()).getPosition(defReminderPref));

	}

	/**
	 * Enables or disables the action edit button and picks its label. Browse gets the URL label,
	 * list gets the checklist label, and any other type, including the "" passed for no action,
	 * gets the contact label.
	 */
	private void editTaskActionButtonUpdate(boolean enable, String taskType) {
		taskEditActionButton.setEnabled(enable);
		if (taskType.equals(getString(R.string.browseaction)))
			taskEditActionButton.setText(getString(R.string.editurl));
		else if (taskType.equals(getString(R.string.listaction)))
			taskEditActionButton.setText(getString(R.string.editchecklist));
		else {
			taskEditActionButton.setText(getString(R.string.changecontact));
		}

	}

	/**
	 * Loads the stored task into the form. bypassOnItemSelected is set near the end so the action
	 * callback that follows these setSelection calls keeps taskActionValue instead of clearing it.
	 */
	private void populateEditView() {
		task = mDbHelper.fetchTaskOrNote(mRowId);

		// An is-note value containing "NT" marks a task linked to a note. The note id follows the
		// "@", so a stored "NT@42" gives noteID 42, the same form the save thread writes.
		if (task.getIsNote().contains("NT")) {
			noteTaskFolder = task.getCategory();
			noteID = Long.parseLong(task.getIsNote().substring(task.getIsNote().indexOf("@")+1));

			// Unless the caller asked to hide it, a button opens the linked note in NoteEditor
			// rather than showing its text here. onActivityResult has no branch for ACTIVITY_EDIT,
			// so that result is not read.
			if (!hideNotesRow) {
				findViewById(R.id.viewnoterow).setVisibility(View.VISIBLE);
				Button viewNoteBut = (Button) findViewById(R.id.viewnotebut);
				viewNoteBut.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent editNoteIntent = new Intent(NewTask.this, NoteEditor.class);
						editNoteIntent.putExtra("STATE", NoteEditor.STATE_EDIT);
						editNoteIntent.putExtra("_id", noteID);
						startActivityForResult(editNoteIntent, ACTIVITY_EDIT);

					}
				});

			} else
				findViewById(R.id.tasknoterow).setVisibility(View.GONE);
			// Makes the description row hidden below for every note-linked task, whichever branch
			// ran above.
			hideNotesRow = true;
		}

		String taskCat;
		ArrayList<String> categoryList = mDbHelper.fetchAllCategories();
		// A category deleted since the task was saved gets DELETED_CATEGORY appended and added to
		// the list. For example, "Work" becomes "Work(Deleted Category)", and saving strips the
		// suffix back to "Work".
		if (categoryList.contains(task.getCategory())) {
			mCategoryStrings = new String[categoryList.size()];
			taskCat = task.getCategory();
		} else {
			taskCat = task.getCategory() + DELETED_CATEGORY;
			categoryList.add(taskCat);
			mCategoryStrings = new String[categoryList.size()];
		}

		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				categoryList.toArray(mCategoryStrings));
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskCategory.setAdapter(categoryAdapter);
		taskCategory.setSelection(((ArrayAdapter<String>) taskCategory.getAdapter()).getPosition(taskCat));

		// Each stored label is mapped back to its spinner index, which requires the spinners to
		// hold the same labels that onCreate built.
		taskPriority.setSelection(((ArrayAdapter<String>) taskPriority.getAdapter()).getPosition(task.getPriority()));
		taskStatus.setSelection(((ArrayAdapter<String>) taskStatus.getAdapter()).getPosition(task.getStatus()));

		taskAction.setSelection(((ArrayAdapter<String>) taskAction.getAdapter()).getPosition(task.getAction()));
		// The action value is kept apart from the spinner; only the label decides the selection.
		taskActionValue = task.getActionVal();

		taskAlarm.setSelection(((ArrayAdapter<String>) taskAlarm.getAdapter()).getPosition(task.getAlarm()));

		taskRepeat.setSelection(((ArrayAdapter<String>) taskRepeat.getAdapter()).getPosition(task.getRepeat()));

		// Splits the stored due date into the five fields and formats it the same way
		// updateDateDisplay does.
		Calendar c = task.getDueDate();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
		taskDueDate.setText(dateFormat.format(c.getTime()));

		// 12-hour clock with an AM/PM marker; for example, 14:05 shows as 02:05 followed by the PM
		// marker.
		taskDueTime.setText((new SimpleDateFormat("hh:mm aaa")).format(c.getTime()));

		taskName.setText(task.getName());
		if (hideNotesRow) {
			findViewById(R.id.tasknoterow).setVisibility(View.GONE);
		} else {
			taskNotes.setText(task.getDescription());
		}

		bypassOnItemSelected = true;
		// Restores the checklist text or the bookmark or contact marker saved with the task.
		otherData = task.getOtherData();

		// The edit button stays disabled only when the task has no action.
		if (task.getAction().equals(getString(R.string.noneaction))) {
			editTaskActionButtonUpdate(false, task.getAction());
		} else {
			editTaskActionButtonUpdate(true, task.getAction());
		}
	}

	/**
	 * Handles the save and cancel buttons. Save checks, in order, that a contact-based action has
	 * a value, that browse has a URL and that the name is not empty. Each failure shows a toast
	 * and leaves the screen open; only when all pass does it start the background save.
	 */
	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			String taskActionStr = (String) taskAction.getSelectedItem();
			if ((taskActionStr.equals(getString(R.string.callaction))
					|| taskActionStr.equals(getString(R.string.contact_action))
					|| taskActionStr.equals(getString(R.string.emailaction))
					|| taskActionStr.equals(getString(R.string.smsaction)) || taskActionStr
						.equals(getString(R.string.visitaction))) && (taskActionValue == null || taskActionValue.equals(""))) {
				Toast.makeText(NewTask.this, getString(R.string.contact_notselected_alert_msg), Toast.LENGTH_LONG)
						.show();
			} else if (taskActionStr.equals(getString(R.string.browseaction))
					&& (taskActionValue == null || taskActionValue.equals(""))) {
				Toast.makeText(NewTask.this, getString(R.string.url_notselected_alert_msg), Toast.LENGTH_LONG).show();
			} else if (((EditText) findViewById(R.id.taskname)).getText().toString().equals("")) {
				Toast.makeText(NewTask.this, getString(R.string.taskname_blank_alert_msg), Toast.LENGTH_LONG).show();

			} else {
				// Indeterminate progress dialog shown while saving; the handler dismisses it.
				final ProgressDialog myProgressDialog = ProgressDialog.show(NewTask.this,
						getString(R.string.msg_please_wait), getString(R.string.msg_updating_data), true);

				// saveData assigns mRowId for new tasks before the handler runs
				final boolean isNewTask = mRowId == null || mRowId == 0;

				// Created here on the UI thread, so handleMessage runs there and may touch the
				// dialog, toasts and finish once the worker thread posts to it.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						myProgressDialog.dismiss();
						if (isNewTask) {
							Toast.makeText(NewTask.this, getString(R.string.msgnewtasksaved), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(NewTask.this, getString(R.string.msgedittasksaved), Toast.LENGTH_LONG)
									.show();
						}

						// RESULT_OK tells the caller the task list changed; cancel returns
						// RESULT_CANCELED.
						setResult(RESULT_OK);
						finish();

					}
				};

				// Runs the database and alarm work off the UI thread. The order matters: saveData
				// gives a new task its mRowId, and setAlarmService then needs both that id and
				// taskEntity before the widget refresh and the closing message.
				Thread doDBUpdate = new Thread() {
					@Override
					public void run() {

						taskEntity = new TaskNoteEntity();
						taskEntity.setName(((EditText) findViewById(R.id.taskname)).getText().toString());
						taskEntity.setDescription(((EditText) findViewById(R.id.tasknotes)).getText().toString());

						taskEntity.setAction(taskAction.getSelectedItem().toString());

						taskEntity.setAction(taskAction.getSelectedItem().toString());
						taskEntity.setActionVal(taskActionValue);

						taskEntity.setAlarm(taskAlarm.getSelectedItem().toString());

						// Strips the deleted-category suffix so the stored category keeps its
						// original name.
						String selCat = taskCategory.getSelectedItem().toString();

						int i = selCat.indexOf(DELETED_CATEGORY);
						if (i > -1) {
							taskEntity.setCategory(selCat.substring(0, i));
						} else {
							taskEntity.setCategory(selCat);
						}

						taskEntity.setPriority(taskPriority.getSelectedItem().toString());
						taskEntity.setStatus(taskStatus.getSelectedItem().toString());
						// A task linked to a note stores "NT@" plus the note id, which
						// populateEditView parses back; any other task stores "N".
						if (noteTaskFolder != null) {
							taskEntity.setIsNote("NT@" + noteID);
						} else {
							taskEntity.setIsNote("N");
						}
						taskEntity.setRepeat(taskRepeat.getSelectedItem().toString());

						// getInstance starts from the current moment; the fields below overwrite
						// everything down to the minute.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, mYear);
						c.set(Calendar.MONTH, mMonth);
						c.set(Calendar.DAY_OF_MONTH, mDay);
						c.set(Calendar.HOUR_OF_DAY, mHour);
						c.set(Calendar.MINUTE, mMinute);
						// Seconds and milliseconds are zeroed so the due time, and every reminder
						// derived from it, falls on a whole minute.
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);

						taskEntity.setDueDate(c);
						taskEntity.setOtherData(otherData);

						saveData(taskEntity);

						// The reminder is computed from the same whole-minute due time that was
						// stored.
						setAlarmService(c.getTimeInMillis());
						TaskMasterUtil.setWidgetUpdateService(NewTask.this);
						handler.sendEmptyMessage(0);
					}
				};

				doDBUpdate.start();

			}

		} else if (v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();

		} else if (v == taskAction) {

			finish();

		}

	}

	/**
	 * Schedules or clears the reminder for the just-saved task from the alarm spinner's label. "At
	 * due time" fires at taskTime and "none" cancels any alarm. Any other label is split at its
	 * unit and converted to milliseconds; for example, 15 minutes gives taskTime - 15*60*1000,
	 * which is taskTime - 900,000. The notification text reads taskEntity, so this runs only after
	 * the save thread has built it.
	 */
	private void setAlarmService(long taskTime) {
		long alarmTime = 0;
		String taskAlarmStr = (String) taskAlarm.getSelectedItem();
		String alarmText = null;
		if (getString(R.string.remindertaskdue).equals(taskAlarm.getSelectedItem())) {
			alarmTime = taskTime;
			alarmText = new StringBuilder(getString(R.string.alarm_notification_msg_prefix_due)).append(
					taskEntity.getName()).toString();

		} else if (getString(R.string.noreminder).equals(taskAlarm.getSelectedItem())) {
			cancelAlarm();
		} else {
			// Units are tried in the order minutes, hours, days, weeks. index > 0 requires text
			// before the unit, and a label that matches none leaves alarmTime at 0, so nothing is
			// scheduled.
			int index = taskAlarmStr.indexOf(getString(R.string.minutes));

			if (index > 0) {
				alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, index)) * 60 * 1000);
			} else {
				index = taskAlarmStr.indexOf(getString(R.string.hours));
				if (index > 0) {
					alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, index)) * 60 * 60 * 1000);
				} else {
					index = taskAlarmStr.indexOf(getString(R.string.days));
					if (index > 0) {
						alarmTime = taskTime
								- (Integer.parseInt(taskAlarmStr.substring(0, index)) * 24 * 60 * 60 * 1000);
					} else {
						index = taskAlarmStr.indexOf(getString(R.string.weeks));
						if (index > 0) {
							// The largest offset offered, 2 weeks, is 1,209,600,000 ms, which
							// still fits the int product before it is subtracted from the long.
							alarmTime = taskTime
									- (Integer.parseInt(taskAlarmStr.substring(0, index)) * 7 * 24 * 60 * 60 * 1000);
						}
					}
				}
			}
			alarmText = new StringBuilder(getString(R.string.alarm_notification_msg_prefix_reminder)).append(
					taskEntity.getName()).toString();
		}
		// 0 means there is nothing to schedule, as with no reminder or an unmatched label.
		if (alarmTime > 0) {

			Intent alarmTaskIntent = new Intent(NewTask.this, AlarmIntentReceiver.class);
			alarmTaskIntent.putExtra("_id", mRowId);
			alarmTaskIntent.putExtra("name", alarmText);
			alarmTaskIntent.setData(Uri.parse("taskId://" + mRowId.toString()));
			PendingIntent alarmSender = PendingIntent.getBroadcast(NewTask.this, 0, alarmTaskIntent, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Any earlier alarm is removed first. The new one is set only if its time is still
			// ahead, so a reminder already in the past is dropped rather than firing at once.
			am.cancel(alarmSender);
			if (alarmTime > java.util.Calendar.getInstance().getTimeInMillis()) {
				// RTC_WAKEUP uses wall-clock time and wakes the device.
				am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmSender);
			}

		}
	}

	private void cancelAlarm() {

		Intent alarmTaskIntent = new Intent(NewTask.this, AlarmIntentReceiver.class);
		alarmTaskIntent.putExtra("_id", mRowId);
		alarmTaskIntent.putExtra("name", taskEntity.getName());
		// For a non-null id, concatenating mRowId gives the same text as the toString call in
		// setAlarmService.
		alarmTaskIntent.setData(Uri.parse("taskId://" + mRowId));
		PendingIntent alarmSender = PendingIntent.getBroadcast(NewTask.this, 0, alarmTaskIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(alarmSender);
	}

	/**
	 * Reacts to spinner selections. For the action spinner, unless loading just happened, it
	 * clears the old action value and puts the action's prefix and icon into the name field, then
	 * hands the label to processTaskActionEvent. For the alarm spinner it warns when the reminder
	 * would fall in the past, except on the first callback after onCreate.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		if (taskAction == parentView) {
			if (!bypassOnItemSelected) {
				taskActionValue = "";
				taskActionModified = true;
				if (taskAction.getSelectedItem().equals(getString(R.string.callaction))) {
					taskName.setText(getString(R.string.callactiontasknameprefix));
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
							R.drawable.sym_action_call_24), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.contact_action))) {
					taskName.setText(getString(R.string.contactactiontasknameprefix));
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.contact_24),
							null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.emailaction))) {
					taskName.setText(getString(R.string.emailactiontasknameprefix));
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.launcher_email), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.visitaction))) {
					taskName.setText(getString(R.string.visitactiontasknameprefix));
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.launcher_maps), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.smsaction))) {
					taskName.setText(getString(R.string.smsactiontasknameprefix));
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comments),
							null, null, null);
				}
			}

			// Called even while the bypass is set, so that processTaskActionEvent can reset the
			// flag.
			processTaskActionEvent((String) parentView.getSelectedItem());

		} else if (taskAlarm == parentView && !byPassAlarmVerify) {
			verifyAlarmTime();
		} else if (taskAlarm == parentView && byPassAlarmVerify) {
			byPassAlarmVerify = false;
		}

	}

	/**
	 * Checks the current due fields against the chosen reminder without scheduling anything, using
	 * the same label parsing as setAlarmService. It shows a toast when the reminder time is
	 * already behind the clock. "No reminder" skips the check, and "at due time" compares the due
	 * time itself.
	 */
	private void verifyAlarmTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, mYear);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinute);
		c.set(Calendar.SECOND, 0);
		// Seconds are zeroed, but the milliseconds of the current moment remain in this comparison
		// value.
		long taskTime = c.getTimeInMillis();

		long alarmTime = 0;
		String taskAlarmStr = (String) taskAlarm.getSelectedItem();

		if (getString(R.string.remindertaskdue).equals(taskAlarm.getSelectedItem())) {
			alarmTime = taskTime;
			if (alarmTime < java.util.Calendar.getInstance().getTimeInMillis()) {
				Toast.makeText(mContext, getString(R.string.msg_alarm_time_passed), Toast.LENGTH_LONG).show();
			}
		} else if (!getString(R.string.noreminder).equals(taskAlarm.getSelectedItem())) {
			int index = taskAlarmStr.indexOf(getString(R.string.minutes));

			if (index > 0) {
				alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, index)) * 60 * 1000);
			} else {
				index = taskAlarmStr.indexOf(getString(R.string.hours));
				if (index > 0) {
					alarmTime = taskTime - (Integer.parseInt(taskAlarmStr.substring(0, index)) * 60 * 60 * 1000);
				} else {
					index = taskAlarmStr.indexOf(getString(R.string.days));
					if (index > 0) {
						alarmTime = taskTime
								- (Integer.parseInt(taskAlarmStr.substring(0, index)) * 24 * 60 * 60 * 1000);
					} else {
						index = taskAlarmStr.indexOf(getString(R.string.weeks));
						if (index > 0) {
							alarmTime = taskTime
									- (Integer.parseInt(taskAlarmStr.substring(0, index)) * 7 * 24 * 60 * 60 * 1000);
						}
					}
				}
			}
			if (alarmTime < java.util.Calendar.getInstance().getTimeInMillis()) {
				Toast.makeText(mContext, getString(R.string.msg_alarm_time_passed), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Opens whatever the chosen action needs. While the bypass is set it only clears the flag,
	 * consuming the callback that follows loading. No action clears the name icon, selects the
	 * name text and disables the edit button; browse opens the URL dialog; list opens the
	 * CheckList activity; the remaining labels open the contact value dialog.
	 */
	private void processTaskActionEvent(String taskTypeStr) {

		if (!bypassOnItemSelected) {
			if (taskTypeStr.equals(getString(R.string.noneaction))
					|| taskTypeStr.equals(getString(R.string.checklistaction))
					|| taskTypeStr.equals(getString(R.string.browseaction))
					|| taskTypeStr.equals(getString(R.string.listaction))) {
				if (taskTypeStr.equals(getString(R.string.noneaction))) {
					if (taskName == null)
						taskName = (EditText) findViewById(R.id.taskname);
					taskName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					// Selecting the whole name lets typing replace any action prefix left in it.
					taskName.selectAll();
					editTaskActionButtonUpdate(false, "");
				} else if (taskTypeStr.equals(getString(R.string.browseaction))) {
					// showDialog builds the URL dialog only once and reuses it, so its prefilled
					// text reflects the first opening.
					showDialog(DIALOG_WEBSITE_URL_ENTRY);
					editTaskActionButtonUpdate(true, taskTypeStr);
				} else if (taskTypeStr.equals(getString(R.string.listaction))) {
					editTaskActionButtonUpdate(true, taskTypeStr);
					Intent checkListIntent = new Intent(NewTask.this, CheckList.class);
					// An unsaved task sends no id; the current checklist text and task name are
					// passed either way.
					if (mRowId != null)
						checkListIntent.putExtra("_id", mRowId);

					checkListIntent.putExtra("otherdata", otherData);
					checkListIntent.putExtra("name", ((EditText) findViewById(R.id.taskname)).getText()
							.toString());
					startActivityForResult(checkListIntent, EDIT_CHECKLIST_REQUEST);

				}
			} else {
				editTaskActionButtonUpdate(true, taskTypeStr);

				// Removing the dialog first forces onCreateDialog to rebuild it, so its title,
				// icon, hint and prefilled value follow the action now selected rather than the
				// one cached earlier.
				removeDialog(DIALOG_CHOOSE_ACTIONVAL_OPTIONS);
				showDialog(DIALOG_CHOOSE_ACTIONVAL_OPTIONS);

			}
		} else {
			bypassOnItemSelected = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		Log.i("", "inside onItemClick########");

	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		Log.i("", "inside onNothingSelected########");

	}

	/**
	 * Takes results from launched activities. For a contact pick or insert it closes the value
	 * dialog, reads the contact's id and display name, and stores the id with the "<C0N>" marker.
	 * It then writes the action prefix plus the name into the task name. For the checklist it
	 * stores the returned serialized list in otherData.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {
				taskActionValOptionsDialog.dismiss();
				Uri contactData = null;

				String contactName = null;
				// When the insert returns no data, the contact with the highest id is taken as the
				// one just created.
				if (data != null) {
					contactData = data.getData();
				} else {
					contactData = getNewestContactUri();
					Log.d("", "###########contactData:" + contactData);
				}
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				// Only the first row of the contact query is read.
				if (c.moveToFirst()) {
					taskActionValue = c.getString(c.getColumnIndexOrThrow(People._ID));
					// The marker tells the value dialog later that taskActionValue is a contact
					// id, so it shows the contact's name instead of the raw value.
					otherData = "<C0N>";
					contactName = c.getString(c.getColumnIndexOrThrow(People.DISPLAY_NAME));

				}
				if (c != null)
					c.close();
				if (taskAction.getSelectedItem().equals(getString(R.string.callaction))) {
					taskName.setText(new StringBuilder(getString(R.string.callactiontasknameprefix)).append(
							contactName).toString());

					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
							R.drawable.sym_action_call_24), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.contact_action))) {
					taskName.setText(new StringBuilder(getString(R.string.contactactiontasknameprefix)).append(
							contactName).toString());

					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.contact_24),
							null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.emailaction))) {
					taskName.setText(new StringBuilder(getString(R.string.emailactiontasknameprefix))
							.append(contactName).toString());
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.launcher_email), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.visitaction))) {
					taskName.setText(new StringBuilder(getString(R.string.visitactiontasknameprefix)).append(
							contactName).toString());
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.launcher_maps), null, null, null);
				} else if (taskAction.getSelectedItem().equals(getString(R.string.smsaction))) {
					taskName.setText(new StringBuilder(getString(R.string.smsactiontasknameprefix)).append(
							contactName).toString());
					taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comments),
							null, null, null);
				}

			}
		} else if (requestCode == EDIT_CHECKLIST_REQUEST) {
			// A cancelled checklist leaves otherData as it was.
			if (resultCode == RESULT_OK) {
				otherData = data.getStringExtra("otherdata");
			}
		}
	}

	/**
	 * Returns the URI of the contact with the highest id by sorting ids in descending order and
	 * reading the first row. For example, ids 3, 7 and 12 give the people URI with "12" appended.
	 * It returns null when the id column cannot be found or no contact exists.
	 */
	public Uri getNewestContactUri() {
		// Name of the column that is desired
		String[] projection = { People._ID };

		// Highest id first
		String orderBy = People._ID + " DESC";
		// Perform the query
		Cursor cursor = getContentResolver().query(People.CONTENT_URI, projection, null, null, orderBy);

		// Stays -1 if the column lookup throws, which leads to the null return.
		int idIdx = -1;
		try {
			idIdx = cursor.getColumnIndexOrThrow(People._ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (idIdx != -1) {
			int id = -1;
			if (cursor.moveToFirst()) {
				id = cursor.getInt(idIdx); // Get the ID
			}
			cursor.close();
			if (id != -1) { // We have an URI
				return Uri.withAppendedPath(People.CONTENT_URI, Integer.toString(id));
			}

		}

		return null;
	}

	/**
	 * Inserts or updates the task. A new task whose note folder is not yet a category creates that
	 * category first, so the task refers to one that exists. The id returned by the insert goes
	 * into mRowId, so the reminder and any later save in this screen use it; this runs on the
	 * worker thread.
	 */
	private void saveData(TaskNoteEntity taskEntity) {
		if (mRowId == null || mRowId == 0) {
			if (!noteTaskFolderExists)
				mDbHelper.createCategory(noteTaskFolder);
			mRowId = mDbHelper.createTaskOrNote(taskEntity);
		} else {
			mDbHelper.updateTaskOrNote(mRowId, taskEntity);
		}
	}

	/**
	 * Built by the save thread; setAlarmService and cancelAlarm read its name for the notification
	 * text.
	 */
	TaskNoteEntity taskEntity;
	/**
	 * Record loaded for editing; the URL dialog reads its stored action value.
	 */
	private TaskNoteEntity task;
	/**
	 * Extra text stored with the task: a serialized checklist, "<BM>" when the URL came from
	 * bookmarks, "<C0N>" when the action value is a contact id, or null after a typed value.
	 */
	String otherData;

	/**
	 * Checklist format: each item's text is followed by checkedIndicator or uncheckedIndicator,
	 * and items are joined by checkListSep. For example, "Milk[1]<|>Eggs[0]" is a checked "Milk"
	 * followed by an unchecked "Eggs".
	 */
	static final String checkListSep = "<|>";
	static final String checkedIndicator = "[1]";
	static final String uncheckedIndicator = "[0]";

	/**
	 * Builds a dialog the first time showDialog asks for its id. Android caches the result, so
	 * state read at build time, such as mHour, otherData or task, stays fixed until removeDialog.
	 * Only the contact value dialog is removed before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater factory = LayoutInflater.from(this);
		final View dateSelectorView;
		final View urlView;
		final Spinner bookmarkList;
		final EditText websiteUrl, actionValTxt;
		switch (id) {

		// Combined date and time dialog. OK copies both pickers into the fields, runs the reminder
		// check and refreshes the buttons.
		case DIALOG_TASK_DATETIME_ENTRY:

			dateSelectorView = factory.inflate(R.layout.taskdateselectordialog, null);

			return new AlertDialog.Builder(NewTask.this).setIcon(R.drawable.calendar_big)
					.setTitle(R.string.settaskduedatetime).setView(dateSelectorView).setPositiveButton(

					R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							DatePicker taskDatePicker = (DatePicker) dateSelectorView
									.findViewById(R.id.taskduedatepicker);
							Log.i("", "taskDatePicker:" + taskDatePicker);

							mYear = taskDatePicker.getYear();
							mMonth = taskDatePicker.getMonth();
							mDay = taskDatePicker.getDayOfMonth();

							TimePicker taskTimePicker = (TimePicker) dateSelectorView
									.findViewById(R.id.taskduetimepicker);
							taskTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

								@Override
								public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

								}
							});

							mHour = taskTimePicker.getCurrentHour();
							mMinute = taskTimePicker.getCurrentMinute();

							verifyAlarmTime();

							updateDateDisplay();

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();

		// URL dialog. Its bookmark spinner starts with the none-selected label, followed by the
		// browser's bookmark URLs.
		case DIALOG_WEBSITE_URL_ENTRY:
			urlView = factory.inflate(R.layout.enterurldialog, null);
			websiteUrl = (EditText) urlView.findViewById(R.id.websiteurl);
			bookmarkList = (Spinner) urlView.findViewById(R.id.bookmarkslist);
			ArrayAdapter<String> bookmarkAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getBookMarks());
			bookmarkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bookmarkList.setAdapter(bookmarkAdapter);

			// When editing, a "<BM>" marker preselects the saved bookmark; otherwise the saved URL
			// goes into the text field.
			if (mRowId != null && mRowId != 0) {
				if ("<BM>".equals(otherData)) {

					bookmarkList.setSelection(bookmarkAdapter.getPosition(task.getActionVal()));

				} else {

					websiteUrl.setText(task.getActionVal());
				}

			}
			return new AlertDialog.Builder(NewTask.this).setIcon(getResources().getDrawable(R.drawable.launcher_browser))
					.setTitle(R.string.enterwebsiteurl).setView(urlView)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface urlDialog, int whichButton) {

							// A chosen bookmark takes precedence over typed text; the typed URL is
							// used only when none is selected.
							String bookmarkUrl = bookmarkList.getSelectedItem().toString();
							if (bookmarkUrl.equals(getString(R.string.noneselected))) {
								taskName.setText(new StringBuilder(getString(R.string.visitactiontasknameprefix))
										.append(websiteUrl.getText()).toString());
								taskActionValue = websiteUrl.getText().toString();
							} else {
								otherData = "<BM>";

								taskName.setText(new StringBuilder(getString(R.string.visitactiontasknameprefix))
										.append(bookmarkUrl).toString());
								taskActionValue = bookmarkUrl;

							}
							taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
									R.drawable.launcher_browser), null, null, null);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface urlDialog, int whichButton) {

						}
					}).create();

		// Checklist dialog: one table row per item, each with a check box, a text field and a
		// delete button.
		case DIALOG_TASKTYPE_LIST:

			View checkListView = factory.inflate(R.layout.dynalist, null);
			final AlertDialog dynaListDialog = new AlertDialog.Builder(this).setTitle(R.string.checklistaction)
					.setView(checkListView).create();
			checkListDiaRowCount = 0;
			final Context dynaListDiaCxt = checkListView.getContext();
			final TableLayout table = (TableLayout) checkListView.findViewById(R.id.edittasktable);
			Log.i("", "table.getChildAt(1)" + table.getChildAt(1));
			// StringTokenizer treats each of '<', '|' and '>' as a delimiter of its own and skips
			// empty tokens, so the "<|>" between items yields one token per item.
			if (mRowId != null) {
				if (otherData == null)
					otherData = "";
				StringTokenizer st = new StringTokenizer(otherData, checkListSep);
				int listCounter = 1;
				// Check box, text and delete button ids are the row id plus 100, 200 and 300
				while (st.hasMoreTokens()) {
					final String token = st.nextToken();

					TableRow newRow = new TableRow(dynaListDiaCxt);
					newRow.setId(listCounter);
					Log.i("", "newRow.setId:" + newRow.getId());
					newRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					CheckBox itemCheckBox = new CheckBox(dynaListDiaCxt);
					// The check state comes from the indicator, and the text is everything before
					// it; for example, "Milk[1]" gives a ticked box and "Milk". A token with
					// neither indicator gets an unticked box and no text.
					if (token.indexOf(checkedIndicator) > -1) {
						itemCheckBox.setChecked(true);
					}
					itemCheckBox.setId(listCounter + 100);

					newRow.addView(itemCheckBox);
					EditText itemEdit = new EditText(dynaListDiaCxt);
					if (token.indexOf(uncheckedIndicator) > -1) {
						itemEdit.setText(token.substring(0, token.indexOf(uncheckedIndicator)));
					} else if (token.indexOf(checkedIndicator) > -1) {
						itemEdit.setText(token.substring(0, token.indexOf(checkedIndicator)));
					}
					itemEdit.setId(listCounter + 200);
					itemEdit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
							1.0F));
					itemEdit.setHorizontallyScrolling(true);
					itemEdit.setMaxLines(1);
					itemEdit.setSingleLine();
					// Each item's text is capped at 32 characters.
					itemEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
					newRow.addView(itemEdit);
					ImageButton deleteButton = new ImageButton(dynaListDiaCxt);
					deleteButton.setImageResource(R.drawable.delete);
					deleteButton.setId(listCounter + 300);
					Log.i("", "Button id:" + deleteButton.getId());

					deleteButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					newRow.addView(deleteButton);
					table.addView(newRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));

					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							Log.i("", "Delete id:" + view.getId());
							Log.i("", "Delete row id:" + (view.getId() - 300));
							// Removes the row whose id is the button id minus 300; for example,
							// button 302 removes row 2. Row numbers are not handed out again after
							// a delete.
							table.removeView(table.findViewById(view.getId() - 300));
						}
					});
					listCounter++;
				}
				// Rows added later are numbered after the loaded ones.
				checkListDiaRowCount = listCounter - 1;
			}

			Button insertRowBut = (Button) checkListView.findViewById(R.id.addrow);
			// Builds the same three views as a loaded row, numbered checkListDiaRowCount + 1, and
			// asks for the keyboard on the new text field.
			insertRowBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					TableRow newRow = new TableRow(dynaListDiaCxt);
					newRow.setId(checkListDiaRowCount + 1);
					newRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					CheckBox itemCheckBox = new CheckBox(dynaListDiaCxt);
					itemCheckBox.setId(checkListDiaRowCount + 100 + 1);
					newRow.addView(itemCheckBox);
					EditText itemEdit = new EditText(dynaListDiaCxt);
					itemEdit.setFocusable(true);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(itemEdit, 0);
					itemEdit.requestFocusFromTouch();

					itemEdit.setId(checkListDiaRowCount + 200 + 1);
					itemEdit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
							1.0F));
					itemEdit.setHorizontallyScrolling(true);
					itemEdit.setMaxLines(1);
					itemEdit.setSingleLine();
					itemEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
					newRow.addView(itemEdit);
					ImageButton deleteButton = new ImageButton(dynaListDiaCxt);
					deleteButton.setImageResource(R.drawable.delete);
					deleteButton.setId(checkListDiaRowCount + 300 + 1);
					Log.i("", "Button id:" + deleteButton.getId());

					deleteButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					newRow.addView(deleteButton);
					// The counter advances before the row is added, so the next new row gets the
					// following number.
					checkListDiaRowCount++;
					table.addView(newRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));

					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							Log.i("", "Delete id:" + view.getId());
							table.removeView(table.findViewById(view.getId() - 300));
						}
					});
				}
			});

			Button okButton = (Button) checkListView.findViewById(R.id.save);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Rebuilds the serialized text from the rows still in the table. The loop
					// starts at child 1, so the table's child 0 is not read. Each row's box and
					// text are found at its row id plus 100 and 200, and the separator goes
					// between items only, not after the last.
					int finalRowCount = table.getChildCount();

					StringBuffer checkListTxtVal = new StringBuffer();

					TableRow row;
					int rowId;
					boolean checkBoxState;
					for (int i = 1; i < finalRowCount; i++) {
						row = (TableRow) table.getChildAt(i);
						rowId = row.getId();
						checkBoxState = ((CheckBox) dynaListDialog.findViewById(rowId + 100)).isChecked();
						checkListTxtVal.append(((EditText) dynaListDialog.findViewById(rowId + 200)).getText());

						if (checkBoxState == true)
							checkListTxtVal.append(checkedIndicator);
						else
							checkListTxtVal.append(uncheckedIndicator);

						if (i != finalRowCount - 1)
							checkListTxtVal.append(checkListSep);

					}
					// The result goes only to otherData; it reaches the database when the task is
					// saved.
					otherData = checkListTxtVal.toString();

					dynaListDialog.dismiss();

				}
			});

			Button listCancelButton = (Button) checkListView.findViewById(R.id.cancel);
			listCancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dynaListDialog.dismiss();
				}
			});

			return dynaListDialog;

		// On dismiss, copies the chosen date into the fields if there is one; hour and minute are
		// kept. A dismissal with no selection changes nothing.
		case DATE_PICKER_DIALOG:
			final CalendarGridDialog datePickerDialog = new CalendarGridDialog(this, true);

			datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					if (datePickerDialog.getSelectedDate() != null) {
						Calendar selectedDate = datePickerDialog.getSelectedDate();
						mYear = selectedDate.get(Calendar.YEAR);
						mMonth = selectedDate.get(Calendar.MONTH);
						mDay = selectedDate.get(Calendar.DAY_OF_MONTH);
						updateDateDisplay();
					}

				}
			});
			return datePickerDialog;
		// Copies hour and minute and keeps the date. The initial time comes from the fields when
		// the dialog is first built, and false requests a 12-hour picker.
		case TIME_PICKER_DIALOG:
			TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mHour = hourOfDay;
					mMinute = minute;
					updateDateDisplay();

				}
			};

			TimePickerDialog timePickerDialog = new TimePickerDialog(this, timeSetListener, mHour, mMinute, false);
			return timePickerDialog;

		// Value dialog for the contact-based actions. It offers either a contact, picked or newly
		// created, or a typed phone number, e-mail or address.
		case DIALOG_CHOOSE_ACTIONVAL_OPTIONS:

			View taskActionValOptionsView = factory.inflate(R.layout.taskactionvaloptions, null);

			final Button selectFromContactsBut = (Button) taskActionValOptionsView
					.findViewById(R.id.selectfromcontacts);

			// Picking and creating both report under PICK_CONTACT_REQUEST, where onActivityResult
			// stores the contact and closes this dialog.
			selectFromContactsBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					startActivityForResult(new Intent(Intent.ACTION_PICK, TaskMasterUtil.getContactURI()),
							PICK_CONTACT_REQUEST);

				}
			});

			final Button createNewContactsBut = (Button) taskActionValOptionsView
					.findViewById(R.id.createnewcontact);

			createNewContactsBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					startActivityForResult(new Intent(Intent.ACTION_INSERT, TaskMasterUtil.getContactURI()),
							PICK_CONTACT_REQUEST);

				}
			});

			actionValTxt = (EditText) taskActionValOptionsView.findViewById(R.id.taskactionval);

			final TextView contactName = (TextView) taskActionValOptionsView.findViewById(R.id.contactname);

			final CheckBox enterValueCheckBox = (CheckBox) taskActionValOptionsView.findViewById(R.id.taskactionvallbl);
			// Ticking unlocks the field for a typed value and disables the contact buttons.
			// Unticking locks the field and shows the name of the contact held in taskActionValue.
			enterValueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				// this will be executed whenever you check/uncheck your checkbox
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						actionValTxt.setEnabled(true);
						actionValTxt.setFocusableInTouchMode(true);
						actionValTxt.setInputType(InputType.TYPE_CLASS_TEXT);
						// Returning null from an InputFilter accepts the edit unchanged.
						actionValTxt.setFilters(new InputFilter[] { new InputFilter() {

							@Override
							public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
									int dstart, int dend) {
								return null;
							}
						} });

						selectFromContactsBut.setEnabled(false);
						createNewContactsBut.setEnabled(false);
						contactName.setText("");
					} else {
						actionValTxt.setEnabled(false);
						actionValTxt.setFocusableInTouchMode(false);
						actionValTxt.setInputType(InputType.TYPE_NULL);

						actionValTxt.setFilters(new InputFilter[] { new InputFilter() {

							@Override
							public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
									int dstart, int dend) {
								// Locking filter: an insertion (non-empty source) is replaced by
								// "", and a deletion (empty source) returns the deleted text of
								// dest, putting it back. Together these keep the field's text from
								// changing.
								if (source.length() < 1)
									return dest.subSequence(dstart, dend);
								else
									return "";
							}
						} });
						selectFromContactsBut.setEnabled(true);
						createNewContactsBut.setEnabled(true);

						String name = TaskMasterUtil.getContactName(NewTask.this, taskActionValue);

						contactName.setText((name == null) ? "" : name);
					}
				}
			});
			// Sets the checkbox prompt for each action. The contact action hides typed entry
			// entirely, leaving only the contact buttons.
			String taskActionStr = (String) taskAction.getSelectedItem();
			if (taskActionStr.equals(getString(R.string.callaction)) || taskActionStr.equals(getString(R.string.smsaction)))
				enterValueCheckBox.setText("Enter Phone number");
			else if (taskActionStr.equals(getString(R.string.emailaction)))
				enterValueCheckBox.setText("Enter Email address");
			else if (taskActionStr.equals(getString(R.string.visitaction)))
				enterValueCheckBox.setText("Enter a valid full address");
			else if (taskActionStr.equals(getString(R.string.contact_action))) {
				enterValueCheckBox.setVisibility(View.GONE);
				((EditText) taskActionValOptionsView.findViewById(R.id.taskactionval)).setVisibility(View.GONE);
			}
			// A stored task whose value did not come from contacts (no "<C0N>") opens in typed
			// mode with that value. Otherwise the dialog opens in contact mode, showing the name
			// looked up from taskActionValue.
			if (mRowId != null && mRowId != 0 && (otherData == null || !otherData.equals("<C0N>"))) {
				enterValueCheckBox.setChecked(true);
				actionValTxt.setEnabled(true);

				actionValTxt.setFilters(new InputFilter[] { new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
							int dend) {
						return null;

					}
				} });
				actionValTxt.setText(taskActionValue);
				contactName.setText("");
			} else {
				String name = TaskMasterUtil.getContactName(this, taskActionValue);

				contactName.setText((name == null) ? "" : name);

				enterValueCheckBox.setChecked(false);
				actionValTxt.setEnabled(false);
				actionValTxt.setFilters(new InputFilter[] { new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
							int dend) {
						if (source.length() < 1)
							return dest.subSequence(dstart, dend);
						else
							return "";
					}
				} });
			}
			// Icon and title follow the current action label. The dialog is kept in a field so
			// onActivityResult can dismiss it.
			taskActionValOptionsDialog = new AlertDialog.Builder(this)

			.setIcon(TaskMasterUtil.getTaskIcon(NewTask.this, (String) taskAction.getSelectedItem()))
					.setTitle((String) taskAction.getSelectedItem()).setView(taskActionValOptionsView)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// Unticked, the field is locked and the value is the contact picked,
							// which OK keeps.
							if (!enterValueCheckBox.isChecked())
								return;
							// A typed value replaces the action value and clears otherData, so the
							// value is no longer read as a contact id.
							taskActionValue = actionValTxt.getText().toString();
							otherData = null;
							if (taskAction.getSelectedItem().equals(getString(R.string.callaction))) {
								taskName.setText(new StringBuilder(getString(R.string.callactiontasknameprefix))
										.append(taskActionValue).toString());
								taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
										R.drawable.sym_action_call_24), null, null, null);
							} else if (taskAction.getSelectedItem().equals(getString(R.string.contact_action))) {
								taskName.setText(new StringBuilder(getString(R.string.contactactiontasknameprefix))
										.append(taskActionValue).toString());
								taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
										R.drawable.contact_24), null, null, null);
							} else if (taskAction.getSelectedItem().equals(getString(R.string.emailaction))) {
								taskName.setText(new StringBuilder(getString(R.string.emailactiontasknameprefix))
										.append(taskActionValue).toString());
								taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
										R.drawable.launcher_email), null, null, null);
							} else if (taskAction.getSelectedItem().equals(getString(R.string.visitaction))) {
								taskName.setText(new StringBuilder(getString(R.string.visitactiontasknameprefix))
										.append(taskActionValue).toString());
								taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
										R.drawable.launcher_maps), null, null, null);
							} else if (taskAction.getSelectedItem().equals(getString(R.string.smsaction))) {
								taskName.setText(new StringBuilder(getString(R.string.smsactiontasknameprefix))
										.append(taskActionValue).toString());
								taskName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
										R.drawable.comments), null, null, null);
							}

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();

			return taskActionValOptionsDialog;

		}

		return null;
	}

	/**
	 * Returns bookmark URLs from the browser provider, with the none-selected label in slot 0, so
	 * the array is count + 1 long; for example, 3 bookmarks give 4 entries. Only the URL column,
	 * projection index 0, is read.
	 */
	private String[] getBookMarks() {

		Uri uri = Browser.BOOKMARKS_URI;
		String[] projection = { Browser.BookmarkColumns.URL, Browser.BookmarkColumns.VISITS,
				Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.CREATED, Browser.BookmarkColumns.TITLE, };

		String sel = Browser.BookmarkColumns.BOOKMARK + " == 1 "; // 0 = history, 1 = bookmark
		String[] selArgs = null;
		Cursor cursor = getContentResolver().query(uri, projection, sel, selArgs, null);
		int count = cursor.getCount();
		String[] bookmarkArr = new String[count + 1];

		bookmarkArr[0] = getString(R.string.noneselected);
		for (int i = 1; i <= count; i++) {
			cursor.moveToNext();
			bookmarkArr[i] = cursor.getString(0);

		}
		cursor.close();
		return bookmarkArr;

	}

	private View.OnClickListener getEditCheckListBtnClickListener() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {

				}
			}
		};

	}

	/**
	 * Rebuilds a Calendar from the five fields and writes both button labels. It runs after the
	 * date or time dialogs change the fields and when a new task's fields are first set.
	 */
	private void updateDateDisplay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, mYear);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinute);

		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
		taskDueDate.setText(dateFormat.format(c.getTime()));

		taskDueTime.setText((new SimpleDateFormat("hh:mm aaa")).format(c.getTime()));
	}

	/**
	 * Pad an integer value with leading 0s.
	 * 
	 * @param c the integer to be padded.
	 * @return a 2 character String containing the padded value.
	 */
	private static String pad(int c) {
		// For example, 7 gives "07" and 12 gives "12".
		if (c >= 10) {
			return String.valueOf(c);
		} else {
			return "0" + String.valueOf(c);
		}
	}

	/**
	 * Stores the row id so a recreated activity reloads it in onCreate; an unsaved task stores
	 * nothing.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mRowId != null)
			outState.putLong("_id", mRowId);
	}

	/**
	 * Closes the database adapter opened in onCreate.
	 */
	@Override
	public void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	/**
	 * Spinner adapter for the action, priority and status lists that puts an icon before each
	 * label. Both view kinds are inflated fresh on each call rather than reusing convertView. The
	 * icon is chosen by the label's text, so list must be the same array the adapter shows.
	 */
	public class MyCustomListAdapter extends ArrayAdapter<String>

	{
		String[] list;
		LayoutInflater mInflater;

		public MyCustomListAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			list = objects;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) mInflater.inflate(android.R.layout.simple_spinner_item, null);

			setIcon(view, position);
			view.setText(list[position]);
			return view;
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			CheckedTextView view = (CheckedTextView) mInflater.inflate(android.R.layout.simple_spinner_dropdown_item,
					null);

			setIcon(view, position);
			view.setText(list[position]);
			return view;
		}

		/**
		 * Compares the label with each known status, priority and action string in turn and uses
		 * the first match. A label that matches none is shown without an added icon.
		 */
		private void setIcon(TextView view, int position) {
			if (getString(R.string.statusnotstarted).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_button), null,
						null, null);
			else if (getString(R.string.statusinprogress).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.turquoise_button),
						null, null, null);
			else if (getString(R.string.statuscompleted).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.green_button), null,
						null, null);
			else if (getString(R.string.statusdeferred).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.orange_button), null,
						null, null);
			else if (getString(R.string.statuswaiting).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.violet_button),
						null, null, null);
			else if (getString(R.string.priorityhigh).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.highpriority),
						null, null, null);
			else if (getString(R.string.prioritymedium).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.mediumpriority),
						null, null, null);
			else if (getString(R.string.prioritylow).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.lowpriority), null,
						null, null);
			else if (getString(R.string.noneaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(com.syrivo.todonote.R.drawable.task), null, null, null);
			else if (getString(R.string.callaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(com.syrivo.todonote.R.drawable.sym_action_call_24), null, null, null);
			else if (getString(R.string.contact_action).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.contact_24), null,
						null, null);

			else if (getString(R.string.emailaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						com.syrivo.todonote.R.drawable.launcher_email), null, null, null);
			else if (getString(R.string.visitaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						com.syrivo.todonote.R.drawable.launcher_maps), null, null, null);
			else if (getString(R.string.listaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_24), null,
						null, null);
			else if (getString(R.string.browseaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						com.syrivo.todonote.R.drawable.launcher_browser), null, null, null);
			else if (getString(R.string.smsaction).equals(list[position]))
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comments), null,
						null, null);
		}
	}
}
