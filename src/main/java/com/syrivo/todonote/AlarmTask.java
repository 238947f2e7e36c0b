/*
 * Shows the reminder screen for one task or note when its alarm fires, and lets the user act on
 * it. The row id comes from saved state or the launching intent, and updateView loads that row
 * from TaskMasterDbAdapter into taskEntity, which every button handler and dialog then reads. The
 * action button opens one of several contact, map, browser or SMS dialogs, or the checklist
 * screen, chosen by comparing the stored action text with string resources. Snooze reschedules a
 * broadcast to AlarmIntentReceiver through AlarmManager. Mark complete updates the database and,
 * for repeating tasks, inserts the next occurrence.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is its own click listener for the five buttons; the item-selection and item-click
 * callbacks it also implements have empty bodies.
 */
public class AlarmTask extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener {
	static final int TIME_DIALOG_ID=0;
	/**
	 * Holds the checklist data most recently returned by the CheckList screen.
	 */
	String otherData;
	private Button taskActionButton;
	private Button taskEditButton;
	private Button taskSnoozeButton;
	private Button taskMarkCompleteButton;
	private Button taskIgnoreButton;
	private TextView taskNameTxt;
	private TextView taskCatTxt;
	private TextView taskStatusTxt;
	private TextView taskDuedateTxt;
	
	private static final int ACTIVITY_CREATE=0;
	private static final int EDIT_CHECKLIST_REQUEST = 4;
	
	/**
	 * Opened in onCreate and closed in onDestroy, so database calls are valid only between those
	 * two points in the lifecycle.
	 */
	private TaskMasterDbAdapter mDbHelper;
	/**
	 * Id of the task row shown; it is reloaded from saved state or intent extras and becomes the
	 * key for the database, the snooze alarm and the alarm data URI.
	 */
	private Long mRowId;
	private Context mContext;
	
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog; they must
	 * stay distinct from each other and from TIME_DIALOG_ID.
	 */
	private static final int TASK_MOD_EMAIL_ACTION_DIALOG=22;
	private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG=23;
	private static final int TASK_MOD_BROWSE_ACTION_DIALOG=24;
	private static final int TASK_MOD_CALL_ACTION_DIALOG=21;
	private static final int TASK_MOD_SMS_ACTION_DIALOG=25;
	private static final int TASK_SNOOZE_DIALOG=26;
	
	/**
	 * Checklist items are stored in one string, each item prefixed by one of these markers and
	 * separated by checkListSep; createRepeatTask swaps the checked marker for the unchecked one.
	 */
	static final String uncheckedIndicator="[0]";
	static final String checkedIndicator="[1]";
	static final String checkListSep="<|>";
	/**
	 * The task currently shown, replaced with a fresh database copy on every updateView call;
	 * handlers and dialogs read it at the moment they run.
	 */
	TaskNoteEntity taskEntity;
	int checkListDiaRowCount=0;
	
	/**
	 * Must run before setContentView, because Android accepts window features only before content
	 * is set; onCreate keeps that order.
	 */
	protected void requestCustomTitle() {
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Swaps the custom title layout into the window and sets its text; it works only after
	 * requestCustomTitle and setContentView have run.
	 */
	protected void setCustomTitle(String msg) {
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_titlebar);
	    TextView tv = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
	    tv.setText(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Called before setContentView so the FEATURE_CUSTOM_TITLE request is accepted.
		requestCustomTitle();
	    mDbHelper=new TaskMasterDbAdapter(this);
		mDbHelper.open();
		setContentView(R.layout.alarmtask);
		mContext=getApplicationContext();
		// Bundle.getLong returns 0 for a missing key, so once a saved state exists mRowId is never
		// null here and the intent is not read.
		mRowId = (savedInstanceState == null) ? null :
			(Long)savedInstanceState.getLong("_id");
		if(mRowId == null) 
		{
			// An intent without extras leaves mRowId null; with extras but no "_id" key it becomes
			// 0.
			Bundle extras = getIntent().getExtras(); 
			mRowId = extras != null ? extras.getLong("_id") 
					:null;
		}
		
		// Placed after setContentView, which setCustomTitle needs in order to find the title view.
		setCustomTitle(getString(R.string.alarmtask));
		taskActionButton=(Button) findViewById(R.id.taskaction);
		taskEditButton=(Button) findViewById(R.id.taskedit);
		taskSnoozeButton=(Button) findViewById(R.id.tasksnooze);
		taskMarkCompleteButton=(Button) findViewById(R.id.taskmarkcomplete);
		taskIgnoreButton=(Button)findViewById(R.id.taskignore);
		// The action button gets its listener later, in updateView, and only when the task has an
		// action other than none.
		taskIgnoreButton.setOnClickListener(this);
		taskNameTxt=(TextView)findViewById(R.id.tasknameval);
		taskCatTxt=(TextView)findViewById(R.id.taskcatval);
		taskStatusTxt=(TextView)findViewById(R.id.taskstatusval);
		taskDuedateTxt=(TextView)findViewById(R.id.taskduedateval);
		taskEditButton.setOnClickListener(this);
		taskSnoozeButton.setOnClickListener(this);
		taskMarkCompleteButton.setOnClickListener(this);
		// Fills the screen once here; onResume calls updateView again, so the first display loads
		// the row twice.
		updateView();
	}

	/**
	 * Reloads taskEntity from the database and sets the labels and the action button to match it.
	 * A row whose name comes back null is treated as deleted: a deleted message is shown and every
	 * field, label and action button is hidden, leaving only the ignore button usable. Otherwise
	 * the action text picks one icon and caption for the action button.
	 */
	private void updateView()
	{
		taskEntity=mDbHelper.fetchTaskOrNote(mRowId);
		TextView taskCat=(TextView)findViewById(R.id.taskcat);
		TextView taskStatus=(TextView)findViewById(R.id.taskstatus);
		TextView taskDuedate=(TextView)findViewById(R.id.taskduedate);
		// A name of null is the only sign of a deleted row checked here; the other getters are not
		// used in that branch.
		if(taskEntity.getName()==null)
		{
			taskNameTxt.setText(getString(R.string.reminder_task_deleted_msg));
			taskActionButton.setVisibility(View.GONE);
			taskEditButton.setVisibility(View.GONE);
			taskSnoozeButton.setVisibility(View.GONE);
			taskMarkCompleteButton.setVisibility(View.GONE);
			taskCatTxt.setVisibility(View.GONE);
			taskStatusTxt.setVisibility(View.GONE);
			taskDuedateTxt.setVisibility(View.GONE);
			taskCat.setVisibility(View.GONE);
			taskStatus.setVisibility(View.GONE);
			taskDuedate.setVisibility(View.GONE);
		}
		else
		{
			taskNameTxt.setText(taskEntity.getName());
			taskCatTxt.setText(taskEntity.getCategory());
			taskStatusTxt.setText(taskEntity.getStatus());
			Calendar c=taskEntity.getDueDate();		
			// Pattern gives abbreviated weekday and month, two-digit day, four-digit year and
			// 12-hour time with an AM or PM marker, in the default locale.
			SimpleDateFormat df=new SimpleDateFormat("EEE MMM dd yyyy hh:mm aaa");		
			taskDuedateTxt.setText(df.format(c.getTime()));
			// Actions are compared with localized resource text, so a stored action matches only
			// if it was saved with the same string resources now in use.
			if(taskEntity.getAction().equals(getString(R.string.noneaction)))
			{
				taskActionButton.setVisibility(View.GONE);
			}
			else
			{
				taskActionButton.setOnClickListener(this);
				// The chain has no final else, so an action text that matches none of these keeps
				// the button visible with its layout default caption and icon.
				if(taskEntity.getAction().equals(getString(R.string.callaction)))
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(android.R.drawable.stat_sys_phone_call), null, null, null);
					taskActionButton.setText(getString(R.string.callcontact));
				}
				else if(taskEntity.getAction().equals(getString(R.string.contact_action)))
	        	{
	        		
	        		taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.contact_32), null, null, null);
	        		// The caption is the contact label followed by the contact name that
	        		// TaskMasterUtil looks up from the stored action value.
	        		taskActionButton.setText(
	        				getString(R.string.contact)+TaskMasterUtil.getContactName(AlarmTask.this,
		        			taskEntity.getActionVal()));
	        	}
				else if(taskEntity.getAction().equals(getString(R.string.emailaction)))
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.launcher_email), null, null, null);
					taskActionButton.setText(getString(R.string.emailcontact));
				}
				else if(taskEntity.getAction().equals(getString(R.string.visitaction)))
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.launcher_maps), null, null, null);
					taskActionButton.setText(getString(R.string.visitlocation));
				}
				else if(taskEntity.getAction().equals(getString(R.string.browseaction))) 
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.launcher_browser), null, null, null);
					taskActionButton.setText(getString(R.string.visitwebsite));
				} 
				else if(taskEntity.getAction().equals(getString(R.string.smsaction))) 
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.comments), null, null, null);
					taskActionButton.setText(getString(R.string.sendsms));
				} 
				else if(taskEntity.getAction().equals(getString(R.string.listaction))) 
				{
					taskActionButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.list), null, null, null);
					taskActionButton.setText(getString(R.string.editchecklist));
				}
			}
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Refreshes the view after returning from NewTask, CheckList or any launched app, so edits
		// made elsewhere show here.
		updateView();
		// Registers the listed devices as ad test devices before each fresh ad request.
		AdManager.setTestDevices( new String[] {  
		        "emulator", "388CF8F25A3EB538DDD47DBD959B09B0",
		} );
		AdView adView = (AdView)findViewById(R.id.ad);
		adView.requestFreshAd();
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the id lets a recreated activity reload the same task through the
		// savedInstanceState branch of onCreate.
		outState.putLong("_id", mRowId);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = super.onKeyDown(keyCode, event);
	    return handled;
	}    	
	
	/**
	 * Builds each dialog from the current taskEntity. Android caches a dialog after its first
	 * creation, which is why onClick calls removeDialog before every showDialog; without that step
	 * a dialog would keep the data of an earlier task state. Unknown ids return null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
        switch(id) 
        {
	        // An empty phone array still builds a dialog, but with the no-contact title, a warning
	        // icon and no items to pick.
	        case TASK_MOD_CALL_ACTION_DIALOG:
	        	final String[] tasksModCallPhones=TaskMasterUtil.getContactPhones(AlarmTask.this,taskEntity.getActionVal(),taskEntity.getOtherData());
	        	final Dialog callActionDia = 
	            	new AlertDialog.Builder(AlarmTask.this)
	            	    .setTitle(tasksModCallPhones.length!=0?getString(R.string.call_sms_action_select_phonenumber):getString(R.string.no_contact_found))
	            	    .setIcon(tasksModCallPhones.length!=0?R.drawable.sym_action_call:R.drawable.asterisk_yellow)           	    
	            	    .setItems(tasksModCallPhones, new DialogInterface.OnClickListener() 
		            	   {
			                    public void onClick(DialogInterface dialog, int which) 
			                    {
			                    	// Dials the text after the first colon of the chosen entry;
			                    	// e.g. "Home:123-4567" becomes "tel:123-4567". An entry
			                    	// without a colon gives indexOf -1, so substring starts at 0
			                    	// and the whole entry is used.
			                    	Intent dialIntent=new Intent(Intent.ACTION_DIAL,Uri.parse(
			                    			"tel:"+tasksModCallPhones[which].substring(tasksModCallPhones[which].indexOf(":")+1)));
			                    	// Request code ACTIVITY_CREATE is ignored by onActivityResult,
			                    	// so nothing is read back from the dialer.
			                    	startActivityForResult(dialIntent,ACTIVITY_CREATE);
			                    }
		            		}
				    	).create();
	            	
	            return callActionDia;
        
	        case TASK_MOD_SMS_ACTION_DIALOG:
	        	final String[] tasksModSMSPhones=TaskMasterUtil.getContactPhones(AlarmTask.this,
	        			taskEntity.getActionVal(),taskEntity.getOtherData());
	        	final Dialog smsActionDia = 
	            	new AlertDialog.Builder(AlarmTask.this)
	            	    .setTitle(tasksModSMSPhones.length!=0?getString(R.string.call_sms_action_select_phonenumber):getString(R.string.no_contact_found))
	            	    .setIcon(tasksModSMSPhones.length!=0?R.drawable.comments:R.drawable.asterisk_yellow)
	            	    .setItems(tasksModSMSPhones, new DialogInterface.OnClickListener() 
		            	   {
			                    public void onClick(DialogInterface dialog, int which) 
			                    {
			                    	// Same colon split as the call dialog, then hyphens are
			                    	// removed; e.g. "Home:123-4567" becomes "smsto:1234567".
			                    	String phoneNum=tasksModSMSPhones[which].
			                    		substring(tasksModSMSPhones[which].indexOf(":")+1).replace("-","");
			                    	Intent smsIntent=new Intent(Intent.ACTION_SENDTO,Uri.parse(
			                    			"smsto:"+phoneNum));
			                    	startActivityForResult(smsIntent,ACTIVITY_CREATE);
			                    }
		            		}
				    	).create();
	            	
	            return smsActionDia;
	            
	            // A multi-choice email picker: checked addresses collect in a list and the OK
	            // button sends to all of them at once.
	            case TASK_MOD_EMAIL_ACTION_DIALOG:
	            	final String[] tasksModEmails=TaskMasterUtil.getContactEmails(AlarmTask.this,
	            			taskEntity.getActionVal(),taskEntity.getOtherData());
	            	// Created anew each time the dialog is built, so selections from an earlier
	            	// showing never carry over after removeDialog.
	            	final ArrayList<String> selectedEmailIds=new ArrayList<String>();
	            	final Dialog sendEmailActionDia=
	            		new AlertDialog.Builder(AlarmTask.this)
	            	    .setTitle(tasksModEmails.length!=0?getString(R.string.select_email_ids):getString(R.string.no_contact_found))
	            	    .setIcon(tasksModEmails.length!=0?R.drawable.launcher_email:R.drawable.asterisk_yellow)
	            	    .setMultiChoiceItems(tasksModEmails,null,
	            	    		new DialogInterface.OnMultiChoiceClickListener()
		            	    {
								// Unchecking removes one equal entry; if two items carry the same
								// address, the list can hold it twice and loses one copy per
								// uncheck.
								public void onClick(DialogInterface dialog, int selectedItem, boolean isChecked) 
								{
									if (isChecked) 
									{
									    selectedEmailIds.add(tasksModEmails[selectedItem]);
									} 
									else
									{
										selectedEmailIds.remove(tasksModEmails[selectedItem]);										
									}									
								}
		            	    }
	            	    )
		            	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int whichButton)
				            {
			            		try
			            		{
			            			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			            			emailIntent.setType("plain/text");
			            			// Pressing OK with nothing checked passes an empty recipients
			            			// array.
			            			emailIntent.putExtra(Intent.EXTRA_EMAIL, selectedEmailIds.toArray(new String[selectedEmailIds.size()]));
			        		    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			        		    	emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			        		    	startActivityForResult(emailIntent,ACTIVITY_CREATE);
			            		}
			            		catch(android.content.ActivityNotFoundException ex)
			            		{
			        		    	Log.d("","Email ActivityNotFoundException");
			        		    	String emailIdsStr=selectedEmailIds.toString();
			        		    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
			        		    			"mailto:"+emailIdsStr.substring(1,emailIdsStr.length()-1)));			        		    	
			        		    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			        		    	emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			                        startActivityForResult(emailIntent,ACTIVITY_CREATE);
			            		}
				            }
				        })
			            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int whichButton)
				            {
				            }
				        }
		                ).create();
	            
	            return sendEmailActionDia;
	            
	        // Lists the addresses for the task; what a tap opens depends on otherData and on the
	        // platform level.
	        case TASK_MOD_VISITADDRESS_ACTION_DIALOG:
	        	final String[] tasksModAddresses=TaskMasterUtil.getContactAddresses(AlarmTask.this,taskEntity.getActionVal(),taskEntity.getOtherData());
	        	final Dialog visitActionDia = 
	            	new AlertDialog.Builder(AlarmTask.this)
	            	   .setTitle(tasksModAddresses.length!=0?getString(R.string.visitaction_select_address):getString(R.string.no_contact_found))
	            	   .setIcon(tasksModAddresses.length!=0?R.drawable.launcher_maps:R.drawable.asterisk_yellow)
	            	   .setItems(tasksModAddresses, new DialogInterface.OnClickListener() 
						{
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	Intent mapIntent;
								// Only when otherData equals this exact marker is the chosen list
								// entry used; every other task opens a map query on the stored
								// action value, whichever item was tapped.
								if((taskEntity.getOtherData()!=null) && (taskEntity.getOtherData().equals("<C0N>")))
								{
									// Build.VERSION.SDK is the platform level as a string; levels
									// below ECLAIR get a geo query with the address text.
									if(Integer.parseInt(Build.VERSION.SDK)<Build.VERSION_CODES.ECLAIR)		
									{
										mapIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+tasksModAddresses[which]));
									}
									else
									{
										// From ECLAIR on, opens the contact's address row in the
										// contacts provider, looked up by the stored action value
										// and the tapped position.
										mapIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(
												"content://com.android.contacts/data/"+TaskMasterUtil2.getContactAddressID(AlarmTask.this,taskEntity.getActionVal(),which)));
									}
								}
								else
								{
									//else just handle as geo intent									
									mapIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+taskEntity.getActionVal()));
								}	
			                    startActivityForResult(mapIntent,ACTIVITY_CREATE);
						    }
						}).create();
	            return visitActionDia;
	            
	        // Shows a single-item list holding the stored URL, or placeholder text when it is
	        // null; the tap handler decides what is really opened.
	        case TASK_MOD_BROWSE_ACTION_DIALOG:
	        	String webURL;
	        	if(taskEntity.getActionVal()!=null)
	        	{
	        		webURL=taskEntity.getActionVal();
	        	}
	        	else
	        	{
	        		webURL="[URL is blank]. Launch Browser";
	        	}
	        	final Dialog browse_dialog = new AlertDialog.Builder(AlarmTask.this)
				.setTitle(taskEntity.getName())
				.setIcon(R.drawable.launcher_browser)
				.setItems(new String[]{webURL},
						new DialogInterface.OnClickListener() 
						{
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	String url=taskEntity.getActionVal();
						    	if((url!=null) && (url.length()>0))
						    	{
						    		if(url.indexOf("http://")==-1 && url.indexOf("https://")==-1)
				            		{
				            			url="http://"+taskEntity.getActionVal();
				            		}	
						    	}
								else
								{
									url="http://www.google.com";
								}	
								Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			                    startActivityForResult(browseIntent,ACTIVITY_CREATE);
						    }
						}).create();
	            
	            return browse_dialog;
	            
	        // The labels are built from NumberFormat digits plus unit strings, and setAlarm parses
	        // the chosen label back into a delay, so both sides must format the number and units
	        // the same way.
	        case TASK_SNOOZE_DIALOG:
	        	NumberFormat nf=NumberFormat.getInstance();
	        	// Twenty-four choices, from one minute up to two weeks; list order is only for
	        	// display, since setAlarm reads the label text and not the position.
	        	final String[] mAlarmStrings={nf.format(1)+getString(R.string.minutes),
						    			  nf.format(5)+getString(R.string.minutes),
						    			  nf.format(10)+getString(R.string.minutes),
						    			  nf.format(15)+getString(R.string.minutes),
						    			  nf.format(30)+getString(R.string.minutes),
						    			  nf.format(1)+getString(R.string.hours),
						    			  nf.format(2)+getString(R.string.hours),
						    			  nf.format(3)+getString(R.string.hours),
						    			  nf.format(4)+getString(R.string.hours),
						    			  nf.format(5)+getString(R.string.hours),
						    			  nf.format(6)+getString(R.string.hours),
						    			  nf.format(7)+getString(R.string.hours),
						    			  nf.format(8)+getString(R.string.hours),
						    			  nf.format(9)+getString(R.string.hours),
						    			  nf.format(10)+getString(R.string.hours),
						    			  nf.format(11)+getString(R.string.hours),
						    			  nf.format(12)+getString(R.string.hours),
						    			  nf.format(18)+getString(R.string.hours),
						    			  nf.format(1)+getString(R.string.days),
						    			  nf.format(2)+getString(R.string.days),
						    			  nf.format(3)+getString(R.string.days),
						    			  nf.format(4)+getString(R.string.days),
						    			  nf.format(1)+getString(R.string.weeks),
						    			  nf.format(2)+getString(R.string.weeks)};
			
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(getString(R.string.snoozetaskdialogtitle));
			    builder.setIcon(R.drawable.alarm_snooze);
			    builder.setItems(mAlarmStrings,new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int item) 
			        {
			            Calendar now = Calendar.getInstance();
			            // Passes the label rather than an index, and the delay is added to the
			            // current time taken at the moment of the tap.
			            setAlarm(now.getTimeInMillis(),mAlarmStrings[item]);			            
			        }
			    });
			    
			    final AlertDialog alert=builder.create();
			    return alert;
        }
        
		return null;
    }       
	
	/**
	 * Turns a snooze label into an absolute alarm time, replaces any earlier snooze alarm for this
	 * task, records the time in the database and shows a toast. Units are tried in order minutes,
	 * hours, days, weeks, and the text before the first unit match is parsed as the count. For
	 * example "15" plus the minutes string gives index 2, so 15*60*1000 = 900000 ms is added to
	 * currentTime.
	 */
	private void setAlarm(long currentTime,String snoozeStr) 
	{
		NumberFormat nf=NumberFormat.getInstance(); 
    	long alarmTime=0;
    	// A zero-minute label, which the snooze dialog does not offer, leaves alarmTime at 0; so
    	// does a label in which no unit string is found after its number.
    	if(!((nf.format(0)+getString(R.string.minutes)).equals(snoozeStr)))
    	{
    		int index=snoozeStr.indexOf(getString(R.string.minutes));
        	// index must be above 0, meaning at least one character precedes the unit; a label
        	// starting with the unit text falls through to the next unit.
        	if(index>0)
        		alarmTime=currentTime+Integer.parseInt(snoozeStr.substring(0,index))*60*1000;
        	else
        	{
        		index=snoozeStr.indexOf(getString(R.string.hours));
        		if(index>0)
        			alarmTime=currentTime+Integer.parseInt(snoozeStr.substring(0,index))*60*60*1000;
        		else
        		{
        			index=snoozeStr.indexOf(getString(R.string.days));
            		if(index>0)
            			alarmTime=currentTime+Integer.parseInt(snoozeStr.substring(0,index))*24*60*60*1000;
            		else
            		{
            			// The product is computed in int before being added to the long; the
            			// largest offered option, two weeks, is 1,209,600,000 ms, which stays
            			// below the int maximum of 2,147,483,647.
            			index=snoozeStr.indexOf(getString(R.string.weeks));
                		if(index>0)
                			alarmTime=currentTime+Integer.parseInt(snoozeStr.substring(0,index))*7*24*60*60*1000;
            		}
        		}
        	}
    	}        	

    	// Intent extras identify the task for AlarmIntentReceiver when the alarm fires.
    	Intent alarmTaskIntent=new Intent(this,AlarmIntentReceiver.class);
		alarmTaskIntent.putExtra("_id", mRowId);
		alarmTaskIntent.putExtra("name",taskEntity.getName());
		// The data URI includes the row id, so each task gets its own PendingIntent; extras do not
		// count toward PendingIntent identity, so without this URI every task would share a single
		// alarm.
		alarmTaskIntent.setData(Uri.parse("taskId://snoozealarm/"+mRowId.toString()));
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(this,0,alarmTaskIntent,0);
		AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancelling first clears any earlier snooze scheduled for the same task before the new
		// time is set.
		am.cancel(mAlarmSender);
		am.set(AlarmManager.RTC_WAKEUP,alarmTime,mAlarmSender);	
		// Stores the snooze time on the row, including the 0 case described above.
		mDbHelper.setTaskSnoozeAlarm(mRowId,alarmTime); 
		Toast.makeText(mContext,getString(R.string.snoozetaskmsg)+snoozeStr,
		Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Routes every button click. For the action button it checks the task's action text and opens
	 * the matching dialog, quick-action menu or checklist screen; the other buttons edit, snooze,
	 * complete or close. Each dialog is removed before it is shown so onCreateDialog rebuilds it
	 * from the current taskEntity.
	 */
	@Override
	public void onClick(View v) 
	{
		// Buttons are matched by reference, so a view needs its own branch here as well as a
		// listener.
		if(v==taskActionButton)
		{
			if(getString(R.string.callaction).equals(taskEntity.getAction()))
			{
				// removeDialog on a dialog that was never created is wrapped in try so any
				// exception it raises is only logged before showDialog runs.
				try 
				{
					removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
			    } 
			    catch(Exception e) 
			    {
			    	Log.i("",e.getMessage());
			    }
				showDialog(TASK_MOD_CALL_ACTION_DIALOG);
			}
		 	else if(taskEntity.getAction().equals(getString(R.string.contact_action)))
		 	{
		 		// Tries the platform quick-contact badge first and falls back to the app's own
		 		// quick-action menu on ActivityNotFoundException.
		 		try
		 		{
		 			
		        	// Throwing here sends platforms older than ECLAIR straight to the fallback
		        	// menu in the catch block.
		        	if(Integer.parseInt(Build.VERSION.SDK)<Build.VERSION_CODES.ECLAIR)
		        	{
		        		// Older platforms fall back to the quick action menu
		        		throw new ActivityNotFoundException();
		        	}
		        	TaskMasterUtil.showQuickContact(this,v,taskEntity.getActionVal());
		 		}
		 		catch(ActivityNotFoundException ex)
		 		{
		 			// Builds four menu items — call, email, SMS and visit — each of which rebuilds
		 			// and shows the matching dialog, reusing the same dialogs the dedicated action
		 			// types use.
		 			ActionItem callAction = new ActionItem();        			
		    		callAction.setTitle(getString(R.string.call));
		    		callAction.setIcon(this.getResources().getDrawable(R.drawable.sym_action_call_24));
		    		callAction.setOnClickListener(
		        			new View.OnClickListener() 
		    	    		{
	    	    				@Override
	    	    				public void onClick(View v) 
	    	    				{
	    	    					try 
	    	        				{
	    	        					removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
	    	        			    } 
	    	        			    catch(Exception e) 
	    	        			    {
	    	        			    	Log.d("",e.getMessage());
	    	        			    }
	    	    					showDialog(TASK_MOD_CALL_ACTION_DIALOG);
	    	    				}
		    	    			
		    	    		});
		    		
		    		
		    		ActionItem emailNote= new ActionItem();             		
		    		emailNote.setTitle(getString(R.string.email));
		    		emailNote.setIcon(this.getResources().getDrawable(R.drawable.launcher_email));
		    		emailNote.setOnClickListener(
		        			new View.OnClickListener() 
		    	    		{
	    	    				@Override
	    	    				public void onClick(View v) 
	    	    				{
	    	    					try 
	    	        				{
	    	        					removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
	    	        			    } 
	    	        			    catch(Exception e) 
	    	        			    {
	    	        			    	Log.d("",e.getMessage());
	    	        			    }
	    	    					showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
	    	    				}
		    	    			
		    	    		});
		    		
		        	
		    		ActionItem msgNote= new ActionItem();             		
		    		msgNote.setTitle(getString(R.string.sendsms));
		    		msgNote.setIcon(this.getResources().getDrawable(R.drawable.comments_25));
		    		msgNote.setOnClickListener(
		        			new View.OnClickListener() 
		    	    		{
	    	    				@Override
	    	    				public void onClick(View v) 
	    	    				{
	    	    					try 
	    	        				{
	    	        					removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
	    	        			    } 
	    	        			    catch(Exception e) 
	    	        			    {
	    	        			    	Log.d("",e.getMessage());
	    	        			    }
	    	    					showDialog(TASK_MOD_SMS_ACTION_DIALOG);
	    	    				}
		    	    			
		    	    		});
		    		
		        	
		    		ActionItem visitAction= new ActionItem();             		
		    		visitAction.setTitle(getString(R.string.visitlocation));
		    		visitAction.setIcon(this.getResources().getDrawable(R.drawable.launcher_maps));
		    		visitAction.setOnClickListener(
		        			new View.OnClickListener() 
		    	    		{
	    	    				@Override
	    	    				public void onClick(View v) 
	    	    				{
	    	    					try 
	    	        				{
	    	        					removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
	    	        			    } 
	    	        			    catch(Exception e) 
	    	        			    {
	    	        			    	Log.d("",e.getMessage());
	    	        			    }
	    	    					showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
	    	    				}
		    	    			
		    	    		});
		    		
		    		// The menu is anchored to the tapped button, and items appear in the order
		    		// they are added.
		    		QuickAction qa = new QuickAction(v);
		    		qa.addActionItem(callAction);
		    		qa.addActionItem(emailNote);
		    		qa.addActionItem(msgNote);
		    		qa.addActionItem(visitAction);
		    		qa.setAnimStyle(1);
		    		qa.showQuickActionForNotes();
		    		
		 		}
		    
		 	}
			else if(getString(R.string.emailaction).equals(taskEntity.getAction()))
			{
				try 
				{
					removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
			    } 
			    catch(Exception e) 
			    {
			    	Log.i("",e.getMessage());
			    }
				showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
			}
			else if(getString(R.string.visitaction).equals(taskEntity.getAction()))
			{
				try 
				{
					removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
			    } 
			    catch(Exception e) 
			    {
			    	Log.i("",e.getMessage());
			    }
				showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
			}
			else if(getString(R.string.browseaction).equals(taskEntity.getAction()))
			{
				try 
				{
					removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
			    } 
			    catch(Exception e) 
			    {
			    	Log.i("",e.getMessage());
			    }
				showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
			}
			else if(getString(R.string.smsaction).equals(taskEntity.getAction())) 
			{
				try 
				{
					removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
			    } 
			    catch(Exception e) 
			    {
			    	Log.d("",e.getMessage());
			    }
				showDialog(TASK_MOD_SMS_ACTION_DIALOG);
			}
			else if(getString(R.string.listaction).equals(taskEntity.getAction())) 
			{	
				// Hands the checklist text to CheckList; its edited result comes back through
				// onActivityResult under EDIT_CHECKLIST_REQUEST.
				Intent checkListIntent=new Intent(this,CheckList.class);
				checkListIntent.putExtra("_id",taskEntity.getId());
				checkListIntent.putExtra("otherdata", taskEntity.getOtherData());
				checkListIntent.putExtra("name",taskEntity.getName());
				startActivityForResult(checkListIntent,EDIT_CHECKLIST_REQUEST);
			} 
		}
		else if(v==taskEditButton)
		{
			// After NewTask finishes, onResume reloads the row, so edits show on this screen.
			Intent editTaskIntent=new Intent(this,NewTask.class);
			editTaskIntent.putExtra("_id",taskEntity.getId());
			startActivityForResult(editTaskIntent,ACTIVITY_CREATE);
		}
		else if(v==taskSnoozeButton)
		{
			 try 
			 {
				removeDialog(TASK_SNOOZE_DIALOG);
			 } 
			 catch(Exception e) 
			 {
				Log.i("",e.getMessage());
			 }
			 showDialog(TASK_SNOOZE_DIALOG);
		}
		else if(v==taskMarkCompleteButton)
		{
			// Disabling the button before the database write keeps a second tap from completing
			// the task again or inserting another repeat occurrence.
			taskMarkCompleteButton.setEnabled(false);
			Toast.makeText(mContext, getString(R.string.taskmarkcomplete),
					Toast.LENGTH_LONG).show();
			mDbHelper.markTaskComplete(taskEntity.getId(),getString(R.string.statuscompleted));
			taskStatusTxt.setText(getString(R.string.statuscompleted));
			// For a repeating task a new row is inserted for the next occurrence; the completed
			// row stays in the database.
			if(TaskMasterUtil.isTaskRepeatable(taskEntity.getRepeat(),AlarmTask.this))
			{
				createRepeatTask();
			}
			// Run after the database changes so any widget refresh reads the new state.
			TaskMasterUtil.setWidgetUpdateService(AlarmTask.this);
		}
		else if(v==taskIgnoreButton)
		{
			finish();
		}
		
	}
	 
	/**
	 * Only a successful checklist edit is handled; results from other launched activities, all
	 * sent with ACTIVITY_CREATE, are ignored.
	 */
	@Override	
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) 
	{
		if((requestCode==EDIT_CHECKLIST_REQUEST) 
				&& (resultCode == RESULT_OK)) 
		{            	
			// Copies the returned checklist into the in-memory entity only; this method does not
			// write it to the database.
			otherData=data.getStringExtra("otherdata");
			taskEntity.setOtherData(otherData);
		}	
	}
	
	
    /**
     * Reuses taskEntity as the template for the next occurrence: sets the due date computed by
     * TaskMasterUtil, resets the status and inserts it as a new row through createTaskOrNote. The
     * in-memory entity is changed too, so after this call taskEntity holds the new occurrence's
     * due date and status.
     */
    private void createRepeatTask() 
	{
        Calendar repeatTaskDue=TaskMasterUtil.getRepeatTaskDueDate(taskEntity,this);
        taskEntity.setDueDate(repeatTaskDue);
        
        if(taskEntity.getAction().equals(getString(R.string.listaction)))
        {
        	// Unchecks every item for the next occurrence; e.g. "[1]Milk<|>[0]Eggs" becomes
        	// "[0]Milk<|>[0]Eggs". It assumes a list task always has non-null otherData.
        	String checkList=taskEntity.getOtherData().replace(checkedIndicator,uncheckedIndicator);
        	taskEntity.setOtherData(checkList);
        }
        taskEntity.setStatus(getString(R.string.statusnotstarted));
        mDbHelper.createTaskOrNote(taskEntity);
	}

	/**
	 * Item listener callbacks have empty bodies, so selection and click events that reach this
	 * activity do nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
			int position, long id) 
	{
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		
	}
	
	/**
	 * Spinner adapter that puts an icon before each entry by matching its text against status,
	 * priority and action strings. Each call inflates a new row instead of reusing convertView.
	 */
	public class MyCustomListAdapter extends ArrayAdapter<String> {
		String[] list;
		LayoutInflater mInflater;

		public MyCustomListAdapter(Context context, int textViewResourceId,
		        String[] objects) {
		    super(context, textViewResourceId, objects);
		    this.list = objects;
		    mInflater = LayoutInflater.from(context);
		}

		// Rows of the open spinner list.
		@Override
		public View getDropDownView(int position, View convertView,
		        ViewGroup parent) {
			// The drop-down row uses the platform checked-text layout, so the cast to
			// CheckedTextView depends on that layout's root view.
			CheckedTextView view = (CheckedTextView) mInflater.inflate(
						android.R.layout.simple_spinner_dropdown_item, null);
		    
		    setIcon(view, position);
		    view.setText(list[position]);
		    return view;
		}

		// View shown in the closed spinner.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    TextView view = (TextView) mInflater.inflate(
		    		android.R.layout.simple_spinner_item, null);
		    setIcon(view, position);
		    view.setText(list[position]);
		    return view;
		}

		/**
		 * Chooses an icon by exact match with localized strings; text that matches none of them
		 * leaves the view with no left drawable.
		 */
		private void setIcon(TextView view, int position) {
			if (AlarmTask.this.getString(R.string.statusnotstarted).equals(list[position])) 
			{
				view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.turquoise_button)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.statusinprogress).equals(list[position])) 
		    {
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.green_button)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.statuscompleted).equals(list[position])) 
		    {
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.orange_button)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.statusdeferred).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.red_button)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.statuswaiting).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.violet_button)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.priorityhigh).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.highpriority)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.prioritymedium).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.mediumpriority)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.prioritylow).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.lowpriority)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.noneaction).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.task)
		        		, null, null, null);
		    }
		    else if (AlarmTask.this.getString(R.string.callaction).equals(list[position])) 
			{
		        view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.stat_sys_phone_call)
		        		, null, null, null);
		    }
		    else if(AlarmTask.this.getString(R.string.emailaction).equals(list[position])) 
		    {
		    	view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.launcher_email)
		    			, null, null, null);
		    }
		    else if(AlarmTask.this.getString(R.string.visitaction).equals(list[position])) 
		    {
		    	view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.launcher_maps)
		    			, null, null, null);
		    }	
		    else if(AlarmTask.this.getString(R.string.listaction).equals(list[position])) 
		    {
		    	view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.list_24)
		    			, null, null, null);
		    }
		    else if(AlarmTask.this.getString(R.string.browseaction).equals(list[position])) 
		    {
		    	view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.launcher_browser)
		    			, null, null, null);
		    }
		    else if(AlarmTask.this.getString(R.string.smsaction).equals(list[position])) 
		    {
		    	view.setCompoundDrawablesWithIntrinsicBounds(AlarmTask.this.getResources().getDrawable(R.drawable.comments)
		    			, null, null, null);
		    }
		}
	}
	
	/**
	 * Closes the database before the superclass teardown; no database call may follow onDestroy.
	 */
	@Override
	public void onDestroy()
	{
		mDbHelper.close();
		super.onDestroy();
	}
}
