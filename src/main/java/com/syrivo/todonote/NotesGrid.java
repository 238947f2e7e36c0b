/*
 * Lets the user browse folders of notes in one grid and the notes of a chosen folder in a second
 * grid, switching between them with a two-part 3D flip of their shared container. A folder tap
 * stores selectedFolder and, for a locked folder, first asks for a passcode. loadNotesGridView
 * then fetches that folder's notes in the order held by selectedSortOrder and starts
 * applyRotation, whose listener posts SwapViews to swap visibility and finish the turn. The two
 * adapters read the foldersList and notesList fields directly, so the load methods refresh the
 * grids by replacing those lists. Tapping a note opens a popup to view, delete, share, email or
 * message it, and the control buttons create, rename, lock, delete, search and sort. Dialogs built
 * in onCreateDialog share selectedFolder and selectedNoteId with the click handlers, and onResume
 * reloads whichever grid currentView names.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.NoteFolderEntity;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for the control-bar buttons; onClick tells them apart by
 * comparing the clicked view with the stored Button fields.
 */
public class NotesGrid extends Activity implements OnClickListener  {
	
	GridView mFoldersGrid;
	GridView mNotesGrid;
	
	/**
	 * Button rows for each grid; SwapViews shows exactly one of the two, the one matching the grid
	 * it makes visible.
	 */
	View         mFoldersGridControlsTable;
	View         mNotesGridControlsTable;
	
    /**
     * Both popups are rebuilt on every note tap or sort-button tap. The item listeners call
     * dismiss on whichever popup the field holds when they run, which is the one just shown.
     */
    QuickAction  noteActionsPopup;     
    QuickAction2 sortPopup;  
	
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_YES_NO_MESSAGE                  = 0;
    private static final int DIALOG_NEW_FOLDER                      = 1;
	private static final int DIALOG_EDIT_FOLDER                     = 2;
	private static final int DIALOG_NOTE_YES_NO_MESSAGE             = 3;
	private static final int DIALOG_LOCK_FOLDER                     = 4;
	private static final int DIALOG_PASSCODE                        = 5;
	
    /**
     * Request codes for startActivityForResult; the email and messaging actions reuse
     * ACTIVITY_CREATE as well.
     */
    private static final int ACTIVITY_CREATE                        = 0;
    private static final int ACTIVITY_EDIT                          = 1;
    
    /**
     * Values of currentView; onResume and the back key use them to decide which grid to refresh or
     * leave.
     */
    private static final int SHOWING_FOLDERS_GRID                   = 1;
    private static final int SHOWING_NOTES_GRID                     = 2;
    
    /**
     * Set in onCreate from the font scale as 11 sp. At a scaled density of 1.5 that is 16.5,
     * truncated by the cast to 16 pixels.
     */
    private static int folderNotesTextPixelSize;
	
	
	/**
	 * Opened in onCreate before the first query and closed in onDestroy; every load, create,
	 * update and delete in this class goes through it.
	 */
	private TaskMasterDbAdapter mDbHelper;
	
	
	private FoldersAdapter foldersAdapter;
	private AppsAdapter notesAdapter;
	/**
	 * Parent of both grids; the whole container is what rotates during the flip.
	 */
	private ViewGroup mContainer;
	private DisplayMetrics displayMetrics;
	
	private Button newNoteBut          = null;         
	private Button newFolderBut	       = null;
	private Button editFolderBut	   = null;
	
	private Button lockFolderBut	   = null;
	
	private Button deleteFolderBut     = null;
	private Button backtoFolderGridBut = null;
	private Button showNotesGridBut	   = null;
	private Button showNotesListBut    = null;
	
	private Button searchNotesBut	   = null;
	private Button searchNotesBut2	   = null;
	private Button sortNotesBut	       = null;
	private TextView  notesListTitle   = null;
	
	private NotesHomePopupWindow notesHomePopup;
	
	/**
	 * Static, so one value is shared by every instance of this activity. onCreate resets it to the
	 * folders grid. loadNotesGridView and backToFoldersGridView set it before their flip starts,
	 * so it changes about 250 ms before the views actually swap.
	 */
	private static int currentView; 
    /**
     * Name of the folder last tapped. It filters loadNotes, fills the notes-grid title, is passed
     * to the note editor and is the target of every folder dialog.
     */
    private String selectedFolder;
    /**
     * Set by the note delete action just before the confirm dialog opens, and read when that
     * dialog's Yes is pressed.
     */
    private long selectedNoteId;
    /**
     * Base directory under which getImageUris resolves the relative picture paths stored with a
     * note.
     */
    private String sdCardPath;
    /**
     * Sort code read by loadNotes: 1 due date ascending, 5 due date descending, 2 modified date
     * descending, 6 modified date ascending, 3 title ascending, 4 title descending. It starts at 2
     * for each new instance.
     */
    private int selectedSortOrder = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // The database must be open before loadFolders below queries it.
        mDbHelper = new TaskMasterDbAdapter(this);
        mDbHelper.open();
		setContentView(R.layout.notesgrid);
		mContainer = (ViewGroup) findViewById(R.id.container);
		
		mNotesGridControlsTable    = findViewById(R.id.notesgridcontrolstable);
		mFoldersGridControlsTable  = findViewById(R.id.foldersgridcontrolstable);
		
		notesListTitle = (TextView)findViewById(R.id.noteslisttitle);
		
		sdCardPath = Environment.getExternalStorageDirectory().toString();
		 
		mFoldersGrid = (GridView) findViewById(R.id.notesfoldergrid);
		
		currentView = SHOWING_FOLDERS_GRID;
		// The adapter is created before loadFolders, because loadFolders notifies it whenever a
		// previous list exists; on this first call foldersList is still null, so no notify happens
		// yet.
		foldersAdapter = new FoldersAdapter();
		loadFolders();		
		
		mFoldersGrid.setAdapter(foldersAdapter);
		
		mNotesGrid = (GridView) findViewById(R.id.notesgrid);
		
		newNoteBut = (Button)findViewById(R.id.newnote);
		newNoteBut.setOnClickListener(this);
		
		newFolderBut = (Button)findViewById(R.id.addfolder);
		newFolderBut.setOnClickListener(this);
		
		editFolderBut = (Button)findViewById(R.id.editfolder);
		editFolderBut.setOnClickListener(this);
		
		lockFolderBut = (Button)findViewById(R.id.lockfolder);
		lockFolderBut.setOnClickListener(this);
		
		deleteFolderBut  = (Button)findViewById(R.id.deletefolder);
		deleteFolderBut.setOnClickListener(this);
		
		backtoFolderGridBut  = (Button)findViewById(R.id.backtofoldergrid);
		backtoFolderGridBut.setOnClickListener(this);
		
		searchNotesBut  = (Button)findViewById(R.id.searchnotes);
		searchNotesBut.setOnClickListener(this);	
		
		searchNotesBut2  = (Button)findViewById(R.id.searchnotes2);
		searchNotesBut2.setOnClickListener(this);
		

		sortNotesBut  = (Button)findViewById(R.id.sortnotes);
		sortNotesBut.setOnClickListener(this);
		
		// Keeps the container's drawing cache between animations, for the rotations started by
		// applyRotation and SwapViews.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		folderNotesTextPixelSize = (int) (11*displayMetrics.scaledDensity);
		
	}
	
	/**
	 * Replaced, not refilled, by each loadNotes; null until a folder is first opened.
	 */
	private ArrayList<TaskNoteEntity> notesList;
	/**
	 * Reloads notesList for selectedFolder in the order chosen by selectedSortOrder. The old list
	 * is cleared and the adapter told first, then a new list is assigned; AppsAdapter reads this
	 * field on every call, so the grid reads the new list at its next layout. On the first call
	 * both the list and notesAdapter are null and the clear step is skipped, so this can run
	 * before the adapter exists. A code outside 1 to 6 leaves the cleared list in place.
	 */
	private void loadNotes(){
		if(notesList != null){
			notesList.clear();
			notesAdapter.notifyDataSetChanged(); 
		}
		//arguments: sort column, sort direction
		if(selectedSortOrder==1){
			// Each branch passes the same middle arguments and the folder filter; only the sort
			// column and direction differ. Codes 1 and 5 sort by the due-date column.
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_DUEDATE ,
					TaskMasterDbAdapter.SORT_ASC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);
		}
		else if(selectedSortOrder==5){
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_DUEDATE ,
					TaskMasterDbAdapter.SORT_DESC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);
		}
		else if(selectedSortOrder==2){
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_MODIFIEDDATE,
					TaskMasterDbAdapter.SORT_DESC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);

		}
		else if(selectedSortOrder==6){
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_MODIFIEDDATE,
					TaskMasterDbAdapter.SORT_ASC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);
		}
		else if(selectedSortOrder == 3){
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_TITLE,
					TaskMasterDbAdapter.SORT_ASC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);

		}
		else if(selectedSortOrder == 4){
			notesList = mDbHelper.fetchAllNotes(TaskMasterDbAdapter.SORT_BY_TITLE,
					TaskMasterDbAdapter.SORT_DESC,false,false,TaskMasterDbAdapter.FILTER_NONE,selectedFolder);

		}
		
	}
	/**
	 * Replaced by each loadFolders. The duplicate-name and passcode checks in the dialogs search
	 * this in-memory list, not the database.
	 */
	private ArrayList<NoteFolderEntity> foldersList;
	/**
	 * Replaces foldersList with every folder from the database. As with loadNotes, FoldersAdapter
	 * reads the field directly, and the first call from onCreate skips the clear because the list
	 * is still null.
	 */
	private void loadFolders(){
		if(foldersList != null){
			foldersList.clear();
			foldersAdapter.notifyDataSetChanged(); 
		}
	    foldersList = mDbHelper.fetchAllFolders();
		
	}
	/**
	 * Reloads the grid that is showing, so changes made while another activity such as the note
	 * editor was in front are read again on return. At start-up this runs right after onCreate, so
	 * the folder list is queried a second time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(currentView ==SHOWING_NOTES_GRID){//notes grid is showing
			loadNotes();
		}else{
			loadFolders();
		}
		getAds();
		

	}
	@Override
	public void onDestroy(){
		mDbHelper.close();
		super.onDestroy();
		
	}
		
	/**
	 * Builds a dialog the first time showDialog asks for its id; the Activity keeps it and shows
	 * the same instance later. The edit, lock and passcode dialogs read selectedFolder or the
	 * stored passcode while being built, so their callers remove them with removeDialog before
	 * each showDialog. The delete confirmations stay cached, as they read selectedFolder and
	 * selectedNoteId only when Yes is pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch(id) {
		
		    case DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.asterisk_yellow)
			.setTitle(R.string.alert_dialog_folder_delete_title_msg)
			.setMessage(R.string.alert_dialog_folder_delete_confirm_msg)
			.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletes the folder named by selectedFolder at the moment Yes is pressed;
					// backToFoldersGridView then reloads the folder list and flips back.
					mDbHelper.deleteFolder(selectedFolder);
					
					Toast.makeText(NotesGrid.this , "Folder '"+ selectedFolder +"' deleted", Toast.LENGTH_SHORT).show();
					//go to folders grid
					backToFoldersGridView();
					
			      }
			})
			.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

			      }
			})
			.create();
		    break;
		    
		case DIALOG_NEW_FOLDER:
			View newFolderView = factory.inflate(R.layout.newfolderdialog, null);
			final EditText folderName = (EditText)newFolderView.findViewById(R.id.foldername);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.newfoldername)
			.setView(newFolderView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					String newFolderName = folderName.getText().toString();
					if(!newFolderName.equals("")){
						//1.check for duplicates first
						boolean isDuplicateName = false;
						// Case-insensitive check against the folders currently loaded: with a
						// folder "Work" present, typing "work" shows the exists message and
						// creates nothing.
						for(int i =0; i < foldersList.size(); i++){
							NoteFolderEntity noteFolderEntity = foldersList.get(i);
							String fName = noteFolderEntity.getName();
							if(fName.equalsIgnoreCase(newFolderName)){//create folder with the same name ignore
								Toast.makeText(getApplicationContext(), getString(R.string.msg_folder_exists_1)+newFolderName+getString(R.string.msg_folder_exists_2), 
										Toast.LENGTH_SHORT).show();
								isDuplicateName = true;
								break;
							}
						}
						
						if(!isDuplicateName){
							mDbHelper.createFolder(newFolderName);
							//reload adapter data
						    loadFolders();

						}
						// This dialog stays cached between showings, so the field is emptied for
						// next time; it is cleared whether or not the name was a duplicate.
						folderName.setText("");//reset
						
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.msg_folder_not_created), 
								Toast.LENGTH_SHORT).show();
						
					}
					
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {

			      }
			})
			.create();
		    break;
		    
		case DIALOG_EDIT_FOLDER:
			View editFolderView = factory.inflate(R.layout.newfolderdialog, null);
			final EditText editFolder = (EditText)editFolderView.findViewById(R.id.foldername);
			// Pre-filled with the folder name at build time, which is why the edit button removes
			// this dialog before each showing.
			editFolder.setText(selectedFolder);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.editfoldername)
			.setView(editFolderView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					String editFolderName = editFolder.getText().toString();
					if(!editFolderName.equals("")){
						//1.check for duplicates
						boolean isDuplicateName = false;
						// The list includes the folder being renamed, so entering its current name
						// in any letter case also counts as a duplicate and nothing is updated.
						for(int i =0; i < foldersList.size(); i++){
							NoteFolderEntity noteFolderEntity = foldersList.get(i);
							String fName = noteFolderEntity.getName();
							if(fName.equalsIgnoreCase(editFolderName)){//create folder with the same name ignore
								Toast.makeText(getApplicationContext(), getString(R.string.msg_folder_exists_1)+editFolderName+getString(R.string.msg_folder_exists_2), 
										Toast.LENGTH_SHORT).show();
								isDuplicateName = true;
								break;
							}
						}
						
						
						if(!isDuplicateName){
							//update folder
							mDbHelper.updateFolder(editFolderName, selectedFolder);
							selectedFolder = editFolderName;
						    notesListTitle.setText(editFolderName);
						    
						    loadFolders();

						}
						
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.msg_folder_not_created), 
								Toast.LENGTH_SHORT).show();
						
					}
					
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {

			      }
			})
			.create();
		    break;
		case DIALOG_NOTE_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.asterisk_yellow)
			.setTitle(R.string.alert_dialog_note_delete_title_msg)
			.setMessage(R.string.alert_dialog_note_delete_confirm_msg)
			.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDbHelper.deleteTaskOrNote(selectedNoteId);
				    loadNotes();
				    Toast.makeText(NotesGrid.this, getString(R.string.alert_dialog_note_deleted_msg), Toast.LENGTH_LONG).show();
					
			      }
			})
			.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

			      }
			})
			.create();
		    break;
		
		
		case DIALOG_LOCK_FOLDER:
			View lockFolderView = factory.inflate(R.layout.lockfolderdialog, null);
			final EditText passcodeTxt = (EditText)lockFolderView.findViewById(R.id.passcode);
			
			CheckBox enablePasscode = (CheckBox)lockFolderView.findViewById(R.id.enablepasscodelock);
			
			// The checkbox only enables or disables the passcode field; nothing is stored until OK
			// is pressed.
			enablePasscode.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){ 
						passcodeTxt.setEnabled(true);
					}
					else{
						passcodeTxt.setEnabled(false);
					}
				
				}
			});
			
			// Read while the dialog is built, so each showing after the removeDialog in onClick
			// reflects the folder's current state. A null result means no passcode and leaves the
			// box unchecked.
			String folderPasscodeStr = mDbHelper.fetchPasscode(selectedFolder);
			if(folderPasscodeStr == null){//no passcode set for this folder
				passcodeTxt.setEnabled(false);
			}else{
				enablePasscode.setChecked(true);
				passcodeTxt.setEnabled(true);
				// The field is filled with the value as returned by fetchPasscode; OK without
				// edits keeps that stored value.
				passcodeTxt.setText(folderPasscodeStr);
			}
			
			
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.passcode_protection_dialog_title)
			.setView(lockFolderView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					String passcodeVal = passcodeTxt.getText().toString();
					
					if(enablePasscode.isChecked()){
					   // A checked box needs at least four characters: "123" or an empty field
					   // only shows the invalid-passcode message and stores nothing, while "1234"
					   // passes.
					   if(passcodeVal != null && (passcodeVal.equals("") || passcodeVal.length()< 4)){
						   Toast.makeText(getApplicationContext(), getString(R.string.invalid_passcode_msg), 
								Toast.LENGTH_LONG).show();
					   }else{
					       //reset passcode, unless the field still holds the stored one
					       if(!passcodeVal.equals(folderPasscodeStr)){
					           // The new value is stored in the form TaskMasterUtil.encrypt
					           // produces, the same form the unlock dialog compares against.
					           mDbHelper.updateFolderPasscode(TaskMasterUtil.encrypt(passcodeVal), selectedFolder);
					       }
					       Toast.makeText(getApplicationContext(), getString(R.string.folder_passcode_set_msg), 
									Toast.LENGTH_LONG).show();
					   }
						
					}else{
						//disable passcode protection
						mDbHelper.updateFolderPasscode(null, selectedFolder);
						// Unchecking always clears the stored passcode, but the removed message
						// appears only when the folder had a non-empty passcode before.
						if(folderPasscodeStr != null && !folderPasscodeStr.equals("")){//code is reset to null
							Toast.makeText(getApplicationContext(), getString(R.string.passcode_protection_removed_msg), 
									Toast.LENGTH_LONG).show();
						}
						
					}
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {

			      }
			})
			.create();
			
			break;
	
			case DIALOG_PASSCODE:
				View passcodeView  = factory.inflate(R.layout.passcodedialog, null);
				
				final EditText passcodeEditTxt  = (EditText)passcodeView.findViewById(R.id.passcode);
				
				
				dialog = new AlertDialog.Builder(this)
				  .setView(passcodeView)
				  .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						String passcodeVal = passcodeEditTxt.getText().toString();
						// Looks up the tapped folder by name, ignoring case, and compares its
						// stored passcode with the encrypted entry. Only the first matching folder
						// is checked; if no folder matches, nothing happens and the dialog just
						// closes.
						for(int i =0; i < foldersList.size(); i++){
							NoteFolderEntity noteFolderEntity = foldersList.get(i);
							String fName = noteFolderEntity.getName();
						    if(fName.equalsIgnoreCase(selectedFolder)){
						    	String pwd   = noteFolderEntity.getPwd();
						    	
						    	if(pwd.equals(TaskMasterUtil.encrypt(passcodeVal))){
						    		//authentication pass, now show the notes grid with notes inside it
						    		 loadNotesGridView();
						    		
						    	}else{
						    		Toast.makeText(getApplicationContext(), getString(R.string.passcode_auth_failed_msg), 
											Toast.LENGTH_LONG).show();
						    	}
						    	
						    	break;
						    	
						    }
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {

				      }
				})
				.create();
				
				break;		
		    
		}

		return dialog;
	}
	/**
	 * A first press of Back in the notes grid flips back to the folders and is consumed. Repeats
	 * of a held key, other keys, and Back on the folders grid go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(currentView == SHOWING_NOTES_GRID){//if notes list is shown then show folder list again
				backToFoldersGridView();
			
				return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reloads the folder list, so the counts reflect notes added or deleted, and flips with
	 * position -1, which makes SwapViews reveal the folders grid.
	 */
	private void backToFoldersGridView(){
		//the view from note view to folder grid view
		loadFolders();
		currentView = SHOWING_FOLDERS_GRID;
		applyRotation(-1, 0, -90);
		//show control buttons after the animation
		
		getAds();// get fresh ads after view load
	}
	
	/**
	 * Asks the ad view in the layout for a new ad; called on resume and on each switch between the
	 * grids.
	 */
	private void getAds(){
		AdView adView = (AdView)findViewById(R.id.ad);
		
		adView.requestFreshAd();
	}
	/**
	 * Switches to the notes of selectedFolder in this order: the list is loaded, a new AppsAdapter
	 * is attached, then position 0 starts the flip whose second half shows the notes grid.
	 */
	private void loadNotesGridView(){
		//the view from folder grid to note view
		currentView = SHOWING_NOTES_GRID;
		loadNotes();
		notesAdapter = new AppsAdapter();
		mNotesGrid.setAdapter(notesAdapter);
		applyRotation(0, 0, 90);
		
		getAds();
	}
	@Override
	public void onClick(View v) {
		if(v == newNoteBut){
			//open new note
			Intent newTaskIntent = new Intent(this , NoteEditor.class);
		    
			// The editor is told to insert and which folder to put the new note in; the grid picks
			// the note up in onResume when the editor returns.
			newTaskIntent.putExtra("STATE" , NoteEditor.STATE_INSERT);
			newTaskIntent.putExtra("FOLDER"  , selectedFolder);
			
			startActivityForResult(newTaskIntent, ACTIVITY_CREATE);
		}
	    else if(v == backtoFolderGridBut){
	    	backToFoldersGridView();
	    }
		else if(v == newFolderBut){
			showDialog(DIALOG_NEW_FOLDER);
			
			
		}
		else if(v == editFolderBut){
			try {
				// Drops the cached edit dialog so onCreateDialog runs again and pre-fills the
				// current folder name. Any exception from removeDialog is logged and the dialog is
				// still shown.
				removeDialog(DIALOG_EDIT_FOLDER);
			} 
			catch (Exception e) {
				Log.i("", e.getMessage());
			}
			showDialog(DIALOG_EDIT_FOLDER);
			
			
		}
		else if(v == lockFolderBut){
			try {
				// Same rebuild for the lock dialog, so it re-reads this folder's passcode state.
				removeDialog(DIALOG_LOCK_FOLDER);
			} 
			catch (Exception e) {
				Log.i("", e.getMessage());
			}
			showDialog(DIALOG_LOCK_FOLDER);
			
			
		}
		else if(v == deleteFolderBut){
			// The folder named "Unassigned" is never offered for deletion; any other folder goes
			// through the Yes/No confirmation.
			if(selectedFolder.equals("Unassigned")){
				Toast.makeText(this , "The folder '"+ selectedFolder +"' cannot be deleted. It is the default folder for the notes.", Toast.LENGTH_SHORT).show();
			}else{ 
			    showDialog(DIALOG_YES_NO_MESSAGE);
			}
			
		}
		else if(v==showNotesGridBut){
		}
		else if(v==showNotesListBut){
			notesHomePopup = new NotesHomePopupWindow(v);
			
			Button button = (Button)v;

			notesHomePopup.showLikePopDownMenuFromBottom(-(button.getWidth()/3), -(button.getHeight()*2)-button.getHeight()/2);
			
		}
		else if(v==searchNotesBut || v==searchNotesBut2){
			// Both search buttons start the same notes search.
			onSearchRequested();
		}
		else if(v==sortNotesBut){
			//show sort popup
			 ActionItem sortCreatedDateASCItem          = new ActionItem();
			 // Each of the six items marks itself selected when it matches the current code. Its
			 // listener stores its code, reloads the notes and closes the popup.
			 sortCreatedDateASCItem.setTitle(getString(R.string.notes_sort_by_createddate_asc));
			 if(selectedSortOrder == 1){
				 sortCreatedDateASCItem.setSelected(true);
			 }
			 sortCreatedDateASCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 1;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });
			 
			 ActionItem sortLastModifiedDateDESCItem       = new ActionItem();
			 sortLastModifiedDateDESCItem.setTitle(getString(R.string.notes_sort_by_lastmodifiedate_desc));
			 if(selectedSortOrder == 2){
				 sortLastModifiedDateDESCItem.setSelected(true);
			 }
			 sortLastModifiedDateDESCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 2;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });   
			 
			 
			 ActionItem sortTitleASCItem          = new ActionItem();
			 if(selectedSortOrder == 3){
				 sortTitleASCItem.setSelected(true);
			 }
			 sortTitleASCItem.setTitle(getString(R.string.notes_sort_by_title_asc));
			 sortTitleASCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 3;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });
			 
			 ActionItem sortTitleDESCItem        = new ActionItem();
			 sortTitleDESCItem.setTitle(getString(R.string.notes_sort_by_title_desc));
			 if(selectedSortOrder == 4){
				 sortTitleDESCItem.setSelected(true);
			 }
			 sortTitleDESCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 4;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });   
			 
			 ActionItem sortCreatedDateDESCItem          = new ActionItem();
			 sortCreatedDateDESCItem.setTitle(getString(R.string.notes_sort_by_createddate_desc));
			 if(selectedSortOrder == 5){
				 sortCreatedDateDESCItem.setSelected(true);
			 }
			 sortCreatedDateDESCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 5;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });
			 
			 ActionItem sortLastModifiedDateASCItem       = new ActionItem();
			 sortLastModifiedDateASCItem.setTitle(getString(R.string.notes_sort_by_lastmodifiedate_asc));
			 if(selectedSortOrder == 6){
				 sortLastModifiedDateASCItem.setSelected(true);
			 }
			 sortLastModifiedDateASCItem.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 selectedSortOrder = 6;
					 loadNotes();
					 sortPopup.dismiss();
				 }
			 });
			 
			 sortPopup = new QuickAction2(v);
			 sortPopup.setAnimStyle(1);
			 // Items go in as 1, 5, 2, 6, 3, 4, which groups both due-date orders, then both
			 // modified-date orders, then both title orders; the order of construction above does
			 // not matter.
			 sortPopup.addActionItem(sortCreatedDateASCItem);
			 sortPopup.addActionItem(sortCreatedDateDESCItem);
			 sortPopup.addActionItem(sortLastModifiedDateDESCItem);
			 sortPopup.addActionItem(sortLastModifiedDateASCItem);

			 sortPopup.addActionItem(sortTitleASCItem);
			 sortPopup.addActionItem(sortTitleDESCItem);
			 
			 sortPopup.show();
		}
	}
	
	
	/**
	 * Starts the platform search with no preset query and no global search, passing an app-data
	 * bundle that marks it as a notes search; returning true reports the request as handled.
	 */
	public boolean onSearchRequested() { 
		Bundle appData = new Bundle(); 
		appData.putInt("SEARCH_TYPE", TaskMasterUtil.SEARCH_TYPE_NOTES);
		
		this.startSearch(null, false, appData, false); 
		return true; 
	} 
	
	
	/**
	 * Closes either popup that has been created, since both were placed against the view that was
	 * tapped.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(noteActionsPopup != null)
        	noteActionsPopup.dismiss();
        if(sortPopup != null)
        	sortPopup.dismiss();
    }
	
	/**
	 * Listener for the first half of the flip. When that half ends it posts SwapViews to the
	 * container rather than swapping inline, so the swap runs on a later pass of the UI thread's
	 * queue, after this callback returns.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Second half of the flip. A position above -1 hides the folders and shows the notes grid with
     * its title and controls, and -1 does the reverse. The container then turns from plus or minus
     * 90 degrees back to 0 over 250 ms, decelerating. Entering a folder, applyRotation turns 0 to
     * 90, then this turns -90 to 0.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            if (mPosition > -1) {
            	mFoldersGrid.setVisibility(View.GONE);
            	
            	mFoldersGridControlsTable.setVisibility(View.GONE);
            	mNotesGridControlsTable.setVisibility(View.VISIBLE);
            	
            	notesListTitle.setVisibility(View.VISIBLE);
                // The title reads selectedFolder at swap time, about 250 ms after the tap.
                notesListTitle.setText(selectedFolder);
                
            	mNotesGrid.setVisibility(View.VISIBLE);
            	  
                
            	// Moves focus to the notes grid so key navigation starts there.
            	mNotesGrid.requestFocus();

                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
            } else {
            	
            	mNotesGrid.setVisibility(View.GONE);
            	mNotesGridControlsTable.setVisibility(View.GONE);
            	
            	notesListTitle.setVisibility(View.GONE);
            	
                mFoldersGridControlsTable.setVisibility(View.VISIBLE);
            	mFoldersGrid.setVisibility(View.VISIBLE);
            	
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

	/**
	 * Starts the first half of the flip: the container turns from start to end degrees about its
	 * center over 250 ms, accelerating, and DisplayNextView carries position into SwapViews when
	 * it ends. backToFoldersGridView passes (-1, 0, -90) and loadNotesGridView passes (0, 0, 90),
	 * so a full switch takes about 500 ms.
	 */
	private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(250);
        // Keeps the final angle after the half ends, holding the container edge-on until SwapViews
        // starts the second animation.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }
	/**
	 * Feeds the notes grid from the notesList field. Item ids are list positions, so the click
	 * handler takes the note's database id from the entity instead.
	 */
	public class AppsAdapter extends BaseAdapter {
        public final int getCount() {
             return notesList.size();

        }

        public final Object getItem(int position) {
            return notesList.get(position);

        }

        public final long getItemId(int position) {
            return position;

        }
        
    	/**
    	 * Builds one note cell: a square TextView whose background shows whether the note has
    	 * pictures, and whose text is the bold, underlined title over a shortened body. Tapping
    	 * the cell opens the actions popup for that note.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
            final TextView tv;

            if (convertView == null) {
            	LayoutInflater inflater = LayoutInflater.from(NotesGrid.this);
        		View v = inflater.inflate(R.layout.gridviewbutton, null);
        		
        		tv = (TextView) v.findViewById(R.id.gridbutton);
        		
        		// The cell side is 120 dp rounded to pixels: at density 1.5 that is 180.5, cast to
        		// 180; at 2.0 it is 240.
        		int cellSize = (int) ( 120 * getResources().getDisplayMetrics().density + 0.5f );
        	
        		
        		tv.setLayoutParams(new GridView.LayoutParams(cellSize , cellSize));
        		
            } else {
                // A recycled cell is reused as is; its size was set when it was inflated.
                tv = (TextView) convertView;
            }
            // Removes any input filters from the reused view before its text is replaced.
            tv.setFilters(new InputFilter[0]);
            final TaskNoteEntity note = notesList.get(position);
            
            // The "(~)" marker in the note's other data picks the picture background; getImageUris
            // reads the same marker.
            if(note.getOtherData().indexOf("(~)") != -1){
            	//this note has photos
            	tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.note_photo_btn));
            }
            else{
            	tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.note_btn));
            }
            
            String noteData = note.getDescription();
            String noteTitle = note.getName();
            
            // Bodies longer than 45 characters are cut to 45 plus "...", then cut again at the
            // fourth line break if the cut text has one. Example: "a\nb\nc\nd\nxxxxx..." keeps
            // "a\nb\nc\nd" and appends "...", dropping the first ellipsis with the rest. Shorter
            // bodies are shown whole, with any number of lines.
            if(noteData != null && noteData.length() > 45)
        	{
        		noteData = noteData.substring(0,45)+"...";
        		boolean lineLimit = true;
        	    int count = 0, newlineIndex = -1;
        	    while(lineLimit){
        	    	// Each search starts one past the previous break, so the first one starts at
        	    	// index 0.
        	    	newlineIndex = noteData.indexOf('\n',newlineIndex+1) ;
        	    	if(newlineIndex != -1){
        	    		count++;
        	    		if(count ==4){
        	    			lineLimit = false;
        	    			noteData = noteData.substring(0,newlineIndex)+"...";
        	    		}
        	    	}else{
        	    		lineLimit = false;
        	    	}
        	    }
        	    
        	}
            // Titles over 12 characters keep their first 11 plus "...": "Grocery list 2" (14
            // characters) becomes "Grocery lis...".
            if(noteTitle != null && noteTitle.length() > 12)
        	{
            	noteTitle = noteTitle.substring(0,11)+"...";
        	}
            Spannable sText = Spannable.Factory.getInstance().newSpannable(noteTitle+"\n"+ noteData);
            // Both spans cover exactly the title, using its length after truncation, so any
            // ellipsis on the title is styled too, while the body stays plain.
            sText.setSpan(new StyleSpan(Typeface.BOLD), 0, noteTitle.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan us = new UnderlineSpan();
            // getSpanFlags on a span not yet attached returns 0, so the underline is attached with
            // flags 0.
            sText.setSpan(us, 0, noteTitle.length(), sText.getSpanFlags(us));
            tv.setText(sText, TextView.BufferType.SPANNABLE);
            
            // The popup and its five actions are built anew on every tap and capture this cell's
            // note. The listener is also replaced whenever a recycled cell is bound to another
            // note.
            tv.setOnClickListener(new OnClickListener() {	 
    			public void onClick(View v) {
    				ActionItem shareAction   = new ActionItem();
    				 
    				shareAction.setTitle(getString(R.string.share));
    				shareAction.setIcon(getResources().getDrawable(R.drawable.share_icon_25));
    				shareAction.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						noteActionsPopup.dismiss();
    						List<Uri> imageUris = getImageUris(note.getOtherData());
                    		
                    		Intent intent = null;
                    		// With no pictures, plain text goes out with ACTION_SEND; one picture
                    		// goes as a single stream with ACTION_SEND; two or more use
                    		// ACTION_SEND_MULTIPLE with the whole list. The list cast holds
                    		// because getImageUris builds an ArrayList.
                    		if(imageUris.size() > 1)
                    		{
                    			intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    		}else{
                    			intent = new Intent(android.content.Intent.ACTION_SEND);
                    		}
                    		intent.putExtra(Intent.EXTRA_SUBJECT, note.getName());
                    		intent.putExtra(Intent.EXTRA_TEXT, note.getDescription());
                    		if(imageUris.size() == 1){
                    			intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			    				intent.setType("image/*");
                    		}else if(imageUris.size() > 1){
                    			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)imageUris);
                    			intent.setType("image/*");
                    		}else{//only text data
			    				intent.setType("text/plain");
                    		}
			    			startActivity(Intent.createChooser(intent, getString(R.string.share)));
    					}
    				});
    				
    				ActionItem editAction   = new ActionItem();
    				editAction.setTitle(getString(R.string.view));
    				
    				editAction.setIcon(getResources().getDrawable(R.drawable.note_25));
    				editAction.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						noteActionsPopup.dismiss();
    						// Opens the editor on this note's database id and folder; onResume
    						// reloads the grid on return.
    						Intent i = new Intent(NotesGrid.this, NoteEditor.class);
    						i.putExtra("STATE", NoteEditor.STATE_EDIT);
    						i.putExtra("_id" , note.getId());
    						i.putExtra("FOLDER", selectedFolder);
    						
    						startActivityForResult(i, ACTIVITY_EDIT);
    					}
    				});
    				
    				ActionItem deleteAction   = new ActionItem();
    				deleteAction.setTitle(getString(R.string.delete));
    				deleteAction.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
    				deleteAction.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						noteActionsPopup.dismiss();
    						// The id is stored for the cached confirm dialog, which reads it when
    						// Yes is pressed.
    						selectedNoteId = note.getId();
    						showDialog(DIALOG_NOTE_YES_NO_MESSAGE);
    					}
    				});
    				ActionItem emailAction   = new ActionItem();
    				emailAction.setTitle(getString(R.string.email));
    				
    				emailAction.setIcon(getResources().getDrawable(R.drawable.launcher_email));
    				emailAction.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						noteActionsPopup.dismiss();
   
    						try {        
    							// Offers the note to any app accepting ACTION_SEND_MULTIPLE, with
    							// empty To and Cc lists and with pictures when the note has any.
    							// If no app takes it, the catch retries as a mailto: ACTION_SENDTO
    							// carrying the same subject, body and pictures.
    							Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
    							intent.putExtra(Intent.EXTRA_CC, new String[]{});
    							intent.putExtra(Intent.EXTRA_SUBJECT, note.getName());
    							intent.putExtra(Intent.EXTRA_TEXT, note.getDescription());
    							
    							List<Uri> imageUris = getImageUris(note.getOtherData());
                        		
    							if(imageUris.size() > 0)
      			    			{
    								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)imageUris);
    								intent.setType("image/*");
      			    			}else{//only text data
      			    				intent.setType("text/plain");
      			    			}
    							
    							startActivityForResult(intent, ACTIVITY_CREATE);        
    						} catch (ActivityNotFoundException e) {     
    							Log.d("", "Email ActivityNotFoundException");
    							
    							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    							
    							intent.putExtra(Intent.EXTRA_SUBJECT, note.getName());
    							intent.putExtra(Intent.EXTRA_TEXT, note.getDescription());
    							
    							List<Uri> imageUris = getImageUris(note.getOtherData());
                        		
    							if(imageUris.size() > 0)
      			    			{
    								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)imageUris);
    								intent.setType("image/*");
      			    			}else{//only text data
      			    				intent.setType("text/plain");
      			    			}
    							// setType cleared the mailto: data; setting it again clears the type,
    							// since mail apps take SENDTO by the mailto: scheme alone.
    							intent.setData(Uri.parse("mailto:"));
    							
    							startActivityForResult(intent, ACTIVITY_CREATE);  

    						}
    					}
    				});
    				
    				ActionItem messagingAction   = new ActionItem();
    				messagingAction.setTitle(getString(R.string.messaging));
    				
    				messagingAction.setIcon(getResources().getDrawable(R.drawable.comments_25));
    				messagingAction.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						noteActionsPopup.dismiss();
    						Intent smsIntent = new Intent(Intent.ACTION_SEND_MULTIPLE); 
    						// The body goes in the "sms_body" extra rather than EXTRA_TEXT, and no
    						// subject is set.
    						smsIntent.putExtra("sms_body", note.getDescription());
    						
    						List<Uri> imageUris = getImageUris(note.getOtherData());
                    		
                    		if(imageUris.size() > 0)
  			    			{
                    			smsIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)imageUris);
  			    				smsIntent.setType("image/*");
  			    			}else{//only text data
  			    				smsIntent.setType("text/plain");
  			    			}
                    		
                    		// The messaging intent is aimed at one fixed component; where that app
                    		// is not installed, the same intent is offered to any app that takes it.
                    		smsIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
                    		try {
                    			startActivityForResult(smsIntent, ACTIVITY_CREATE); 
                    		} catch (ActivityNotFoundException e) {
                    			smsIntent.setComponent(null);
                    			startActivityForResult(Intent.createChooser(smsIntent, getString(R.string.messaging)), ACTIVITY_CREATE);
                    		}
    					}
    				});
    				// Anchored to the tapped cell; the items appear in the order edit, delete,
    				// share, email, messaging, whatever order they were built in.
    				noteActionsPopup = new QuickAction(v);
    				
    				noteActionsPopup.addActionItem(editAction);
					noteActionsPopup.addActionItem(deleteAction);
					noteActionsPopup.addActionItem(shareAction);
					noteActionsPopup.addActionItem(emailAction);
					
					noteActionsPopup.addActionItem(messagingAction);
					
					noteActionsPopup.setAnimStyle(3);
					noteActionsPopup.showQuickActionForNotes();
    	    	}	
            });
            return tv;

        }
        
        /**
         * Resolves a stored relative path against the external storage directory read in onCreate.
         */
        private File getFile(String path){
         	return new File(sdCardPath, path);
        }
        /**
         * Example: other data "x||y||pics/a.jpg(~)Beach[><]pics/b.jpg(~)Dog" gives two file URIs
         * under sdCardPath, for pics/a.jpg and pics/b.jpg. Each path is the text before the first
         * "(~)" in its entry.
         */
        private List<Uri> getImageUris(String otherData){
        	// The fields are split at the whole "||" and the picture entries at the whole "[><]",
        	// so a '|', bracket or angle bracket in a caption stays in that caption.
        	Scanner fieldScanner = new Scanner(otherData).useDelimiter(Pattern.quote("||"));
        	List<Uri> imageUris = new ArrayList<Uri>();
        	int i = 1;
        	while(fieldScanner.hasNext()){
        		String field = fieldScanner.next();
        		// Only the third token holds image entries; the others are ignored, so a note with
        		// fewer than three tokens yields an empty list.
        		if(i==3){ 
        			//image uri
        			Scanner imageScanner = new Scanner(field).useDelimiter(Pattern.quote("[><]"));
        			while (imageScanner.hasNext()) {
        				String imgDataToken = imageScanner.next();
        				int index = imgDataToken.indexOf("(~)");
        				String path        = imgDataToken.substring(0, index);
        				
        				imageUris.add(Uri.fromFile(getFile(path)));
        				
    				}
        		}
        		i++;
        	}
        	
        	return imageUris;
        }
        
        
    }
	
	
	/**
	 * Feeds the folders grid from the foldersList field, with list positions as item ids.
	 */
	public class FoldersAdapter extends BaseAdapter {
        public final int getCount() {
             return foldersList.size();

        }

        public final Object getItem(int position) {
            return foldersList.get(position);

        }

        public final long getItemId(int position) {
            return position;

        }

    	public View getView(int position, View convertView, ViewGroup parent) {
            final TextView tv;
            if (convertView == null) {
            	
            	LayoutInflater inflater = LayoutInflater.from(NotesGrid.this);
        		View v = inflater.inflate(R.layout.gridviewbutton, null);
        		
        		tv = (TextView) v.findViewById(R.id.gridbutton);
        		// Folder cells are 120 by 100 dp, rounded: at density 1.5 that is 180 by 150
        		// pixels.
        		int cellWidth = (int) ( 120 * getResources().getDisplayMetrics().density + 0.5f );
        		int cellHeight = (int) ( 100 * getResources().getDisplayMetrics().density + 0.5f );
        		tv.setLayoutParams(new GridView.LayoutParams(cellWidth , cellHeight));
        		
            } else {
                tv = (TextView) convertView;
            }
            final NoteFolderEntity noteFolderEntity = foldersList.get(position);
            
            // The label is the name followed by the note count in parentheses, for example
            // "Work(3)".
            String folderLabel = noteFolderEntity.getName()+"("+noteFolderEntity.getCount()+")";
            // A lock value of exactly "Y" marks a locked folder; null or anything else gets the
            // plain folder background.
            if(noteFolderEntity.getLocked() != null && noteFolderEntity.getLocked().equals("Y")){
            	tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.notes_folder_locked_btn));
            }else{
            	tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.notes_folder_btn));
            }
    		tv.setGravity(Gravity.CENTER);
    				tv.setTypeface(Typeface.DEFAULT_BOLD);
            
    		tv.setText(folderLabel);
    		
    		tv.setOnClickListener(new OnClickListener() {	 
    			public void onClick(View v) {
    				// Stored before either path runs, since the passcode dialog and
    				// loadNotesGridView both read selectedFolder.
    				selectedFolder = noteFolderEntity.getName(); 
    				
    				if(noteFolderEntity.getLocked() != null && noteFolderEntity.getLocked().equals("Y")){
    					try {
        					// The unlock dialog is rebuilt for each tap, so its field starts empty
        					// and it is not left holding the last entry.
        					removeDialog(DIALOG_PASSCODE);
        				} 
        				catch (Exception e) {
        					Log.i("", e.getMessage());
        				}
    					showDialog(DIALOG_PASSCODE);
    				}else{
    					loadNotesGridView();
    				}
    				
    			}
            });
    		return tv;
    		
    	}
        
    }
	
	/**
	 * Popup built by BetterPopupWindow on the given anchor; onCreate inflates its controls and
	 * routes their clicks to onClick.
	 */
	private class NotesHomePopupWindow extends BetterPopupWindow implements OnClickListener {
		private ViewGroup root;

		public NotesHomePopupWindow(View anchor) {
			super(anchor);
		}

		/**
		 * Wires each Button and ImageButton that sits directly in a TableRow directly under the
		 * root. Controls nested any deeper, or outside table rows, get no listener.
		 */
		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater =
				(LayoutInflater) anchor.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = (ViewGroup) inflater.inflate(R.layout.notes_list_popup_controls, null);

			
			// setup button events
			int icount = root.getChildCount();
			for(int i = 0; i < icount; i++) {
				View v = root.getChildAt(i);
				if(v instanceof TableRow) {
					TableRow row = (TableRow) v;
					int jcount = row.getChildCount();
					for(int j = 0; j < jcount; j++) {
						View item = row.getChildAt(j);
						if(item instanceof Button) {
							Button b = (Button) item;
							b.setOnClickListener(this);
						}else if(item instanceof ImageButton) {
							ImageButton b = (ImageButton) item;
							b.setOnClickListener(this);
						}
					}
				}
			}

			setContentView(root);
		}

		@Override
		public void onClick(View v) {
			// Every click closes the popup first.
			dismiss();
			if(v != root.findViewById(R.id.trash)){
			    if(v == root.findViewById(R.id.edit)){
				
				
				
			    }else if(v == root.findViewById(R.id.share)){
				
				
				
			    }
			}
			

		}
	}
	/**
	 * Popup of actions for one note, identified by noteID; the id and the anchor can be changed
	 * after construction with the setters.
	 */
	private class NotesPopupWindow extends BetterPopupWindow implements OnClickListener {
		private ViewGroup root;
		private long noteID;
		public NotesPopupWindow(View anchor, long id) {
			super(anchor);
			noteID = id;
			
		}
		public void setNoteID(long id){
			noteID = id;
		}
		public void setAnchor(View a){
			anchor=a;
		}

		/**
		 * Same wiring as in NotesHomePopupWindow, over the note controls layout.
		 */
		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater =
				(LayoutInflater) anchor.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = (ViewGroup) inflater.inflate(R.layout.notes_popup_controls, null);

			
			// setup button events
			int icount = root.getChildCount();
			for(int i = 0; i < icount; i++) {
				View v = root.getChildAt(i);
				if(v instanceof TableRow) {
					TableRow row = (TableRow) v;
					int jcount = row.getChildCount();
					for(int j = 0; j < jcount; j++) {
						View item = row.getChildAt(j);
						if(item instanceof Button) {
							Button b = (Button) item;
							b.setOnClickListener(this);
						}else if(item instanceof ImageButton) {
							ImageButton b = (ImageButton) item;
							b.setOnClickListener(this);
						}
					}
				}
			}

			setContentView(root);
		}

		/**
		 * Closes the popup, then acts on noteID. The trash control deletes the note at once,
		 * without a confirm dialog, and reloads the list. Edit opens the editor as the grid's view
		 * action does. Share fetches the note again from the database and sends its title and body
		 * as plain text through a chooser.
		 */
		@Override
		public void onClick(View v) {
			dismiss();
			if(v == root.findViewById(R.id.trash)){
			
			    mDbHelper.deleteTaskOrNote(noteID);
				
			    loadNotes();
				Toast.makeText(anchor.getContext(), "Note Deleted", Toast.LENGTH_SHORT).show();
				
				
			}else if(v == root.findViewById(R.id.edit)){
				
				Intent i = new Intent(NotesGrid.this, NoteEditor.class);
				i.putExtra("STATE", NoteEditor.STATE_EDIT);
				i.putExtra("_id" , noteID);
				i.putExtra("FOLDER", selectedFolder);
				
				startActivityForResult(i, ACTIVITY_EDIT);
				
			}else if(v == root.findViewById(R.id.share)){
				
				TaskNoteEntity note = mDbHelper.fetchTaskOrNote(noteID);
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, note.getName());
				
				intent.putExtra(android.content.Intent.EXTRA_TEXT, note.getDescription());
				startActivity(Intent.createChooser(intent, null));
				
			}

		}
	}
	
}
