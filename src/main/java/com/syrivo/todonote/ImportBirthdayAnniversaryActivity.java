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
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.db.TaskNoteBackupRestore;

import java.util.Date;

/**
 * Screen offering two imports from contacts, each shown with the time of its last run, read from
 * the default shared preferences.
 */
public class ImportBirthdayAnniversaryActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private TaskMasterDbAdapter mDbHelper;
	private Button importBirthdaysButton;
	private Button importAnniversaryButton;
	private TextView lastBirTimeTxt;
	private TextView lastAnniTimeTxt;
	private SharedPreferences sharedPreferences;
	private static String LAST_BIRTHDAY_IMPORT_TIME_PREF = "LAST_BIRTHDAY_IMPORT_TIME_PREF";
	private static String LAST_ANNIVERSARY_IMPORT_TIME_PREF = "LAST_ANNIVERSARY_IMPORT_TIME_PREF";
	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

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
		// The custom title feature must be requested before setContentView, or requesting it
		// throws; setCustomTitle runs after the content is set.
		requestCustomTitle();
		mDbHelper = new TaskMasterDbAdapter(this);
		// The database stays open for the life of the activity and is closed in onDestroy.
		mDbHelper.open();
		setContentView(R.layout.importbirthanniv);
		setCustomTitle(getString(R.string.import_birth_anni));

		importAnniversaryButton = (Button)findViewById(R.id.importanniversarybutton);
		importAnniversaryButton.setOnClickListener(this);
		
		importBirthdaysButton = (Button)findViewById(R.id.importbirthdaybutton);
		importBirthdaysButton.setOnClickListener(this);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		long lastBirthdayImportTime = sharedPreferences.getLong(
				LAST_BIRTHDAY_IMPORT_TIME_PREF, 0);
		long lastAnniImportTime = sharedPreferences.getLong(
				LAST_ANNIVERSARY_IMPORT_TIME_PREF, 0);
		
		lastBirTimeTxt = (TextView)findViewById(R.id.lastbirthdayimporttimeval);
		// A stored value of 0 is the default for a key never written, so the label keeps its
		// layout text until a first import.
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

		if ((v == importBirthdaysButton)) {
			final ProgressDialog pbarDialog = new ProgressDialog(this);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pbarDialog.setMessage(getString(R.string.import_inprogress_msg));
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			// Created on the UI thread, so handleMessage, and with it the dismiss, runs there
			// rather than on the worker thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					pbarDialog.dismiss();
				}
			};
			(new Thread() {
				public void run() {
					try {

						// birthday and anniversary contact events
						String[] projection = new String[] { "display_name",
								"contact_id", "data1" };
						// Selects contact event rows whose type is 1 or 3; each row gives the
						// display name, contact id and raw event date text.
						Cursor cur = ImportBirthdayAnniversaryActivity.this
								.getContentResolver().query(
										ContactsContract.Data.CONTENT_URI, projection,
										"mimetype= 'vnd.android.cursor.item/contact_event' AND (data2=3 OR data2=1)",
										null, null);

						if (cur.getCount()>0) {
							while (cur.moveToNext()) {
								String name = cur.getString(0);
								String id = cur.getString(1);
								String bithdate = cur.getString(2);
								Log.d("", "name:"+ name  +"||birthdate:"+bithdate);
								
							}
						}

						// Sent only after the whole cursor is walked; if the query or loop throws,
						// the catch swallows it and the spinner is never dismissed, since the
						// dialog is not cancelable.
						handler.sendEmptyMessage(0);
					} catch (Exception ex) {
						
					}
				}
			}).start();
		} else if ((v == importAnniversaryButton)) {

			final ProgressDialog importDialog = new ProgressDialog(this);
			importDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			importDialog.setMessage(getString(R.string.restore_inprogress_msg));
			importDialog.setCancelable(false);
			importDialog.show();
			// what values 0, -2 and -1 end the run with a message; any other value is taken as the
			// progress to show on the horizontal bar.
			final Handler importHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						importDialog.dismiss();
						Toast.makeText(ImportBirthdayAnniversaryActivity.this,
								getString(R.string.restore_complete_msg),
								Toast.LENGTH_LONG).show();
						break;
					case -2:
						importDialog.dismiss();
						Toast.makeText(
								ImportBirthdayAnniversaryActivity.this,
								getString(R.string.restore_operation_failed_nobackup_msg),
								Toast.LENGTH_LONG).show();
						break;
					case -1:
						importDialog.dismiss();
						Toast.makeText(
								ImportBirthdayAnniversaryActivity.this,
								getString(R.string.restore_operation_failed_msg),
								Toast.LENGTH_LONG).show();
						break;
					default:
						importDialog.setProgress(msg.what);
						break;
					}
				}
			};
			(new Thread() {
				public void run() {
					try {
						// Given importHandler, so it can report progress and the outcome codes
						// handled above; it writes through the activity's open database.
						TaskNoteBackupRestore backupRestore = new TaskNoteBackupRestore(
								ImportBirthdayAnniversaryActivity.this,
								mDbHelper, importHandler);
						backupRestore.importData();
						
					} catch (Exception ex) {
					}
				}
			}).start();

		} else if ((v == importBirthdaysButton)) {

					// Repeats the first branch's test, so this branch is never reached; its query
					// would also run on the UI thread.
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
							String bithdate = cur.getString(2);
							Log.d("", "name:"+ name  +"||birthdate:"+bithdate);
							
						}
					}

			}

	}

	@Override
	public void onDestroy() {
		mDbHelper.close();
		super.onDestroy();

	}

}
