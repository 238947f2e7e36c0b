/*
 * Imports contact birthdays or anniversaries as tasks that repeat yearly, and keeps, for each of
 * the two kinds, the time of its last successful import. onCreate opens the task database adapter
 * and shows both stored times. A button click shows a spinner and starts a worker thread that
 * queries the contacts provider and inserts the tasks. When the thread ends, it posts a message to
 * a Handler on the UI thread, which closes the spinner and, only after a run that did not throw,
 * saves and shows the new time. The worker and the UI share the adapter, which stays open from
 * onCreate until onDestroy.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ImportBirthdayAnniversaryActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Opened in onCreate before any click can start an import, and closed in onDestroy; the worker
	 * thread inserts through this same instance.
	 */
	private TaskMasterDbAdapter mDbHelper;
	private Button importBirthdaysButton;
	private Button importAnniversaryButton;
	private TextView lastBirTimeTxt;
	private TextView lastAnniTimeTxt;
	private SharedPreferences sharedPreferences;
	/**
	 * These keys hold the epoch milliseconds of the last successful import. A missing key reads as
	 * 0, which means never imported, and the label then keeps its layout text.
	 */
	private static String LAST_BIRTHDAY_IMPORT_TIME_PREF = "LAST_BIRTHDAY_IMPORT_TIME_PREF";
	private static String LAST_ANNIVERSARY_IMPORT_TIME_PREF = "LAST_ANNIVERSARY_IMPORT_TIME_PREF";
	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Works only after the custom title feature has been requested. It fills the custom_titlebar
	 * layout's header text with msg.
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
		// Android accepts requestWindowFeature only before content is added, so this call has to
		// come before setContentView.
		requestCustomTitle();
		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();
		setContentView(R.layout.importbirthanniv);
		setCustomTitle(getString(R.string.import_birth_anni));

		importAnniversaryButton = (Button)findViewById(R.id.importanniversarybutton);
		importAnniversaryButton.setOnClickListener(this);
		
		importBirthdaysButton = (Button)findViewById(R.id.importbirthdaybutton);
		importBirthdaysButton.setOnClickListener(this);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Reading with default 0 lets the 0 check below tell a kind that has never been imported
		// from one that has.
		long lastBirthdayImportTime = sharedPreferences.getLong(
				LAST_BIRTHDAY_IMPORT_TIME_PREF, 0);
		long lastAnniImportTime = sharedPreferences.getLong(
				LAST_ANNIVERSARY_IMPORT_TIME_PREF, 0);
		
		lastBirTimeTxt = (TextView)findViewById(R.id.lastbirthdayimporttimeval);
		if (lastBirthdayImportTime != 0) {
			Date d = new Date(lastBirthdayImportTime);
			lastBirTimeTxt
					.setText(TaskMasterUtil.LONG_DATE_FORMATTER.format(d));
		}
		
		lastAnniTimeTxt = (TextView)findViewById(R.id.lastanniversaryimporttimeval);
		if (lastAnniImportTime != 0) {
			Date d = new Date(lastAnniImportTime);
			lastAnniTimeTxt
					.setText(TaskMasterUtil.LONG_DATE_FORMATTER.format(d));
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {

	}

	@Override
	public void onClick(View v) {

		if ((v == importBirthdaysButton) || (v == importAnniversaryButton)) {
			// Each button imports its own event type (3 birthday, 1 anniversary), names its tasks
			// with its own string and stores and shows its own last import time.
			final boolean birthdays = (v == importBirthdaysButton);
			final int eventType = birthdays ? ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
					: ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
			final String lastImportTimePref = birthdays ? LAST_BIRTHDAY_IMPORT_TIME_PREF
					: LAST_ANNIVERSARY_IMPORT_TIME_PREF;
			final TextView lastImportTimeTxt = birthdays ? lastBirTimeTxt : lastAnniTimeTxt;
			final int taskNameRes = birthdays ? R.string.import_birthday_task_name
					: R.string.import_anniversary_task_name;
			// The spinner cannot be cancelled, so only the handler's message closes it.
			final ProgressDialog pbarDialog = new ProgressDialog(this);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pbarDialog.setMessage(getString(R.string.import_inprogress_msg));
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			// Created on the UI thread, so handleMessage, and with it the dismiss, runs there
			// rather than on the worker thread. what 0 is a finished run, -1 a failed one.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					pbarDialog.dismiss();
					if (msg.what == 0) {
						// The saved time is the moment the handler runs, after every insert has
						// finished.
						long now = System.currentTimeMillis();
						sharedPreferences.edit().putLong(lastImportTimePref, now).commit();
						lastImportTimeTxt.setText(TaskMasterUtil.LONG_DATE_FORMATTER
								.format(new Date(now)));
					}
				}
			};
			(new Thread() {
				public void run() {
					try {

						// birthday and anniversary contact events
						String[] projection = new String[] { "display_name",
								"contact_id", "data1", "data2" };
						// Selects contact event rows whose type is 1 or 3; each row gives the
						// display name, contact id, raw event date text and event type.
						Cursor cur = ImportBirthdayAnniversaryActivity.this
								.getContentResolver().query(
										ContactsContract.Data.CONTENT_URI, projection,
										"mimetype= 'vnd.android.cursor.item/contact_event' AND (data2=3 OR data2=1)",
										null, null);

						if (cur.getCount()>0) {
							while (cur.moveToNext()) {
								// The query returns both event types, so rows of the other kind
								// are skipped here. A birthday run, for example, passes over type
								// 1 rows.
								if (cur.getInt(3) != eventType) {
									continue;
								}
								String name = cur.getString(0);
								String id = cur.getString(1);
								String eventDateText = cur.getString(2);
								// data1 reads "yyyy-MM-dd", or "--MM-dd" without a year; a date
								// that cannot be read skips the row.
								Date eventDate = null;
								try {
									// A year-less date parses with the default year. Only its
									// month and day are read below, so the year has no effect.
									eventDate = new SimpleDateFormat(eventDateText.startsWith("--") ? "--MM-dd"
											: "yyyy-MM-dd").parse(eventDateText);
								} catch (Exception ex) {
								}
								if (eventDate == null) {
									continue;
								}
								Calendar event = Calendar.getInstance();
								event.setTime(eventDate);
								// Due at 09:00 on the event's month and day this year, or next
								// year when that day is already past.
								Calendar c = Calendar.getInstance();
								// Example: today is 10 June (day 161 in a non-leap year) and the
								// event is 3 March (day 62 once set), so the due date moves to 3
								// March next year. Because days are compared, not times, an event
								// on today's date stays this year even after 09:00. On a lenient
								// Calendar, 29 February in a non-leap year rolls to 1 March.
								int today = c.get(Calendar.DAY_OF_YEAR);
								c.set(c.get(Calendar.YEAR), event.get(Calendar.MONTH),
										event.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
								c.set(Calendar.MILLISECOND, 0);
								if (c.get(Calendar.DAY_OF_YEAR) < today) {
									c.add(Calendar.YEAR, 1);
								}
								// The contact name fills the resource's format argument. Together
								// with the due time it forms the duplicate check, so importing
								// again skips tasks that already exist.
								String taskName = getString(taskNameRes, name);
								if (mDbHelper.taskOrNoteExists(taskName, c.getTimeInMillis())) {
									continue;
								}
								TaskNoteEntity taskEntity = new TaskNoteEntity();
								taskEntity.setName(taskName);
								taskEntity.setCategory("Personal");
								// Priority and status come from the user's new-task defaults. If
								// those are unset, they fall back to low and not started.
								taskEntity.setPriority(TaskMasterUtil.getStringPreferenceValue(
										ImportBirthdayAnniversaryActivity.this,
										"NEW_TASK_DEFAULT_PRIORITY", getString(R.string.prioritylow)));
								taskEntity.setStatus(TaskMasterUtil.getStringPreferenceValue(
										ImportBirthdayAnniversaryActivity.this,
										"NEW_TASK_DEFAULT_STATUS", getString(R.string.statusnotstarted)));
								// Stored as NewTask stores a picked contact: the contact id as
								// the action value, marked "<C0N>" in otherData.
								taskEntity.setAction(getString(R.string.callaction));
								taskEntity.setActionVal(id);
								taskEntity.setOtherData(TaskMasterUtil.TASK_ACTION_VAL_SOURCE);
								taskEntity.setAlarm(getString(R.string.noreminder));
								taskEntity.setRepeat(getString(R.string.recurrenceyearly));
								taskEntity.setIsNote("N");
								taskEntity.setDueDate(c);
								mDbHelper.createTaskOrNote(taskEntity);
							}
						}
						cur.close();

						// The home widget is refreshed before success is reported, so it already
						// shows the new tasks.
						TaskMasterUtil.setWidgetUpdateService(ImportBirthdayAnniversaryActivity.this);
						handler.sendEmptyMessage(0);
					} catch (Exception ex) {
						// Closes the spinner, which is not cancelable, also when the query or
						// the loop throws.
						handler.sendEmptyMessage(-1);
					}
				}
			}).start();
		} else if ((v == importBirthdaysButton)) {

					String[] projection = new String[] { "display_name",
							"contact_id", "data1" };
					Cursor cur = ImportBirthdayAnniversaryActivity.this
							.getContentResolver().query(
									ContactsContract.Data.CONTENT_URI, projection,
									"mimetype= 'vnd.android.cursor.item/contact_event' AND (data2=3 OR data2=1)",
									null, null);

					if (cur.getCount()>0) {
						while (cur.moveToNext()) {
							String name = cur.getString(0);
							String id = cur.getString(1);
							String eventDateText = cur.getString(2);
							Log.d("", "name:"+ name  +"||birthdate:"+eventDateText);
							
						}
					}
					cur.close();

			}

	}

	@Override
	public void onDestroy() {
		// Closes the adapter opened in onCreate.
		mDbHelper.close();
		super.onDestroy();

	}

}
