/*
 * Backs a list of tasks that belong to one note, loaded through the database adapter by the note's
 * id. getView reuses or inflates tasklistitem rows and fills in the name and the due date with its
 * category. It also sets four icons by comparing the task's priority, alarm, action and status
 * with string resources. Every field and icon is set on both branches, or explicitly cleared,
 * because reused rows keep what the last task set. tasksList stays null until initNoteTasks runs,
 * so that call must come before the list is shown.
 */
package com.syrivo.todonote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PopupTaskListAdapter extends BaseAdapter {
	private TaskMasterDbAdapter mDbHelper;

	/**
	 * Null until initNoteTasks. getCount, getView, clearData, getTaskEntity and isTasksListEmpty
	 * all need it set.
	 */
	private ArrayList<TaskNoteEntity> tasksList;
	private Context mContext;

	/**
	 * The adapter neither opens nor closes dbHelper. The one-argument constructor below leaves it
	 * null, so only this constructor supports initNoteTasks.
	 */
	public PopupTaskListAdapter(TaskMasterDbAdapter dbHelper, Context context) {
		this.mDbHelper = dbHelper;
		this.mContext = context;
	}

	/**
	 * Replaces the whole list with the tasks stored for note id.
	 */
	public void initNoteTasks(long id) {
		tasksList = mDbHelper.fetchNoteTasks(id);
	}
	public void initData() {
	}
	public void clearData() {
		// Empties the list in place, leaving it non-null.
		this.tasksList.clear();
	}
	public TaskNoteEntity getTaskEntity(int position) {
		return tasksList.get(position);

	}
	public boolean isTasksListEmpty() {
		return tasksList.isEmpty();
	}
	public PopupTaskListAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return tasksList.size();
	}

	/**
	 * Returning false tells the ListView that some rows may be disabled. isEnabled is not
	 * overridden here, so each row keeps the inherited per-item value.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returns the position, not the task; callers use getTaskEntity for the entity.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// Create a View to display the task at the given position
	public View getView(int position, View convertView, ViewGroup parent) {

		// Bind to our new layout
		if (convertView == null) {
			// Passing false uses the parent's layout parameters without attaching the row, which
			// the ListView adds itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tasklistitem, parent,false);
			
			Log.d("", "inside view is null");

		}
		TextView name = (TextView) convertView.findViewById(R.id.taskname);
		TaskNoteEntity entity = tasksList.get(position);
		name.setText(entity.getName());
		TextView duedate = (TextView) convertView
				.findViewById(R.id.taskAttr1);
		// The pattern gives a 12-hour time, for example "Mon Mar 03 09:00 AM" in an English
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm a");
		String date = sdf.format(entity.getDueDate().getTime());

		duedate.setText(date + " [" + entity.getCategory() + "]");

		Calendar cal = Calendar.getInstance();
		// A due time earlier than now marks the task overdue and shows the date line in red.
		if (cal.getTimeInMillis() > entity.getDueDate().getTimeInMillis()) {
			duedate.setTextColor(mContext.getResources().getColor(
					R.color.purered));
		} else {
			duedate.setTextColor(mContext.getResources().getColor(
					R.color.tasklistcatcolor));
		}
		Log.d("", "task:"+entity.getName() +"::Status:"+entity.getStatus());
		
		// The strike-through flag is set with OR and cleared with AND NOT, so the row's other
		// paint flags survive in both cases.
		if(entity.getStatus()!=null && entity.getStatus().equals(mContext.getString(R.string.statuscompleted))){
			
			name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			name.setTextColor(Color.DKGRAY);
			duedate.setPaintFlags(duedate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			duedate.setTextColor(Color.DKGRAY);
			Log.d("", "inside completed task for:"+entity.getName());
		}else{
			name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			name.setTextColor(Color.WHITE);
			duedate.setPaintFlags(duedate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}
		ImageView priorityicon = (ImageView) convertView.findViewById(R.id.priorityicon);
		
		// Low priority shows no icon, so a recycled row has its priority icon cleared; an unmatched
		// status keeps a recycled row's status icon.
		if (entity.getPriority()
				.equals(mContext.getString(
						R.string.prioritymedium))) {
			priorityicon.setImageResource(R.drawable.mediumpriority);
		}else if (entity.getPriority().equals(
				mContext.getString(R.string.priorityhigh))) {
			priorityicon.setImageResource(R.drawable.highpriority);
		} else {
			priorityicon.setImageDrawable(null);
		}
		
		// The no-reminder text means no alarm; a recycled row has its clock cleared.
		ImageView alarmicon = (ImageView) convertView.findViewById(R.id.alarmicon);
		if (!entity.getAlarm().equals(mContext.getString(R.string.noreminder))) {
			alarmicon.setImageResource(R.drawable.clock);
		} else {
			alarmicon.setImageDrawable(null);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		Log.i("", "entity.getAction():"+entity.getAction());
		 
		// The action text is matched against each action string in turn. An action matching none
		// of them gets the generic task icon.
		if (entity.getAction()
				.equals(mContext.getString(R.string.callaction))) {
			icon.setImageResource(android.R.drawable.stat_sys_phone_call);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.contact_action))) {
			icon.setImageResource(R.drawable.contact_24);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.emailaction))) {
			icon.setImageResource(R.drawable.launcher_email
					);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.visitaction))) {
			icon.setImageResource(R.drawable.launcher_maps
					);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.browseaction))) {
			icon.setImageResource(R.drawable.launcher_browser
					);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.smsaction))) {
			icon.setImageResource(R.drawable.comments
					);
		} else if (entity.getAction().equals(
				mContext.getString(R.string.listaction))) {
			icon.setImageResource(R.drawable.list);
		} else  {
			icon.setImageResource(R.drawable.task);
		}
		
		
		ImageView statusicon = (ImageView) convertView.findViewById(R.id.statusicon);
		
		 // A task without a status shows no status icon.
		 if(entity.getStatus() == null) {
			statusicon.setImageDrawable(null);
		} else if(entity.getStatus()
				.equals(mContext.getString(R.string.statusnotstarted))) {
			statusicon.setImageResource(R.drawable.red_button);
		} else if(entity.getStatus()
				.equals(mContext.getString(R.string.statusinprogress))) {
			statusicon.setImageResource(R.drawable.turquoise_button);
		} else if(entity.getStatus()
				.equals(mContext.getString(R.string.statuscompleted))) {
			statusicon.setImageResource(R.drawable.green_button);
		} else if(entity.getStatus()
				.equals(mContext.getString(R.string.statusdeferred))) {
			statusicon.setImageResource(R.drawable.orange_button);
		}else if(entity.getStatus()
				.equals(mContext.getString(R.string.statuswaiting))) {
			statusicon.setImageResource(R.drawable.violet_button);
		}
		
		
		

		return convertView;

	}

}
