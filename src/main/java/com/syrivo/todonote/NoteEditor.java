/*
 * Shows one note from the task-and-note database, either read-only or in an editor. The user can
 * pick a font face and size, attach up to five captioned pictures and act on tasks linked to the
 * note. onCreate chooses between editing an existing row and inserting a new one, which is either
 * a blank note or text shared from another app. Each onResume then loads the in-memory entity into
 * the views through handleNoteData and setNoteOtherdata. Font choices and the three parallel
 * picture lists live in fields until getNoteOtherData packs them into the entity's other-data
 * string, which handleNoteSaveAction writes on a worker thread. Dialogs are built by id in
 * onCreateDialog, and linked-task actions route through onItemClick and setTaskActionItems.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.syrivo.todonote.db.TaskMasterDbAdapter;
import com.syrivo.todonote.entity.TaskNoteEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Activity for viewing, editing and creating a note, including its font
 * settings and attached images.
 */
public class NoteEditor extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
    /**
     * Tag used by the error logs in onCreate when an insert fails or the mode is unknown.
     */
    private static final String TAG = "Notes";
    private TaskMasterDbAdapter mDbHelper;
    private TaskNoteEntity mNote;
    /**
     * Mode actually entered, STATE_EDIT or STATE_INSERT; it is set only once a branch in onCreate
     * is taken, and the save, discard and revert paths branch on it rather than on state.
     */
    private int mState;
    /**
     * Row id of the note; -1 means there is no row, which handleNoteData turns into an error
     * screen and handleNoteSaveAction treats as nothing to save.
     */
    long mRowId = -1;
    /**
     * Folder name written into the entity on save and revert; it comes from the FOLDER launch
     * extra, from the loaded note, or is set to Unassigned for shared text, and the folder dialog
     * changes it.
     */
    private String folder;
    /**
     * True when the note was created from text shared with this activity; it selects the window
     * title in onCreate and which confirmation dialog the Back key opens.
     */
    boolean sharedNote = false; 
    /**
     * Font size index from 1 to 6, turned into scaled pixel sizes by setNoteOtherdata and by the
     * size popup, and written out by getNoteOtherData.
     */
    private int selectedFontSize = 1;
    /**
     * Font face index from 1 to 7, in the same order as the asset fonts in setNoteOtherdata and in
     * the font popup.
     */
    private int selectedFontStyle = 1;
    /**
     * Read by the caption dialog as a 1-based slot number, so imageCaptions is indexed with
     * selectedImageNum - 1.
     */
    private int selectedImageNum = 0; // 0 means no image is selected, 1-5 represent 5 available images;
    /**
     * Created on first use in getNextImageNum, which keeps the picture counter here.
     */
    private SharedPreferences sharedPreferences;

    // Linkify all supported types
    private static final int mLinkifyMask = Linkify.ALL;
	
    /**
     * These values also travel as the STATE intent extra, including in the home-screen shortcut
     * built in onClick.
     */
    public static final int STATE_EDIT = 0;
    public static final int STATE_INSERT = 1;
    private boolean mNoteOnly = false;

    /**
     * Menu ids handled by onOptionsItemSelected.
     */
    private static final int REVERT_ID = Menu.FIRST;
    private static final int DISCARD_ID = Menu.FIRST + 1;
    private static final int DELETE_ID = Menu.FIRST + 2;
    Button editNoteTitleBut;
    Button editNoteTitleBut2;
    Button editNoteBut;
    Button deleteNoteBut;
    Button deleteNoteBut2;
    Button revertNoteBut;
    Button saveNoteBut;
    Button changeFolderBut2;
    Button moreBut;
    Button more2But;
    Button noteFontSizeBut;
    Button noteFontSizeBut2;
    Button noteFontBut;
    Button noteFontBut2;
    /**
     * Image views of the five picture slots. A null field marks a free slot: onActivityResult
     * places a new picture in the first null one, and rearrangeNotePhotos nulls the highest slot
     * once it is emptied.
     */
    private ImageView noteImage;
    private ImageView noteImage2;
    private ImageView noteImage3;
    private ImageView noteImage4;
    private ImageView noteImage5;
    /**
     * External storage root; every stored picture path is relative to it and is joined to it by
     * getFile.
     */
    private String sdCardPath;
    /**
     * Created on first use in getNextImageNum and reused for later counter writes.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Display metrics filled in onCreate; scaledDensity converts the font size presets into
     * pixels, so sizes follow the user's font scale.
     */
    private DisplayMetrics dm;
    
    private EditText mText;
    /**
     * Note text as first shown, which revert writes back to the row; it survives instance
     * recreation under the ORIGINAL_CONTENT key.
     */
    private String mOriginalContent;
    private static final String ORIGINAL_CONTENT = "origContent";

    private TextView mNoteHeader;
    private TextView mDateHeader; // modified-date header
    private TextView mReadOnlyText;
    /**
     * Format of the date shown in the second header, for example a month abbreviation, day, year
     * and 12-hour time.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd yyyy hh:mm a");
    
    /**
     * Dialog ids passed to showDialog; each one matches a case in onCreateDialog.
     */
    private static final int DIALOG_EDIT_NOTE_TITLE = 1;
    private static final int DIALOG_NOTE_YES_NO_MESSAGE = 3;
    private static final int DIALOG_DELETE_TASK_YES_NO_MESSAGE = 26;
    private static final int DIALOG_CHANGE_FOLDER = 4;
    private static final int DIALOG_NOTE_REVERT_YES_NO_MESSAGE = 5;
    private static final int DIALOG_NOTE_SAVE_CONFIRMATION_ON_BACK = 6;
    private static final int DIALOG_NOTE_SHARE_SAVE_CONFIRMATION_ON_BACK = 7;
    private static final int DIALOG_IMAGE_CAPTION_EDIT = 8;
    private static final int DIALOG_NOTE_NOT_FOUND = 99;
    /**
     * Ids of the dialogs for actions of a task linked to this note; they all read
     * selectedNoteTask.
     */
    private static final int TASK_MOD_CALL_ACTION_DIALOG = 21;
    private static final int TASK_MOD_EMAIL_ACTION_DIALOG = 22;
    private static final int TASK_MOD_VISITADDRESS_ACTION_DIALOG = 23;
    private static final int TASK_MOD_BROWSE_ACTION_DIALOG = 24;
    private static final int TASK_MOD_SMS_ACTION_DIALOG = 25;
    /**
     * Request code for the checklist screen started from a task's list action.
     */
    private static final int EDIT_CHECKLIST_REQUEST = 27;
    
    /**
     * Request code of the picture picker, the only request onActivityResult acts on.
     */
    private static final int SELECT_PICTURE = 1;
	/**
	 * taskActionPopup is the popup for a tapped linked task, and fontPopup is the font face popup.
	 * moreOrSizePopup holds whichever of the more-button popup or the font size popup was built
	 * last, and editorMorePopup is the popup of the second more button.
	 */
	private QuickAction taskActionPopup;
	private QuickAction2 fontPopup;
	private QuickAction2 moreOrSizePopup;
	private QuickAction2 editorMorePopup;
	/**
	 * Adapter of the linked-task dialog; it stays null until that dialog is first opened, which
	 * refreshTaskList and onItemClick check.
	 */
	PopupTaskListAdapter taskListAdapter;
	private Dialog tasksDialog;
	/**
	 * Task last tapped in the linked-task list. The task action dialogs and the complete, edit and
	 * delete items read it, so onItemClick must set it before any of them is shown.
	 */
	private TaskNoteEntity selectedNoteTask;
	private Button createTask;
	/**
	 * When true, the worker in handleNoteSaveAction writes the row and the completion handler
	 * shows the saved toast; when false, the worker only updates the entity before the activity
	 * finishes.
	 */
	private boolean saveNoteOnPause = false;
	/**
	 * Request code for starting the new-task and view-task screens; no result is handled for it.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private TextView tv;
	float textSize = 1.0f;
	/**
	 * Launch state: read from a restored bundle or from the intent extras, before onCreate copies
	 * it into mState.
	 */
	private int state = 0;
	/**
	 * True once showEditNoteView has switched to the editor; it changes the Back key behavior and
	 * is required by handleNoteSaveAction.
	 */
	private boolean editNoteView = false;
	
	/**
	 * Pixel bounds against which decodeFile measures a picked picture when choosing its sample
	 * size.
	 */
	private final int IMAGE_MAX_SIZE = 400;
	private final int IMAGE_MAX_HEIGHT_SIZE = 400;
    /**
     * Parallel lists: index i of bitmapHolder, imageCaptions and imageUris all describe the same
     * picture, which is shown in slot i + 1. The layout has five slots, so only the first five
     * entries are ever displayed.
     */
    private ArrayList<Bitmap> bitmapHolder = new ArrayList<Bitmap>(5);
    private ArrayList<String> imageCaptions = new ArrayList<String>(5);
    private ArrayList<String> imageUris = new ArrayList<String>(5);
    /**
     * True until the stored pictures have been parsed and loaded once. It keeps later onResume
     * calls from appending the same entries again, and is also cleared when a picked picture
     * arrives.
     */
    private boolean imageLoadOnCreate = true;
    
    /**
     * Must run before setContentView, because window features cannot be requested once content is
     * set; setCustomTitle depends on this feature being present.
     */
    protected void requestCustomTitle() {
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    //sets the custom title
    protected void setCustomTitle(String msg){
    	//Get the window and then the layout you declared your title in
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
    	
    	//Get an instance of the TextView
    	if(tv == null){
    		// The title view is looked up once and cached; the title dialog also reassigns it
    		// after a rename.
    		tv = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
    	}
    	// Sets the text of the custom title bar; callers pass the note name or a create or edit
    	// label.
    	tv.setText(msg);
    }        
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title is requested before the layout is set, as the window requires;
        // setCustomTitle at the end of onCreate then fills it in.
        requestCustomTitle();
        
        // The adapter stays open for the life of the activity and is closed in onDestroy.
        mDbHelper = new TaskMasterDbAdapter(this);
    	mDbHelper.open();
    	
        setContentView(R.layout.note_editor);
        
        dm = new DisplayMetrics();
    	// Metrics are captured once here; the scaledDensity in them sizes all font presets.
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mText = (EditText) findViewById(R.id.note);
        mReadOnlyText = (TextView)findViewById(R.id.notereadonly);
        mNoteHeader = (TextView) findViewById(R.id.noteheader);
        mDateHeader = (TextView)findViewById(R.id.noteheader2);
        editNoteTitleBut = (Button)findViewById(R.id.editnotetitle);
        editNoteTitleBut.setOnClickListener(this);
        editNoteTitleBut2 = (Button)findViewById(R.id.editnotetitle2);
        editNoteTitleBut2.setOnClickListener(this);
        editNoteBut = (Button)findViewById(R.id.editnote);
        editNoteBut.setOnClickListener(this);
        deleteNoteBut = (Button)findViewById(R.id.deletenote);
        deleteNoteBut.setOnClickListener(this);
        deleteNoteBut2 = (Button)findViewById(R.id.deletenote2);
        deleteNoteBut2.setOnClickListener(this);
        revertNoteBut = (Button)findViewById(R.id.revertnote);
        revertNoteBut.setOnClickListener(this);
        saveNoteBut = (Button)findViewById(R.id.savenote);
        saveNoteBut.setOnClickListener(this);
        changeFolderBut2 = (Button)findViewById(R.id.changefolder2);
        changeFolderBut2.setOnClickListener(this);
        moreBut = (Button)findViewById(R.id.more);
        moreBut.setOnClickListener(this);
        more2But = (Button)findViewById(R.id.more2);
        more2But.setOnClickListener(this);
        noteFontSizeBut = (Button)findViewById(R.id.notefontsize); 
        noteFontSizeBut.setOnClickListener(this);
        noteFontBut = (Button)findViewById(R.id.notefont); 
        noteFontBut.setOnClickListener(this);
        noteFontSizeBut2 = (Button)findViewById(R.id.notefontsize2); 
        noteFontSizeBut2.setOnClickListener(this);
        noteFontBut2 = (Button)findViewById(R.id.notefont2); 
        noteFontBut2.setOnClickListener(this);
        // Stored picture paths are relative to this root, so every later file lookup goes through
        // getFile with it.
        sdCardPath = Environment.getExternalStorageDirectory().toString();
        // Do some setup based on the action being performed.

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
        	state = savedInstanceState.getInt("STATE");
        } else {
            // A fresh start begins as STATE_EDIT (0) so that the intent is examined next. A
            // restored start reads STATE from the bundle, and getInt yields 0 when the key is
            // absent.
            state = STATE_EDIT;
        }
        
        // Only in the STATE_EDIT case is the intent consulted. A SEND action turns the launch into
        // an insert of a shared note; otherwise the STATE and FOLDER extras pick the mode and the
        // target folder.
        if (state == STATE_EDIT) {
            // A shared text creates a new note, otherwise the state comes from the launching intent.
            final String action = "android.intent.action.SEND";
            
        	if(action.equals(getIntent().getAction())) {
                state = STATE_INSERT;
                sharedNote = true;
            } else {
            	Bundle extras = getIntent().getExtras();
            	// The STATE extra can itself be STATE_INSERT, which requests a new blank note in
            	// the folder named by FOLDER.
            	state = extras.getInt("STATE");
            	folder = extras.getString("FOLDER");
            }
        }
        
        // Edit mode loads the row named by the _id extra. A missing row (entity id 0) or a row
        // whose is-note flag is not Y opens the not-found dialog, whose OK button finishes the
        // activity.
        if (state == STATE_EDIT) {
	        mState = STATE_EDIT;
	        mRowId = this.getIntent().getExtras().getLong("_id");
	        mNote = mDbHelper.fetchTaskOrNote(mRowId);
	        if(mNote.getId()!=0) {
	            if("Y".equals(mNote.getIsNote())){
	        		
	        	} else {
	        		showDialog(DIALOG_NOTE_NOT_FOUND);
	        	}
	        } else {
	    		showDialog(DIALOG_NOTE_NOT_FOUND);
	    	}
	        // The loaded note's category becomes the working folder, replacing any FOLDER extra.
	        folder = mNote.getCategory();
        	
        } else if (state == STATE_INSERT) {
            // Requested to launch note from intent, so insert a new note into the database.
	        mState = STATE_INSERT;
	        
	        // Insert mode builds a fresh entity flagged as a note and inserts it at once; the new row
	        // id goes to mRowId and to the entity, for the later save, delete, title and task calls.
	        mNote = new TaskNoteEntity();
	        mNote.setIsNote("Y");
	
	        final String action = "android.intent.action.SEND";
	        //Check if this is called from share intent
	        if(action.equals(getIntent().getAction())) {
	        	Intent intent = this.getIntent();
		        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		        String desc = intent.getStringExtra(Intent.EXTRA_TEXT);
		        // Shared text without a subject gets a title made from its first words by
		        // getNoteTitle.
		        if (title == null && desc!=null) {
	        		title = getNoteTitle(desc);
	        	}
		        if (title == null) {
	        		title="";
	        	} 
		        // Missing extras become empty strings, because showEditNoteView later calls
		        // length() on the description.
		        if (desc== null) {
	        		desc="";
	        	}
		        mNote.setName(title);
		        mNote.setDescription(desc);
		        mNote.setCategory("Unassigned");
		        folder = "Unassigned";
	            mText.setTextKeepState(mNote.getDescription());
	            mReadOnlyText.setText(mNote.getDescription());
	        } else {
		        // A blank note starts with an empty name and text in the folder given by the
		        // FOLDER extra.
		        mNote.setName("");
		        mNote.setDescription("");
		        mNote.setCategory(folder);
	        }
	        // Due and modified dates both start at the moment of creation.
	        Calendar c = Calendar.getInstance(); 
	        mNote.setDueDate(c);
	        mNote.setModifiedDate(c);
	        // Other data is built from the field defaults: face 1, size 1 and no pictures.
	        String otherData = getNoteOtherData();
	        mNote.setOtherData(otherData);
	        
	        // An id of -1 is treated as a failed insert: the error is logged and the activity
	        // closes without showing anything. A recreated activity keeps the row it inserted
	        // before instead of inserting another.
	        mRowId = savedInstanceState != null ? savedInstanceState.getLong("_id") : mDbHelper.createTaskOrNote(mNote);
	        mNote.setId(mRowId);
	        
	        if (mRowId == -1) {
	            Log.e(TAG, "Failed to insert new note into " + getIntent().getData());
	            finish();
	            return;
	        } else {
	            // Set the result to be returned to the caller so it knows the data was created
	            setResult(RESULT_OK);
	            // New notes open straight in the editor. showEditNoteView sets editNoteView, which
	            // the title logic below reads.
	            showEditNoteView();
	        }
        } else {
            // Whoops, unknown action!  Bail.
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
        // Restore the original text...
        if (savedInstanceState != null) {
            // After recreation, the revert target comes from the saved bundle rather than from the
            // current text.
            mOriginalContent = savedInstanceState.getString(ORIGINAL_CONTENT);
        }
        if (mOriginalContent != null) {
        	mOriginalContent = mNote.getDescription();
        }
        
        // The read-only view shows the bare note name. The editor shows an edit prefix for
        // existing notes, the subject for shared notes, or a create label for new blank notes.
        if(editNoteView == false) {
        	this.setCustomTitle(mNote.getName());
    	} else {
    		if(mState == STATE_EDIT){
    			setCustomTitle(getString(R.string.title_edit) + " - "+ mNote.getName());
    		} else if(mState == STATE_INSERT) {
    			if(sharedNote == true) {
    				setCustomTitle(mNote.getName());
    			} else {
    				setCustomTitle(getString(R.string.title_create));
    			}
    		}
    	}
        
    }

    /**
     * Parses the entity's other-data string and applies it to both text views. Token 1 holds the
     * font face, token 2 the size and token 3 the picture list; for example, a first token FSt=3
     * selects face 3, cour.ttf. The tokens are parsed and loadImages started only while
     * imageLoadOnCreate is set, so repeated resumes reapply the fonts chosen since, without reading
     * the stored ones or loading the pictures again.
     */
    private void setNoteOtherdata() {
    	Typeface font = null;
    	int pixelSize = 0;
    	String otherData = mNote.getOtherData();
    	//otherData format: FSt=1||FSi1||F1(~)caption1[><]F2(~)caption2...
    	
    	Scanner stoken = new Scanner(otherData).useDelimiter(Pattern.quote("||"));
    	// The string is split at the whole double bar, so a single '|' in a caption stays in it;
    	// i counts the tokens from 1.
    	int i = 1;
		while(stoken.hasNext()) {
			String s = stoken.next();
			if(i==1 && imageLoadOnCreate){
				// Everything after the FSt= marker must parse as an integer, otherwise
				// Integer.parseInt throws NumberFormatException.
				selectedFontStyle = Integer.parseInt(s.substring(s.indexOf("FSt=")+4));
			}else if(i==2 && imageLoadOnCreate){
				selectedFontSize = Integer.parseInt(s.substring(s.indexOf("FSi=")+4));
			} else if(i==3 && imageLoadOnCreate) {
				// Inside the picture token, the whole [><] separates entries, so brackets in a
				// caption stay in it. Each entry splits at its first (~) into a relative path and a
				// caption; for example, /p/a1.jpg(~)Cat gives the path /p/a1.jpg and the caption Cat.
				Scanner imageEntries = new Scanner(s).useDelimiter(Pattern.quote("[><]"));
				while(imageEntries.hasNext()){
					String imgDataToken = imageEntries.next();
					int index = imgDataToken.indexOf("(~)");
					// Each entry must contain (~); without it the index is -1 and substring(0, -1)
					// throws.
					String uri = imgDataToken.substring(0,index);
					String imgCap = imgDataToken.substring(index+3);
					imageCaptions.add(imgCap);
					imageUris.add(uri);
				}
			}
			i++;
		}
		// Loading starts only after the loop, so every parsed path is in imageUris before the
		// worker thread reads the list.
		if(imageLoadOnCreate){
			loadImages();
			imageLoadOnCreate = false;
		}
		
		// Face indexes map to bundled asset fonts in the same order as the font popup in onClick;
		// an index outside 1 to 7 leaves font as null.
		if(selectedFontStyle==1){
			font = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		} else if(selectedFontStyle == 2) {
			font = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
		} else if(selectedFontStyle == 3) {
			font = Typeface.createFromAsset(getAssets(), "fonts/cour.ttf");
		} else if(selectedFontStyle == 4) {
			font = Typeface.createFromAsset(getAssets(), "fonts/MTCORSVA.TTF");
		} else if(selectedFontStyle == 5) {
			font = Typeface.createFromAsset(getAssets(), "fonts/tahoma.ttf");
		} else if(selectedFontStyle == 6) {
			font = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");
		} else if(selectedFontStyle == 7) {
			font = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
		}
		mReadOnlyText.setTypeface(font);
		mText.setTypeface(font);
		// Size presets are in scaled pixels, so they follow the user's font scale. With
		// scaledDensity 1.5, size 1 gives 22 × 1.5 = 33 px and size 5 gives 35 × 1.5 = 52.5, cast
		// down to 52 px.
		if(selectedFontSize == 1){
			pixelSize = (int)(22*dm.scaledDensity);
		} else if(selectedFontSize==2){
			pixelSize = (int)(15*dm.scaledDensity);
		} else if(selectedFontSize==3){
			pixelSize = (int)(18*dm.scaledDensity);
		} else if(selectedFontSize==4){
			pixelSize = (int)(26*dm.scaledDensity);
		} else if(selectedFontSize==5){
			pixelSize = (int)(35*dm.scaledDensity);
		} else if(selectedFontSize==6){
			pixelSize = (int)(30*dm.scaledDensity);
		}
		// The size is applied in raw pixels because the scaling by density has already been done
		// above.
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
    }
    
    /**
     * Decodes every stored picture on a worker thread into bitmapHolder, then fills the slots on
     * the UI thread through a Handler, with a modal progress dialog shown in between. The Handler
     * is created here on the main thread, so its handleMessage runs there and may safely touch
     * views.
     */
    private void loadImages() {
    	ProgressDialog myProgressDialog = ProgressDialog.show(NoteEditor.this,
				getString(R.string.msg_please_wait), getString(R.string.msg_loading_images), true);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The progress dialog is dismissed first, before the slots are filled.
				myProgressDialog.dismiss();
				// Picture i goes into layout slot i + 1. Each slot's close button removes that
				// picture through rearrangeNotePhotos, and its edit button opens the caption
				// dialog for it. The slot number is fixed in each listener, so after a removal the
				// remaining pictures shift down into slots whose listeners still work.
				for(int i = 0; i < imageUris.size(); i++){
					if(i==0) {
						((LinearLayout)findViewById(R.id.noteimagelayout1)).setVisibility(View.VISIBLE);
						noteImage = (ImageView)findViewById(R.id.noteimage1);
						noteImage.setImageBitmap(bitmapHolder.get(i));
						noteImage.setScaleType(ImageView.ScaleType.FIT_XY );
						TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption1);
						imgCapTxtView.setText(imageCaptions.get(i));
						final ImageButton closeBut = (ImageButton) findViewById(R.id.close1);
						closeBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rearrangeNotePhotos(1);
							}
						});
						final ImageButton editBut = (ImageButton) findViewById(R.id.editcaption1);
						editBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								selectedImageNum = 1;
								// removeDialog discards the cached caption dialog, so
								// onCreateDialog rebuilds it with the caption of the slot just
								// selected.
								NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
								NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
							}
						});
					} else if(i==1) {
						((LinearLayout)findViewById(R.id.noteimagelayout2)).setVisibility(View.VISIBLE);  
						noteImage2 = (ImageView)findViewById(R.id.noteimage2);
						noteImage2.setImageBitmap(bitmapHolder.get(i));
						noteImage2.setScaleType(ImageView.ScaleType.FIT_XY );
						TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption2);
						imgCapTxtView.setText(imageCaptions.get(i));
						final ImageButton closeBut = (ImageButton) findViewById(R.id.close2);
						closeBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rearrangeNotePhotos(2);
							}
						});
						final ImageButton editBut = (ImageButton) findViewById(R.id.editcaption2);
						editBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								selectedImageNum = 2;
								NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
								NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
							}
						});
					} else if(i==2) {
						((LinearLayout)findViewById(R.id.noteimagelayout3)).setVisibility(View.VISIBLE);
						noteImage3 = (ImageView)findViewById(R.id.noteimage3);
						noteImage3.setImageBitmap(bitmapHolder.get(i));
						noteImage3.setScaleType(ImageView.ScaleType.FIT_XY );
						TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption3);
						imgCapTxtView.setText(imageCaptions.get(i));
						final ImageButton closeBut = (ImageButton) findViewById(R.id.close3);
						closeBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rearrangeNotePhotos(3);
							}
						});
						final ImageButton editBut = (ImageButton) findViewById(R.id.editcaption3);
						editBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								selectedImageNum = 3;
								NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
								NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
							}
						});
					} else if(i==3) {
						((LinearLayout)findViewById(R.id.noteimagelayout4)).setVisibility(View.VISIBLE);
						noteImage4 = (ImageView)findViewById(R.id.noteimage4);
						noteImage4.setImageBitmap(bitmapHolder.get(i));
						noteImage4.setScaleType(ImageView.ScaleType.FIT_XY );
						TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption4);
						imgCapTxtView.setText(imageCaptions.get(i));
						final ImageButton closeBut = (ImageButton) findViewById(R.id.close4);
						closeBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rearrangeNotePhotos(4);
							}
						});
						final ImageButton editBut = (ImageButton) findViewById(R.id.editcaption4);
						editBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								selectedImageNum = 4;
								NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
								NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
							}
						});
					} else if(i==4) {
						((LinearLayout)findViewById(R.id.noteimagelayout5)).setVisibility(View.VISIBLE);
						noteImage5 = (ImageView)findViewById(R.id.noteimage5);
						noteImage5.setImageBitmap(bitmapHolder.get(i));
						noteImage5.setScaleType(ImageView.ScaleType.FIT_XY );
						TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption5);
						imgCapTxtView.setText(imageCaptions.get(i));
						final ImageButton closeBut = (ImageButton) findViewById(R.id.close5);
						closeBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rearrangeNotePhotos(5);
							}
						});
						final ImageButton editBut = (ImageButton) findViewById(R.id.editcaption5);
						editBut.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								selectedImageNum = 5;
								NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
								NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
							}
						});
					}
				}
			}
		};

		Thread imageLoad = new Thread() {
			@Override
			public void run() {
				Bitmap b;
				// Bitmaps are appended in the same order as imageUris so that the indexes stay
				// aligned; a file that no longer exists is replaced by the no_photo drawable
				// rather than skipped.
				for(int i = 0; i < imageUris.size(); i++){
					String uri = imageUris.get(i);
					Log.d("", "@@@@@@@@@@@@@@uri:"+uri);
					File f = getFile(uri);
					if(f.exists()){
						// Stored copies were already downsampled by decodeFile when they were
						// picked, so here they are decoded at full size.
						b = decodeFileForDisplay(f); 
					} else {
						b = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
					}
					bitmapHolder.add(b);
				}
				// Only after every picture is decoded is the UI thread told to fill the slots.
				handler.sendEmptyMessage(0);
			}
		};

		imageLoad.start();
    	
	}

	/**
	 * Serializes the font face, font size and pictures into the string that setNoteOtherdata reads
	 * back. Pictures are written as path(~)caption and joined by [><] with no trailing separator.
	 * For example, face 2, size 3 and two pictures give FSt=2||FSi3||/a.jpg(~)One[><]/b.jpg(~)Two;
	 * with no pictures the string ends in the bare separator.
	 */
	private String getNoteOtherData(){
    	StringBuffer s = new StringBuffer("FSt=");
    	s.append(selectedFontStyle).append("||FSi").append(selectedFontSize);
    	s.append("||");
    	// The loop is bounded by the caption count but reads the path at the same index, so
    	// imageUris must hold at least as many entries as imageCaptions.
    	for(int i = 0; i < imageCaptions.size(); i++) {
			s.append(imageUris.get(i)).append("(~)").append(imageCaptions.get(i));
			if(i != (imageCaptions.size() - 1)) {
				s.append("[><]");
			}
		}
    	return s.toString();
    }
    
	@Override
    protected void onResume() {
        // The views are refreshed on every resume, including returns from the picture picker, the
        // task screens and share targets. They are filled from the in-memory mNote, not re-read
        // from the database.
        super.onResume();
        Log.d("", "#####onResume called::mRowId=>"+mRowId);
        //Populate the content.
        handleNoteData();
    }
    
    /**
     * Fills both text views, the folder header and the modified-date header from mNote, then
     * applies fonts and pictures through setNoteOtherdata. In edit mode the not-found checks from
     * onCreate are repeated, and a failed check returns before any view is touched. When there is
     * no row, an error title and message are shown instead.
     */
    private void handleNoteData() {
        if (mRowId != -1) {
			if (mState == STATE_EDIT) {
				if (mNote.getId() != 0) {
					if ("Y".equals(mNote.getIsNote())) {

					} else {
						showDialog(DIALOG_NOTE_NOT_FOUND);
						return;
					}
				} else {
					showDialog(DIALOG_NOTE_NOT_FOUND);
					return;
				}
			}  
            String note = mNote.getDescription();
            
            // setTextKeepState keeps the editor's selection and scroll state while its text is
            // replaced.
            mText.setTextKeepState(note);
            mReadOnlyText.setText(note);
            // Links are added only to the read-only view; the editable view keeps plain text so
            // that typing is not affected.
            Linkify.addLinks(mReadOnlyText, mLinkifyMask);
            mNoteHeader.setText(mNote.getCategory());
            mDateHeader.setText(dateFormatter.format(mNote.getModifiedDate().getTime()));
            
            // Only the first content that gets populated becomes the revert target; later resumes
            // leave it unchanged.
            if (mOriginalContent == null) {
            	mOriginalContent = note;
            }
            // Fonts and pictures are applied last, after the text has been placed in both views.
            setNoteOtherdata();
        } else {
        	setTitle(getText(R.string.error_title));
            mText.setText(getText(R.string.error_message));
        }
        
        // A fresh ad is requested on every resume, even though showEditNoteView hides the ad view
        // while editing.
        AdView adView = (AdView)findViewById(R.id.ad);
		adView.requestFreshAd();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The revert target and the row id are saved; onCreate restores them from the bundle
        // under the same keys, and the mode again from the launching intent.
        outState.putString(ORIGINAL_CONTENT, mOriginalContent);
        outState.putLong("_id", mRowId);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the editor, the first Back press (repeat count 0) opens a save confirmation and
        // returns true, so the default handling does not close the activity. Held-key repeats and
        // Back in the read-only view fall through to the default.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	if(editNoteView) {
        		if(sharedNote)
        			showDialog(DIALOG_NOTE_SHARE_SAVE_CONFIRMATION_ON_BACK);
        		else
        			showDialog(DIALOG_NOTE_SAVE_CONFIRMATION_ON_BACK);
        		return true;
        	} else {
        		return super.onKeyDown(keyCode, event);
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Dismiss the open quick action dropdowns
        super.onConfigurationChanged(newConfig);
        
        // Popups anchored to views are dismissed when the configuration changes, before the views
        // they point at are laid out again.
        if(taskActionPopup!=null)
        	taskActionPopup.dismiss();
        if(fontPopup!=null)
        	fontPopup.dismiss();
        if(moreOrSizePopup!=null)
        	moreOrSizePopup.dismiss();
        if(editorMorePopup!=null)
        	editorMorePopup.dismiss();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The typed text is kept in mNote, which onResume puts back into the editor.
        mNote.setDescription(mText.getText().toString());
    }

    /**
     * Saves the editor text and settings and then finishes, but only when a row exists and the
     * editor is showing. A new note with no title, text or pictures deletes the row instead and
     * finishes. Otherwise a worker copies text, date, folder and other data into mNote and
     * writes the row only if saveNoteOnPause is set; the Handler then dismisses the progress
     * dialog, shows the saved toast if so, and finishes.
     */
    private void handleNoteSaveAction() {
    	if(mRowId != -1 && editNoteView){
    		// The text is read on the UI thread before the worker starts, because views must not
    		// be read from other threads.
    		final String text = mText.getText().toString();
    		int length = text.length();
			// An empty note without images is dropped instead of saved
    		if (mState == STATE_INSERT && mNote.getName().length() == 0 && (length == 0) && !mNoteOnly && imageUris.size() == 0) {
    			setResult(RESULT_CANCELED);
            	mDbHelper.deleteTaskOrNote(mRowId);
            	finish();
            } else {
            	// The progress dialog is modal, which blocks further input until the handler
            	// dismisses it.
            	ProgressDialog myProgressDialog = ProgressDialog.show(NoteEditor.this,
						getString(R.string.msg_please_wait), getString(R.string.msg_updating_data), true);

				// The Handler is created on the main thread, so its finish call and the toast run
				// there.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						myProgressDialog.dismiss();
						if(saveNoteOnPause) {
							Toast
							.makeText(
									NoteEditor.this,
									getString(R.string.alert_dialog_note_saved_msg),
									Toast.LENGTH_LONG).show();	
						}
						finish();
					}
				};

				Thread doDBUpdate = new Thread() {
					@Override
					public void run() {
						// A new note that still has no title takes one derived from the text, as
						// shared text does in onCreate.
						if(!mNoteOnly && mState == STATE_INSERT  && mNote.getName().length()<1) {
	                		mNote.setName(getNoteTitle(text));
	                	}
	                	mNote.setDescription(text);
	                	mNote.setModifiedDate(Calendar.getInstance());
	                	mNote.setIsNote("Y");
	                	// The working folder is written, not the category loaded with the note, so
	                	// a folder picked in the dialog is kept.
	                	mNote.setCategory(folder);
	                	// Other data is rebuilt from the current selections, so font and picture
	                	// changes made since loading are saved too.
	                	String otherData = getNoteOtherData();
	                	mNote.setOtherData(otherData);
	                	if(saveNoteOnPause) {
	                		mDbHelper.updateTaskOrNote(mRowId, mNote);
	                	}
	                	// The completion message is sent whether or not the row was written, so
	                	// the activity always finishes.
	                	handler.sendEmptyMessage(0);
					}
				};

				doDBUpdate.start();
            }
    	}
    }
    
    /**
     * Builds a title of at most 24 characters, with line breaks turned into spaces. Longer text is
     * cut back to its last space inside those 24 characters. Example: Buy milk and eggs tomorrow
     * morning (34 characters) first gives Buy milk and eggs tomorr, and the last space at index 17
     * leaves Buy milk and eggs. Text of 24 characters or fewer is returned whole.
     */
    private String getNoteTitle(String desc){
    	String title = desc.substring(0, Math.min(24, desc.length())).replace('\n',' ');
		if(desc.length()>24){
			// Try to split at a word break (whitespace) if possible
			int lastSpace = title.lastIndexOf(" ");
			// A space at index 0 is not used, since cutting there would leave an empty title; in
			// that case, or with no space at all, the 24-character cut stands.
			if(lastSpace > 0){
				title = title.substring(0, lastSpace);
			}
		}
		return title;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Discard writes mNote back as it is held in memory in edit mode, or deletes the row
        // inserted by onCreate in insert mode, then finishes with RESULT_CANCELED. Delete removes
        // the row outright.
        switch (item.getItemId()) {
            case REVERT_ID:
            	revert();
                break;
            case DISCARD_ID:
            	if (mState == STATE_EDIT) {
            		mDbHelper.updateTaskOrNote(mRowId, mNote);
                } else if (mState == STATE_INSERT) {
                	mDbHelper.deleteTaskOrNote(mRowId);
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
            case DELETE_ID:
            	mDbHelper.deleteTaskOrNote(mRowId);
            	finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * In edit mode, writes the original text back to the row with the working folder and sets
     * mRowId to -1; in insert mode, deletes the row created in onCreate. Either way the activity
     * finishes with RESULT_CANCELED.
     */
    private void revert() {
    	Log.d("", "%%%%%%%%%mOriginalContent:"+mOriginalContent);
        if (mState == STATE_EDIT) {
        	mNote.setIsNote("Y");
        	mNote.setDescription(mOriginalContent);
        	mNote.setCategory(folder);
        	mDbHelper.updateTaskOrNote(mRowId, mNote);
        	// With mRowId at -1, handleNoteSaveAction does nothing from here on.
        	mRowId = -1;
        } else if (mState == STATE_INSERT) {
        	mDbHelper.deleteTaskOrNote(mRowId);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
	public void onDestroy() {
		// Closes the adapter opened in onCreate before the activity is torn down.
		mDbHelper.close();
		super.onDestroy();
	}
    
    /**
     * Switches from read-only to editing. It hides the ad, the read-only text and its controls,
     * shows the editor and its controls with the cursor at the end, and reveals the caption and
     * close buttons of every slot. It also sets editNoteView, which changes the Back key and
     * enables saving.
     */
    private void showEditNoteView(){
    	findViewById(R.id.ad).setVisibility(View.GONE);
    	
    	mText.setVisibility(View.VISIBLE);
		mText.setFocusable(true);
		Log.d("", "mNote.getDescription():" + mNote.getDescription());
		// Requires a non-null description; both insert branches in onCreate set one before this is
		// called.
		mText.setSelection(mNote.getDescription().length());
        mReadOnlyText.setVisibility(View.GONE);
        
		View readOnlyNoteTable = findViewById(R.id.readonlynotecontrols);
        readOnlyNoteTable.setVisibility(View.GONE);
        View editNoteTable = findViewById(R.id.editnotecontrols);
        editNoteTable.setVisibility(View.VISIBLE);
		
    	mReadOnlyText.setVisibility(View.GONE);
    	// The flag is set before focus is requested and the image buttons are shown; onCreate
    	// reads it right after calling this method.
    	editNoteView = true;
    	mText.requestFocus();
    	showImageEditOptions();
    }
    
    /**
     * Shows the caption edit and close buttons on all five slots; whether a whole slot is visible
     * is controlled separately through its noteimagelayout view.
     */
    private void showImageEditOptions() {
    	(((ImageButton)findViewById(R.id.editcaption1))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.editcaption2))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.editcaption3))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.editcaption4))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.editcaption5))).setVisibility(View.VISIBLE);
    	
    	(((ImageButton)findViewById(R.id.close1))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.close2))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.close3))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.close4))).setVisibility(View.VISIBLE);
    	(((ImageButton)findViewById(R.id.close5))).setVisibility(View.VISIBLE);
    }

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view against the stored buttons; paired buttons,
		// such as editNoteTitleBut and editNoteTitleBut2, do the same thing.
		if(v == editNoteTitleBut || v == editNoteTitleBut2) {
			showDialog(DIALOG_EDIT_NOTE_TITLE);
		} else if(v == editNoteBut) {
			showEditNoteView();
		} else if(v == changeFolderBut2) {
			showDialog(DIALOG_CHANGE_FOLDER);
		} else if(v == revertNoteBut) {
			showDialog(DIALOG_NOTE_REVERT_YES_NO_MESSAGE);
		} else if(v == saveNoteBut){
			// The flag makes the background save write the row before the activity finishes.
			saveNoteOnPause = true;
			handleNoteSaveAction();
		} else if(v == deleteNoteBut || v == deleteNoteBut2) {
        	showDialog(DIALOG_NOTE_YES_NO_MESSAGE);
        } else if(v == moreBut) {
        	
        	// A fresh popup with share, messaging, email, shortcut and linked-task items is built
        	// on each press of the more button.
        	ActionItem noteShortcut = new ActionItem();
        	noteShortcut.setIcon(getResources().getDrawable(R.drawable.note_shortcut_25));
        	noteShortcut.setTitle(getString(R.string.noteshortcut));
            noteShortcut.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
            		/**
            		 * Intent = intent to be launched
            		 * title = Name of the shortcut
            		 * icon = The icon that will be shown for the shortcut. 
            		 * */

            		// Shortcut intent, this is the intent that will be fired when
            		// the shortcut is called
            		Intent shortcutIntent = new Intent(NoteEditor.this, NoteEditor.class);
            		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		// The shortcut relaunches this activity in edit mode for this note's id, so
            		// opening it goes through the edit branch of onCreate.
            		shortcutIntent.putExtra("STATE", STATE_EDIT);
            		shortcutIntent.putExtra("_id", mNote.getId());
            		// The data URI ends in the note id, so the shortcut intents of different notes
            		// differ in their data and not only in their extras.
            		shortcutIntent.setData(ContentUris.withAppendedId(Uri.parse("content://TASK+NOTE/shortcut/"), mNote.getId()));
            		shortcutIntent.putExtra("FOLDER", folder);

            		// Intent used to tell the launcher (homescreen) to create the
            		// shortcut. the shortcutIntent will be called from that intent
            		Intent intent = new Intent();
            		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mNote.getName());
            		Parcelable icon = Intent.ShortcutIconResource.fromContext(NoteEditor.this, R.drawable.note_shortcut_64);
            		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            		// The install action is broadcast for a launcher to create the home-screen
            		// entry from the name, icon and target intent above.
            		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            		// Broadcast the shortcut creation event (broadcast to the
            		// homescreen which will then create the shortcut with the
            		// information from this intent)
            		sendBroadcast(intent);
        			// moreOrSizePopup is read when the item is clicked, by which time it holds the
        			// popup assigned at the end of this branch.
        			moreOrSizePopup.dismiss();
            	}   
            });
        	
        	ActionItem notetask = new ActionItem();
        	notetask.setIcon(getResources().getDrawable(R.drawable.note_task_25));
        	notetask.setTitle(getString(R.string.notetasks));
            notetask.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
            		// The linked-task dialog is built anew each time, with no title and closable
            		// by touching outside it.
            		tasksDialog = new Dialog(NoteEditor.this); //context = current Activity

            		tasksDialog.getWindow();
            		tasksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            		tasksDialog.setContentView(R.layout.calendargridpopup);

            		tasksDialog.setCanceledOnTouchOutside(true);
            		tasksDialog.setCancelable(true);

            		// Prepare ListView in dialog
            		final ListView taskListView = (ListView)tasksDialog.findViewById(R.id.calendarpoptasklist);

            		TextView calPopupHeader = (TextView)tasksDialog.findViewById(R.id.calpopupheader);
            		calPopupHeader.setText(getString(R.string.note_tasks));
            		taskListAdapter = new PopupTaskListAdapter(mDbHelper,NoteEditor.this);
            		// The adapter loads the tasks linked to this note's id through the shared
            		// database adapter.
            		taskListAdapter.initNoteTasks(mNote.getId());
            		taskListView.setAdapter(taskListAdapter);
            		// Row taps go to this activity's onItemClick, which opens the action popup for
            		// the tapped task.
            		taskListView.setOnItemClickListener(NoteEditor.this);
            		// An empty list shows a no-tasks message in place of rows.
            		if(taskListAdapter.isTasksListEmpty()) {
            			TextView noTasksView = (TextView)tasksDialog.findViewById(R.id.notasks);
            			noTasksView.setVisibility(View.VISIBLE);
            			noTasksView.setText(getString(R.string.no_tasks_for_note));
            		}

            		tasksDialog.show();
            		
            		// The create button is looked up after show(); it opens NewTask with this
            		// note's folder and id so the new task is linked to the note.
            		createTask = (Button)tasksDialog.findViewById(R.id.createnewtask);
            		createTask.setOnClickListener(new View.OnClickListener() {
						@Override
                		public void onClick(View v) {
                    		tasksDialog.dismiss();
                    		Intent newTaskIntent = new Intent(NoteEditor.this,NewTask.class);
                    		newTaskIntent.putExtra("foldername", mNote.getCategory());
                    		newTaskIntent.putExtra("noteid", mNote.getId());
                    		startActivityForResult(newTaskIntent,ACTIVITY_CREATE);
                    	}   
                    });
            		moreOrSizePopup.dismiss();
            	}   
            });
        	
        	
        	ActionItem shareNote = new ActionItem();
        	shareNote.setTitle(getString(R.string.share));
        	shareNote.setIcon(getResources().getDrawable(R.drawable.share_icon_25));
            shareNote.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
            		Intent shareIntent = null;
                    
                    // More than one picture needs the multiple-send action; zero or one picture
                    // uses the single-send action.
                    if(imageUris.size() > 1) {
	                    shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    } else {
                    	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    }
                    
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, mNote.getName());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mNote.getDescription());
                    
    				// A single picture goes as one stream URI, with its caption as the title;
    				// several go as a URI list; with no pictures the note is shared as plain text.
    				if(imageUris.size() == 1){
    					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFile(imageUris.get(0))));
    					shareIntent.putExtra(Intent.EXTRA_TITLE, imageCaptions.get(0));
    					shareIntent.setType("image/*");
    				} else if(imageUris.size()>1){
    					ArrayList<Uri> uris = new ArrayList<Uri>();
    					for(int i = 0; i < imageUris.size(); i++){
    						uris.add(Uri.fromFile(getFile(imageUris.get(i))));
    					}
    					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    					shareIntent.setType("image/*");
    				} else {
    					shareIntent.setType("text/plain");
    				}
    				
    				// A chooser is always shown, so the user picks the target app each time.
    				startActivity(Intent.createChooser(shareIntent,getString(R.string.share)));
        			moreOrSizePopup.dismiss();
            	}    
            });
        	
        	ActionItem emailNote = new ActionItem();
        	emailNote.setTitle(getString(R.string.email));
        	emailNote.setIcon(getResources().getDrawable(R.drawable.launcher_email));
        	emailNote.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
            		try {
		                Intent emlIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		                // Empty recipient arrays leave the addresses to be filled in by the user
		                // in the mail app.
		                emlIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
		                emlIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] {});
		    			emlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mNote.getName());
		    			emlIntent.putExtra(android.content.Intent.EXTRA_TEXT, mNote.getDescription());
		    			ArrayList<Uri> uris = new ArrayList<Uri>();
		    			for(int i = 0; i < imageUris.size(); i++){
		    				uris.add(Uri.fromFile(getFile(imageUris.get(i))));
		    			}
		    			if(uris.size()>0){
		    				emlIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    				emlIntent.setType("image/*");
		    			} else {
		    				emlIntent.setType("text/plain");
		    			}
		    			startActivityForResult(emlIntent,0);
            		} catch(ActivityNotFoundException anf){
            			Log.d("", "Email ActivityNotFoundException");
            			Intent emlIntent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse("mailto:"));
		    			emlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mNote.getName());
		    			emlIntent.putExtra(android.content.Intent.EXTRA_TEXT, mNote.getDescription());
		    			ArrayList<Uri> uris = new ArrayList<Uri>();
		    			for(int i = 0; i < imageUris.size(); i++){
		    				uris.add(Uri.fromFile(getFile(imageUris.get(i))));
		    			}
		    			if(uris.size()>0){
		    				emlIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    				emlIntent.setType("image/*");
		    			} else {
		    				emlIntent.setType("text/plain");
		    			}
		    			// setType cleared the mailto: data; setting it again clears the type, since
		    			// mail apps take SENDTO by the mailto: scheme alone.
		    			emlIntent.setData(Uri.parse("mailto:"));
		    			startActivityForResult(emlIntent,0);
            		}
            		moreOrSizePopup.dismiss();
            	}    
            });
        	
        	ActionItem msgNote = new ActionItem();
        	msgNote.setTitle(getString(R.string.messaging));
        	msgNote.setIcon(getResources().getDrawable(R.drawable.comments));
        	msgNote.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        			// The sms_body extra carries the note text, and the intent is addressed to the
        			// platform messaging app's compose screen by class name.
        			smsIntent.putExtra("sms_body", mNote.getDescription()); 
        			smsIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        			ArrayList<Uri> uris = new ArrayList<Uri>();
	    			for(int i = 0; i < imageUris.size(); i++){
	    				uris.add(Uri.fromFile(getFile(imageUris.get(i))));
	    			}
        			if(uris.size()>0){
        				smsIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        				smsIntent.setType("image/*");
        			} else {
        				smsIntent.setType("text/plain");
        			}
        			// Where that app is not installed, the same intent is offered to any app that
        			// takes it.
        			try {
        				startActivityForResult(smsIntent, 0);
        			} catch (ActivityNotFoundException e) {
        				smsIntent.setComponent(null);
        				startActivityForResult(Intent.createChooser(smsIntent, getString(R.string.messaging)), 0);
        			}
        			moreOrSizePopup.dismiss();
        		}    
        	});
        	// Items appear in the order they are added: share, messaging, email, shortcut, then
        	// linked tasks.
        	moreOrSizePopup = new QuickAction2(v);
        	moreOrSizePopup.setAnimStyle(2);
            moreOrSizePopup.addActionItem(shareNote);
            moreOrSizePopup.addActionItem(msgNote);
            moreOrSizePopup.addActionItem(emailNote);
            moreOrSizePopup.addActionItem(noteShortcut);
            moreOrSizePopup.addActionItem(notetask);

            moreOrSizePopup.show();
            
        } else if(v == more2But) {
        	ActionItem addImage = new ActionItem();
        	addImage.setTitle(getString(R.string.add_image));
        	addImage.setIcon(getResources().getDrawable(R.drawable.add_image_24)); 
            addImage.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
            		if(imageUris.size() == 5) {
            			Toast
    					.makeText(
    							NoteEditor.this,
    							getString(R.string.add_images_limit_msg),
    							Toast.LENGTH_LONG).show();
        			} else {
	                	Intent intent = new Intent();
	                    intent.setType("image/*");
	                    intent.setAction(Intent.ACTION_GET_CONTENT);
	                    startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), SELECT_PICTURE);
        			}
        			editorMorePopup.dismiss();
            	}   
            });
            
            ActionItem changeFolder = new ActionItem();
            changeFolder.setTitle(getString(R.string.change_folder));
            changeFolder.setIcon(getResources().getDrawable(R.drawable.change_folder)); 
            changeFolder.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
                	showDialog(DIALOG_CHANGE_FOLDER);
            		editorMorePopup.dismiss();
            	}    
            });
            
            // The popup of the second more button holds the add-image item and the folder item,
            // which opens the folder dialog.
            editorMorePopup = new QuickAction2(v);
        	editorMorePopup.setAnimStyle(2);
            editorMorePopup.addActionItem(addImage);
            editorMorePopup.addActionItem(changeFolder);
            editorMorePopup.show();
            
        } else if(v == createTask) {
        	Log.d("", "111111111111");
    		tasksDialog.dismiss();
    		Intent newTaskIntent = new Intent(NoteEditor.this,NewTask.class);
    		newTaskIntent.putExtra("foldername", mNote.getCategory());
    		newTaskIntent.putExtra("noteid", mNote.getId());
    		startActivityForResult(newTaskIntent,ACTIVITY_CREATE);
        } else if(v == noteFontSizeBut || v == noteFontSizeBut2) {
        	// Each size item shows its label in its own pixel size, is marked when it matches
        	// selectedFontSize, and on click resizes both text views and records its index.
        	// Nothing is written to the database until a save.
        	ActionItem fontNormal = new ActionItem();
            // Item sizes use the same presets as setNoteOtherdata, so index 1 here means 22 scaled
            // pixels there as well.
            final int normalPixelSize = (int)(22*dm.scaledDensity);
            fontNormal.setTitle(getString(R.string.font_normal));
            fontNormal.setFontPxSize(normalPixelSize);
            if(selectedFontSize==1) {
            	fontNormal.setSelected(true);
            }
            fontNormal.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalPixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalPixelSize);
            		selectedFontSize = 1;
        			moreOrSizePopup.dismiss();
            	}   
            });
        	ActionItem fontSmaller = new ActionItem();
            final int smallerPixelSize = (int)(15*dm.scaledDensity);
        	fontSmaller.setTitle(getString(R.string.font_smaller));
            fontSmaller.setFontPxSize(smallerPixelSize);
        	if(selectedFontSize==2) {
    			fontSmaller.setSelected(true);
    		}
        	fontSmaller.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerPixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerPixelSize);
            		selectedFontSize = 2;
        			moreOrSizePopup.dismiss();
            	}   
            });
        	ActionItem fontSmall = new ActionItem();
            final int smallPixelSize = (int)(18*dm.scaledDensity);
            fontSmall.setTitle(getString(R.string.font_small));
            fontSmall.setFontPxSize(smallPixelSize); 
            if(selectedFontSize==3){
            	fontSmall.setSelected(true);
            }
            fontSmall.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallPixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallPixelSize);
            		selectedFontSize = 3;
        			moreOrSizePopup.dismiss();
            	}   
            });
        	
        	ActionItem fontLarge = new ActionItem();
            final int largePixelSize = (int)(26*dm.scaledDensity);
            fontLarge.setTitle(getString(R.string.font_large));
            fontLarge.setFontPxSize(largePixelSize);
            if(selectedFontSize==4){
            	fontLarge.setSelected(true);
            }
            fontLarge.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largePixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largePixelSize);
            		selectedFontSize = 4;
        			moreOrSizePopup.dismiss();
            	}   
            });
            
            ActionItem fontHuge = new ActionItem();
            final int hugePixelSize = (int)(35*dm.scaledDensity);
            fontHuge.setTitle(getString(R.string.font_huge));
            fontHuge.setFontPxSize(hugePixelSize);
            if(selectedFontSize==5){
            	fontHuge.setSelected(true);
            }
            fontHuge.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hugePixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hugePixelSize);
            		selectedFontSize = 5;
        			moreOrSizePopup.dismiss();
            	}   
            });

            ActionItem fontLarger = new ActionItem();
            final int largerPixelSize = (int)(30*dm.scaledDensity);
            fontLarger.setTitle("Larger");
            fontLarger.setFontPxSize(largerPixelSize);
            if(selectedFontSize==6){
            	fontLarger.setSelected(true);
            }
            fontLarger.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerPixelSize);
            		mReadOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerPixelSize);
            		selectedFontSize = 6;
        			moreOrSizePopup.dismiss();
            	}   
            });
            
            // Sizes are listed from largest to smallest
            moreOrSizePopup = new QuickAction2(v);
        	// moreOrSizePopup is reassigned to this popup, so the size items' dismiss calls close it
        	// rather than the more-button popup.
        	moreOrSizePopup.setAnimStyle(3);
            moreOrSizePopup.addActionItem(fontHuge);
            moreOrSizePopup.addActionItem(fontLarger);
            moreOrSizePopup.addActionItem(fontLarge);
            moreOrSizePopup.addActionItem(fontNormal);
            moreOrSizePopup.addActionItem(fontSmall);
            moreOrSizePopup.addActionItem(fontSmaller);
            moreOrSizePopup.show();
        } else if(v == noteFontBut || v == noteFontBut2) {
        	// Font face items follow the same pattern as the size items, with each label drawn in
        	// its own face. The typefaces are loaded from assets every time the popup is built.
        	ActionItem fontArial = new ActionItem();
        	final Typeface arialFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        	fontArial.setTitle(getString(R.string.font_arial));
        	fontArial.setFont(arialFont);
        	if(selectedFontStyle==1) {
        		fontArial.setSelected(true);
        	}
        	fontArial.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(arialFont);
        			mText.setTypeface(arialFont);
        			selectedFontStyle = 1;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontComic = new ActionItem();
        	final Typeface comicFont = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
        	fontComic.setTitle(getString(R.string.font_comic));
        	fontComic.setFont(comicFont);
        	if(selectedFontStyle==2) {
        		fontComic.setSelected(true);
        	}
        	fontComic.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(comicFont);
        			mText.setTypeface(comicFont);
        			selectedFontStyle = 2;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontCourier = new ActionItem();
        	final Typeface courierFont = Typeface.createFromAsset(getAssets(), "fonts/cour.ttf");
        	fontCourier.setTitle(getString(R.string.font_courier));
        	fontCourier.setFont(courierFont);
        	if(selectedFontStyle==3) {
        		fontCourier.setSelected(true);
        	}
        	fontCourier.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(courierFont);
        			mText.setTypeface(courierFont);
        			selectedFontStyle = 3;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontCorsiva = new ActionItem();
        	final Typeface corsivaFont = Typeface.createFromAsset(getAssets(), "fonts/MTCORSVA.TTF");
        	fontCorsiva.setTitle(getString(R.string.font_corsiva));
        	fontCorsiva.setFont(corsivaFont);
        	if(selectedFontStyle==4) {
        		fontCorsiva.setSelected(true);
        	}
        	fontCorsiva.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(corsivaFont);
        			mText.setTypeface(corsivaFont);
        			selectedFontStyle = 4;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontTahoma = new ActionItem();
        	final Typeface tahomaFont = Typeface.createFromAsset(getAssets(), "fonts/tahoma.ttf");
        	fontTahoma.setTitle(getString(R.string.font_tahoma));
        	fontTahoma.setFont(tahomaFont);
        	if(selectedFontStyle==5) {
        		fontTahoma.setSelected(true);
        	}
        	fontTahoma.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(tahomaFont);
        			mText.setTypeface(tahomaFont);
        			selectedFontStyle = 5;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontTrebuchet = new ActionItem();
        	final Typeface trebuchetFont = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");
        	fontTrebuchet.setTitle(getString(R.string.font_trebuchet));
        	fontTrebuchet.setFont(trebuchetFont);
        	if(selectedFontStyle==6) {
        		fontTrebuchet.setSelected(true);
        	}
        	fontTrebuchet.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(trebuchetFont);
        			mText.setTypeface(trebuchetFont);
        			selectedFontStyle = 6;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	ActionItem fontVerdana = new ActionItem();
        	final Typeface verdanaFont = Typeface.createFromAsset(getAssets(), "fonts/verdana.ttf");
        	fontVerdana.setTitle(getString(R.string.font_verdana));
        	fontVerdana.setFont(verdanaFont);
        	if(selectedFontStyle==7) {
        		fontVerdana.setSelected(true);
        	}
        	fontVerdana.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			mReadOnlyText.setTypeface(verdanaFont);
        			mText.setTypeface(verdanaFont);
        			selectedFontStyle = 7;
        			fontPopup.dismiss();
        		}   
        	});
        	
        	fontPopup = new QuickAction2(v);
        	fontPopup.setAnimStyle(3);
        	fontPopup.addActionItem(fontArial);
        	fontPopup.addActionItem(fontComic);
        	fontPopup.addActionItem(fontCourier);
        	fontPopup.addActionItem(fontCorsiva);
        	fontPopup.addActionItem(fontTahoma);
        	fontPopup.addActionItem(fontTrebuchet);
        	fontPopup.addActionItem(fontVerdana);
        	// Face indexes 1 to 7 set here match the asset order used by setNoteOtherdata, so a
        	// saved index reloads the same face.
        	fontPopup.show();
        	
        }
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Only a successful picture pick is handled: the picked item's file path is looked up in
		// the media store, and decodeFile downsamples and copies it and appends its path to
		// imageUris. Once that path is there, the bitmap and a placeholder caption are appended
		// here, and the picture goes into the first slot whose ImageView field is null. Other
		// request codes and cancelled results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (reqCode == SELECT_PICTURE) {
				// Cleared so that the onResume following this result does not parse the stored
				// pictures again and append duplicates.
				imageLoadOnCreate = false;
				Uri selectedImageUri = data.getData();
				Bitmap b;
				File f = getGalleryFile(selectedImageUri); 
				// When the media store yields no file, decodeFile is not called and no path is
				// stored.
				if(f != null) {
					b = decodeFile(f);
				} else {
					b = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
				}
				// A picture that was not found or not copied has no stored path, so nothing is
				// added and the three lists stay aligned.
				if(imageUris.size() == imageCaptions.size()) {
					return;
				}
				if(bitmapHolder==null){
					bitmapHolder = new ArrayList<Bitmap>();
				}
				bitmapHolder.add(b);
				// A single space is stored as the caption; the caption dialog trims it, and the
				// slot label is set to an empty string.
				imageCaptions.add(" ");
				Log.d("", "^^^^^^^^^selectedImageUri.getPath():"+selectedImageUri.getPath());
				Log.d("", "^^^^^^^^^bitmapHolder size:"+bitmapHolder.size());
				Log.d("", "^^^^^^^^^imageCaptions Holder size:"+imageCaptions.size());
				// Show the picture in the first free image slot
				if(noteImage == null){
					((LinearLayout)findViewById(R.id.noteimagelayout1)).setVisibility(View.VISIBLE);
					noteImage = (ImageView)findViewById(R.id.noteimage1);
					noteImage.setImageBitmap(b);
					noteImage.setScaleType(ImageView.ScaleType.FIT_XY );
					TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption1);
					imgCapTxtView.setText("");
					
					final ImageButton closeBut1 = (ImageButton) findViewById(R.id.close1);
					closeBut1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							rearrangeNotePhotos(1);
						}
					});
					final ImageButton editBut1 = (ImageButton) findViewById(R.id.editcaption1);
					editBut1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectedImageNum = 1;
							NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
							NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
						}
					});
				} else if(noteImage2 == null) {
					((LinearLayout)findViewById(R.id.noteimagelayout2)).setVisibility(View.VISIBLE);  
					noteImage2 = (ImageView)findViewById(R.id.noteimage2);
					noteImage2.setImageBitmap(b);
					noteImage2.setScaleType(ImageView.ScaleType.FIT_XY );
					TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption2);
					imgCapTxtView.setText("");
					
					final ImageButton closeBut2 = (ImageButton) findViewById(R.id.close2);
					closeBut2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							rearrangeNotePhotos(2);
						}
					});
					final ImageButton editBut2 = (ImageButton) findViewById(R.id.editcaption2);
					editBut2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectedImageNum = 2;
							NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
							NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
						}
					});
				} else if(noteImage3 == null) {
					((LinearLayout)findViewById(R.id.noteimagelayout3)).setVisibility(View.VISIBLE);
					noteImage3 = (ImageView)findViewById(R.id.noteimage3);
					noteImage3.setImageBitmap(b);
					noteImage3.setScaleType(ImageView.ScaleType.FIT_XY );
					TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption3);
					imgCapTxtView.setText("");
					
					final ImageButton closeBut3 = (ImageButton) findViewById(R.id.close3);
					closeBut3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							rearrangeNotePhotos(3);
						}
					});
					final ImageButton editBut3 = (ImageButton) findViewById(R.id.editcaption3);
					editBut3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectedImageNum = 3;
							NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
							NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
						}
					});
				} else if(noteImage4 == null) {
					((LinearLayout)findViewById(R.id.noteimagelayout4)).setVisibility(View.VISIBLE);
					noteImage4 = (ImageView)findViewById(R.id.noteimage4);
					noteImage4.setImageBitmap(b);
					noteImage4.setScaleType(ImageView.ScaleType.FIT_XY );
					TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption4);
					imgCapTxtView.setText("");
					
					final ImageButton closeBut4 = (ImageButton)  findViewById(R.id.close4);
					closeBut4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							rearrangeNotePhotos(4);
						}
					});
					final ImageButton editBut4 = (ImageButton) findViewById(R.id.editcaption4);
					editBut4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectedImageNum = 4;
							NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
							NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
						}
					});
				} else if(noteImage5 == null) {
					((LinearLayout)findViewById(R.id.noteimagelayout5)).setVisibility(View.VISIBLE);
					noteImage5 = (ImageView)findViewById(R.id.noteimage5);
					noteImage5.setImageBitmap(b);
					noteImage5.setScaleType(ImageView.ScaleType.FIT_XY );
					TextView imgCapTxtView = (TextView)findViewById(R.id.imagecaption5);
					imgCapTxtView.setText("");
					final ImageButton closeBut5 = (ImageButton) findViewById(R.id.close5);
					closeBut5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							rearrangeNotePhotos(5);
						}
					});
					final ImageButton editBut5 = (ImageButton) findViewById(R.id.editcaption5);
					editBut5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectedImageNum = 5;
							NoteEditor.this.removeDialog(DIALOG_IMAGE_CAPTION_EDIT);
							NoteEditor.this.showDialog(DIALOG_IMAGE_CAPTION_EDIT);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Removes picture imageNum (1-based) from all three lists and deletes its stored copy, then
	 * hides the highest slot that is now unused and redraws the remaining pictures from slot 1.
	 * Example: with three pictures, closing slot 2 leaves two entries, slot 3 is hidden and
	 * noteImage3 cleared, and displayImageData shows old pictures 1 and 3 in slots 1 and 2.
	 */
	private void rearrangeNotePhotos(int imageNum) {
		Log.d("", "#########bitmapHolder size:"+bitmapHolder.size());
		imageCaptions.remove(imageNum-1);
		String uri = imageUris.get(imageNum-1);
		File f = getFile(uri);
		// The file is deleted at once, while the row's other-data string still lists it until the
		// next save rewrites that string.
		f.delete();
		imageUris.remove(imageNum-1);
		bitmapHolder.remove(imageNum-1);
		Log.d("", "#########bitmapHolder size:"+bitmapHolder.size());
		Log.d("", "#########imageCaptions size:"+imageCaptions.size());
		Log.d("", "#########imageUris size:"+imageUris.size());
		// The new list size names the slot to hide: size 0 hides slot 1, and size 4 hides slot 5.
		if(bitmapHolder.size()==0) {
			((LinearLayout)findViewById(R.id.noteimagelayout1)).setVisibility(View.GONE);
			noteImage = null;
		} else if(bitmapHolder.size()==1){
			((LinearLayout)findViewById(R.id.noteimagelayout2)).setVisibility(View.GONE);
			noteImage2 = null;
		} else if(bitmapHolder.size()==2){
			((LinearLayout)findViewById(R.id.noteimagelayout3)).setVisibility(View.GONE);
			noteImage3 = null;
		} else if(bitmapHolder.size()==3){
			((LinearLayout)findViewById(R.id.noteimagelayout4)).setVisibility(View.GONE);
			noteImage4 = null;
		} else if(bitmapHolder.size()==4){
			((LinearLayout)findViewById(R.id.noteimagelayout5)).setVisibility(View.GONE);
			noteImage5 = null;
		}
		displayImageData();
	}
	
	/**
	 * Redraws each remaining picture and caption into slots 1 to size. It relies on those slots'
	 * ImageView fields being non-null: slots fill from the lowest free one, and removal clears
	 * only the highest.
	 */
	private void displayImageData(){
		for(int i = 0; i < bitmapHolder.size(); i++){
			if(i==0) {
				noteImage.setImageBitmap(bitmapHolder.get(i));
				noteImage.setScaleType(ImageView.ScaleType.FIT_XY );
				((TextView)findViewById(R.id.imagecaption1)).setText(imageCaptions.get(i));
			} else if(i==1) {
				noteImage2.setImageBitmap(bitmapHolder.get(i));
				noteImage2.setScaleType(ImageView.ScaleType.FIT_XY );
				((TextView)findViewById(R.id.imagecaption2)).setText(imageCaptions.get(i));
			} else if(i==2) {
				noteImage3.setImageBitmap(bitmapHolder.get(i));
				noteImage3.setScaleType(ImageView.ScaleType.FIT_XY );
				((TextView)findViewById(R.id.imagecaption3)).setText(imageCaptions.get(i));
			} else if(i==3) {
				noteImage4.setImageBitmap(bitmapHolder.get(i));
				noteImage4.setScaleType(ImageView.ScaleType.FIT_XY );
				((TextView)findViewById(R.id.imagecaption4)).setText(imageCaptions.get(i));
			} else if(i==4) {
				noteImage5.setImageBitmap(bitmapHolder.get(i));
				noteImage5.setScaleType(ImageView.ScaleType.FIT_XY );
				((TextView)findViewById(R.id.imagecaption5)).setText(imageCaptions.get(i));
			}
		}
	}
    
	/**
	 * Joins a stored relative path to the external storage root; for example,
	 * /TaskNoteApp/.pictures/x1.jpg resolves to that path under the root.
	 */
	private File getFile(String uri) {
		return new File(sdCardPath, uri);
	}
	
    /**
     * Asks the media store for the DATA column of the picked content URI and wraps that path in a
     * File; it returns null when the query yields no row. The cursor is closed here, so it is not
     * a managed one that the activity would query again on restart.
     */
    private File getGalleryFile(Uri uri) {
    	File file = null;
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
    	int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	if (cursor.moveToFirst()) {
    	    String path = cursor.getString(columnIndex);
    	    file = new File(path);
    	}
    	cursor.close();
    	return file;
    }
    
	/**
	 * Reads only the picture's bounds first, picks a sample size and decodes a reduced bitmap. It
	 * then writes that bitmap as a quality-100 JPEG under TaskNoteApp/.pictures in external
	 * storage and appends the copy's relative path to imageUris. IO failures are printed, and the
	 * bitmap decoded so far, possibly null, is returned.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b=null;
		try {
			//Decode image size
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds, the first decode only fills outWidth and outHeight and
			// allocates no pixels.
			boundsOptions.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, boundsOptions);
			fis.close();

			int scale=1;
			Log.d("", "%%%%%%%%%%%Image outHeight:"+boundsOptions.outHeight);
			Log.d("", "%%%%%%%%%%%Image outWidth:"+boundsOptions.outWidth);
			// When either side exceeds 400 px, the scale is 2 raised to round(log2(longest side /
			// 400)). For example, 1600x1200 gives 400/1600 = 0.25, whose log base 0.5 is 2, so the
			// scale is 4; 1000x700 gives about 1.32, which rounds to 1, so the scale is 2.
			if (boundsOptions.outHeight > IMAGE_MAX_HEIGHT_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
				if(boundsOptions.outHeight > boundsOptions.outWidth)
					scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
				else
					scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
				
				Log.d("", "%%%%%%%%%%%Image Scale:"+scale);
			}
			// starting to limit the scaled image
			if(scale > 15)
				scale = 15;
			
			// The scale is then clamped to the range 3 to 15, so small pictures that skipped the
			// computation (scale 1) and the 1000x700 case above are both sampled with 3.
			if(scale < 3)
				scale = 3;
			
			//Decode with inSampleSize
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize=scale;
			FileInputStream fisDecode = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fisDecode, null, sampleOptions);
			fisDecode.close();
			
			//Create the pictures folder if it doesn't exist
			File directory = new File(sdCardPath,"/TaskNoteApp/.pictures/");
		    Log.d("", "Checking directory "+sdCardPath + "/TaskNoteApp/.pictures/");
		    // The pictures folder is created on first use, together with any missing parent
		    // folders.
		    if (!directory.exists()) {
		    	Log.d("", "Creating directory "+sdCardPath + "/TaskNoteApp/.pictures/");
		    	directory.mkdirs();
		    }
		    
		    // The persistent counter gives every copy a new suffix, so repeated picks of the same
		    // file do not overwrite earlier copies.
		    long imageNum = getNextImageNum();
		    
		    // The copy is named after the source without its extension, plus the counter; for
		    // example, IMG_1.jpg with counter 7 becomes IMG_17.jpg. The source name must contain a
		    // dot, otherwise lastIndexOf returns -1 and substring throws
		    // StringIndexOutOfBoundsException, which is not caught here.
		    File file = new File(sdCardPath, "/TaskNoteApp/.pictures/" + f.getName().substring(0, f.getName().lastIndexOf('.')) + imageNum + ".jpg");
	        OutputStream fOut = null;
	        fOut = new FileOutputStream(file);
	        b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	        fOut.flush();
	        fOut.close();

		    // The path is appended here rather than by the caller, and only after the copy has
		    // been written.
		    imageUris.add("/TaskNoteApp/.pictures/" + f.getName().substring(0, f.getName().lastIndexOf('.')) + imageNum + ".jpg");
	        
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Keeps a persistent picture counter in the default shared preferences. It reads
	 * CURRENT_PICTURE_NUM (0 when absent), increments it, commits synchronously and returns the
	 * new value, so the very first call yields 1.
	 */
	private long getNextImageNum() {
		if(sharedPreferences==null){
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		
		long imgNum = sharedPreferences.getLong("CURRENT_PICTURE_NUM",0);
		imgNum++;
		
		if(prefEditor == null){
			prefEditor = sharedPreferences.edit();
		}
		prefEditor.putLong("CURRENT_PICTURE_NUM",imgNum);
    	prefEditor.commit();
    	
		return imgNum;
	}
	
	 /**
	  * Decodes a stored copy at full size for display; an IO failure is printed and null is
	  * returned.
	  */
	 private Bitmap decodeFileForDisplay(File f){
			Bitmap b=null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				FileInputStream fis = new FileInputStream(f);
				b = BitmapFactory.decodeStream(fis, null, o);
				fis.close();

	        } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return b;
		}

	/**
	 * An EditText that underlines every text line. onDraw strokes a line one pixel below each
	 * line's baseline across that line's bounds, then lets EditText draw the text on top.
	 */
	public static class LinedEditText extends EditText {
        private Rect mRect = new Rect();
        private Paint mPaint = new Paint();

        /**
         * The constructor with context and attributes is the one the layout inflater calls when
         * this class is named in a layout.
         */
        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0x800000FF);
        }

        @Override protected void onDraw(Canvas canvas) {
        	int count = getLineCount();
        	Rect r = mRect;
        	Paint paint = mPaint;
        	for (int i = 0; i < count; i++) {
        		int baseline = getLineBounds(i, r);
        		canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        	}
        	super.onDraw(canvas);
        }
    }

	/**
	 * Builds the dialog for an id passed to showDialog. The activity caches the result per id,
	 * which is why callers that need fresh content call removeDialog first. Ids that match no case
	 * fall through and return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		
		final Dialog dialog = null;
		switch (id) {
		case DIALOG_EDIT_NOTE_TITLE:
			final View editNoteTitleView = factory.inflate(R.layout.editnotetitledialog, null);
			final EditText noteTitle = (EditText) editNoteTitleView.findViewById(R.id.notetitle);
			if(mNote != null){
				noteTitle.setText(mNote.getName());
			}
			return new AlertDialog.Builder(NoteEditor.this).
				setTitle(R.string.resolve_title)
				.setView(editNoteTitleView)
				.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int whichButton) {

					/* User clicked OK so do some stuff */
					mNote.setName(noteTitle.getText().toString());
					// The new title is written to the row at once, independent of any later save,
					// and the title bar is updated to match.
					mDbHelper.updateNoteTitle(mNote.getId(), mNote.getName());
					tv = (TextView) getWindow().findViewById(R.id.headerTitleTxtVw);
		        	tv.setText(mNote.getName());
		        	// The confirmation toast appears only when the launch state was edit.
		        	if(state==STATE_EDIT){
						Toast
						.makeText(
								NoteEditor.this,
								getString(R.string.alert_dialog_note_title_updated_msg),
								Toast.LENGTH_LONG).show();
					}
					}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						/* User clicked cancel so do some stuff */
						}
					})
				.create();
		case DIALOG_NOTE_YES_NO_MESSAGE:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.alert_dialog_note_delete_title_msg)
				.setMessage(R.string.alert_dialog_note_delete_confirm_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Deletes by the entity's id and finishes, so no save runs afterwards.
			    	mDbHelper.deleteTaskOrNote(mNote.getId());
		        	Toast
					.makeText(
							NoteEditor.this,
							getString(R.string.alert_dialog_note_deleted_msg),
							Toast.LENGTH_LONG).show();
			    	finish();
			    }
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						}
					})
				.create();
		case DIALOG_CHANGE_FOLDER:
			// The current folder is preselected by its position in the list; a folder that is not
			// in the list gives -1, so nothing is checked. Picking an entry writes the folder to
			// the row at once, updates folder and both headers, and closes the dialog.
			final ArrayList<String> foldersList = mDbHelper.fetchAllFoldersWithoutCount();
			String[] foldersArr = new String[foldersList.size()]; 
			return new AlertDialog.Builder(NoteEditor.this).setIcon(R.drawable.change_folder)
			    .setTitle(R.string.change_folder)
			    .setSingleChoiceItems(foldersList.toArray(foldersArr), foldersList.indexOf(folder), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
						Toast
						.makeText(
								NoteEditor.this,
								getString(R.string.notes_folder_changed_msg)+foldersList.get(whichButton),
								Toast.LENGTH_LONG)
						.show();
						mDbHelper.updateNoteFolder(mRowId, foldersList.get(whichButton));
						folder = foldersList.get(whichButton);
						mNoteHeader.setText(foldersList.get(whichButton));
						mDateHeader.setText(dateFormatter.format(mNote.getModifiedDate().getTime()));
						dialog.cancel();
			        }
			    })
			    
			    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						}
					})
			   .create();
		case DIALOG_NOTE_REVERT_YES_NO_MESSAGE:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.notes_revert_title_msg)
				.setMessage(R.string.notes_revert_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	revert();
			    }
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						}
					})
				.create();
		case DIALOG_NOTE_SAVE_CONFIRMATION_ON_BACK:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.alert_dialog_note_save_title_msg)
				.setMessage(R.string.alert_dialog_note_save_confirm_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Yes saves through the background worker, which then finishes the activity.
			    	saveNoteOnPause = true;
			    	handleNoteSaveAction();
			    }
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						saveNoteOnPause = false;
						// No finishes without writing the editor's text; a new note's row is deleted.
						if (mState == STATE_INSERT) {
							mDbHelper.deleteTaskOrNote(mRowId);
						}
						finish();
						}
					})
				.create();
		case DIALOG_NOTE_SHARE_SAVE_CONFIRMATION_ON_BACK:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.alert_dialog_note_save_title_msg)
				.setMessage(R.string.alert_dialog_note_share_save_confirm_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Yes saves the edited text through the background worker, which then
			    	// finishes the activity.
			    	sharedNote = false;
			    	saveNoteOnPause = true;
			    	handleNoteSaveAction();
			    }
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						saveNoteOnPause = false;
						sharedNote = false;
						// No deletes the row that onCreate inserted for the shared content, then
						// finishes.
						mDbHelper.deleteTaskOrNote(mNote.getId());
						finish();
						}
					})
				.create();
		case DIALOG_IMAGE_CAPTION_EDIT: //edit note image caption
			final View editImageCapView = factory.inflate(R.layout.editimagecaptiondialog, null);
			final EditText imageCap = (EditText) editImageCapView.findViewById(R.id.imagecaption);
			// Needs selectedImageNum between 1 and 5, as set by a slot's edit button, since it
			// indexes the captions list.
			Log.d("", "imageCaptions.get(selectedImageNum-1):"+imageCaptions.get(selectedImageNum-1));
			if(mNote != null){
				// Trimming turns the one-space placeholder of a new picture into an empty field.
				imageCap.setText(imageCaptions.get(selectedImageNum-1).trim());
			}
			return new AlertDialog.Builder(NoteEditor.this).
				setIcon(R.drawable.edit_25)
				.setTitle(R.string.image_caption)
				.setView(editImageCapView)
				.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int whichButton) {

			    	TextView imageCaption = null;
			    	// The label of the selected slot is picked by number, the same way the slots
			    	// are laid out.
			    	if(selectedImageNum==1){
			    		imageCaption = (TextView)findViewById(R.id.imagecaption1);
					}else if(selectedImageNum==2){
						imageCaption = (TextView)findViewById(R.id.imagecaption2);
					}else if(selectedImageNum==3){
						imageCaption = (TextView)findViewById(R.id.imagecaption3);
					}else if(selectedImageNum==4){
						imageCaption = (TextView)findViewById(R.id.imagecaption4);
					}else if(selectedImageNum==5){
						imageCaption = (TextView)findViewById(R.id.imagecaption5);
					}
					imageCaption.setText(imageCap.getText());	
					// The new caption reaches the row only at the next save, through
					// getNoteOtherData.
					imageCaptions.set(selectedImageNum-1, imageCap.getText().toString());
					}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						/* User clicked cancel so do some stuff */
						}
					})
				.create();
			
		case DIALOG_NOTE_NOT_FOUND:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.alert)
				.setMessage(R.string.item_not_found)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// OK finishes, because the note could not be loaded.
			    	finish();
			    }
				}).create();
		//Task Action Dialog
		case TASK_MOD_CALL_ACTION_DIALOG:
			// Phone choices for the selected task come from TaskMasterUtil. The text after each
			// entry's first colon is dialled, for example Home:12345 dials 12345. An empty list
			// switches the title and icon to the no-contact message.
			String[] tasksModCallPhones = TaskMasterUtil.getContactPhones(this,selectedNoteTask.getActionVal(),selectedNoteTask.getOtherData());
			return new AlertDialog.Builder(NoteEditor.this)
				.setTitle(tasksModCallPhones.length!=0?getString(R.string.call_sms_action_select_phonenumber):getString(R.string.no_contact_found))
				.setIcon(tasksModCallPhones.length!=0?R.drawable.sym_action_call:R.drawable.asterisk_yellow)
				.setItems(tasksModCallPhones, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // The 'which' argument contains the index position
				        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tasksModCallPhones[which].substring(tasksModCallPhones[which].indexOf(":")+1)));
				        startActivityForResult(dialIntent,0);
			    }
			}).create();
		case TASK_MOD_EMAIL_ACTION_DIALOG:
			final String[] tasksModEmails = TaskMasterUtil.getContactEmails(this,selectedNoteTask.getActionVal(),selectedNoteTask.getOtherData()); 
    		// The checked addresses are collected here; the list starts empty on each build
    		// because callers call removeDialog first.
    		final ArrayList<String> selectedEmailIds = new ArrayList<String>();
			
			return new AlertDialog.Builder(NoteEditor.this)
				.setTitle(tasksModEmails.length!=0?getString(R.string.select_email_ids):getString(R.string.no_contact_found))
				.setIcon(tasksModEmails.length!=0?R.drawable.launcher_email:R.drawable.asterisk_yellow)
				.setMultiChoiceItems(tasksModEmails, null,
				        new DialogInterface.OnMultiChoiceClickListener() {
				            public void onClick(DialogInterface dialog, int selectedItem,
				                    boolean isChecked) {
				                if (isChecked) {
				                    // If the user checked the item, add it to the selected items
				                    selectedEmailIds.add(tasksModEmails[selectedItem]);
				                } else if (selectedEmailIds.contains(tasksModEmails[selectedItem])) {
				                    // Else, if the item is already in the array, remove it 
				                    selectedEmailIds.remove(tasksModEmails[selectedItem]);
				                }
				            }
				        })
				        // Set the action buttons
				        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	Intent emailIntent = new Intent(Intent.ACTION_SEND);
				    			emailIntent.setType("plain/text");
				    			// Only the checked addresses are sent, with a blank subject and
				    			// body.
				    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, selectedEmailIds.toArray(new String[selectedEmailIds.size()]));
				    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""); 
				    			startActivityForResult(emailIntent,0);
				            }
				        })
				        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {

				            }
				        }).create();
		case TASK_MOD_VISITADDRESS_ACTION_DIALOG:
			String[] tasksModAddresses = TaskMasterUtil.getContactAddresses(this,selectedNoteTask.getActionVal(),selectedNoteTask.getOtherData());
			
			return new AlertDialog.Builder(this)
			.setTitle(tasksModAddresses.length!=0?getString(R.string.visitaction_select_address):getString(R.string.no_contact_found))
			.setIcon(tasksModAddresses.length!=0?R.drawable.launcher_maps:R.drawable.asterisk_yellow)
			.setItems(tasksModAddresses, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        Intent mapIntent = null;
		        new Geocoder(NoteEditor.this,Locale.getDefault());
		        // Tasks whose other data equals the contact marker open the contact's address: a
		        // geo query on SDK levels below 5, otherwise the contacts data URI for the address
		        // id. Other tasks use the action value as a geo query.
		        if(selectedNoteTask.getOtherData()!=null && selectedNoteTask.getOtherData().equals("<C0N>")){//contacts
		        	if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR){
		        		mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+tasksModAddresses[which]));
		        	} else{
		        		mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/"+TaskMasterUtil2.getContactAddressID(NoteEditor.this,selectedNoteTask.getActionVal(),which)));
		        	}
		        } else {//location
			        mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				    Uri.parse("geo:0,0?q="+ selectedNoteTask.getActionVal()));
		        }
			    startActivityForResult(mapIntent,0);
			    }
			}).create();
		case TASK_MOD_BROWSE_ACTION_DIALOG:
			String webURL;
			// A missing URL still shows one list entry, with a placeholder label.
			if((selectedNoteTask.getActionVal() != null)){
				webURL = selectedNoteTask.getActionVal();
			} else {
				webURL = "[URL is blank]. Launch Browser";
			}
			return new AlertDialog.Builder(NoteEditor.this)
				.setTitle(selectedNoteTask.getName())
				.setItems(new String[]{webURL}, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // The 'which' argument contains the index position
				        String url = selectedNoteTask.getActionVal();
			        	if(url!=null && url.length()>0){
			        		if(url.indexOf("http://")==-1 && url.indexOf("https://")==-1){
			        			url = "http://"+selectedNoteTask.getActionVal();
			        		}  
			        	} else {
			        		url = "http://www.google.com";
			        	}
				        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        startActivityForResult(browseIntent,0);
			    }
			}).create(); 
		case TASK_MOD_SMS_ACTION_DIALOG:
			final String[] tasksModSMSPhones = TaskMasterUtil.getContactPhones(this,selectedNoteTask.getActionVal(),selectedNoteTask.getOtherData());
			return new AlertDialog.Builder(NoteEditor.this)
				.setTitle(tasksModSMSPhones.length!=0?getString(R.string.call_sms_action_select_phonenumber):getString(R.string.no_contact_found))
				.setIcon(tasksModSMSPhones.length!=0?R.drawable.comments:R.drawable.asterisk_yellow)
				.setItems(tasksModSMSPhones, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // The 'which' argument contains the index position
			    	String phoneNum = tasksModSMSPhones[which].substring(tasksModSMSPhones[which].indexOf(":")+1).replace("-", "");
			        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNum));
			        startActivityForResult(smsIntent,0); 
			    }
			}).create();
		case DIALOG_DELETE_TASK_YES_NO_MESSAGE:
			return new AlertDialog.Builder(NoteEditor.this)
				.setIcon(R.drawable.asterisk_yellow)
				.setTitle(R.string.alert_dialog_task_delete_title_msg)
				.setMessage(R.string.alert_dialog_task_delete_confirm_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Toast.makeText(getApplicationContext(), getString(R.string.taskdeleted), Toast.LENGTH_LONG).show();
					// Cancels the task's alarm, deletes the task row and reloads the task list so
					// the dialog reflects the change.
					cancelAlarm();
					mDbHelper.deleteTaskOrNote(selectedNoteTask.getId());
					refreshTaskList();
			    }
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						
						}
					})
				.create();	
		}	
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// A tap on a linked task builds a new popup anchored to the tapped row, records the task
		// in selectedNoteTask, adds the items for it and shows the popup.
		taskActionPopup = new QuickAction(v);
    	
    	if(taskListAdapter != null) {
    		selectedNoteTask = taskListAdapter.getTaskEntity(position);
        	setTaskActionItems(selectedNoteTask);
    	}
        
        taskActionPopup.setAnimStyle(1);
        taskActionPopup.animateTrack(true); 
        taskActionPopup.showAsDropDown();
	}
	
	/**
	 * Adds the popup items for one task. A task with a regular action gets one item for that
	 * action; a contact task gets call, email, SMS and visit items. Every task also gets edit and
	 * delete items, and a task not yet completed gets a mark-complete item.
	 */
	private void setTaskActionItems(final TaskNoteEntity entity) {
		ArrayList<String> taskActions = new ArrayList<String>();
		if(!entity.getAction().equals(getString(R.string.noneaction)) && !entity.getAction().equals(getString(R.string.contact_action))) {
			taskActions.add(entity.getAction());
	    	ActionItem taskAction = new ActionItem();
	    	taskAction.setTitle(TaskMasterUtil.getTaskActionText(getApplicationContext(),entity.getAction()));
	    	taskAction.setIcon(getResources().getDrawable(TaskMasterUtil.getTaskIcon(getApplicationContext(), entity.getAction())));  
	    	taskAction.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if(getString(R.string.callaction).equals(entity.getAction())) {
	    				try{
	    					// The cached dialog is removed first so it is rebuilt for the current
	    					// task; any exception from the removal is only logged.
	    					removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
	    				} catch(Exception e){
	    					Log.i("", e.getMessage());
	    				}
	    				showDialog(TASK_MOD_CALL_ACTION_DIALOG);
	    			} else if(getString(R.string.emailaction).equals(entity.getAction())) {
	    				try{
	    					removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
	    				} catch(Exception e){
	    					Log.i("", e.getMessage());
	    				}
	    				showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
	    			} else if(getString(R.string.visitaction).equals(entity.getAction())) {
	    				try{
	    					removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
	    				} catch(Exception e){
	    					Log.i("", e.getMessage());
	    				}
	    				showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
	    			} else if(getString(R.string.browseaction).equals(entity.getAction())) {
	    				try{
	    					removeDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
	    				} catch(Exception e){
	    					Log.i("", e.getMessage());
	    				}
	    				showDialog(TASK_MOD_BROWSE_ACTION_DIALOG);
	    			} else if(getString(R.string.smsaction).equals(entity.getAction())) { 
	    				try{
	    					removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
	    				} catch(Exception e){
	    					Log.i("", e.getMessage());
	    				}
	    				showDialog(TASK_MOD_SMS_ACTION_DIALOG);
	    			} else if(getString(R.string.listaction).equals(entity.getAction())) {
	    				// List tasks open the checklist screen with the task id, its other data
	    				// and its name.
	    				Intent checkListIntent = new Intent(NoteEditor.this,CheckList.class);	
	    				checkListIntent.putExtra("_id", entity.getId());
	    				checkListIntent.putExtra("otherdata", entity.getOtherData());
	    				checkListIntent.putExtra("name", entity.getName());
	    				startActivityForResult(checkListIntent,EDIT_CHECKLIST_REQUEST);
	    			}
	    			// Both the popup and the linked-task dialog close after the action starts.
	    			taskActionPopup.dismiss();
	    			tasksDialog.dismiss();
	    		}    
	    	});
	    	taskActionPopup.addActionItem(taskAction);
		} else if(entity.getAction().equals(getString(R.string.contact_action))) {
			ActionItem callAction = new ActionItem();
	    	callAction.setTitle(getString(R.string.call));
	    	callAction.setIcon(getResources().getDrawable(R.drawable.sym_action_call_24));
	    	callAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
	    				removeDialog(TASK_MOD_CALL_ACTION_DIALOG);
	    			} catch(Exception e){
	    				Log.d("", e.getMessage());
	    			}
					showDialog(TASK_MOD_CALL_ACTION_DIALOG);
		    		taskActionPopup.dismiss();
				}    
			});
	    	
	    	ActionItem emailAction = new ActionItem();
	    	emailAction.setTitle(getString(R.string.emailcontact));
	    	emailAction.setIcon(getResources().getDrawable(R.drawable.launcher_email));
	    	emailAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
	    				removeDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
	    			} catch(Exception e){
	    				Log.d("", e.getMessage());
	    			}
					showDialog(TASK_MOD_EMAIL_ACTION_DIALOG);
		    		taskActionPopup.dismiss();
				}    
			});
			
	    	ActionItem smsAction = new ActionItem();
	    	smsAction.setTitle(getString(R.string.sendsms));
	    	smsAction.setIcon(getResources().getDrawable(R.drawable.comments_25));
	    	smsAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					try{
	    				removeDialog(TASK_MOD_SMS_ACTION_DIALOG);
	    			} catch(Exception e){
	    				Log.d("", e.getMessage());
	    			}
					showDialog(TASK_MOD_SMS_ACTION_DIALOG);
		    		taskActionPopup.dismiss();
				}    
			});
			
			ActionItem visitAction = new ActionItem();
			visitAction.setTitle(getString(R.string.visitlocation));
			visitAction.setIcon(getResources().getDrawable(R.drawable.launcher_maps)); 
			visitAction.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					try{
	    				removeDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
	    			} catch(Exception e){
	    				Log.d("", e.getMessage());
	    			}
					showDialog(TASK_MOD_VISITADDRESS_ACTION_DIALOG);
		    		taskActionPopup.dismiss();
				}    
			});
			
	    	taskActionPopup.addActionItem(callAction);
	    	taskActionPopup.addActionItem(emailAction);
	    	taskActionPopup.addActionItem(smsAction);
	    	taskActionPopup.addActionItem(visitAction);
		}
		
    	// Edit opens ViewTask for the selected task after closing both the popup and the dialog.
    	ActionItem editTask = new ActionItem();
    	editTask.setTitle(getString(R.string.viewedit));
    	editTask.setIcon(getResources().getDrawable(R.drawable.edit_25));

    	editTask.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		taskActionPopup.dismiss();
        		tasksDialog.dismiss();
        		Intent editTaskIntent = new Intent(NoteEditor.this,ViewTask.class);
        		editTaskIntent.putExtra("_id", selectedNoteTask.getId());
    			startActivityForResult(editTaskIntent,ACTIVITY_CREATE);
			}    
		});
    	taskActionPopup.addActionItem(editTask);
    	
    	ActionItem deleteTask = new ActionItem();
    	deleteTask.setTitle(getString(R.string.delete));
    	deleteTask.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
    	deleteTask.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
        		taskActionPopup.dismiss();
       			// Delete goes through a confirmation dialog, whose Yes button removes the task and
       			// refreshes the list.
       			showDialog(DIALOG_DELETE_TASK_YES_NO_MESSAGE);
			}    
		});
    	taskActionPopup.addActionItem(deleteTask);
    	
    	// The mark-complete item is offered only while the task's status differs from completed.
    	if(!entity.getStatus().equals(getString(R.string.statuscompleted))) {
	        ActionItem markComplete = new ActionItem(); 
			markComplete.setTitle(getString(R.string.markcomplete));
			markComplete.setIcon(getResources().getDrawable(R.drawable.completed_tick));
			markComplete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	        		taskActionPopup.dismiss();
	        		Toast.makeText(getApplicationContext(), getString(R.string.taskmarkcomplete), Toast.LENGTH_LONG).show();
					mDbHelper.markTaskComplete(selectedNoteTask.getId(),getString(R.string.statuscompleted));
					cancelAlarm();
					// A repeating task gets its next occurrence created before the list is
					// refreshed, so the new row shows up right away.
					if(TaskMasterUtil.isTaskRepeatable(selectedNoteTask.getRepeat(), NoteEditor.this)) {
						createRepeatTask();
					}
					refreshTaskList();
				}    
			});
			taskActionPopup.addActionItem(markComplete);
    	}
	}
	
	private void cancelAlarm() {
		Intent alarmIntent = new Intent(this, AlarmIntentReceiver.class);
		alarmIntent.putExtra("_id", selectedNoteTask.getId());
		alarmIntent.putExtra("name", selectedNoteTask.getName());
		// The per-task data URI is what matches the PendingIntent the alarm was set with.
		alarmIntent.setData(Uri.parse("taskId://" + selectedNoteTask.getId()));
		PendingIntent alarmSender = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmSender);
	}
	
	/**
	 * Reloads the linked tasks from the database into the adapter, if the task dialog has ever
	 * been opened.
	 */
	private void refreshTaskList() {
		if(taskListAdapter != null){
			taskListAdapter.clearData();
			taskListAdapter.initNoteTasks(mNote.getId());
			taskListAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * 1. Finds the next due date
	 * 2. Updates the task due date with the new due date
	 * 3. The checklist items needs to be set uncompleted as well
	 * 4. Status needs to be set as not started
	 * 5. Set reminder if needed
	 */
	private void createRepeatTask() {
		// Reuses selectedNoteTask as the template: its in-memory fields are changed and it is
		// inserted as a new row through createTaskOrNote, while the completed row stays as it is.
		Calendar repeatTaskDue = TaskMasterUtil.getRepeatTaskDueDate(selectedNoteTask,NoteEditor.this);
		
		selectedNoteTask.setDueDate(repeatTaskDue);
		if(selectedNoteTask.getAction().equals(getString(R.string.listaction))){
			// Every [1] marker in a checklist's other data becomes [0].
			String checkList = selectedNoteTask.getOtherData().replace("[1]", "[0]");
			selectedNoteTask.setOtherData(checkList);
		}
		selectedNoteTask.setStatus(getString(R.string.statusnotstarted));
		long newTaskId = mDbHelper.createTaskOrNote(selectedNoteTask);
		
		Log.d("", "Repeat task " + newTaskId + " created for due date:" + mNote.getDueDate().getTime());
		
		// Unless the task has no reminder, an alarm is set for the new row's id at the new due
		// time.
		if(!selectedNoteTask.getAlarm().equals(getString(R.string.noreminder))) {
			TaskMasterUtil.setAlarmService(this,newTaskId,repeatTaskDue.getTimeInMillis(),selectedNoteTask.getName(),selectedNoteTask.getAlarm());
		}
	}

}
