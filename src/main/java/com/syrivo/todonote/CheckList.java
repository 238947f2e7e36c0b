/*
 * Shows and edits a checklist that is stored as one string, where each item's text ends in a
 * checked or unchecked marker and items are joined by checkListSep. onCreate parses that string,
 * taken from the extras or reread from the database when opened as a shortcut, into table rows.
 * Each row's child views get ids equal to the row id plus a fixed offset: 100 for the checkbox,
 * 200 for the editor, 300 for delete and 400 for the label. Counting, saving, deleting and editing
 * all find views through those offsets. Save rebuilds the string in row order, and the shortcut
 * button asks the launcher for a shortcut that reopens this activity.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.util.Scanner;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class CheckList extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Items are joined by this string, and the list is read back by splitting at the whole string,
	 * so a '<', '|' or '>' typed into an item stays in that item.
	 */
	static final String checkListSep = "<|>";

	/**
	 * Appended to an item's text when its box is ticked; parsing tests only whether a token ends
	 * with it.
	 */
	public static final String checkedIndicator = "[1]";
	public static final String uncheckedIndicator = "[0]";
	/**
	 * Count of rows numbered so far; createRow uses it plus one as the next row id. It is static,
	 * so its value persists across instances of this activity in the same process.
	 */
	static int checkListDiaRowCount = 0;

	/**
	 * Serialized list in the form written by save; null or empty means there are no items to show.
	 */
	private String otherData = "";
	private String taskName = null;
	private TableLayout table;
	private Button addRowButton;
	private Button saveButton;
	private Button cancelButton;
	private TextView checkListCountView;
	private Button editButton;
	private Button shortcutButton;
	/**
	 * Database row of the list. It is 0 when the "_id" extra is absent, because getLong returns 0
	 * then, and in that case save only hands the string back to the caller.
	 */
	private Long mRowId;

	private TaskMasterDbAdapter mDbHelper;
	/**
	 * Set from the "SHORTCUT" extra; it makes onCreate reread the list from the database and keeps
	 * the activity open after a save.
	 */
	private boolean isShortcut = false;

	// --------------START CUSTOM TITLE BAR METHODS -------------------//

	protected void requestCustomTitle() {
		// Window features must be requested before setContentView, so onCreate calls this first
		// and calls setCustomTitle only after the layout is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	protected void setCustomTitle(String msg) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_titlebar);
		TextView tv = (TextView) getWindow().findViewById(
				R.id.headerTitleTxtVw);
		tv.setText(msg);
	}

	// --------------END CUSTOM TITLE BAR METHODS -------------------//

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestCustomTitle();
		// Keeps the soft keyboard closed when the screen opens, even though rows contain editors.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();
		setContentView(R.layout.dynalist);
		table = (TableLayout) findViewById(R.id.edittasktable);

		// The caller passes the serialized list, the list name, the row id and the shortcut flag
		// as extras.
		Bundle extras = getIntent().getExtras();
		otherData = extras.getString("otherdata");
		taskName = extras.getString("name");
		mRowId = extras.getLong("_id");
		isShortcut = extras.getBoolean("SHORTCUT");

		editButton = (Button) findViewById(R.id.editchecklist);
		editButton.setOnClickListener(this);

		shortcutButton = (Button) findViewById(R.id.checklistshortcut);
		shortcutButton.setOnClickListener(this);

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		if (mRowId != null && mRowId != 0) {
			// From a shortcut, the stored row is read instead of the extras captured when the
			// shortcut was made. If the row is missing or is not a list action, otherData becomes
			// null, which brings up the not-found panel below.
			if (isShortcut) {
				shortcutButton.setVisibility(View.GONE);
				cancelButton.setText(R.string.close);
				TaskNoteEntity task = mDbHelper.fetchTaskOrNote(mRowId);
				if (task != null
						&& getString(R.string.listaction).equals(
								task.getAction())) {
					otherData = task.getOtherData();
					taskName = task.getName();
				} else{
					otherData = null;
				}
			}
			setCustomTitle(getString(R.string.editlistaction) + "-" + taskName);
		} else {
			setCustomTitle(getString(R.string.editlistaction));
		}
		
		addRowButton = (Button) findViewById(R.id.addrow);
		addRowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createRow(table);
				updateCheckListCountDisplay();
			}
		});

		checkListCountView = (TextView) findViewById(R.id.checklistcount);

		// A shortcut whose list is gone or empty shows only the not-found table and a close
		// button, and the normal buttons are hidden.
		if(isShortcut && (otherData == null || otherData.equals(""))){
			TableLayout itemnotfoundtable = (TableLayout) findViewById(R.id.itemnotfoundtable);
			itemnotfoundtable.setVisibility(View.VISIBLE);
			LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
			buttonLayout.setVisibility(View.GONE);
			Button close = (Button) findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}else{
			if (otherData != null && !otherData.equals("")) {
				// The separator is quoted because '|' is regex alternation; unquoted, the text
				// would be split at every '<' or '>'.
				Scanner st = new Scanner(otherData).useDelimiter(Pattern.quote(checkListSep));
				String token = null;
				// Rows are numbered from 1. The second item, for example, gets row id 2, checkbox
				// 102, editor 202, delete 302 and label 402.
				int listCounter = 1;
				while (st.hasNext()) {
					token = st.next();

					TableRow newRow = new TableRow(this);
					newRow.setId(listCounter);
					newRow.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
					CheckBox itemCheckBox = new CheckBox(this);
					itemCheckBox.setOnCheckedChangeListener(this);

					// For example, the token "Milk[1]" ticks the box, and the text shown is
					// "Milk".
					if (token.endsWith(checkedIndicator)) {
						itemCheckBox.setChecked(true);
					}
					itemCheckBox.setId(listCounter + 100);
					newRow.addView(itemCheckBox);
					TextView itemLabel = new TextView(this);
					EditText itemEdit = new EditText(this);
					// Loaded items start read-only, with the label shown and the editor hidden
					// until the edit button swaps them. A token ending in neither marker sets no
					// text, and its views keep their default visibility.
					if (token.endsWith(uncheckedIndicator)) {
						itemEdit.setText(token.substring(0,
								token.lastIndexOf(uncheckedIndicator)));
						itemEdit.setVisibility(View.GONE);
						itemLabel.setText(token.substring(0,
								token.lastIndexOf(uncheckedIndicator)));
						itemLabel.setTextColor(Color.WHITE);
						itemLabel.setVisibility(View.VISIBLE);
					} else if (token.endsWith(checkedIndicator)) {
						itemEdit.setText(token.substring(0,
								token.lastIndexOf(checkedIndicator)));
						itemEdit.setVisibility(View.GONE);
						itemLabel.setText(token.substring(0,
								token.lastIndexOf(checkedIndicator)));
						itemLabel.setTextColor(Color.WHITE);
						itemLabel.setVisibility(View.VISIBLE);
					}
					itemEdit.setId(listCounter + 200);
					itemLabel.setId(listCounter + 400);
					itemEdit.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,
							(float) 1.0));
					itemEdit.setHorizontallyScrolling(true);
					itemEdit.setMaxLines(1);
					itemEdit.setSingleLine();
					newRow.addView(itemEdit);

					itemLabel.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,
							(float) 1.0));
					newRow.addView(itemLabel);

					ImageButton deleteButton = new ImageButton(this);
					// Delete stays hidden until edit mode shows it.
					deleteButton.setVisibility(View.GONE);
					deleteButton.setImageResource(R.drawable.delete);
					deleteButton.setId(listCounter + 300);
					deleteButton.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
					newRow.addView(deleteButton);
					table.addView(newRow, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					// Focus goes to a non-text view so that no editor grabs focus on open.
					deleteButton.requestFocus();

					deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The delete button's id minus 300 is its row id, so 302 removes row 2
							// together with all of its views.
							table.removeView(table.findViewById(v.getId() - 300));
							updateCheckListCountDisplay();
						}
					});

					listCounter++;
				}
				// Numbering of rows added later continues after the loaded ones: after three
				// items, the next new row gets id 4.
				checkListDiaRowCount = listCounter - 1;
				updateCheckListCountDisplay();
			}else { // User is starting afresh
				shortcutButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				addRowButton.setVisibility(View.VISIBLE);
				createRow(table);
				createRow(table);
				// Turns a null list into an empty string.
				otherData = "";
				updateCheckListCountDisplay();
			}
		}





	}

	/**
	 * Builds an editable row with no label view. It uses checkListDiaRowCount + 1 as the row id
	 * and offsets its checkbox, editor and delete ids from that id, then advances the counter.
	 */
	private void createRow(TableLayout table) {
		TableRow newRow = new TableRow(this);
		newRow.setId(checkListDiaRowCount + 1);
		newRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		CheckBox itemCheckBox = new CheckBox(this);
		itemCheckBox.setOnCheckedChangeListener(this);
		itemCheckBox.setId(checkListDiaRowCount + 100 + 1);
		newRow.addView(itemCheckBox);
		EditText itemEdit = new EditText(this);
		itemEdit.setId(checkListDiaRowCount + 200 + 1);
		itemEdit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, (float) 1.0));
		itemEdit.setHorizontallyScrolling(true);
		itemEdit.setMaxLines(1);
		itemEdit.setSingleLine();
		// New items are limited to 32 characters.
		itemEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		newRow.addView(itemEdit);
		itemEdit.setText("");

		ImageButton deleteButton = new ImageButton(this);
		deleteButton.setImageResource(R.drawable.delete);
		deleteButton.setId(checkListDiaRowCount + 300 + 1);
		deleteButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		newRow.addView(deleteButton);
		checkListDiaRowCount++;
		table.addView(newRow, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		// Puts the cursor in the new row so the user can type at once.
		itemEdit.requestFocusFromTouch();

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				table.removeView(table.findViewById(v.getId() - 300));
				updateCheckListCountDisplay();
			}
		});
	}

	public void onCheckedChanged(CompoundButton checkboxView,
			boolean isChecked) {
		updateCheckListCountDisplay();
	}

	/**
	 * Counts ticked boxes by looking up each row's id + 100. Removed rows no longer count, since
	 * only current children are looped; with two of five ticked, the text reads "2/5 items".
	 */
	private void updateCheckListCountDisplay() {
		int finalRowCount = table.getChildCount();
		TableRow row = null;
		int checkedItemsCount = 0;
		for (int i = 0; i < finalRowCount; i++) {
			row = (TableRow) table.getChildAt(i);
			int rowId = row.getId();
			boolean checkBoxState = ((CheckBox) findViewById(rowId + 100))
					.isChecked();
			if (checkBoxState) {
				checkedItemsCount++;
			}
		}
		StringBuffer countBuffer = new StringBuffer();
		countBuffer.append(checkedItemsCount).append("/").append(finalRowCount)
				.append(" items");
		checkListCountView.setText(countBuffer.toString());
	}

	/**
	 * Save walks the rows in table order and reads each row's text and box through its id offsets.
	 * For example, "Milk" ticked followed by "Eggs" unticked gives "Milk[1]<|>Eggs[0]". No
	 * separator follows the last item, and an empty row contributes just its marker.
	 */
	public void onClick(View v) {
		if (v == saveButton) {
			int finalRowCount = table.getChildCount();
			TableRow row = null;
			StringBuffer checkListTxtVal = new StringBuffer();
			for (int i = 0; i < finalRowCount; i++) {
				row = (TableRow) table.getChildAt(i);

				int rowId = row.getId();
				boolean checkBoxState = ((CheckBox) findViewById(rowId + 100))
						.isChecked();
				checkListTxtVal.append(((EditText) findViewById(rowId + 200))
						.getText());
				if (checkBoxState) {
					checkListTxtVal.append(CheckList.checkedIndicator);
				} else {
					checkListTxtVal.append(CheckList.uncheckedIndicator);
				}
				if (i != finalRowCount - 1) {
					checkListTxtVal.append(CheckList.checkListSep);
				}
			}
			otherData = checkListTxtVal.toString();
			Intent checkListIntent = new Intent();
			checkListIntent.putExtra("otherdata", otherData);
			// The list is written to the database only for a stored row; a new list reaches the
			// caller only through the result extra.
			if (mRowId != null && mRowId != 0) {
				mDbHelper.saveCheckListData(mRowId, otherData);
				Toast
						.makeText(this, getString(R.string.checklistdatasaved),
								Toast.LENGTH_LONG).show();
			}
			// Opened as a shortcut, the screen stays up after saving, since there is no caller
			// waiting for a result.
			if(!isShortcut){
				setResult(RESULT_OK, checkListIntent);
				finish();
			}

		} else if (v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == editButton) {
			saveButton.setVisibility(View.VISIBLE);
			addRowButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			shortcutButton.setVisibility(View.GONE);
			int finalRowCount = table.getChildCount();
			TableRow row = null;
			for (int i = 0; i < finalRowCount; i++) {
				row = (TableRow) table.getChildAt(i);

				int rowId = row.getId();
				((TextView) findViewById(rowId + 400)).setVisibility(View.GONE);
				((TextView) findViewById(rowId + 200))
						.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(rowId + 300))
						.setVisibility(View.VISIBLE);
			}

		}else if (v == shortcutButton) {
			// The shortcut reopens this activity with the row id and SHORTCUT set, so that
			// onCreate reloads the list from the database.
			Intent shortcutIntent = new Intent(this, CheckList.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			shortcutIntent.putExtra("_id", mRowId);
			shortcutIntent.putExtra("SHORTCUT", true);
			shortcutIntent.putExtra("otherdata", otherData);
			shortcutIntent.putExtra("name", taskName);
			// Appending the row id gives each list's shortcut its own data URI.
			shortcutIntent.setData(ContentUris.withAppendedId(Uri.parse("content://TASK+NOTE/shortcut/"), mRowId));
	    	Intent intent = new Intent();
	    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, taskName);
	    	Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.list_shortcut_64);    	
	    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource); 
	    	// Launcher broadcast that installs a home-screen shortcut with the name, icon and
	    	// intent given above.
	    	intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	    	sendBroadcast(intent);
		}

	}

	@Override
	public void onDestroy() {
		// Closes the database connection opened in onCreate.
		mDbHelper.close();
		super.onDestroy();
	}

}
