/*
 * Shows one stored task or note, looked up by row id, and lets the user act on it: edit, delete,
 * mark complete, or run its attached action (call, email, SMS, map visit, web browse, checklist or
 * contact card). onCreate takes the id from saved state or the launching intent, opens the
 * database adapter and calls populateViewData, which reloads the shared task field and redraws
 * every view. onResume reloads again, so changes made in other screens show up on return. Click
 * handlers read that task field, and onCreateDialog builds each action dialog by id; callers
 * remove a dialog before showing it, so it is rebuilt from the current task. Completing a task
 * updates the row, cancels its alarm, reloads, and may insert a repeat copy; the adapter is closed
 * in onDestroy.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One activity instance serves every button on the screen: onClick tells the buttons apart by
 * comparing the clicked view with the stored button fields.
 */
public class ViewTask extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	/**
	 * Looked up and wired only when the task has an action other than none, so it stays null for
	 * plain tasks and the identity check in onClick never matches it.
	 */
	private Button taskactionbut;
	private Button contactMoreActionsBut;
	static final int TIME_DIALOG_ID = 0;

	/**
	 * Row id of the task on screen. Saved state is checked before the intent extras, and
	 * onSaveInstanceState writes it back so a recreated activity reopens the same row.
	 */
	private Long mRowId;
	/**
	 * These date parts are copied from the task's due date on every populateViewData.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	TableRow taskActionButRow;
	TableRow normalActionRow;
	TextView taskname;
	TextView taskPri;
	TextView taskDue;
	TextView taskReminder;
	TextView taskCat;
	TextView taskRepeat;
	TextView taskStatus;
	ImageView taskPriorityImg;
	ImageView taskStatusImg;

	/**
	 * The checklist screen is started with this request code; changes made there show up because
	 * onResume reloads the task.
	 */
	private static final int EDIT_CHECKLIST_REQUEST = 4;

	private TaskMasterDbAdapter mDbHelper;
	private ImageButton editBut;
	private ImageButton deleteBut;
	private ImageButton completeBut;

	/**
	 * Managed dialog ids for showDialog and onCreateDialog; each value must differ, because the
	 * switch in onCreateDialog picks the dialog by id alone.
	 */
	private static final int DIALOG_DELETE_TASK_YES_NO_MESSAGE = 26;

	private static final int TASK_MOD_EMAIL_ACTION_DIALOG = 22;
	private static final int TASK_MOD_CALL_ACTION_DIALOG = 21;
	private static final int TASK_MOD_BROWSE_ACTION_DIALOG = 24;
	private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG = 23;
	private static final int TASK_MOD_SMS_ACTION_DIALOG = 25;

	private static final int ACTIVITY_EDIT = 1;

	private Button viewNoteBut;
	private long noteID;

	/**
	 * Application context, used only for the toasts.
	 */
	private Context mContext;

	String otherData;
	/**
	 * Current entity, replaced on each populateViewData and read by every click and dialog
	 * handler. createRepeatTask also changes it in place.
	 */
	private TaskNoteEntity task;

	private TextView taskNotes;

	/**
	 * Checklist item markers inside the task's otherData string; a repeat copy turns every checked
	 * marker into an unchecked one.
	 */
	static final String checkedIndicator = "[1]";
	static final String uncheckedIndicator = "[0]";
	static final String checkListSep = "<|>";

	int checkListDiaRowCount = 0;

	private String noteTaskFolder = null;
	private boolean noteTaskFolderExists = true;

	/**
	 * Must run before setContentView in onCreate, because a window feature has to be requested
	 * before content is added.
	 */
	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Needs the custom title feature from requestCustomTitle and runs after setContentView, when
	 * the title layout and its text view can be installed and found.
	 */
	protected void setCustomTitle(String msg) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_titlebar);
		TextView tv = (TextView) getWindow().findViewById(
				R.id.headerTitleTxtVw);
		tv.setText(msg);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestCustomTitle();
		setContentView(R.layout.viewtask);
		setCustomTitle(getString(R.string.viewtask));

		mContext = getApplicationContext();

		// Bundle.getLong gives 0 for a missing key, so a saved bundle always yields a non-null id
		// here and the intent is then not consulted.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getLong("_id");

		Bundle extras = getIntent().getExtras();
		if (mRowId == null) {
			// With no saved state and no extras the id stays null.
			mRowId = extras != null ? extras
					.getLong("_id") : null;
		}

		taskname = (TextView) findViewById(R.id.taskname);
		normalActionRow = (TableRow) findViewById(R.id.tasknormalactionrow);
		taskActionButRow = (TableRow) findViewById(R.id.taskactionbutrow);

		taskCat = (TextView) findViewById(R.id.taskcat);
		taskPriorityImg = (ImageView) findViewById(R.id.taskpriorityimg);
		taskPri = (TextView) findViewById(R.id.taskpriority);
		taskStatusImg = (ImageView) findViewById(R.id.taskstatusimg);
		taskStatus = (TextView) findViewById(R.id.taskstatus);
		taskDue = (TextView) findViewById(R.id.taskduedate);
		taskReminder = (TextView) findViewById(R.id.taskreminder);
		taskRepeat = (TextView) findViewById(R.id.taskrepeat);
		taskNotes = (TextView) findViewById(R.id.tasknotes);

		editBut = (ImageButton) findViewById(R.id.edittask);
		editBut.setOnClickListener(this);
		deleteBut = (ImageButton) findViewById(R.id.deletetask);
		deleteBut.setOnClickListener(this);
		completeBut = (ImageButton) findViewById(R.id.completetask);
		completeBut.setOnClickListener(this);

		// The adapter must be open before populateViewData reads through it; onDestroy closes it.
		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();
		// onResume runs right after onCreate as well, so on first start the task is loaded twice.
		populateViewData();

	}

	public void onClick(View v) {
		if (v == taskactionbut) {

			// A contact action first tries the system quick-contact card and falls back to an
			// in-app menu of call, email, SMS and visit.
			if (task.getAction().equals(getString(R.string.contact_action))) {

				try {
					// Build.VERSION.SDK is the API level as a string; below ECLAIR (level 5) the
					// quick-contact card is skipped and the fallback menu is shown at once.
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
						throw new ActivityNotFoundException();

					// Try showQuickContact first, then showQuickContactById. If both fail, or
					// anything else goes wrong, the error becomes ActivityNotFoundException so the
					// outer catch shows the call, email, SMS and visit menu.
					try {
						TaskMasterUtil.showQuickContact(this, v, task
								.getActionVal());
					} catch (ActivityNotFoundException e1) {
						try {
							TaskMasterUtil.showQuickContactById(this, v, task
									.getActionVal());
						} catch (ActivityNotFoundException e) {
							throw new ActivityNotFoundException();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						
						Log.d("", "########## error in showQuickContact: ");
						
						throw new ActivityNotFoundException();
					}
				} catch (ActivityNotFoundException e) {

					// Each fallback item reopens its dialog through the same remove-then-show pair
					// that handleTaskAction uses.
					ActionItem callAction = new ActionItem();
					callAction.setTitle(getString(R.string.call));
					callAction.setIcon(getResources().getDrawable(
							R.drawable.sym_action_call_24));
					callAction.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// showDialog reuses a dialog already built for that id; removing
								// it first makes onCreateDialog rebuild it from the current task's
								// data.
								removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
							} catch (Exception e) {
								Log.d("", e.getMessage());
							}
							showDialog(TASK_MOD_CALL_ACTION_DIALOG);
						}
					});
					ActionItem emailAction = new ActionItem();
					emailAction.setTitle(getString(R.string.email));
					emailAction.setIcon(getResources().getDrawable(
							R.drawable.launcher_email));
					emailAction.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
							} catch (Exception e) {
								Log.d("", e.getMessage());
							}
							showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
						}
					});

					ActionItem smsAction = new ActionItem();
					smsAction.setTitle(getString(R.string.sendsms));
					smsAction.setIcon(getResources().getDrawable(
							R.drawable.comments_25));
					smsAction.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
							} catch (Exception e) {
								Log.d("", e.getMessage());
							}
							showDialog(TASK_MOD_SMS_ACTION_DIALOG);
						}
					});

					ActionItem visitAction = new ActionItem();
					visitAction.setTitle(getString(R.string.visitlocation));
					visitAction.setIcon(getResources().getDrawable(
							R.drawable.launcher_maps));
					visitAction.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
							} catch (Exception e) {
								Log.d("", e.getMessage());
							}
							showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
						}
					});

					// The popup is anchored to the clicked button; its four items appear in the
					// order they are added.
					QuickAction qa = new QuickAction(v);
					qa.addActionItem(callAction);
					qa.addActionItem(emailAction);
					qa.addActionItem(smsAction);
					qa.addActionItem(visitAction);
					qa.setAnimStyle(1);

					qa.showQuickActionForNotes();

				}
			} else {
				handleTaskAction();
			}

		} else if (v == contactMoreActionsBut) {
			// Here any exception from showQuickContact leads to showQuickContactById, and only an
			// ActivityNotFoundException from that call or from the SDK check reaches the fallback
			// menu below.
			try {
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
					throw new ActivityNotFoundException();

				try {
					TaskMasterUtil.showQuickContact(this, v, task
							.getActionVal());
				} catch (Exception e) {
					Log.d("", "QuickContact activity not found:");
					TaskMasterUtil.showQuickContactById(this, v, task
							.getActionVal());
				}

			} catch (ActivityNotFoundException e) {

				Log.d("", "QuickContact activity not found");

				ActionItem callAction = new ActionItem();
				callAction.setTitle(getString(R.string.call));
				callAction.setIcon(getResources().getDrawable(
						R.drawable.sym_action_call_24));
				callAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}
						showDialog(TASK_MOD_CALL_ACTION_DIALOG);
					}
				});
				ActionItem emailAction = new ActionItem();
				emailAction.setTitle(getString(R.string.email));
				emailAction.setIcon(getResources().getDrawable(
						R.drawable.launcher_email));
				emailAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}
						showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
					}
				});

				ActionItem smsAction = new ActionItem();
				smsAction.setTitle(getString(R.string.sendsms));
				smsAction.setIcon(getResources().getDrawable(
						R.drawable.comments_25));
				smsAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}
						showDialog(TASK_MOD_SMS_ACTION_DIALOG);
					}
				});

				ActionItem visitAction = new ActionItem();
				visitAction.setTitle(getString(R.string.visitlocation));
				visitAction.setIcon(getResources().getDrawable(
						R.drawable.launcher_maps));
				visitAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}
						showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
					}
				});

				QuickAction qa = new QuickAction(v);
				qa.addActionItem(callAction);
				qa.addActionItem(emailAction);
				qa.addActionItem(smsAction);
				qa.addActionItem(visitAction);
				qa.setAnimStyle(1);

				qa.showQuickActionForNotes();

			}

		} else if (v == editBut) {
			// Editing happens in NewTask for the same row; the updated values show up through the
			// reload in onResume.
			Intent editTaskIntent = new Intent(this, NewTask.class);

			editTaskIntent.putExtra("_id", task.getId());
			startActivityForResult(editTaskIntent, 0);

		} else if (v == deleteBut) {
			// Deletion waits for the yes button of the confirmation dialog built in
			// onCreateDialog.
			showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
		} else if (v == completeBut) {
			Toast.makeText(mContext,
					getString(R.string.taskmarkcomplete), Toast.LENGTH_LONG)
					.show();
			// The order matters. Mark the task complete, cancel its alarm, then reload so the
			// screen and task show the stored status. The widget is refreshed last, and any repeat
			// copy is built from the reloaded task, only if the stored task was not completed yet.
			boolean wasCompleted = getString(R.string.statuscompleted).equals(
					mDbHelper.fetchTaskOrNote(task.getId()).getStatus());
			mDbHelper.markTaskComplete(task.getId(), getString(R.string.statuscompleted));

			cancelAlarm();
			populateViewData();
			TaskMasterUtil.setWidgetUpdateService(this);
			
			if(!wasCompleted && TaskMasterUtil.isTaskRepeatable(task.getRepeat(), this)){
				createRepeatTask();
			}
		}
	}

	/**
	 * Chooses the dialog or screen by comparing the task's action with the action string
	 * resources; an action matching none of them does nothing.
	 */
	private void handleTaskAction() {
		if (getString(R.string.callaction).equals(task.getAction())) {
			try {
				removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
			showDialog(TASK_MOD_CALL_ACTION_DIALOG);
		} else if (getString(R.string.emailaction).equals(task.getAction())) {
			try {
				removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
			showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
		} else if (getString(R.string.visitaction).equals(task.getAction())) {
			try {
				removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
			showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
		} else if (getString(R.string.browseaction).equals(task.getAction())) {
			try {
				removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
			showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
		} else if (getString(R.string.smsaction).equals(task.getAction())) {
			try {
				removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
			showDialog(TASK_MOD_SMS_ACTION_DIALOG);
		} else if (getString(R.string.listaction).equals(task.getAction())) {
			// The checklist screen gets the row id, the raw checklist text from otherData and the
			// task name.
			Intent checkListIntent = new Intent(this, CheckList.class);
			checkListIntent.putExtra("_id", task.getId());
			checkListIntent.putExtra("otherdata", task.getOtherData());
			checkListIntent.putExtra("name", task.getName());
			startActivityForResult(checkListIntent, EDIT_CHECKLIST_REQUEST);
		}
	}

	/**
	 * Reloading here picks up changes made in NewTask, CheckList or NoteEditor while this screen
	 * was hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		populateViewData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", mRowId);
	}

	/**
	 * Builds the same kind of broadcast intent an alarm for this task would carry and cancels
	 * whatever AlarmManager holds for it.
	 */
	private void cancelAlarm() {
		Intent alarmTaskIntent = new Intent(this, AlarmIntentReceiver.class);
		alarmTaskIntent.putExtra("_id", mRowId);
		alarmTaskIntent.putExtra("name", task.getName());
		
		alarmTaskIntent.setData(Uri.parse("taskId://" + mRowId));

		// Request code 0 and no flags; the intent's data is what makes the PendingIntent specific
		// to this task.
		PendingIntent alarmSender = PendingIntent.getBroadcast(this, 0,
				alarmTaskIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(alarmSender);
	}

	/**
	 * Turns the freshly reloaded, completed task into a new row: next due date, checklist items
	 * unchecked, status not started. The shared task field is changed in place and not reloaded
	 * here, so until the next populateViewData it holds the copy's values while mRowId still names
	 * the completed row.
	 */
	private void createRepeatTask(){
		
		Calendar repeatTaskDue =  TaskMasterUtil.getRepeatTaskDueDate(task, this);
		
		task.setDueDate(repeatTaskDue);
		
		if(task.getAction().equals(getString(R.string.listaction))){
			// Every checked marker becomes unchecked; for example [1]milk<|>[0]eggs becomes
			// [0]milk<|>[0]eggs, so the repeat starts with an empty checklist.
			String checkList = task.getOtherData().replace(ViewTask.checkedIndicator, ViewTask.uncheckedIndicator);
			task.setOtherData(checkList);
		}
		task.setStatus(getString(R.string.statusnotstarted));
		
		// Inserted as a new row; the returned id, not mRowId, keys the repeat task's alarm.
		long newTaskId = mDbHelper.createTaskOrNote(task);
		
		// An alarm is set only when a reminder is chosen, at the new due time and with the same
		// reminder setting.
		if (!task.getAlarm().equals(getString(R.string.noreminder))) {
			TaskMasterUtil.setAlarmService(this, newTaskId, repeatTaskDue
					.getTimeInMillis(), task.getName(), task.getAlarm());
		}
	}
	
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("", "inside onItemClick########");

	}

	public void onNothingSelected(AdapterView<?> parent) {
		Log.i("", "inside onNothingSelected########");
	}

	/**
	 * Reads the row for mRowId into the task field and redraws every view from it. The click
	 * handlers and dialogs then use that field, so they always act on the most recently loaded
	 * data.
	 */
	public void populateViewData() {
		task = mDbHelper.fetchTaskOrNote(mRowId);

		taskname.setText(task.getName());

		// A task with no action shows the normal row; any other action swaps in the action button
		// row.
		if (task.getAction().equals(getString(R.string.noneaction))) {
			normalActionRow.setVisibility(View.VISIBLE);
			taskActionButRow.setVisibility(View.GONE);
		} else {
			normalActionRow.setVisibility(View.GONE);
			taskActionButRow.setVisibility(View.VISIBLE);

			taskactionbut = (Button) findViewById(R.id.taskactionbut);
			taskactionbut.setOnClickListener(this);

			contactMoreActionsBut = (Button) findViewById(R.id.contact_more_actions);

			// A contact action shows the prefix plus the contact's name and a contact icon, and
			// its more-actions button is hidden. Nothing below makes that button visible again, so
			// it stays hidden even when the listener is set.
			if (task.getAction().equals(getString(R.string.contact_action))) {

				contactMoreActionsBut.setVisibility(View.GONE);

				taskactionbut.setText(new StringBuilder().append(
						getString(R.string.contactactiontasknameprefix))
						.append(
								TaskMasterUtil.getContactName(this, task
										.getActionVal())).toString());
				taskactionbut.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.contact_32),
						null, null, null);

			} else {
				taskactionbut.setText(TaskMasterUtil.getTaskActionDisplayText(
						this, task.getAction(), task.getActionVal(), task
								.getOtherData()));
				taskactionbut
						.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(
										TaskMasterUtil.getTaskIcon(this, task
												.getAction())), null, null,
								null);
			}

			// For other actions the more-actions button is hidden unless otherData equals this
			// marker, the same marker onCreateDialog checks for the visit action.
			if (task.getOtherData() != null
					&& task.getOtherData().equals("<C0N>")) {
				contactMoreActionsBut.setOnClickListener(this);
			} else {
				contactMoreActionsBut.setVisibility(View.GONE);
			}
		}

		taskCat.setText(task.getCategory());
		taskPriorityImg.setImageDrawable(getResources().getDrawable(
				TaskMasterUtil.getTaskPriorityIcon(this, task.getPriority())));
		taskPri.setText(task.getPriority());
		taskStatusImg.setImageDrawable(getResources().getDrawable(
				TaskMasterUtil.getTaskStatusIcon(this, task.getStatus())));

		taskStatus.setText(task.getStatus());

		Calendar c = task.getDueDate();

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// The due date turns red only when the task is not completed and the due time is already
		// past; a completed task or a future date stays white.
		if (!(getString(R.string.statuscompleted).equals(task.getStatus()))
				&& c.getTimeInMillis() < Calendar.getInstance()
						.getTimeInMillis()) {
			taskDue.setTextColor(Color.RED);
		} else {
			taskDue.setTextColor(Color.WHITE);
		}

		taskDue.setText(TaskMasterUtil.LONG_DATE_FORMATTER.format(c.getTime()));
		taskReminder.setText(task.getAlarm());
		taskRepeat.setText(task.getRepeat());

		// A linked note stores its id after the first '@' in isNote; for example NT@42 yields note
		// id 42. The note button replaces the description row. A non-numeric tail makes
		// Long.parseLong throw NumberFormatException.
		if (task.getIsNote().contains("NT")) {
			TableRow viewNoteRow = (TableRow) findViewById(R.id.viewnoterow);
			viewNoteRow.setVisibility(View.VISIBLE);

			TableRow taskNoteRow = (TableRow) findViewById(R.id.tasknoterow);
			taskNoteRow.setVisibility(View.GONE);

			viewNoteBut = (Button) findViewById(R.id.viewnotebut);
			
			noteID = Long.parseLong(task.getIsNote().substring(
					task.getIsNote().indexOf("@")+1));
			// The listener reads the noteID field when clicked, so it opens whatever note the
			// latest reload found.
			viewNoteBut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent editNoteIntent = new Intent(ViewTask.this,
							NoteEditor.class);
					editNoteIntent.putExtra("STATE", NoteEditor.STATE_EDIT);
					editNoteIntent.putExtra("_id", noteID);

					startActivityForResult(editNoteIntent, ACTIVITY_EDIT);
				}
			});

		} else {
			// Without a linked note the plain description is shown instead.
			taskNotes.setText(task.getDescription());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	private void saveData(TaskNoteEntity taskEntity) {

		if (mRowId != null && mRowId != 0) {

			mDbHelper.updateTaskOrNote(mRowId, taskEntity);

		} else {
			if (!noteTaskFolderExists) {
				mDbHelper.createCategory(noteTaskFolder);
			}
			mRowId = mDbHelper.createTaskOrNote(taskEntity);
		}
	}

	/**
	 * Called by showDialog only when no dialog is cached for the id, which is why callers remove a
	 * dialog first. Each case reads the task field as it is at build time. An unknown id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {

		case DIALOG_DELETE_TASK_YES_NO_MESSAGE:
			// On yes, the alarm is cancelled before the row is deleted, the widget is refreshed,
			// and the activity closes because the task no longer exists.
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.asterisk_yellow).setTitle(
					R.string.alert_dialog_task_delete_title_msg).setMessage(
					R.string.alert_dialog_task_delete_confirm_msg)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
					
									Toast.makeText(mContext,
											getString(R.string.taskdeleted),
											Toast.LENGTH_LONG).show();
									cancelAlarm();
									mDbHelper.deleteTaskOrNote(task.getId());
									TaskMasterUtil
											.setWidgetUpdateService(ViewTask.this);
									finish();
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel. Do nothing */
								}
							}).create();
			break;

		case TASK_MOD_CALL_ACTION_DIALOG:
			// Phone entries carry a label before a colon. An empty array still builds the dialog,
			// but with the no-data title and warning icon instead of a list.
			String[] tasksModCallPhones = TaskMasterUtil.getContactPhones(this,
					task.getActionVal(), task.getOtherData());

			dialog = new AlertDialog.Builder(this).setTitle(
					(tasksModCallPhones.length != 0) ? getString(R.string.call_sms_action_select_phonenumber) 
							: String.format(getString(R.string.no_contact_data_found), getString(R.string.phone_number)))
					.setIcon(
							(tasksModCallPhones.length != 0) ? R.drawable.sym_action_call 
							: R.drawable.asterisk_yellow)					
					.setItems(tasksModCallPhones,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// The dialed number is the text after the first colon; for
									// example Mobile:555 1234 dials 555 1234. Without a colon,
									// indexOf gives -1, so the whole entry is used.
									Intent dialIntent = new Intent(
											"android.intent.action.DIAL",
											Uri
													.parse("tel:"
															+ tasksModCallPhones[which]
																	.substring(tasksModCallPhones[which]
																			.indexOf(":") + 1)));
									startActivityForResult(dialIntent, 0);

								}
							}).create();
			break;

		// The browse dialog lists a single item: the stored URL, or a placeholder text when none
		// is set. The click handler reads the task again instead of using this item.
		case TASK_MOD_BROWSE_ACTION_DIALOG:

			String[] urlArray = null;

			String webURL = "";
			if (task.getActionVal() != null) {
				webURL = task.getActionVal();
			} else {
				webURL = "[URL is blank]. Launch Browser";
			}

			urlArray = new String[1];
			urlArray[0] = webURL;

			dialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.selectwebsiteurl)).setIcon(
					R.drawable.launcher_browser).setItems(urlArray,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String url = task.getActionVal();
							if (url != null && url.length() > 0) {
								if (url.indexOf("http://") == -1
										&& url.indexOf("https://") == -1) {
									url = "http://" + task.getActionVal();
								}
							} else {
								url = "http://www.google.com";
							}
							Intent browseIntent = new Intent(
									"android.intent.action.VIEW", Uri
											.parse(url));
							startActivityForResult(browseIntent, 0);
						}
					}).create();

			break;

		case TASK_MOD_VISITADDRESS_ACTION_DIALOG:

			// One list entry per address; the clicked index is also used to look up that address's
			// contact data id.
			String[] tasksModAddresses = TaskMasterUtil.getContactAddresses(
					this, task.getActionVal(), task
							.getOtherData());
			Log.d("", "inside TASK_MOD_VISITADDRESS_ACTION_DIALOG:"
					+ tasksModAddresses.length);
			dialog = new AlertDialog.Builder(this).setTitle((tasksModAddresses.length != 0) ? getString(R.string.visitaction_select_address)
							: String.format(getString(R.string.no_contact_data_found), getString(R.string.address)))
					.setIcon(
							(tasksModAddresses.length != 0) ? R.drawable.launcher_maps
									: R.drawable.asterisk_yellow)
					.setItems(tasksModAddresses,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									Intent mapIntent = null;
									// With the marker, newer platforms open the contact's own
									// address entry by data id and older ones run a geo search on
									// the address text. Without it, the stored action value itself
									// is the search text.
									if (task.getOtherData() != null
											&& task.getOtherData().equals(
													"<C0N>")) {
										if (Integer.parseInt(Build.VERSION.SDK)
												< Build.VERSION_CODES.ECLAIR) {
											mapIntent = new Intent(
													"android.intent.action.VIEW",
													Uri.parse("geo:0,0?q="
															+ tasksModAddresses[which]));

										} else {

											mapIntent = new Intent(
													"android.intent.action.VIEW",
													Uri
															.parse("content://com.android.contacts/data/"
																	+ TaskMasterUtil2
																			.getContactAddressID(
																					ViewTask.this,
																					task.getActionVal(), which)));

										}
									} else {
										mapIntent = new Intent(
												"android.intent.action.VIEW",
												Uri.parse("geo:0,0?q="
														+ task.getActionVal()));
									}

									startActivityForResult(mapIntent, 0);

								}
							}).create();
			break;

		case TASK_MOD_EMAIL_ACTION_DIALOG:
			// The multi-choice list keeps the checked addresses in selectedEmailIds, adding on
			// check and removing on uncheck, so the OK button sends exactly what is ticked.
			String[] tasksModEmails = TaskMasterUtil.getContactEmails(this,
					task.getActionVal(), task.getOtherData());

			final ArrayList<String> selectedEmailIds = new ArrayList<String>();

			builder = new AlertDialog.Builder(this).setTitle(
					(tasksModEmails.length != 0) ? getString(R.string.select_email_ids)
							: String.format(getString(R.string.no_contact_data_found), getString(R.string.email_address)))
					.setIcon(
							(tasksModEmails.length != 0) ? R.drawable.launcher_email
									: R.drawable.asterisk_yellow)
					.setMultiChoiceItems(tasksModEmails, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int selectedItem, boolean isChecked) {
									if (isChecked) {
										selectedEmailIds
												.add(tasksModEmails[selectedItem]);
									} else {
										selectedEmailIds
												.remove(tasksModEmails[selectedItem]);
									}
								}
							}).setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Pressing OK with nothing ticked closes the dialog without
									// sending anything.
									if (selectedEmailIds.size() > 0) {
										try {
											Intent emailIntent = new Intent(
													Intent.ACTION_SEND);

											// ACTION_SEND takes the recipients as a string array.
											// If no app handles it, the catch below builds a
											// mailto URI instead.
											emailIntent.setType("plain/text");
											emailIntent
													.putExtra(
															Intent.EXTRA_EMAIL,
															selectedEmailIds
																	.toArray(new String[selectedEmailIds
																			.size()]));
											emailIntent
													.putExtra(
															android.content.Intent.EXTRA_SUBJECT,
															"");
											emailIntent
													.putExtra(
															android.content.Intent.EXTRA_TEXT,
															"");
											startActivityForResult(emailIntent,
													0);
										} catch (ActivityNotFoundException e) {
											Log
													.d("",
															"Email ActivityNotFoundException");
											// The list's toString wraps items in brackets and
											// joins them with comma-space; for example [a@x, b@y]
											// is trimmed to a@x, b@y for the mailto address.
											String emailIdsStr = selectedEmailIds
													.toString();

											Intent gmailIntent = new Intent(
													Intent.ACTION_SENDTO, Uri
															.parse("mailto:"
																	+ emailIdsStr
																			.substring(
																					1,
																					emailIdsStr
																							.length() - 1)));
											gmailIntent
													.putExtra(
															android.content.Intent.EXTRA_SUBJECT,
															"");
											gmailIntent
													.putExtra(
															android.content.Intent.EXTRA_TEXT,
															"");

											startActivityForResult(
													gmailIntent, 0);

										}
									}

								}
							}).setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									/* User clicked Cancel. Do nothing */
								}
							});
			dialog = builder.create();
			break;
		// Email End

		case TASK_MOD_SMS_ACTION_DIALOG:
			String[] tasksModSMSPhones = TaskMasterUtil.getContactPhones(this,
					task.getActionVal(), task
					.getOtherData());

			// Uses the same phone list and empty-list title as the call dialog, with only the icon
			// and the intent differing.
			dialog = new AlertDialog.Builder(this).setTitle(
					(tasksModSMSPhones.length != 0) ? getString(R.string.call_sms_action_select_phonenumber)
							: String.format(getString(R.string.no_contact_data_found), getString(R.string.phone_number)))
					.setIcon(
							(tasksModSMSPhones.length != 0) ? R.drawable.comments
									: R.drawable.asterisk_yellow)
					.setItems(tasksModSMSPhones,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Hyphens are removed before sending the SMS. For example,
									// "Home:555-1234" becomes "5551234". The cut position is taken
									// from the entry after the hyphens were removed.
									String phoneNum = tasksModSMSPhones[which]
											.replace("-", "");
									phoneNum = phoneNum
											.substring(phoneNum
													.indexOf(":") + 1);

									Intent smsIntent = new Intent(
											"android.intent.action.SENDTO", Uri.parse("smsto:" + phoneNum));
									startActivityForResult(smsIntent, 0);

								}
							}).create();
			break;

		}
		return dialog;
	}

	private View.OnClickListener getEditCheckListBtnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {

				switch (v.getId()) {

				}
			}
		};
	}

	private void updateDateDisplay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, mYear);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinute);
	}

	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * The adapter is closed before the activity's own teardown; it was opened in onCreate.
	 */
	public void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

}
