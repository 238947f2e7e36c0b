/*
 * Shows one month as a 6-by-7 grid of day buttons and returns the day the user taps. The
 * constructor inflates the layout and calls computeDaysOfMonth. When no month is set, that method
 * starts from today. It fills the grid with blank cells before day 1, numbered day buttons, and
 * blank cells after the last day, then colours the active day red. The previous and next buttons
 * step mm and yy and redraw the grid. Tapping a day builds a midnight Calendar, stores it for
 * getSelectedDate and dismisses the dialog. setDate only stores values; they appear after the next
 * computeDaysOfMonth call.
 */
package com.syrivo.todonote;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarGridDialog extends Dialog implements View.OnClickListener {

    /**
     * Days are always formatted as two digits, such as "05". onClick relies on this when it reads
     * the first two characters of a button as the day, and the text spans cover indices 0 to 2.
     */
    private final SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");

    // days/mo 0-11
    public static final int[] dom = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * yy is the year shown and dd the active day. mm below is the month shown, 0 to 11, and -1
     * means unset.
     */
    protected int yy, dd;

    protected int mm = -1;

    private final TypefaceSpan typeFace = new TypefaceSpan("monospace");
    
    private TaskMasterDbAdapter mDbHelper;
    

    /**
     * The number of blank cells before day 1 in the first row, with Sunday in column 0. A month
     * starting on a Wednesday has DAY_OF_WEEK 4, so leadGap is 3.
     */
    protected int leadGap = 0;
    
    Calendar cal = null ;
    
    /**
     * The button that setDayActive last coloured red.
     */
    Button shadeSquare = null ; 
    

    /**
     * Field initialisers run in order, so this calendar exists before thisYear and thisMonth read
     * from it. Those two are fixed at construction, while computeDaysOfMonth replaces calendar on
     * every call.
     */
    Calendar calendar = new GregorianCalendar();

    protected final int thisYear = calendar.get(Calendar.YEAR);

    protected final int thisMonth = calendar.get(Calendar.MONTH);

    protected int dayOfMonth;

    private Button button_previousmonth;

    private Button button_nextmonth;
    
    private ViewGroup mContainer;
    
    private TableLayout tableView;
    
 
    /**
     * The no-title feature has to be requested before setContentView, which is why this check
     * comes first.
     */
    public CalendarGridDialog(Context context, boolean removeTitleBar) {
        super(context);
        if(removeTitleBar){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.calendargrid);
        computeDaysOfMonth();

        button_previousmonth = (Button) findViewById(R.id.button_previousmonth);
        button_previousmonth.setOnClickListener(this);

        button_nextmonth = (Button) findViewById(R.id.button_nextmonth);
        button_nextmonth.setOnClickListener(this);
        
        mContainer = (ViewGroup)findViewById(R.id.container);
              
        tableView = (TableLayout) findViewById(R.id.tableview);         
}
    
    /**
     * Changes the calendar passed in to 00:00:00.000 on the 1st of its month and returns that
     * instant in millis.
     */
    private long getMonthStart(Calendar calendar) {
    	// set start of the month
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		Log.i("", "Start of month" + calendar.getTime());
		return calendar.getTimeInMillis();
	}
    
    /**
     * Changes the calendar passed in to 23:59:00.000 on the last day of its month. February of a
     * leap year, such as 2024, gets day 29 through isLeap.
     */
    private long getMonthEnd(Calendar calendar) {
		Log.i("","monthend::calendar date:"+calendar.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		switch (calendar.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			calendar.set(Calendar.DAY_OF_MONTH, 31);
			break;
		case Calendar.FEBRUARY:
			if (isLeap(calendar.get(Calendar.YEAR)))
				calendar.set(Calendar.DAY_OF_MONTH, 29);
			else
				calendar.set(Calendar.DAY_OF_MONTH, 28);
			break;
		default:
			calendar.set(Calendar.DAY_OF_MONTH, 30);
			break;
		}
		
		Log.i("", "End of month" + calendar.getTime());
		return calendar.getTimeInMillis();
	}

    protected void computeDaysOfMonth() {
        System.out.println("Cal::computeDaysOfMonth: " + this.yy + ":" + this.mm + ":" + this.dd);
        calendar = new GregorianCalendar();
        // No date set yet: start at today
        if (mm == -1) {
            mm = calendar.get(Calendar.MONTH);
            yy = calendar.get(Calendar.YEAR);
            dd = calendar.get(Calendar.DATE);
        }
        // The header below is formatted from this calendar, so these sets choose the month name
        // and year shown; day 1 comes first, so that today's 31st cannot roll February into March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, mm);
        calendar.set(Calendar.YEAR, yy);

        // labs[row][col] holds weeks from top to bottom and days from Sunday to Saturday,
        // following the layout's button ids. The buttons are looked up again on each call.
        Button labs[][] = { 
        		
        		{ (Button) findViewById(R.id.button_row11),      //sun  
              	  (Button) findViewById(R.id.button_row12),      //mon
                  (Button) findViewById(R.id.button_row13),      //tues
                  (Button) findViewById(R.id.button_row14),      // weds
                  (Button) findViewById(R.id.button_row15),      //thurs
                  (Button) findViewById(R.id.button_row16),      // fri
                  (Button) findViewById(R.id.button_row17) },    //sat
                  
                { (Button) findViewById(R.id.button_row21),      //sun  
        		  (Button) findViewById(R.id.button_row22),      //mon
                  (Button) findViewById(R.id.button_row23),      //tues
                  (Button) findViewById(R.id.button_row24),      // weds
                  (Button) findViewById(R.id.button_row25),      //thurs
                  (Button) findViewById(R.id.button_row26),      //fri
                  (Button) findViewById(R.id.button_row27)},     //sat
                
                { (Button) findViewById(R.id.button_row31),     //sun  
            	  (Button) findViewById(R.id.button_row32),     // mon
                  (Button) findViewById(R.id.button_row33),     // tues
                  (Button) findViewById(R.id.button_row34),     // weds
                  (Button) findViewById(R.id.button_row35),     // thurs
                  (Button) findViewById(R.id.button_row36),     // fri
                  (Button) findViewById(R.id.button_row37)},    // sat
                
                { (Button) findViewById(R.id.button_row41),
                  (Button) findViewById(R.id.button_row42),
                  (Button) findViewById(R.id.button_row43),
                  (Button) findViewById(R.id.button_row44),
                  (Button) findViewById(R.id.button_row45),
                  (Button) findViewById(R.id.button_row46),
                  (Button) findViewById(R.id.button_row47) },
                
                {(Button) findViewById(R.id.button_row51),
                  (Button) findViewById(R.id.button_row52),
                  (Button) findViewById(R.id.button_row53),
                  (Button) findViewById(R.id.button_row54),
                  (Button) findViewById(R.id.button_row55),
                  (Button) findViewById(R.id.button_row56),
                  (Button) findViewById(R.id.button_row57) },
                  
                 {(Button) findViewById(R.id.button_row61),
                  (Button) findViewById(R.id.button_row62),
                  (Button) findViewById(R.id.button_row63),
                  (Button) findViewById(R.id.button_row64),
                  (Button) findViewById(R.id.button_row65),
                  (Button) findViewById(R.id.button_row66),
                  (Button) findViewById(R.id.button_row67)
                 }
            };
        
        

        // This check runs after the -1 default has been replaced. Only an out-of-range month
        // passed through setDate can reach it, because onClick wraps mm itself.
        if (mm < 0 || mm > 11) {
            throw new IllegalArgumentException("Month " + mm + " bad, must be 0-11");
        }

        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives day 1's column in a grid that starts
        // on Sunday.
        this.leadGap = new GregorianCalendar(yy, mm, 1).get(Calendar.DAY_OF_WEEK) - 1;
        System.out.println("leadGap = " + this.leadGap);

       
        TextView monthtext = (TextView) findViewById(R.id.textmonth);
             
        String calendarHeader = new SimpleDateFormat("MMMM").format(calendar.getTime()) + " " 
        	+ new SimpleDateFormat("yyyy").format(calendar.getTime());
       
        monthtext.setText(calendarHeader);
        monthtext.setTextColor(Color.WHITE);
        monthtext.setTypeface(Typeface.DEFAULT_BOLD);
        
        int daysInMonth = dom[mm];
        if (isLeap(calendar.get(Calendar.YEAR)) && mm == Calendar.FEBRUARY)
            ++daysInMonth;

        // A single size span is shared by every cell in the grid.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.0F);

        int i;
        // Each leading blank holds a single space, so its spans cover index 0 to 1. It is disabled
        // so it cannot be tapped.
        for (i = 0; i < this.leadGap; i++) {
            labs[0][i].setText(" ");
            labs[0][i].setPadding(2, 2, 2, 2);
            labs[0][i].setGravity(Gravity.CENTER);
            Spannable blankText = labs[0][i].getEditableText();
            blankText.setSpan(sizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blankText.setSpan(typeFace, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blankText.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            labs[0][i].setEnabled(false);
        }
       

        for (i = 1; i <= daysInMonth; i++) {
            // Day i goes in cell leadGap + i - 1. With leadGap 3, day 10 lands in cell 12: row 12
            // / 7 = 1, column 12 % 7 = 5, a Friday.
            Button b = labs[(this.leadGap + i-1) / 7][(this.leadGap + i-1) % 7];
            // NB it is a BUTTON so we don't need to setFocusable(true)
            calendar.set(yy, mm, i);
            StringBuffer calDayText = new  StringBuffer();
        	calDayText.append(dayFormatter.format(calendar.getTime()));
            b.setText(calDayText);
            b.setPadding(2, 2, 2, 2);
            b.setEnabled(true);
            b.setGravity(Gravity.CENTER);       
            b.setEditableFactory(Editable.Factory.getInstance());
            Spannable str = b.getEditableText();
            // The first two spans cover the two digits written by dayFormatter.
            str.setSpan(typeFace, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(sizeSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setOnClickListener(this);
        }
        
        // Cells from leadGap + daysInMonth up to 41 are blanked and disabled. This clears days
        // left over from a month shown earlier.
        for (i = this.leadGap + daysInMonth; i < 7*6; i++) {
        	labs[i / 7][i % 7].setText(" ");
        	labs[i / 7][i % 7].setPadding(2, 2, 2, 2);
        	labs[i / 7][i % 7].setGravity(Gravity.CENTER);
        	labs[i / 7][i % 7].setEnabled(false);
        	Spannable blankText = labs[i / 7][i % 7].getEditableText();
            blankText.setSpan(sizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blankText.setSpan(typeFace, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blankText.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }        

        // The red highlight is applied only when the month and year shown are the current ones.
        // Otherwise the previously shaded button is turned back to black.
        if (thisYear == yy && mm == thisMonth) {
            setDayActive(dd, labs);
        }
        else{        	
            shadeSquare.setTextColor(getContext().getResources().getColor(R.color.black));//set the previous selected daySquare textcolor to black
        }        
    }    

    /**
     * Uses the Gregorian rule: 1900 is not a leap year, but 2000 is.
     */
    public boolean isLeap(int year) {
        return (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0);
    }

    /** Set the year, month and day of the display */
    public void setDate(int newYear, int newMonth, int newDay) {
        // Only stores the fields; the grid shows the new date after the next computeDaysOfMonth.
        this.yy = newYear;
        this.mm = newMonth;
        this.dd = newDay;
    }

    /** Set the specified day "active", one-origin. */
    public void setDayActive(int newDay, Button[][] labs) {
        // A day of 0 or less falls back to today's date for dd.
        if (newDay <= 0)
            this.dd = new GregorianCalendar().get(Calendar.DATE);
        else
            this.dd = newDay;
        // The leadGap squares are not used for any thing than padding
        shadeSquare = labs[(this.leadGap + newDay - 1) / 7][(this.leadGap + newDay - 1) % 7]; // NB one-origin!
        shadeSquare.setTextColor(getContext().getResources().getColor(R.color.solid_red)); 
    }

    public void onClick(View v) {

        // Next wraps December (11) to January (0) of the following year. Previous wraps January
        // back to December of the year before.
        if (v == button_nextmonth) {
            this.mm++;
            if (this.mm == 12) {
                this.mm = 0;
                this.yy++;
            }
            computeDaysOfMonth();
        }

        else if(v == button_previousmonth) {
            this.mm--;
            if (this.mm == -1) {
                this.mm = 11;
                this.yy--;
            }
            computeDaysOfMonth();
        }
        else{
        	// Any other clicked view is taken to be a day button, because only day buttons and the
        	// two arrows register this listener. Text "05" parses to 5. The time fields are
        	// zeroed, so the selection is midnight on that day.
        	Button dateButton = (Button)v;
        	cal = Calendar.getInstance();
        	dayOfMonth = Integer.parseInt((dateButton.getText().toString()).substring(0, 2));
        	cal.set(Calendar.HOUR_OF_DAY,0);
        	cal.set(Calendar.MINUTE,0);
        	cal.set(Calendar.SECOND,0);
        	cal.set(Calendar.MILLISECOND,0);
        	cal.set(Calendar.MONTH,mm);
        	cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        	cal.set(Calendar.YEAR,yy);
        	CalendarGridDialog.this.dismiss() ;
        	
        }     
    }
    
    /**
     * Returns null until a day has been tapped; each tap replaces the stored Calendar.
     */
    public Calendar getSelectedDate(){
    	return cal;
    }
    
    /**
     * Redraws the grid for the currently stored month and year.
     */
    private void refreshCalendarData() {
    	this.computeDaysOfMonth();
    }
}
