/*
 * Runs a task or note search against the local database and shows the matches in a list, picking
 * which kind from a SEARCH_TYPE int in the search intent's APP_DATA bundle. onCreate and
 * onNewIntent pass ACTION_SEARCH intents to handleIntent, which stores the query and calls
 * showResults. After the first load, onResume reruns the stored query so changes made on other
 * screens appear. Tapping a note opens the note editor. Tapping a task fills a QuickAction2 popup
 * whose items open per-action dialogs through showDialog and onCreateDialog, open the task viewer,
 * confirm a delete, or mark the task complete on a worker thread. The dialogs, cancelAlarm and
 * createRepeatTask all read selectedTaskForMod, which onItemClick sets first.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchableActivity extends Activity implements OnClickListener,
		OnItemClickListener {

	/**
	 * Request code for opening the checklist screen; no result is read here, and the list picks up
	 * changes through the rerun in onResume.
	 */
	private static final int EDIT_CHECKLIST_REQUEST = 4;
	/**
	 * Dialog ids for showDialog and removeDialog; each one selects a case in onCreateDialog, so
	 * the values must not collide with each other.
	 */
	private static final int DIALOG_DELETE_TASK_YES_NO_MESSAGE = 26;
	private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG = 23;
	private static final int TASK_MOD_BROWSE_ACTION_DIALOG = 24;
	private static final int TASK_MOD_SMS_ACTION_DIALOG = 25;
	private static final int TASK_MOD_EMAIL_ACTION_DIALOG = 22;
	private static final int TASK_MOD_CALL_ACTION_DIALOG = 21;
	/**
	 * Request code used when a note is opened in NoteEditor from onItemClick.
	 */
	private static final int ACTIVITY_EDIT = 1;

	/**
	 * Application context taken in onCreate, used for toasts and for TaskMasterUtil text and icon
	 * lookups.
	 */
	private Context mContext;

	/**
	 * Opened in onCreate before the first search and closed in onDestroy; every search, delete,
	 * completion and repeat insert goes through it.
	 */
	private TaskMasterDbAdapter mDbHelper;

	private ListView mListView;

	/**
	 * Set on each task tap before the popup shows, and read again later by the dialogs, the edit
	 * item and the mark-complete worker thread.
	 */
	private TaskNoteEntity selectedTaskForMod; // currently selected task

	/**
	 * A new popup is built on every task tap; item listeners dismiss it, and
	 * onConfigurationChanged dismisses it when one exists.
	 */
	private QuickAction2 qa;

	/**
	 * Created by the first showResults call and reused afterwards, with updateAdapter swapping in
	 * each new result list.
	 */
	private CustomListAdapter adapter;

	/**
	 * Must run before setContentView, because Android accepts window feature requests only before
	 * content is added.
	 */
	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Called after setContentView in onCreate; it installs the custom_titlebar layout and then
	 * writes the text into its header view.
	 */
	protected void setCustomTitle(String msg) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_titlebar);
		TextView tv = (TextView) this.getWindow().findViewById(
				R.id.headerTitleTxtVw);
		tv.setText(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestCustomTitle();
		setContentView(R.layout.searchresult);
		mContext = getApplicationContext();

		// The launching intent must carry an APP_DATA bundle, because getBundleExtra returns null
		// without one; a missing SEARCH_TYPE key reads as 0.
		searchType = getIntent().getBundleExtra(SearchManager.APP_DATA)
				.getInt("SEARCH_TYPE");
		// Any type other than SEARCH_TYPE_NOTES gets the task search title.
		if (searchType == TaskMasterUtil.SEARCH_TYPE_NOTES)
			setCustomTitle(getString(R.string.notes_search_label));
		else
			setCustomTitle(getString(R.string.tasks_search_label));

		mDbHelper = new TaskMasterDbAdapter(this);
		// The database has to be open before handleIntent, because showResults queries it right
		// away.
		mDbHelper.open();
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		searchResultsHeader = (TextView) findViewById(R.id.searchresultsheader);
		// Runs the first search from the intent that started the activity.
		handleIntent(getIntent());

		// From here on, onResume reruns the search; the resume that follows onCreate is skipped,
		// so the query does not run twice at startup.
		onLoad = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent in step with the newest search; searchType is read only in
		// onCreate, so a new search keeps the first intent's type.
		setIntent(intent);
		handleIntent(intent);
	}

	private TextView searchResultsHeader;

	private String query;
	private int searchType;

	/**
	 * Only ACTION_SEARCH intents change the query; any other action leaves the query and the list
	 * as they are.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			showResults(query);
		}
	}

	/**
	 * Stays true until onCreate finishes, which stops the first onResume from searching a second
	 * time.
	 */
	private boolean onLoad = true;

	@Override
	public void onResume() {
		super.onResume();
		Log.d("", "#####onResume called");
		// Later resumes, such as returning from the editor, viewer or checklist, refresh the list
		// from the database with the same query.
		if (!onLoad)
			showResults(query);
	}

	/**
	 * Shows results, runs search
	 * 
	 * @param query
	 *            : query
	 */
	private void showResults(String query) {
		// The first call attaches a new adapter; later calls pass the fresh list to updateAdapter,
		// so the ListView keeps the same adapter object.
		if (adapter == null) {
			adapter = new CustomListAdapter(this,
					mDbHelper.searchTasksOrNotes(searchType, query));
			mListView.setAdapter(adapter);
		} else {
			adapter.updateAdapter(mDbHelper.searchTasksOrNotes(searchType,
					query));
		}
		// With 3 matches for milk, the header reads: 3 results for "milk" (with the quotes).
		searchResultsHeader.setText(adapter.getCount() + " results for \""
				+ query + "\"");
	}

	/**
	 * Required by the OnClickListener interface; it does nothing.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position,
			long id) {
		// The row position indexes straight into the adapter's list, which matches getItemId
		// returning the position.
		final TaskNoteEntity entity = adapter.searchResultList.get(position);
		// A note opens in NoteEditor in edit state, with its id and its category as the folder; a
		// task instead gets the quick action popup.
		if (searchType == TaskMasterUtil.SEARCH_TYPE_NOTES) {
			Intent editNoteIntent = new Intent(this, NoteEditor.class);
			editNoteIntent.putExtra("STATE", NoteEditor.STATE_EDIT);
			editNoteIntent.putExtra("_id", entity.getId());
			editNoteIntent.putExtra("FOLDER", entity.getCategory());
			startActivityForResult(editNoteIntent, ACTIVITY_EDIT);
		} else {
			selectedTaskForMod = entity;
			// The popup is anchored to the tapped row's icon view, and it is rebuilt each time so
			// items bound to an earlier task do not carry over.
			qa = new QuickAction2(v.findViewById(R.id.icon));

			// Items must be added before show, so the popup lists them.
			setTaskActionItems(selectedTaskForMod);
			qa.show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android caches each dialog by id after it is first built. setTaskActionItems calls
		// removeDialog before each action dialog, so the dialog is rebuilt here for the current
		// task. The delete dialog is not removed first, and it still works because its listener
		// reads selectedTaskForMod only when clicked. Unknown ids return null.
		Dialog dialog = null;

		switch (id) {
		case TASK_MOD_CALL_ACTION_DIALOG:
			// Each entry is cut after its first colon to form the number. For example,
			// Mobile:555-0100 dials tel:555-0100. An entry without a colon gives indexOf -1, so
			// cutting at index 0 keeps the whole string.
			final String[] tasksModCallPhones = TaskMasterUtil
					.getContactPhones(this,
							selectedTaskForMod.getActionVal(),
							selectedTaskForMod.getOtherData());
			// An empty array gives a dialog titled no_contact_found with a warning icon and
			// nothing to pick.
			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setTitle(
							tasksModCallPhones.length != 0 ? getString(R.string.call_sms_action_select_phonenumber)
									: getString(R.string.no_contact_found))
					.setIcon(
							tasksModCallPhones.length != 0 ? R.drawable.sym_action_call
									: R.drawable.asterisk_yellow)
					.setItems(tasksModCallPhones,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									Intent dialIntent = new Intent(
											Intent.ACTION_DIAL,
											Uri.parse("tel:"
													+ tasksModCallPhones[which]
															.substring(tasksModCallPhones[which]
																	.indexOf(":") + 1)));
									startActivityForResult(dialIntent, 0);
								}
							}).create();
			break;
		case TASK_MOD_EMAIL_ACTION_DIALOG:
			// The email dialog is multi-choice, and selectedEmailIds is created fresh with each
			// build.
			final String[] tasksModEmails = TaskMasterUtil.getContactEmails(
					this, selectedTaskForMod.getActionVal(),
					selectedTaskForMod.getOtherData());

			final ArrayList<String> selectedEmailIds = new ArrayList<String>();

			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setTitle(
							tasksModEmails.length != 0 ? getString(R.string.select_email_ids)
									: getString(R.string.no_contact_found))
					.setIcon(
							tasksModEmails.length != 0 ? R.drawable.launcher_email
									: R.drawable.asterisk_yellow)
					.setMultiChoiceItems(tasksModEmails, null,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int selectedItem, boolean isChecked) {
									// The list follows the checkbox toggles, adding an address
									// when it is checked and removing it when it is unchecked.
									if (isChecked)
										selectedEmailIds
												.add(tasksModEmails[selectedItem]);
									else
										selectedEmailIds
												.remove(tasksModEmails[selectedItem]);
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Sends the checked addresses as EXTRA_EMAIL with an empty
									// subject and body; if nothing was checked, the address array
									// is empty.
									Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									emailIntent.setType("plain/text");
									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_EMAIL,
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
									startActivityForResult(emailIntent, 0);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									/* User clicked Cancel */

								}
							}).create();
			break;

		case TASK_MOD_VISITADDRESS_ACTION_DIALOG:
			// The address list comes from TaskMasterUtil; the click handler then picks a map
			// search or a contact data row, depending on the task's other data.
			final String[] tasksModAddresses = TaskMasterUtil
					.getContactAddresses(this,
							selectedTaskForMod.getActionVal(),
							selectedTaskForMod.getOtherData());
			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setTitle(
							tasksModAddresses.length != 0 ? getString(R.string.visitaction_select_address)
									: getString(R.string.no_contact_found))
					.setIcon(
							tasksModAddresses.length != 0 ? R.drawable.launcher_maps
									: R.drawable.asterisk_yellow)
					.setItems(tasksModAddresses,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									Intent mapIntent = null;
									// The "<C0N>" marker means the action value is a contact id,
									// and the contact's postal data row is opened. Otherwise it
									// holds typed text, which is sent as a map search.
									if (selectedTaskForMod.getOtherData() == null
											|| !selectedTaskForMod
													.getOtherData().equals(
															"<C0N>"))
										mapIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("geo:0,0?q="
																+ selectedTaskForMod
																		.getActionVal()));
									else
										mapIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("content://com.android.contacts/data/"
																+ getContactAddressID(which)));

									// The plain-text path puts the action value into the geo query
									// as it stands, so the map app searches for that text.
									startActivityForResult(mapIntent, 0);
								}
							}).create();
			break;
		case TASK_MOD_BROWSE_ACTION_DIALOG:
			// The dialog shows a single entry: the task's URL, or a placeholder label when the URL
			// is null.
			String webURL = null;
			if (selectedTaskForMod.getActionVal() != null)
				webURL = selectedTaskForMod.getActionVal();
			else
				webURL = "[URL is blank]. Launch Browser";

			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setTitle(getString(R.string.selectwebsiteurl))
					.setIcon(R.drawable.launcher_browser)
					.setItems(new String[] { webURL },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// The URL is read from the task again instead of from the
									// shown label, so the placeholder text is never opened.
									String url = selectedTaskForMod
											.getActionVal();
									if (url != null && url.length() > 0) {
										if (url.indexOf("http://") == -1
												&& url.indexOf("https://") == -1)
											url = "http://"
													+ selectedTaskForMod
															.getActionVal();
									} else
										url = "http://www.google.com";

									Intent browseIntent = new Intent(
											Intent.ACTION_VIEW, Uri.parse(url));
									startActivityForResult(browseIntent, 0);
								}
							}).create();
			break;

		case TASK_MOD_SMS_ACTION_DIALOG:
			final String[] tasksModSMSPhones = TaskMasterUtil
					.getContactPhones(this,
							selectedTaskForMod.getActionVal(),
							selectedTaskForMod.getOtherData());

			// Same phone list and empty-list handling as the call dialog, but the choice opens an
			// SMS composer.
			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setTitle(
							tasksModSMSPhones.length != 0 ? getString(R.string.call_sms_action_select_phonenumber)
									: getString(R.string.no_contact_found))
					.setIcon(
							tasksModSMSPhones.length != 0 ? R.drawable.comments
									: R.drawable.asterisk_yellow)
					.setItems(tasksModSMSPhones,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// The part after the label is kept, then dashes are stripped,
									// so "Work:555-1234" becomes "5551234" in the smsto URI.
									String phoneNum = (tasksModSMSPhones[which]
											.substring(tasksModSMSPhones[which]
											.indexOf(":") + 1)).replace("-", "");
									Intent smsIntent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.parse("smsto:" + phoneNum));
									startActivityForResult(smsIntent, 0);
								}
							}).create();
			break;
		case DIALOG_DELETE_TASK_YES_NO_MESSAGE:
			// Confirming a delete does four things in order: shows a toast, cancels the task's
			// alarm, deletes the row, and then reruns the search so the row disappears and the
			// header count drops. Home screen widgets are updated last.
			dialog = new AlertDialog.Builder(SearchableActivity.this)
					.setIcon(R.drawable.asterisk_yellow)
					.setTitle(R.string.alert_dialog_task_delete_title_msg)
					.setMessage(R.string.alert_dialog_task_delete_confirm_msg)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(
											mContext,
											getString(R.string.taskdeleted),
											Toast.LENGTH_LONG).show();
									cancelAlarm();
									mDbHelper
											.deleteTaskOrNote(selectedTaskForMod
													.getId());
									refreshTaskListView();
									TaskMasterUtil
											.setWidgetUpdateService(SearchableActivity.this);
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();

			break;
		}
		return dialog;
	}

	/**
	 * Rebuilds the broadcast intent for the selected task's alarm and cancels it with
	 * AlarmManager. If no such alarm is pending, cancel has nothing to remove.
	 */
	private void cancelAlarm() {
		Intent alarmTaskIntent = new Intent(this, AlarmIntentReceiver.class);
		alarmTaskIntent.putExtra("_id", selectedTaskForMod.getId());
		alarmTaskIntent.putExtra("name", selectedTaskForMod.getName());

		// A data URI per task keeps each task's PendingIntent distinct, so
		// only this task's alarm is cancelled
		final Uri dataUri = Uri.parse("taskId://"
				+ selectedTaskForMod.getId());
		alarmTaskIntent.setData(dataUri);
		Log.d("", "Cancelling alarm for:" + selectedTaskForMod.getId());
		// PendingIntent matching ignores extras. Only the receiver class, the data URI and request
		// code 0 must agree with the scheduled alarm for cancel to find it.
		PendingIntent alarmSender = PendingIntent.getBroadcast(this, 0,
				alarmTaskIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmSender);
	}

	/**
	 * Turns the completed task into its next repeat and inserts it as a new row. The
	 * selectedTaskForMod object itself is changed: its due date, checklist marks and status. So
	 * any later reads of it in the same worker run see the new values.
	 */
	private void createRepeatTask() {
		Calendar repeatTaskDue = TaskMasterUtil.getRepeatTaskDueDate(
				selectedTaskForMod, this);
		selectedTaskForMod.setDueDate(repeatTaskDue);

		if (selectedTaskForMod.getAction()
				.equals(getString(R.string.listaction))) {
			// For list tasks, every "[1]" in the checklist text becomes "[0]", so all items start
			// unchecked again. This assumes other data is not null for list tasks.
			String checkList = selectedTaskForMod.getOtherData().replace(
					"[1]", "[0]");
			selectedTaskForMod.setOtherData(checkList);
		}

		// The new copy always starts as not started, whatever the status of the task it was copied
		// from.
		selectedTaskForMod.setStatus(getString(R.string.statusnotstarted));
		long newTaskId = mDbHelper.createTaskOrNote(selectedTaskForMod);
		Log.d("", "Repeat task " + newTaskId + " created for due date:"
				+ selectedTaskForMod.getDueDate().getTime());
	}

	/**
	 * Creates the quick action items for the task
	 * 
	 * @param entity
	 */
	private void setTaskActionItems(final TaskNoteEntity entity) {

		Log.d("", "selectedTaskForMod.getAction():" + entity.getAction());
		Log.d("", "selectedTaskForMod.getAction():" + entity.getStatus());
		// Create quick action items
		if (!entity.getAction().equals(getString(R.string.noneaction))) {
			ActionItem taskAction = new ActionItem();
			taskAction.setTitle(TaskMasterUtil.getTaskActionText(mContext,
					entity.getAction()));

			taskAction.setIcon(getResources().getDrawable(
					TaskMasterUtil.getTaskIcon(mContext, entity.getAction())));
			// The listener compares the task's action string with each action name in turn. Each
			// dialog action is removed and then shown, so it is rebuilt for this task; any error
			// from removeDialog is only logged.
			taskAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (getString(R.string.callaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}

						showDialog(TASK_MOD_CALL_ACTION_DIALOG);
					} else if (getString(R.string.emailaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}

						showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
					} else if (getString(R.string.visitaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}

						showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
					} else if (getString(R.string.browseaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}

						showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
					} else if (getString(R.string.smsaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
						} catch (Exception e) {
							Log.d("", e.getMessage());
						}

						showDialog(TASK_MOD_SMS_ACTION_DIALOG);
					} else if (getString(R.string.listaction).equals(
							entity.getAction())) {
						// A list task opens CheckList with its id, checklist text and name,
						// instead of opening a dialog.
						Intent checkListIntent = new Intent(
								SearchableActivity.this, CheckList.class);
						checkListIntent.putExtra("_id", entity.getId());
						checkListIntent
								.putExtra("otherdata", entity.getOtherData());
						checkListIntent.putExtra("name", entity.getName());
						startActivityForResult(checkListIntent,
								EDIT_CHECKLIST_REQUEST);
					}
					// The popup closes after any action choice, including an action that matches
					// none of the branches.
					qa.dismiss();
				}
			});
			qa.addActionItem(taskAction);
		}

		ActionItem editTask = new ActionItem();
		editTask.setTitle(getString(R.string.viewedit));

		editTask.setIcon(getResources().getDrawable(R.drawable.edit_25));
		// Opens ViewTask for the selected task; when the user comes back, onResume refreshes the
		// list.
		editTask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();

				Intent editTaskIntent = new Intent(SearchableActivity.this,
						ViewTask.class);
				editTaskIntent.putExtra("_id", selectedTaskForMod.getId());
				startActivityForResult(editTaskIntent, 0);
			}
		});
		qa.addActionItem(editTask);

		ActionItem deleteTask = new ActionItem();
		deleteTask.setTitle(getString(R.string.delete));

		deleteTask.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
		// This item only asks for confirmation; the delete itself runs in the delete dialog's Yes
		// handler.
		deleteTask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();
				showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
			}
		});
		qa.addActionItem(deleteTask);

		// Mark completed
		if (!entity.getStatus().equals(
				getString(R.string.statuscompleted))) {
			ActionItem completedTask = new ActionItem();
			completedTask.setTitle(getString(R.string.markcomplete));
			completedTask.setIcon(getResources().getDrawable(
					R.drawable.completed_tick));
			completedTask.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
					// An indeterminate progress dialog covers the update. The Handler is created
					// on the UI thread, so handleMessage also runs there to dismiss the dialog,
					// show the toast and refresh the list.
					final ProgressDialog myProgressDialog = ProgressDialog
							.show(SearchableActivity.this, "Please wait...",
									"Updating data...", true);
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Close the progressdialog and show message
							myProgressDialog.dismiss();
							Toast.makeText(mContext,
									getString(R.string.taskmarkcomplete),
									Toast.LENGTH_LONG).show();
							refreshTaskListView();
						}
					};
					// The database work runs off the UI thread. It marks the task complete,
					// updates the widgets, and creates the next repeat before posting the message.
					// That order means the refreshed list already includes the new repeat if it
					// matches the query.
					final Thread doDBUpdate = new Thread() {
						public void run() {
							// Do DB update
							mDbHelper.markTaskComplete(
									selectedTaskForMod.getId(),
									getString(R.string.statuscompleted));
							// Update the home screen widgets
							TaskMasterUtil
									.setWidgetUpdateService(SearchableActivity.this);
							// For repeatable tasks create a new
							// task
							if (TaskMasterUtil.isTaskRepeatable(
									selectedTaskForMod.getRepeat(),
									SearchableActivity.this))
								createRepeatTask();
							// The refresh message is posted before cancelAlarm runs, so the list
							// may update while the alarm is still being cancelled on this thread.
							handler.sendEmptyMessage(0);
							cancelAlarm();
						}
					};
					doDBUpdate.start();
				}
			});
			qa.addActionItem(completedTask);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only for configuration changes the activity declares it handles; any
		// open popup is then closed.
		super.onConfigurationChanged(newConfig);
		if (qa != null)
			qa.dismiss();
	}

	/**
	 * Refresh the task list view with updated values from db
	 */
	private void refreshTaskListView() {
		showResults(query);
	}

	/**
	 * Returns an array containing phone mapped to each contact
	 */
	private String[] getContactPhones() {

		// When other data is null or the "<C0N>" marker, the action value is returned as the only
		// entry. Any other value treats the action value as a contact id and queries that
		// contact's phone rows.
		if (selectedTaskForMod.getOtherData() == null
				|| selectedTaskForMod.getOtherData().equals(
						"<C0N>")) {
			return new String[] { selectedTaskForMod.getActionVal() };
		}

		ArrayList<String> phoneList = new ArrayList<String>();
		// Load up the phone numbers attached to the contact
		String phoneNum;

		ContentResolver cr = getContentResolver();
		Cursor pCur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { selectedTaskForMod.getActionVal() }, null);
		// Each number gets a prefix: the mobile, home or work resource string, or otherwise the
		// row's own label. For example, a work number 555-0100 becomes the work string followed by
		// :555-0100.
		while (pCur.moveToNext()) {
			// Store the number
			phoneNum = pCur.getString(pCur
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

			// Store the number type
			int phoneType = pCur
					.getInt(pCur
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
			String phoneLabel = pCur
					.getString(pCur
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));
			// Set up the phone type
			if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				phoneList.add(getString(R.string.mobile) + ":" + phoneNum);
			else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
				phoneList.add(getString(R.string.home) + ":" + phoneNum);
			else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
				phoneList.add(getString(R.string.work) + ":" + phoneNum);
			else
				phoneList.add(phoneLabel + ":" + phoneNum);
		}
		pCur.close();

		return phoneList.toArray(new String[phoneList.size()]);

	}

	/**
	 * Returns an array containing email ids mapped to each contact
	 */
	private String[] getContactEmails() {

		// Uses the same rule as getContactPhones: null or the marker returns the action value
		// itself, and anything else queries the email rows of the contact whose id is the action
		// value.
		if (selectedTaskForMod.getOtherData() == null
				|| selectedTaskForMod.getOtherData().equals(
						"<C0N>"))
			return new String[] { selectedTaskForMod.getActionVal() };

		ArrayList<String> emailList = new ArrayList<String>();
		String emailId;
		ContentResolver cr = getContentResolver();
		Cursor emailCur = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { selectedTaskForMod.getActionVal() }, null);
		while (emailCur.moveToNext()) {
			// Store the email id
			emailId = emailCur.getString(emailCur
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
			emailList.add(emailId);
		}
		emailCur.close();

		return emailList.toArray(new String[emailList.size()]);

	}

	/**
	 * Returns an array containing postal addresses mapped to each contact
	 */
	private String[] getContactAddresses() {

		// Uses the same rule again: null or the marker returns the action value, and anything else
		// lists the formatted postal addresses of the contact whose id is the action value.
		if (selectedTaskForMod.getOtherData() == null
				|| selectedTaskForMod.getOtherData().equals(
						"<C0N>"))
			return new String[] { selectedTaskForMod.getActionVal() };

		ArrayList<String> addressList = new ArrayList<String>();
		String address;
		ContentResolver cr = getContentResolver();
		Cursor pCur = cr
				.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
								+ " = ?",
						new String[] { selectedTaskForMod.getActionVal() },
						null);
		while (pCur.moveToNext()) {
			// Store the address
			address = pCur
					.getString(pCur
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
			addressList.add(address);
		}
		pCur.close();

		return addressList.toArray(new String[addressList.size()]);

	}

	/**
	 * The contact id in the action value is used to find a postal data row: the one at the given
	 * position, in the order the address dialog lists them. If there is none, the result is null.
	 */
	private String getContactAddressID(int which) {
		String addressID = null;
		ContentResolver cr = getContentResolver();
		Cursor pCur = cr
				.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
								+ " = ?",
						new String[] { selectedTaskForMod.getActionVal() },
						null);
		// moveToPosition returns false when which is past the last row, and addressID then stays
		// null.
		if (pCur.moveToPosition(which)) {
			addressID = pCur
					.getString(pCur
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal._ID));
		}
		pCur.close();

		return addressID;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the database, so no search may run after this point.
		mDbHelper.close();

		super.onDestroy();
	}

	/**
	 * Shared by all rows. It formats the month abbreviation, two-digit day, four-digit year and
	 * 24-hour time in the default locale.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"MMM dd yyyy HH:mm");

	/**
	 * An inner class, so it reads the activity's searchType, resources and strings directly.
	 */
	private class CustomListAdapter extends BaseAdapter {

		/**
		 * Holds the context passed in, which is the activity from showResults; it shadows the
		 * outer application context field.
		 */
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * The odd-row and even-row fields both decode the same note drawable.
		 */
		private Bitmap mOddRowNoteIcon;
		private Bitmap mEvenRowNoteIcon;
		/**
		 * Read directly by onItemClick, and replaced by each updateAdapter call.
		 */
		private ArrayList<TaskNoteEntity> searchResultList;
		private Bitmap mCallIcon;
		private Bitmap mEmailIcon;
		private Bitmap mVisitIcon;
		private Bitmap mBrowseIcon;
		private Bitmap mSmsIcon;
		private Bitmap mListIcon;
		private Bitmap mTaskIcon;

		public CustomListAdapter(Context context,
				ArrayList<TaskNoteEntity> searchResultList) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			// Icons to use
			mOddRowNoteIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.note);
			mEvenRowNoteIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.note);
			this.searchResultList = searchResultList;
			mContext = context;

			// The action icons are decoded only for task searches. For notes, mCallIcon to mTaskIcon
			// stay null and getView never reads them.
			if (searchType == TaskMasterUtil.SEARCH_TYPE_TASKS) {
				mCallIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.sym_action_call_24);
				mEmailIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.launcher_email);
				mVisitIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.launcher_maps);
				mBrowseIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.launcher_browser);
				mSmsIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.comments);
				mListIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.list);
				mTaskIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.task);
			}
		}

		/**
		 * Clears the previous list, takes the new one, and calls notifyDataSetChanged so the
		 * ListView reads getCount and getView again. The new list must not be null, because its
		 * size is logged first.
		 */
		public void updateAdapter(ArrayList<TaskNoteEntity> searchResultList) {
			Log.d("", "inside updateAdapter:" + searchResultList.size());
			if (this.searchResultList != null)
				this.searchResultList.clear();

			this.searchResultList = searchResultList;
			notifyDataSetChanged();
		}

		public int getCount() {
			return searchResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not database ids; onItemClick looks entries up by
			// position instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row is inflated only when there is no recycled view. The holder keeps the
			// looked-up child views as the row's tag for later reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.searchresultlistitem, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.notetitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.dateTxt = (TextView) convertView
						.findViewById(R.id.notedesc);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text.setPaintFlags(holder.text.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.text.setTextColor(getResources().getColor(
					android.R.color.white));

			holder.dateTxt.setPaintFlags(holder.dateTxt.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.dateTxt.setTextColor(getResources().getColor(
					android.R.color.white));

			TaskNoteEntity entity = (TaskNoteEntity) getItem(position);
			holder.text.setText(entity.getName());
			// Note rows pick an icon by position parity. Task rows pick one by action string, and
			// any action that matches no branch gets the plain task icon.
			if (searchType == TaskMasterUtil.SEARCH_TYPE_NOTES) {
				holder.icon.setImageBitmap((position & 1) == 1 ? mOddRowNoteIcon
						: mEvenRowNoteIcon);
			} else {
				if (entity.getAction().equals(getString(R.string.callaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mCallIcon
									: mCallIcon);
				else if (entity.getAction().equals(
						getString(R.string.emailaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mEmailIcon
									: mEmailIcon);
				else if (entity.getAction()
						.equals(getString(R.string.visitaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mVisitIcon
									: mVisitIcon);
				else if (entity.getAction().equals(
						getString(R.string.browseaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mBrowseIcon
									: mBrowseIcon);
				else if (entity.getAction().equals(getString(R.string.smsaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mSmsIcon
									: mSmsIcon);
				else if (entity.getAction().equals(getString(R.string.listaction)))
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mListIcon
									: mListIcon);
				else
					holder.icon
							.setImageBitmap((position & 1) == 1 ? mTaskIcon
									: mTaskIcon);
				
				// A completed task gets strike-through and light gray on both lines. Otherwise, a
				// due date earlier than now, such as one an hour ago, turns the date line red.
				if (entity.getStatus() != null && entity.getStatus().equals(
						getString(R.string.statuscompleted))) {
					holder.text.setPaintFlags(holder.text.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					holder.text.setTextColor(Color.LTGRAY);

					holder.dateTxt.setPaintFlags(holder.dateTxt.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					holder.dateTxt.setTextColor(Color.LTGRAY);
				} else {
					if (Calendar.getInstance().getTimeInMillis() > entity
							.getDueDate().getTimeInMillis())
						holder.dateTxt.setTextColor(getResources().getColor(
								R.color.purered));
				}
			}
			// The second line is the category followed by the formatted due date in brackets, so
			// every entity, notes included, must have a due date.
			holder.dateTxt.setText(entity.getCategory() + " ["
					+ dateFormatter.format(entity.getDueDate().getTime()) + "]");
			return convertView;
		}

		/**
		 * Holds a row's child views so that getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			TextView text;
			TextView dateTxt;
			ImageView icon;
		}
	}
}
