/*
 * Shows one month as a six-by-seven grid of day buttons, with each day labelled by the number of
 * tasks and notes due on it, and lets the user act on those tasks. computeDaysOfMonth redraws the
 * grid from the shared month state (mm, yy, dd, leadGap) and a per-day count map from the
 * database. Tapping a day sets dayOfMonth and opens a dialog whose CalendarTaskListAdapter queries
 * that day's tasks. Tapping a task row stores it in selectedTaskForMod and builds a QuickAction
 * menu whose items open activities, update the database, or call showDialog so that onCreateDialog
 * builds a dialog for that same task. The database adapter must be opened in onCreate before the
 * first redraw and is closed in onDestroy.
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
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * onClick handles the month navigation buttons, every enabled day cell and the create-task button
 * of the current day dialog, telling them apart by identity; onItemClick handles rows of the day
 * dialog's task list.
 */
public class CalendarGrid extends Activity implements OnClickListener, OnItemClickListener {

	private Button button_previousmonth, button_nextmonth;
	/**
	 * Opened in onCreate and closed in onDestroy; the grid counts, the adapter queries,
	 * completion, repeat creation and deletion all go through it while it is open.
	 */
	private TaskMasterDbAdapter mDbHelper;
	private CalendarTaskListAdapter taskListAdapter;
	/**
	 * Formats each task's due time in the day list as a 12-hour clock time with an AM/PM marker.
	 */
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat(
			"hh:mm a");
	/**
	 * Always yields two digits for the day, so a cell's text starts with exactly two characters;
	 * onClick reads those two characters back to find the tapped day.
	 */
	private final SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
	/**
	 * One span instance, reused for the day digits of every cell.
	 */
	private final TypefaceSpan typeFace = new TypefaceSpan("monospace");
	/**
	 * Holds the cell last coloured as today; stays null until setDayActive runs, and
	 * computeDaysOfMonth resets its colour when another month is shown.
	 */
	Button shadeSquare = null;
	// Number of days per month in a non-leap year
	public static final int dom[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	/**
	 * mm is a Calendar month (0 to 11), and -1 means computeDaysOfMonth has not yet taken today's
	 * month, year and day. leadGap is the number of empty cells before day 1, shared with
	 * setDayActive.
	 */
	protected int mm = -1, dd, yy, leadGap = 0;

	/**
	 * Replaced on every computeDaysOfMonth call; only this first instance feeds thisYear and
	 * thisMonth, which are fixed when the activity object is built.
	 */
	Calendar calendar = new GregorianCalendar();

	/**
	 * Compared with yy and mm to decide whether today's cell gets highlighted.
	 */
	protected final int thisYear = calendar.get(Calendar.YEAR);
	protected final int thisMonth = calendar.get(Calendar.MONTH);

	/**
	 * Request codes passed to startActivityForResult.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int EDIT_CHECKLIST_REQUEST = 4;
	/**
	 * Dialog ids built by onCreateDialog; each is removed before it is shown so that it is rebuilt
	 * for the currently selected task.
	 */
	private static final int TASK_MOD_CALL_ACTION_DIALOG = 21;
	private static final int TASK_MOD_EMAIL_ACTION_DIALOG = 22;
	private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG = 23;
	private static final int TASK_MOD_BROWSE_ACTION_DIALOG = 24;
	private static final int TASK_MOD_SMS_ACTION_DIALOG = 25;
	private static final int DIALOG_DELETE_TASK_YES_NO_MESSAGE = 26;

	/**
	 * Set by onItemClick before the quick action menu is built; every quick action, dialog and
	 * createRepeatTask reads this field rather than taking the task as an argument.
	 */
	private TaskNoteEntity selectedTaskForMod;

	/**
	 * Quick action menu for the task selected in the day popup.
	 */
	private QuickAction qa;

	/**
	 * Day dialog, built again on every day tap; quick actions and the delete confirmation dismiss
	 * it.
	 */
	private Dialog tasksDialog;

	/**
	 * Create button inside the current day dialog, looked up after that dialog is shown.
	 */
	private Button createTask;

	/**
	 * Day number of the last tapped cell; the adapter query, the create-task due date and the
	 * dialog headers all read it together with mm and yy.
	 */
	protected int dayOfMonth;
	private TableLayout tableView;

	/**
	 * List that SwapViews shows in place of the grid.
	 */
	private ExpandableListView mList;

	/**
	 * View that the 3D flip animations run on.
	 */
	private ViewGroup mContainer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendargrid);
		// The adapter must be open before computeDaysOfMonth, because the redraw queries the
		// per-day counts.
		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();

		computeDaysOfMonth();
		button_previousmonth = (Button) findViewById(R.id.button_previousmonth);
		button_previousmonth.setOnClickListener(this);
		button_nextmonth = (Button) findViewById(R.id.button_nextmonth);
		button_nextmonth.setOnClickListener(this);
		mContainer = (ViewGroup) findViewById(R.id.container);
		tableView = (TableLayout) findViewById(R.id.tableview);
	}

	@Override
	public void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing on every resume picks up tasks added, edited or completed in the activities
		// launched from here; on first start this runs right after the redraw in onCreate.
		computeDaysOfMonth();
		final AdView adView = (AdView) findViewById(R.id.ad);

		// Initiate a request to load an ad.
		adView.requestFreshAd();
	}

	/**
	 * Moves the given calendar in place to midnight on day 1 of its month and returns that instant
	 * in milliseconds, so the caller's calendar is changed too.
	 */
	private long getMonthStart(final Calendar now) {
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		now.set(Calendar.DAY_OF_MONTH, 1);
		return now.getTimeInMillis();
	}

	/**
	 * Moves the given calendar in place to 23:59:00.000 on the last day of its month, using 29
	 * days for February in leap years, and returns that instant in milliseconds.
	 */
	private long getMonthEnd(final Calendar now) {
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		// Month lengths are written out per Calendar month index here, apart from the dom table.
		switch (now.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.FEBRUARY:
			if (isLeap(now.get(Calendar.YEAR))) {
				now.set(Calendar.DAY_OF_MONTH, 29);
			} else {
				now.set(Calendar.DAY_OF_MONTH, 28);
			}
			break;
		case Calendar.MARCH:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.APRIL:
			now.set(Calendar.DAY_OF_MONTH, 30);
			break;
		case Calendar.MAY:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.JUNE:
			now.set(Calendar.DAY_OF_MONTH, 30);
			break;
		case Calendar.JULY:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.AUGUST:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.SEPTEMBER:
			now.set(Calendar.DAY_OF_MONTH, 30);
			break;
		case Calendar.OCTOBER:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.NOVEMBER:
			now.set(Calendar.DAY_OF_MONTH, 30);
			break;
		case Calendar.DECEMBER:
			now.set(Calendar.DAY_OF_MONTH, 31);
			break;
		}
		return now.getTimeInMillis();
	}

	/**
	 * Redraws the whole grid for mm and yy: looks up the 42 cell buttons, fetches per-day counts,
	 * writes each day's label and spans, blanks and disables the unused cells, and sets today's
	 * highlight. Throws IllegalArgumentException if mm is outside 0 to 11.
	 */
	protected void computeDaysOfMonth() {
		// A fresh calendar each call, so the range and today's values come from the current clock.
		calendar = new GregorianCalendar();

		// Only on the first call, while mm still holds the -1 sentinel, are month, year and day
		// taken from today; afterwards navigation owns them.
		if (mm == -1) {
			mm = calendar.get(Calendar.MONTH);
			yy = calendar.get(Calendar.YEAR);
			dd = calendar.get(Calendar.DAY_OF_MONTH);
		}
		// Day 1 first, so that today's 31st cannot roll a shorter month into the next one.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, mm);
		calendar.set(Calendar.YEAR, yy);
		// Assign all the Days to make Calculation easier
		final Button labs[][] = new Button[6][7];

		// Row r and column c of labs come from button_row with digits r+1 and c+1, so column 0 is
		// the first weekday column of the layout.
		labs[0][0] = (Button) findViewById(R.id.button_row11);
		labs[0][1] = (Button) findViewById(R.id.button_row12);
		labs[0][2] = (Button) findViewById(R.id.button_row13);
		labs[0][3] = (Button) findViewById(R.id.button_row14);
		labs[0][4] = (Button) findViewById(R.id.button_row15);
		labs[0][5] = (Button) findViewById(R.id.button_row16);
		labs[0][6] = (Button) findViewById(R.id.button_row17);

		labs[1][0] = (Button) findViewById(R.id.button_row21);
		labs[1][1] = (Button) findViewById(R.id.button_row22);
		labs[1][2] = (Button) findViewById(R.id.button_row23);
		labs[1][3] = (Button) findViewById(R.id.button_row24);
		labs[1][4] = (Button) findViewById(R.id.button_row25);
		labs[1][5] = (Button) findViewById(R.id.button_row26);
		labs[1][6] = (Button) findViewById(R.id.button_row27);

		labs[2][0] = (Button) findViewById(R.id.button_row31);
		labs[2][1] = (Button) findViewById(R.id.button_row32);
		labs[2][2] = (Button) findViewById(R.id.button_row33);
		labs[2][3] = (Button) findViewById(R.id.button_row34);
		labs[2][4] = (Button) findViewById(R.id.button_row35);
		labs[2][5] = (Button) findViewById(R.id.button_row36);
		labs[2][6] = (Button) findViewById(R.id.button_row37);

		labs[3][0] = (Button) findViewById(R.id.button_row41);
		labs[3][1] = (Button) findViewById(R.id.button_row42);
		labs[3][2] = (Button) findViewById(R.id.button_row43);
		labs[3][3] = (Button) findViewById(R.id.button_row44);
		labs[3][4] = (Button) findViewById(R.id.button_row45);
		labs[3][5] = (Button) findViewById(R.id.button_row46);
		labs[3][6] = (Button) findViewById(R.id.button_row47);

		labs[4][0] = (Button) findViewById(R.id.button_row51);
		labs[4][1] = (Button) findViewById(R.id.button_row52);
		labs[4][2] = (Button) findViewById(R.id.button_row53);
		labs[4][3] = (Button) findViewById(R.id.button_row54);
		labs[4][4] = (Button) findViewById(R.id.button_row55);
		labs[4][5] = (Button) findViewById(R.id.button_row56);
		labs[4][6] = (Button) findViewById(R.id.button_row57);

		labs[5][0] = (Button) findViewById(R.id.button_row61);
		labs[5][1] = (Button) findViewById(R.id.button_row62);
		labs[5][2] = (Button) findViewById(R.id.button_row63);
		labs[5][3] = (Button) findViewById(R.id.button_row64);
		labs[5][4] = (Button) findViewById(R.id.button_row65);
		labs[5][5] = (Button) findViewById(R.id.button_row66);
		labs[5][6] = (Button) findViewById(R.id.button_row67);

		// Java evaluates arguments left to right, so getMonthStart moves the shared calendar to
		// day 1 before getMonthEnd moves it to the last day. The map is keyed by day of month and
		// holds the count for days that have items; afterwards the calendar sits on the month's
		// last day, which the header still formats as the right month and year.
		final HashMap<Integer, Integer> tasksCountMap = mDbHelper
				.fetchTotalTasksAndNotesForMonth(getMonthStart(calendar),
						getMonthEnd(calendar));

		int i;

		// Forward and back navigation wrap mm, so only a bad value passed through setDate reaches
		// this check.
		if ((mm < 0) || (mm > 11)) {
			throw new IllegalArgumentException("Month " + mm
					+ " bad, must be 0-11");
		}

		// Compute how much to leave before before the first day of the
		// month.
		// DAY_OF_WEEK - 1 gives 0 for Sunday, up to 6 for Saturday.
		leadGap = (new GregorianCalendar(yy, mm, 1)).get(Calendar.DAY_OF_WEEK) - 1;
		final TextView monthtext = (TextView) findViewById(R.id.textmonth);
		// Header is the full month name and four-digit year, formatted in the default locale.
		final String calendarHeader = new SimpleDateFormat("MMMM").format(calendar.getTime()) + " " + new SimpleDateFormat("yyyy").format(calendar.getTime());
		monthtext.setText(calendarHeader);
		monthtext.setTextColor(Color.WHITE);
		monthtext.setTypeface(Typeface.DEFAULT_BOLD);

		// Number of day cells to fill, taken from the dom table.
		int daysInMonth = dom[mm];
		if (isLeap(calendar.get(Calendar.YEAR)) && (mm == Calendar.FEBRUARY)) {
			++daysInMonth;
		}

		// One size span shared by the day digits of every cell, drawing them at 80 percent of the
		// button's text size.
		final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
		// Blank out the labels before 1st day of month
		for (i = 0; i < leadGap; i++) {
			// Leading cells are blank and disabled, so taps on them never reach onClick, even
			// though a listener may remain from an earlier month.
			labs[0][i].setText("\n");
			labs[0][i].setPadding(2, 2, 2, 2);
			labs[0][i].setGravity(Gravity.RIGHT);
			labs[0][i].setEnabled(false);
		}

		// Fill in numbers for the day of month.
		for (i = 1; i <= daysInMonth; i++) {
			// The cell index is leadGap plus the day minus one, counted row by row. For a month
			// starting on a Wednesday, leadGap is 3: day 1 goes to index 3 (row 0, column 3) and
			// day 31 goes to index 33 (row 4, column 5). A six-row grid always fits, since at most
			// 6 + 31 = 37 of the 42 cells are used.
			final Button b = labs[(leadGap + i - 1) / 7][(leadGap + i - 1) % 7];
			// Sets the calendar to this day only so that dayFormatter can print its two digits.
			calendar.set(yy, mm, i);
			// The label is the two-digit day, a newline, and then the count if there is one, for
			// example "05\n3".
			final StringBuffer calDayText = new StringBuffer();
			calDayText.append(dayFormatter.format(calendar.getTime()))
					.append("\n");

			int highlightColor = Color.TRANSPARENT;
			// A day with no map entry gets no count; highlightColor is then used only as a flag
			// for the centring span below.
			if (tasksCountMap.get(i) != null) {
				calDayText.append(tasksCountMap.get(i));
				highlightColor = Color.LTGRAY;
			}

			b.setText(calDayText);
			b.setPadding(2, 2, 2, 2);
			b.setEnabled(true);
			b.setGravity(Gravity.RIGHT);
			b.setEditableFactory(Editable.Factory.getInstance());

			// Spans are set on the button's editable text, so the label keeps its styling: the day
			// digits take characters 0 to 2, the newline is character 2, and the count starts at
			// character 3.
			final Spannable str = b.getEditableText();
			str.setSpan(typeFace, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(sizeSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Only a label with a count has text after character 3 to centre.
			if (highlightColor == Color.LTGRAY) {
				str.setSpan(new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER), 3, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// With no count the label is three characters long, so this bold span covers an empty
			// range.
			str.setSpan(new StyleSpan(Typeface.BOLD), 3, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			b.setOnClickListener(this);
		}

		// Blank out the labels after last day of month
		for (i = leadGap + daysInMonth; i < 42; i++) {
			// Trailing blanks run from the cell after the last day up to index 41; with leadGap 3
			// and 31 days that is indices 34 to 41.
			labs[i / 7][i % 7].setText("\n");
			labs[i / 7][i % 7].setPadding(2, 2, 2, 2);
			labs[i / 7][i % 7].setGravity(Gravity.RIGHT);
			labs[i / 7][i % 7].setEnabled(false);
		}

		// Today's cell is highlighted only while today's month and year are on screen; otherwise
		// the previously shaded cell is turned back to black.
		if ((thisYear == yy) && (mm == thisMonth)) {
			setDayActive(dd, labs); // shade it
		} else {
			shadeSquare.setTextColor(getResources().getColor(R.color.black));
		}

	}

	public boolean isLeap(final int year) {
		// Divisible by 4 is a leap year, except that years divisible by 100 are leap only when
		// also divisible by 400.
		return ((year % 4 == 0) && !(year % 100 == 0)) || (year % 400 == 0);
	}

	/** Sets year, month, and day, but does not change display */
	public void setDate(final int yy, final int mm, final int dd) {
		// mm must be 0 to 11, or the next computeDaysOfMonth throws.
		this.yy = yy;
		this.mm = mm;
		this.dd = dd;
	}

	/**
	 * Highlights the given day of month on this Calendar.
	 */
	public void setDayActive(final int newDay, final Button labs[][]) {

		// Make sure new day is legit for this month.
		if (newDay <= 0) {
			// A non-positive day sets dd to today's day of month.
			dd = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
		} else {
			dd = newDay;
		}

		// Uses the same index formula as the grid fill; with leadGap 3 and day 15 the index is 17,
		// so the cell is row 2, column 3.
		shadeSquare = labs[(leadGap + newDay - 1) / 7][(leadGap + newDay - 1) % 7];

		// new selected day using theme color
		shadeSquare.setTextColor(getResources().getColor(R.color.solid_red));

	}

	public void onClick(final View v) {

		// Next month: mm 11 becomes 12, which wraps to 0 and moves yy forward by one, so mm always
		// stays within 0 to 11 before the redraw.
		if (v == button_nextmonth) {
			mm++;
			if (mm == 12) {
				mm = 0;
				yy++;
			}
			computeDaysOfMonth();
		} else if (v == button_previousmonth) {
			// Previous month: mm 0 becomes -1, which wraps to 11 and moves yy back by one.
			mm--;
			if (mm == -1) {
				mm = 11;
				yy--;
			}

			computeDaysOfMonth();
		} else if (v == createTask) {
			// getInstance keeps the current time of day, so the new task's due time is the tapped
			// day at the present clock time, passed as milliseconds under the "duedate" extra.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MONTH, mm);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			cal.set(Calendar.YEAR, yy);
			Intent newTaskIntent = new Intent(this, NewTask.class);
			// The day dialog is closed before the new task screen starts; the grid counts refresh
			// in onResume on return.
			tasksDialog.dismiss();
			newTaskIntent.putExtra("duedate", cal.getTimeInMillis());
			startActivityForResult(newTaskIntent, ACTIVITY_CREATE);
		} else {
			// Any other view is a day cell; blank cells are disabled and cannot be tapped.
			final Button dateButton = (Button) v;

			// Reads the two-digit prefix written by the grid fill, so "05\n3" gives day 5.
			dayOfMonth = Integer.parseInt(dateButton.getText().toString()
					.substring(0, 2));

			// A new dialog is built on every tap, and tasksDialog always points at the latest one,
			// which the quick actions later dismiss.
			tasksDialog = new Dialog(CalendarGrid.this);
			tasksDialog.getWindow();
			tasksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tasksDialog.setContentView(R.layout.calendargridpopup);

			tasksDialog.setCanceledOnTouchOutside(true);
			tasksDialog.setCancelable(true);

			final ListView taskListView = (ListView) tasksDialog
					.findViewById(R.id.calendarpoptasklist);

			// Midnight of the tapped day, used only to format the header, for example a weekday, a
			// short month and a two-digit day.
			final Calendar cal = Calendar.getInstance();
			
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MONTH, mm);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			cal.set(Calendar.YEAR, yy);
			final String dateString = new SimpleDateFormat("EEE MMM dd").format(cal.getTime());

			final TextView calPopupHeader = (TextView) tasksDialog
					.findViewById(R.id.calpopupheader);
			calPopupHeader.setText(getString(R.string.tasks_due_on)
					+ dateString);

			// initData reads dayOfMonth, mm and yy as set above, and must run before setAdapter
			// because getCount reads the list it loads.
			taskListAdapter = new CalendarTaskListAdapter();
			taskListAdapter.initData();
			taskListView.setAdapter(taskListAdapter);
			taskListView.setOnItemClickListener(this);
			// An empty list reveals the layout's no-tasks message; the list itself stays empty.
			if(taskListAdapter.isTasksListEmpty()){
				TextView noTasksView = (TextView) tasksDialog.findViewById(R.id.notasks);
				noTasksView.setVisibility(View.VISIBLE);
			}
			
			tasksDialog.show();
			// Looked up from the dialog's content after show and wired to onClick, which matches
			// it by identity.
			createTask = (Button) tasksDialog.findViewById(R.id.createnewtask);
			createTask.setOnClickListener(this);

		}
	}

	/**
	 * Adds items to the current qa, so onItemClick must create qa first. The first branch covers
	 * any action other than none or contact, the second covers contact tasks with four contact
	 * actions, and then view/edit and delete are always added, plus mark-complete unless the task
	 * is already completed.
	 */
	private void setTaskActionItems(final TaskNoteEntity entity) {

		ArrayList<String> taskActions = new ArrayList<String>();

		// A single item is added for the task's own action, with its label and icon looked up
		// through TaskMasterUtil.
		if (!entity.getAction().equals(getString(R.string.noneaction))
				&& !entity.getAction().equals(getString(R.string.contact_action))) {
			taskActions.add(entity.getAction());

			ActionItem taskAction = new ActionItem();
			taskAction.setTitle(TaskMasterUtil.getTaskActionText(
					getApplicationContext(), entity.getAction()));

			taskAction.setIcon(getResources().getDrawable(
					TaskMasterUtil.getTaskIcon(getApplicationContext(), entity
							.getAction())));
			taskAction.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {

					// Each dialog-backed action first removes the cached dialog for its id so that
					// showDialog calls onCreateDialog again with the current selectedTaskForMod;
					// any exception from the removal is only logged.
					if (getString(R.string.callaction).equals(entity.getAction())) {
							try {
								removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
							} catch (final Exception e) {
								Log.i("", e.getMessage());
							}
							showDialog(TASK_MOD_CALL_ACTION_DIALOG);
					} else if (getString(R.string.emailaction)
							.equals(entity.getAction())) {
						try {
							removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
						} catch (final Exception e) {
							Log.i("", e.getMessage());
						}
						showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
					} else if (getString(R.string.visitaction)
							.equals(entity.getAction())) {
						try {
							removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
						} catch (final Exception e) {
							Log.i("", e.getMessage());
						}
						showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
					} else if (getString(R.string.browseaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
						} catch (final Exception e) {
							Log.i("", e.getMessage());
						}
						showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
					} else if (getString(R.string.smsaction).equals(
							entity.getAction())) {
						try {
							removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
						} catch (final Exception e) {
							Log.i("", e.getMessage());
						}
						showDialog(TASK_MOD_SMS_ACTION_DIALOG);
					} else if (getString(R.string.listaction).equals(
							entity.getAction())) {
						// Checklist tasks open CheckList with the task's id, name and other data
						// as extras instead of a dialog.
						final Intent checkListIntent = new Intent(
								CalendarGrid.this, CheckList.class);
						checkListIntent.putExtra("_id",
								entity.getId());
						checkListIntent.putExtra("otherdata",
								entity.getOtherData());
						checkListIntent.putExtra("name",
								entity.getName());
						startActivityForResult(checkListIntent,
								EDIT_CHECKLIST_REQUEST);
					}
					// After any branch, both the menu and the day dialog close and the grid is
					// redrawn at once, before any launched screen returns.
					qa.dismiss();
					tasksDialog.dismiss();
					refreshCalendarData();
				}
			});
			qa.addActionItem(taskAction);
		} else if(entity.getAction().equals(getString(R.string.contact_action))){
			// Contact tasks get call, email, SMS and visit items; these close only the menu, so
			// the day dialog stays open behind the action dialog.
			ActionItem callAction = new ActionItem();
			callAction.setTitle(getString(R.string.call));
			callAction.setIcon(getResources().getDrawable(R.drawable.sym_action_call_24));
			callAction.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					try {
						removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
					} catch (final Exception e) {
						Log.d("", e.getMessage());
					}
					showDialog(TASK_MOD_CALL_ACTION_DIALOG);
					qa.dismiss();
				}
			});
			ActionItem emailAction = new ActionItem();
			emailAction.setTitle(getString(R.string.emailcontact));
			emailAction.setIcon(getResources().getDrawable(R.drawable.launcher_email));
			emailAction.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					try {
						removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
					} catch (final Exception e) {
						Log.d("", e.getMessage());
					}
					showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
					qa.dismiss();
				}
			});
		    ActionItem smsAction = new ActionItem();
		    smsAction.setTitle(getString(R.string.sendsms));
		    smsAction.setIcon(getResources().getDrawable(R.drawable.comments_25));
		    smsAction.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					try {
						removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
					} catch (final Exception e) {
						Log.d("", e.getMessage());
					}
					showDialog(TASK_MOD_SMS_ACTION_DIALOG);
					qa.dismiss();
				}
			});
			
		    ActionItem visitAction = new ActionItem();
		    visitAction.setTitle(getString(R.string.visitlocation));
		    visitAction.setIcon(getResources().getDrawable(R.drawable.launcher_maps));
		    visitAction.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					try {
						removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
					} catch (final Exception e) {
						Log.d("", e.getMessage());
					}
					showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
					qa.dismiss();
				}
			});
			
			qa.addActionItem(callAction);
			qa.addActionItem(emailAction);
			qa.addActionItem(smsAction);
			qa.addActionItem(visitAction);
		}

		// View/edit opens ViewTask for the selected id; the immediate redraw runs before that
		// screen returns, and onResume redraws again afterwards.
		ActionItem editTask = new ActionItem();
		editTask.setTitle(getString(R.string.viewedit));
		editTask.setIcon(getResources().getDrawable(R.drawable.edit_25));
		editTask.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				qa.dismiss();
				tasksDialog.dismiss();
				final Intent editTaskIntent = new Intent(CalendarGrid.this,
						ViewTask.class);
				editTaskIntent.putExtra("_id",
						selectedTaskForMod.getId());
				startActivityForResult(editTaskIntent, ACTIVITY_CREATE);
				refreshCalendarData();
			}
		});
		qa.addActionItem(editTask);
		
		ActionItem deleteTask = new ActionItem();
		deleteTask.setTitle(getString(R.string.delete));
		deleteTask.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
		// Deletion only shows a confirmation; the actual delete runs in that dialog's yes handler.
		deleteTask.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
					qa.dismiss();
					showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
			}
		});
		qa.addActionItem(deleteTask);
		
		
		// Mark-complete is offered only when the status differs from the completed status string.
		if (!entity.getStatus().equals(getString(R.string.statuscompleted))) {
			ActionItem completedTask = new ActionItem();
			completedTask.setTitle(getString(R.string.markcomplete));
			completedTask.setIcon(getResources().getDrawable(R.drawable.completed_tick));
			completedTask.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					qa.dismiss();
					tasksDialog.dismiss();
					// The order matters: the task is marked complete in the database first, then a
					// repeating task gets its next copy, then the grid redraws so the counts
					// include the new copy.
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.taskmarkcomplete),
							Toast.LENGTH_LONG).show();
					// Task mark as completed
					mDbHelper.markTaskComplete(selectedTaskForMod.getId(),
							getString(R.string.statuscompleted));
					cancelAlarm();
					// Check if it is repeatable
					if (TaskMasterUtil.isTaskRepeatable(
							selectedTaskForMod.getRepeat(), CalendarGrid.this)) {
						createRepeatTask();
					}
					refreshCalendarData();
				}
			});
			qa.addActionItem(completedTask);
		}
	}

	private void refreshCalendarData() {
		computeDaysOfMonth();
	}

	public void onItemClick(final AdapterView<?> l, final View v,
			final int position, final long id) {
		// A new menu is anchored on the tapped row each time; if no adapter exists the menu is
		// shown with no items.
		qa = new QuickAction(v);

		if (taskListAdapter != null) {
			// Stored before the items are built, because their listeners and the dialogs they open
			// read this field.
			selectedTaskForMod = taskListAdapter.getTaskEntity(position);
			setTaskActionItems(selectedTaskForMod);
		}

		qa.setAnimStyle(1);
		qa.animateTrack(true);

		qa.showAsDropDown();

	}

	/**
	 * Create repeat task at the force of "Completed" status of the one that is
	 * original task with repeat entry
	 */
	private void createRepeatTask() {

		// Get the next due date
		final Calendar repeatTaskDue = TaskMasterUtil.getRepeatTaskDueDate(
				selectedTaskForMod, CalendarGrid.this);

		// The completed entity is changed in memory and inserted as a new row; the completed row
		// already saved in the database is not touched.
		selectedTaskForMod.setDueDate(repeatTaskDue);

		if (selectedTaskForMod.getAction().equals(
				getString(R.string.listaction))) {
			// Every "[1]" in the checklist data becomes "[0]", so each item starts unchecked on
			// the new copy.
			final String checkList = selectedTaskForMod.getOtherData().replace(
					"[1]", "[0]");
			selectedTaskForMod.setOtherData(checkList);
		}
		// Reset Status to not started
		selectedTaskForMod.setStatus(getString(R.string.statusnotstarted));
		
		// The id returned for the inserted row is the one the reminder is registered under.
		final long newTaskId = mDbHelper
				.createTaskOrNote(selectedTaskForMod);

		// Set the alarm again
		if (!selectedTaskForMod.getAlarm().equals(
				getString(R.string.noreminder))) {

			TaskMasterUtil.setAlarmService(CalendarGrid.this, newTaskId,
					repeatTaskDue.getTimeInMillis(),
					selectedTaskForMod.getName(), selectedTaskForMod.getAlarm());

		}
	}

	private void cancelAlarm() {
		final Intent alarmIntent = new Intent(this, AlarmIntentReceiver.class);
		alarmIntent.putExtra("_id", selectedTaskForMod.getId());
		alarmIntent.putExtra("name", selectedTaskForMod.getName());
		// The per-task data URI is what matches the PendingIntent the alarm was set with.
		alarmIntent.setData(Uri.parse("taskId://" + selectedTaskForMod.getId()));
		final PendingIntent alarmSender = PendingIntent.getBroadcast(this, 0,
				alarmIntent, 0);
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmSender);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes any open quick action menu when the configuration changes.
		if (qa != null) {
			qa.dismiss();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
        switch (id) {
            // Id 0 builds a day task list like the one in onClick, from an inflated root, with
            // dayOfMonth overwritten before the adapter reads it.
            case 0:
            	dayOfMonth = 4;
            	LayoutInflater factory = LayoutInflater.from(this);
            	final ViewGroup root  = (ViewGroup)factory.inflate(R.layout.calendargridpopup, null);
            	ListView taskListView = (ListView) root.findViewById(R.id.calendarpoptasklist);
            	
            	final Calendar cal = Calendar.getInstance();
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			cal.set(Calendar.MILLISECOND, 0);
    			cal.set(Calendar.MONTH, mm);
    			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    			cal.set(Calendar.YEAR, yy);
    			final String dateString = new SimpleDateFormat("EEE MMM dd").format(cal.getTime());

    			final TextView calPopupHeader = (TextView) root.findViewById(R.id.calpopupheader);
    			calPopupHeader.setText(getString(R.string.tasks_due_on)
    					+ dateString);

    			CalendarTaskListAdapter adapter = new CalendarTaskListAdapter();
    			adapter.initData();
    			taskListView.setAdapter(adapter);
    			taskListView.setOnItemClickListener(this);
    			if(adapter.isTasksListEmpty()){
    				TextView noTasksView = (TextView) root.findViewById(R.id.notasks);
    				noTasksView.setVisibility(View.VISIBLE);
    			}
    			// The dialog is built on the application context, with the inflated root as its
    			// content.
    			Dialog viewDialog = new Dialog(getApplicationContext());
    			viewDialog.getWindow();
    			viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			viewDialog.setContentView(root);
    			dialog =  viewDialog;
            	
            	break;
            case TASK_MOD_CALL_ACTION_DIALOG:
				{
					// Phone entries for the task's contact; an empty array gives a no-contact
					// title, a warning icon and no items.
					final String[] tasksModCallPhones = TaskMasterUtil
							.getContactPhones(CalendarGrid.this,
									selectedTaskForMod.getActionVal(),
									selectedTaskForMod.getOtherData());
					dialog = new AlertDialog.Builder(CalendarGrid.this)
							.setTitle(
									tasksModCallPhones.length != 0 ? getString(R.string.call_sms_action_select_phonenumber)
											: getString(R.string.no_contact_found))
							.setIcon(
									tasksModCallPhones.length != 0 ? R.drawable.sym_action_call
											: R.drawable.asterisk_yellow)
							.setItems(tasksModCallPhones,
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {

											// Dials the text after the first colon of the chosen
											// entry, so "Home:12345" becomes the dial URI for
											// 12345.
											final Intent dialIntent = new Intent(
													Intent.ACTION_DIAL, Uri
															.parse("tel:"
																	+ tasksModCallPhones[which]
																			.substring(tasksModCallPhones[which]
																					.indexOf(":") + 1)));

											startActivityForResult(dialIntent,
													0);

										}
									}).create();
				}
				break;
            case TASK_MOD_BROWSE_ACTION_DIALOG:
				{
					String webURL;
					// The list item is the stored URL, or placeholder text when it is null.
					if (selectedTaskForMod.getActionVal() != null) {
						webURL = selectedTaskForMod.getActionVal();
					} else {
						webURL = "[URL is blank]. Launch Browser";
					}
					dialog = new AlertDialog.Builder(CalendarGrid.this)
							.setTitle(getString(R.string.selectwebsiteurl))
							.setIcon(R.drawable.launcher_browser)
							.setItems(new String[] { webURL },
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											// The browse intent is built from the stored value,
											// not from the list item text.
											String url = selectedTaskForMod
													.getActionVal();
											if (url != null
													&& url.length() > 0) {
												// A value containing neither the http nor the https
												// prefix gets the http prefix added in front.
												if (url.indexOf("http://") == -1
														&& url.indexOf("https://") == -1) {
													url = "http://"
															+ selectedTaskForMod
																	.getActionVal();
												}
											} else {
												// A null or empty value opens a fixed default web
												// page.
												url = "http://www.google.com";
											}
											final Intent browseIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(url));
											startActivityForResult(
													browseIntent, 0);
										}
									}).create();
				}
				break;
            case TASK_MOD_EMAIL_ACTION_DIALOG:
				{
					final String[] tasksModEmails = TaskMasterUtil
							.getContactEmails(CalendarGrid.this,
									selectedTaskForMod.getActionVal(),
									selectedTaskForMod.getOtherData());
					// Collects the checked addresses; a new list comes with each rebuild, since
					// the dialog is removed before each show.
					final ArrayList<String> selectedEmailIds = new ArrayList<String>();
					dialog = new AlertDialog.Builder(CalendarGrid.this)
							.setTitle(
									tasksModEmails.length != 0 ? getString(R.string.select_email_ids)
											: getString(R.string.no_contact_found))
							.setIcon(
									tasksModEmails.length != 0 ? R.drawable.launcher_email
											: R.drawable.asterisk_yellow)
							.setMultiChoiceItems(
									tasksModEmails,
									null,
									new DialogInterface.OnMultiChoiceClickListener() {
										public void onClick(
												DialogInterface dialog,
												int selectedItem,
												boolean selected) {
											// Checking an entry adds its address and unchecking
											// removes it, so the list follows the checkboxes.
											if (selected) {
												selectedEmailIds
														.add(tasksModEmails[selectedItem]);
											} else {
												selectedEmailIds
														.remove(tasksModEmails[selectedItem]);
											}
										}
									})
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int whichButton) {
											/* User clicked Sending email */
											try {
												// Sends to every checked address at once with an
												// empty subject and body; an empty selection still
												// starts the send screen.
												final Intent emailIntent = new Intent(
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
												startActivityForResult(
														emailIntent, 0);
											} catch (final ActivityNotFoundException e) {
												// No app handles ACTION_SEND,
												// fall back to a mailto: URI
												Log.d("",
														"Email ActivityNotFoundException");
												// If no app takes the send intent, the list's text
												// form "[x, y]" has its brackets stripped to "x, y"
												// and is used as one mailto recipient string.
												final String emailIdsStr = selectedEmailIds
														.toString();
												final Intent emailIntent = new Intent(
														Intent.ACTION_SENDTO,
														Uri.parse("mailto:"
																+ emailIdsStr
																		.substring(
																				1,
																				emailIdsStr
																						.length() - 1)));
												emailIntent
														.putExtra(
																android.content.Intent.EXTRA_SUBJECT,
																"");
												emailIntent
														.putExtra(
																android.content.Intent.EXTRA_TEXT,
																"");
												startActivityForResult(
														emailIntent, 0);
											}
										}
									})
							.setNegativeButton(R.string.alert_dialog_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int whichButton) {
										}
									}).create();
				}
				break;
            case TASK_MOD_VISITADDRESS_ACTION_DIALOG:
				{
					// Address entries for the task's contact; an empty array gives a no-contact
					// title and no items.
					final String[] tasksModAddresses = TaskMasterUtil
							.getContactAddresses(CalendarGrid.this,
									selectedTaskForMod.getActionVal(),
									selectedTaskForMod.getOtherData());
					dialog = new AlertDialog.Builder(CalendarGrid.this)
							.setTitle(
									tasksModAddresses.length != 0 ? getString(R.string.visitaction_select_address)
											: getString(R.string.no_contact_found))
							.setIcon(
									tasksModAddresses.length != 0 ? R.drawable.launcher_maps
											: R.drawable.asterisk_yellow)
							.setItems(tasksModAddresses,
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											// Contact specified
											Intent mapIntent;
											// Only when the other data equals the marker string
											// "<C0N>" is the address looked up through the
											// contacts provider; otherwise the action value itself
											// is the map query.
											if (selectedTaskForMod.getOtherData() != null
													&& selectedTaskForMod
															.getOtherData()
															.equals("<C0N>")) {
												// The map intent depends on
												// the API level
												final int curApiVersion = Integer.parseInt(
														Build.VERSION.SDK);

												// The SDK level string is parsed to a number: below
												// 5 the chosen address text becomes a geo query,
												// otherwise a contacts data URI is built from the
												// address id that TaskMasterUtil2 returns.
												if (curApiVersion < Build.VERSION_CODES.ECLAIR) {
													// geo: query with the
													// address text
													mapIntent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("geo:0,0?q="
																	+ tasksModAddresses[which]));
												} else {
													// content:// URI of the
													// contact's address data
													mapIntent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("content://com.android.contacts/data/"
																	+ TaskMasterUtil2
																			.getContactAddressID(
																					CalendarGrid.this,
																					selectedTaskForMod
																							.getActionVal(), which)));
												}
											} else {
												// A task without the contact marker searches the map
												// for its action value text.
												mapIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("geo:0,0?q="
																+ selectedTaskForMod
																		.getActionVal()));
											}
											startActivityForResult(mapIntent, 0);
										}
									}).create();
				}
				break;
            case TASK_MOD_SMS_ACTION_DIALOG:
		{
			final String[] tasksModSMSPhones = TaskMasterUtil
					.getContactPhones(CalendarGrid.this,
							selectedTaskForMod.getActionVal(),
							selectedTaskForMod.getOtherData());
			dialog = new AlertDialog.Builder(CalendarGrid.this)
					.setTitle(
							tasksModSMSPhones.length != 0 ? getString(R.string.call_sms_action_select_phonenumber)
									: getString(R.string.no_contact_found))
					.setIcon(
							tasksModSMSPhones.length != 0 ? R.drawable.comments
									: R.drawable.asterisk_yellow)
					.setItems(tasksModSMSPhones,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {

									// The text after the colon is kept, then dashes are removed;
									// "Work:555-0100" becomes "555-0100" and then "5550100"
									// for the smsto URI.
									final String phoneNum = tasksModSMSPhones[which]
											.substring(
													tasksModSMSPhones[which]
															.indexOf(":") + 1)
											.replace("-", "");
									final Intent smsIntent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.parse("smsto:"
															+ phoneNum));
									startActivityForResult(smsIntent, 0);
								}
							}).create();
		}
		break;
            case DIALOG_DELETE_TASK_YES_NO_MESSAGE:
		{
			// Confirms before deleting the selected task; "no" only closes the dialog.
			dialog = new AlertDialog.Builder(CalendarGrid.this)
					.setIcon(R.drawable.asterisk_yellow)
					.setTitle(
							R.string.alert_dialog_task_delete_title_msg)
					.setMessage(
							R.string.alert_dialog_task_delete_confirm_msg)
					.setPositiveButton(
							R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {

									// Delete the selected task
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.taskdeleted),
											Toast.LENGTH_LONG).show();

									// Cancels the task's alarm, deletes by id, redraws the grid so
									// the day's count drops, then closes the day dialog that listed
									// the task.
									cancelAlarm();
									mDbHelper
											.deleteTaskOrNote(selectedTaskForMod
													.getId());
									refreshCalendarData();
									tasksDialog.dismiss();
								}
							})
					.setNegativeButton(
							R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {

								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {

								}
							}).create();
		}
		break;
        }
        return dialog;
    }
	
	/**
	 * Popup listing the tasks due on the selected day.
	 */
	private class CalendarGridPopupWindow extends BetterPopupWindow implements
			OnClickListener, OnItemClickListener {

		/**
		 * Anchors the popup on the given view; the content is built in onCreate.
		 */
		public CalendarGridPopupWindow(final View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {

			// Builds the same content as the day dialog: a header for dayOfMonth, mm and yy, the
			// day's task list and the no-tasks message when that list is empty.
			final ViewGroup root = (ViewGroup) ((LayoutInflater) anchor
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.calendargridpopup, null);

			final ListView taskListView = (ListView) root
					.findViewById(R.id.calendarpoptasklist);

			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MONTH, mm);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			cal.set(Calendar.YEAR, yy);
			final String dateString = new SimpleDateFormat("EEE MMM dd")
					.format(cal.getTime());

			final TextView calPopupHeader = (TextView) root
					.findViewById(R.id.calpopupheader);
			calPopupHeader.setText(getString(R.string.tasks_due_on)
					+ dateString);

			final CalendarTaskListAdapter adapter = new CalendarTaskListAdapter();
			adapter.initData();
			taskListView.setAdapter(adapter);
			// Rows in this popup go to this class's onItemClick, not the activity's.
			taskListView.setOnItemClickListener(this);

			if(adapter.isTasksListEmpty()){
				final TextView noTasksView = (TextView) root.findViewById(R.id.notasks);
				noTasksView.setVisibility(View.VISIBLE);
			}
			setContentView(root);
		}

		public void onClick(final View v) {
			final Button b = (Button) v;
			// Shows the tapped button's text as a toast.
			Toast.makeText(anchor.getContext(), b.getText(),
					Toast.LENGTH_LONG).show();
		}

		public void onItemClick(final AdapterView<?> l, final View v,
				final int position, final long id) {
			// Opens a controls popup on the tapped row with task id 0, offset up and left by half
			// the row's width and height.
			final CalendarTaskControlsPopupWindow calTasksControlPopup = new CalendarTaskControlsPopupWindow(
					v, 0L);

			calTasksControlPopup.setTaskID(0L);

			calTasksControlPopup.setAnchor(v);

			calTasksControlPopup.showLikePopDownMenuFromTop(-(v.getWidth() / 2),
					-(v.getHeight() / 2));
		}
	}

	/**
	 * Popup with controls for a single task selected from the day's task list.
	 */
	private class CalendarTaskControlsPopupWindow extends BetterPopupWindow
			implements OnClickListener {

		private long taskID;
		private ViewGroup root;

		/**
		 * Keeps the anchor and the task id; the controls are built in onCreate.
		 */
		public CalendarTaskControlsPopupWindow(final View anchor,
				final long taskID) {
			super(anchor);
			this.taskID = taskID;
		}

		public void setTaskID(final long taskID) {
			this.taskID = taskID;
		}

		public void setAnchor(final View anchor) {
			this.anchor = anchor;
		}

		@Override
		protected void onCreate() {

			// Only Buttons and ImageButtons that sit directly in TableRow children of the root are
			// wired; ImageButton does not extend Button, so it needs its own branch.
			root = (ViewGroup) ((LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.notes_popup_controls, null);

			final int icount = root.getChildCount();
			for (int i = 0; i < icount; i++) {
				final View v = root.getChildAt(i);
				if (v instanceof TableRow) {
					final TableRow row = (TableRow) v;
					final int jcount = row.getChildCount();
					for (int j = 0; j < jcount; j++) {
						final View item = row.getChildAt(j);
						if (item instanceof Button) {
							final Button b = (Button) item;
							b.setOnClickListener(this);
						} else if (item instanceof ImageButton) {
							final ImageButton b = (ImageButton) item;
							b.setOnClickListener(this);
						}
					}
				}
			}

			setContentView(root);

		}

		public void onClick(final View v) {
			// The popup is dismissed before the tapped control is compared by identity with the
			// trash, edit and share views.
			dismiss();

			if (v == root.findViewById(R.id.trash)) {

			} else if (v == root.findViewById(R.id.edit)) {

			} else if (v == root.findViewById(R.id.share)) {

			}
		}
	}

	/**
	 * Loads the tasks due on the activity's current dayOfMonth, mm and yy when initData is called
	 * and draws one row per task; every other method needs initData to have run first, or the list
	 * is null.
	 */
	private class CalendarTaskListAdapter extends BaseAdapter {

		/**
		 * Only the context constructor sets this; getView inflates with the activity itself.
		 */
		private Context mContext;
		private ArrayList<TaskNoteEntity> tasksList;

		public CalendarTaskListAdapter() {
			
		}
		
		public void initData() {
			// The day, month and year are read from the activity at call time, so a later change
			// to dayOfMonth needs another initData call.
			tasksList = mDbHelper.fetchAllTasksAndNotesList(
					TaskMasterDbAdapter.SORT_BY_DUEDATE, TaskMasterDbAdapter.SORT_DESC, true, false,
					TaskMasterDbAdapter.FILTER_DAYOFMONTH, false, false, false, dayOfMonth, mm, yy, TaskMasterDbAdapter.TYPE_TASKS, null);
		}

		public void clearData() {
			tasksList.clear();
		}

		public TaskNoteEntity getTaskEntity(final int position) {
			// Position is a direct index into the loaded list, matching the rows that getView
			// draws.
			return tasksList.get(position);
		}
		
		public boolean isTasksListEmpty(){
			return tasksList.isEmpty();
		}

		public CalendarTaskListAdapter(final Context context) {
			mContext = context;
		}

		public int getCount() {
			return tasksList.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Tells the list view that not every row can be assumed enabled.
			return false;
		}

		public Object getItem(final int position) {
			// Returns the position itself; callers use getTaskEntity to get the task.
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// Rows are inflated only when no recycled row is offered, so every state set below
			// must also be cleared for rows that are reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(CalendarGrid.this).inflate(R.layout.tasklistitem,
                        parent, false);
			}
			final TextView taskNameView = (TextView) convertView
					.findViewById(R.id.taskname);
			final TaskNoteEntity entity = tasksList.get(position);
			taskNameView.setText(entity.getName());

			final TextView dueDateView = (TextView) convertView
					.findViewById(R.id.taskAttr1);
			final String dueDate = timeFormatter.format(entity
					.getDueDate().getTime());

			dueDateView.setText(dueDate + " [" + entity.getCategory() + "]");

			// A due time earlier than now turns the time and category text red.
			if (Calendar.getInstance().getTimeInMillis() > entity
					.getDueDate().getTimeInMillis()) {
				dueDateView.setTextColor(getResources().getColor(R.color.purered));
			} else {
				dueDateView.setTextColor(getResources().getColor(R.color.tasklistcatcolor));
			}

			// Add strike thru of name and also grey the text
			if ((entity.getStatus() != null)
					&& entity.getStatus().equals(
							getString(R.string.statuscompleted))) {
				taskNameView.setPaintFlags(taskNameView.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				taskNameView.setTextColor(Color.DKGRAY);

				// Add strike thru of due date and also grey the text
				dueDateView.setPaintFlags(dueDateView.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				dueDateView.setTextColor(Color.DKGRAY);
			} else {
				// Clears the strike-through a recycled row may carry from a completed task and
				// restores the name colour.
				taskNameView.setPaintFlags(taskNameView.getPaintFlags()
						& ~(Paint.STRIKE_THRU_TEXT_FLAG));
				taskNameView.setTextColor(Color.WHITE);
				dueDateView.setPaintFlags(dueDateView.getPaintFlags()
						& ~(Paint.STRIKE_THRU_TEXT_FLAG));
			}

			final ImageView priorityIcon = (ImageView) convertView
					.findViewById(R.id.priorityicon);
			// Medium and high priority set their icons; other priorities clear the icon of a
			// recycled row.
			if (entity.getPriority().equals(
					getString(R.string.prioritymedium))) {
				priorityIcon.setImageResource(R.drawable.mediumpriority);
			} else if (entity.getPriority().equals(
					getString(R.string.priorityhigh))) {
				priorityIcon.setImageResource(R.drawable.highpriority);
			} else {
				priorityIcon.setImageDrawable(null);
			}

			// The clock icon is shown for any alarm value other than the no-reminder text, and
			// cleared from a recycled row otherwise.
			final ImageView alarmIcon = (ImageView) convertView
					.findViewById(R.id.alarmicon);
			if (!entity.getAlarm().equals(
					getString(R.string.noreminder))) {
				alarmIcon.setImageResource(R.drawable.clock);
			} else {
				alarmIcon.setImageDrawable(null);
			}

			final ImageView noteIcon = (ImageView) convertView
					.findViewById(R.id.taskactionicon);
			// Values of isNote that contain the substring "NT@" get the note icon; others clear it.
			if (entity.getIsNote().contains("NT@")) {
				noteIcon.setImageResource(R.drawable.note_task_24);
			} else {
				noteIcon.setImageDrawable(null);
			}

			final ImageView taskIcon = (ImageView) convertView
					.findViewById(R.id.icon);
			// Each known action string maps to its icon, and any other action gets the plain task
			// icon.
			if (entity.getAction().equals(getString(R.string.callaction))) {
				taskIcon
						.setImageResource(android.R.drawable.stat_sys_phone_call);
			} else if (entity.getAction().equals(getString(R.string.contact_action))) {
				taskIcon
						.setImageResource(R.drawable.contact_24);
			} else if (entity.getAction().equals(getString(R.string.emailaction))) {
				taskIcon.setImageResource(R.drawable.launcher_email);
			} else if (entity.getAction().equals(getString(R.string.visitaction))) {
				taskIcon.setImageResource(R.drawable.launcher_maps);
			} else if (entity.getAction().equals(getString(R.string.browseaction))) {
				taskIcon.setImageResource(R.drawable.launcher_browser);
			} else if (entity.getAction().equals(getString(R.string.smsaction))) {
				taskIcon.setImageResource(R.drawable.comments);
			} else if (entity.getAction().equals(getString(R.string.listaction))) {
				taskIcon.setImageResource(R.drawable.list);
			} else {
				taskIcon.setImageResource(R.drawable.task);
			}

			final ImageView statusIcon = (ImageView) convertView
					.findViewById(R.id.statusicon);
			// Each known status gets a coloured button icon; an unknown status leaves the image
			// unchanged.
			if (entity.getStatus().equals(getString(R.string.statusnotstarted))) {
				statusIcon.setImageResource(R.drawable.red_button);
			} else if (entity.getStatus().equals(getString(R.string.statusinprogress))) {
				statusIcon.setImageResource(R.drawable.turquoise_button);
			} else if (entity.getStatus().equals(getString(R.string.statuscompleted))) {
				statusIcon.setImageResource(R.drawable.green_button);
			} else if (entity.getStatus().equals(getString(R.string.statusdeferred))) {
				statusIcon.setImageResource(R.drawable.orange_button);
			} else if (entity.getStatus().equals(getString(R.string.statuswaiting))) {
				statusIcon.setImageResource(R.drawable.violet_button);
			}

			return convertView;
		}
	}
	
	/**
	 * Runs the first half of a flip on the container, turning from start to end degrees around its
	 * centre; when it ends, DisplayNextView swaps the views for the given position.
	 */
	private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
            new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // Half a second, and fill-after keeps the end angle until the swap starts the second half.
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }
	
	private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        @Override
		public void onAnimationStart(Animation animation) {
        }

        @Override
		public void onAnimationEnd(Animation animation) {
            // Posting runs the swap on the container's message queue after this callback returns,
            // not inside it.
            mContainer.post(new SwapViews(mPosition));
        }

        @Override
		public void onAnimationRepeat(Animation animation) {
        }
    }
	
	/**
     * This class swaps the views in and out, adjusting the animation to look as if it goes in or out of the screen.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        /**
         * A position above -1 shows the list and hides the grid, and -1 or lower does the reverse;
         * both then turn back from 90 to 0 degrees, slowing down toward the end.
         */
        @Override
		public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            if (mPosition > -1) {
                tableView.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                mList.requestFocus();

                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            } else {
            	mList.setVisibility(View.GONE);
                tableView.setVisibility(View.VISIBLE);
                tableView.requestFocus();

                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }
}
