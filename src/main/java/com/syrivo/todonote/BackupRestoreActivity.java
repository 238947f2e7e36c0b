/*
 * Lets the user back up task data to a file and restore it, and shows when the last backup ran.
 * onCreate opens the database adapter, wires both buttons to onClick and reads the last backup
 * time from the default shared preferences. Each button shows a non-cancellable progress dialog
 * and starts a worker thread running TaskNoteBackupRestore. The worker reports through a Handler
 * made on the UI thread: msg.what carries a progress value or a result code, and msg.obj carries
 * the summary text. On success the summary goes into a field and is shown through the managed
 * dialogs built in onCreateDialog.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

public class BackupRestoreActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private Button backupButton;

    private Button restoreButton;

    private TaskMasterDbAdapter mDbHelper;

    private TextView lastBackupTimeTxt;

    private SharedPreferences sharedPreferences;

    private String backupResult;

    private String restoreResult;

    /**
     * The preference key holding the epoch millis of the last successful backup. A stored 0 means
     * no backup has been recorded.
     */
    private static String LAST_BACKUP_TIME_PREF = "LAST_BACKUP_TIME_PREF";

    private static final int DIALOG_RESTORE_SUMMARY = 1;

    private static final int DIALOG_BACKUP_SUMMARY = 2;

    /**
     * Window features cannot be requested once content is set, so this must run before
     * setContentView; onCreate keeps that order.
     */
    protected void requestCustomTitle() {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    /**
     * Call after setContentView, and only once FEATURE_CUSTOM_TITLE has been requested. It
     * inflates custom_titlebar into the title area and writes the title into its header TextView.
     */
    protected void setCustomTitle(String title) {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
        TextView tv = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
        tv.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCustomTitle();
        mDbHelper = new TaskMasterDbAdapter(this);
        // The adapter is opened before any button can be clicked, so the worker threads always get
        // an open database. It is closed in onDestroy.
        mDbHelper.open();

        setContentView(R.layout.backuprestore);
        setCustomTitle(getString(R.string.backup_restore));

        // backup button.. register for click-event
        backupButton = (Button) findViewById(R.id.backupbutton);
        backupButton.setOnClickListener(this);

        restoreButton = (Button) findViewById(R.id.restorebutton);
        restoreButton.setOnClickListener(this);

        // Load the time of the last backup.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long lastBackupTime = sharedPreferences.getLong(LAST_BACKUP_TIME_PREF, 0);
        lastBackupTimeTxt = (TextView) findViewById(R.id.lastbackuptimeval);
        // The default of 0, returned when no backup was ever recorded, leaves the label with
        // whatever text the layout gives it.
        if (lastBackupTime != 0) {
            Date d = new Date(lastBackupTime);
            lastBackupTimeTxt.setText(TaskMasterUtil.LONG_DATE_FORMATTER.format(d));
        }

    }

    /**
     * Required by the OnCheckedChangeListener interface; it does nothing.
     */
    public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
    }

    public void onClick(View v) {
        if (v == backupButton) {// backup button Clicked
            // event will be launched which will back up the data
            final ProgressDialog pbarDialog = new ProgressDialog(this);
            pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pbarDialog.setMessage(getString(R.string.backup_inprogress_msg));
            pbarDialog.setCancelable(false);
            pbarDialog.show();

            // This Handler is created on the UI thread, so messages sent from the worker thread
            // are handled on the main thread, where the dialog and views may be touched. The codes
            // are -1 for failure and 0 for success, with the summary string in msg.obj. Any other
            // value is passed to setProgress.
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Handle it
                    Log.d("", "##########################msg.what:" + msg.what);
                    switch (msg.what) {
                        case -1:// backup unsuccessfull
                            pbarDialog.dismiss();
                            Toast.makeText(BackupRestoreActivity.this,
                                    getString(R.string.backup_operation_failed_msg), Toast.LENGTH_LONG)
                                    .show();
                            break;
                        case 0:// backup successful
                            Date now = new Date();
                            Log.d("", "########################## result message:" + msg.obj);
                            // The time recorded is when the success message is handled on the UI
                            // thread, not when the export started.
                            lastBackupTimeTxt.setText(TaskMasterUtil.LONG_DATE_FORMATTER.format(now));

                            // Now persist the backup time of the file.
                            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                            prefEditor.putLong(LAST_BACKUP_TIME_PREF, now.getTime());
                            // commit writes to storage synchronously on the UI thread before the
                            // dialog is dismissed.
                            prefEditor.commit();

                            // Dismiss the progress dialog
                            pbarDialog.dismiss();

                            // backupResult must be set before the dialog is rebuilt. removeDialog
                            // drops any cached summary dialog, so showDialog calls onCreateDialog
                            // again and the new text is shown rather than an earlier backup's.
                            backupResult = (String) msg.obj;

                            // Show the result dialog
                            removeDialog(DIALOG_BACKUP_SUMMARY);
                            showDialog(DIALOG_BACKUP_SUMMARY);
                            break;

                        default:// increment backup progress
                            pbarDialog.setProgress(msg.what);
                            break;
                    }
                }
            };

            // The backup worker gets the raw SQLiteDatabase, while the restore worker below gets
            // the adapter itself. Exceptions escaping TaskNoteBackupRestore are caught here and
            // reported as a failure. Messages sent to the handler are the only way the outcome
            // reaches the UI.
            new Thread() {
                public void run() {
                    try {
                    	TaskNoteBackupRestore backupRestore = new TaskNoteBackupRestore
                        	(BackupRestoreActivity.this, mDbHelper.getSQLiteDatabase(), handler);
                        backupRestore.exportData();
                    }
                    catch (Exception e) {
                        handler.sendEmptyMessage(-1);
                    }
                }
            }.start();
        }
        else if (v == restoreButton) {
            // restore button Clicked
            // event will be launched which will restore the data
            final ProgressDialog importDialog = new ProgressDialog(this);
            importDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            importDialog.setMessage(getString(R.string.restore_inprogress_msg));
            importDialog.setCancelable(false);
            importDialog.show();

            // Restore uses one more code than backup: -2 means no backup file was found. As in
            // backup, -1 is failure, 0 is success with the summary in msg.obj, and any other value
            // is progress.
            final Handler importHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Handle it
                    switch (msg.what) {
                        case -1:// restore unsuccessful
                            importDialog.dismiss();
                            Toast.makeText(BackupRestoreActivity.this,
                                    getString(R.string.restore_operation_failed_msg), Toast.LENGTH_LONG)
                                    .show();
                            break;
                        case -2:// no backup file to restore from
                            importDialog.dismiss();
                            Toast.makeText(
                                    BackupRestoreActivity.this,
                                    getString(R.string.restore_operation_failed_nobackup_msg),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0:// restore successful
                            importDialog.dismiss();

                            // removeDialog drops a summary dialog still cached from an earlier
                            // restore (closed with back rather than OK), so showDialog rebuilds it
                            // with the current restoreResult.
                            restoreResult = (String) msg.obj;

                            // Show the result dialog
                            removeDialog(DIALOG_RESTORE_SUMMARY);
                            showDialog(DIALOG_RESTORE_SUMMARY);
                            break;
                        default:
                            importDialog.setProgress(msg.what);
                            break;
                    }
                }
            };

            new Thread() {
                public void run() {
                    try {
                        TaskNoteBackupRestore backupRestore =
                        		new TaskNoteBackupRestore(BackupRestoreActivity.this,
                                mDbHelper, importHandler);
                        backupRestore.importData();
                    }
                    catch (final Exception e) {
                        importHandler.sendEmptyMessage(-1);
                    }
                }
            }.start();

        }

    }
    
    /**
     * showDialog calls this only when no dialog is cached for the id. The message text is read
     * from restoreResult or backupResult at build time, and the OK handler removes the dialog so
     * the next show rebuilds it. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_RESTORE_SUMMARY:
                dialog =
                    new AlertDialog.Builder(BackupRestoreActivity.this).setIcon(
                            R.drawable.asterisk_yellow).setTitle(R.string.restore_result_dialog_title)
                            .setMessage(restoreResult).setPositiveButton(
                                    R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            removeDialog(DIALOG_RESTORE_SUMMARY);
                                        }
                                    }).create();
                break;

            case DIALOG_BACKUP_SUMMARY:
            	Log.d("", "@@@@@@@@@@@@@@@@backupResult:" + backupResult);
                dialog =
                    new AlertDialog.Builder(BackupRestoreActivity.this).setIcon(
                            R.drawable.asterisk_yellow).setTitle(R.string.backup_result_dialog_title)
                            .setMessage(backupResult).setPositiveButton(
                                    R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            removeDialog(DIALOG_BACKUP_SUMMARY);
                                        }
                                    }).create();
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Closes the adapter opened in onCreate before the activity is torn down.
        mDbHelper.close();
        super.onDestroy();
    }

}
