package com.syrivo.todonote.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Backs up the task, category and folder tables to a tab-separated file on external storage and
 * restores them, reporting progress and results through the handler. A message's what value is 0
 * on success, -1 on I/O failure, -2 when no backup file exists, and otherwise a progress
 * percentage.
 */
public class TaskNoteBackupRestore {
	private Context _ctx;
	private TaskMasterDbAdapter _adapter;
	private Handler _handler;
	private SQLiteDatabase _db;
	private Exporter _exporter;
	private int progress=0;
	public boolean inprocess=true;
	private String restoreResult=null;
	/**
	 * default quote character for escaping fields
	 */
	private static final char QUOTE_DEFAULT = '"';
	public final static String EXPORT_FILE_NAME="/sdcard/TaskNoteApp/bkp/tasknoteapp_backup.csv";

	/**
	 * Counters used for backup stats.
	 */
	private int tasksBkpCount=0;
	private int notesBkpCount=0;
	private int foldersBkpCount=0;
	private int categoryBkpCount=0;

	public TaskNoteBackupRestore(Context ctx,SQLiteDatabase db,Handler handler){
		this._ctx=ctx;
		this._db=db;
		this._handler=handler;
	}
	
	/**
	 * Only this constructor sets _adapter, and importData uses _adapter, so a restore has to be
	 * built with this constructor.
	 */
	public TaskNoteBackupRestore(Context ctx,TaskMasterDbAdapter adapter,Handler handler){
		this._ctx=ctx;
		this._adapter=adapter;
		this._db=adapter.getSQLiteDatabase();
		this._handler=handler;
	}
	
	public void exportData() {
		log("Exporting Data");
		// First make sure the directory on SD card exists.
		try {
			File directory = new File("/sdcard/TaskNoteApp/bkp");
			if ( ! directory.exists() ) {
				Log.d("","Creating directory /sdcard/TaskNoteApp/bkp");
		        directory.mkdirs();
			}
	        File myFile = new File(EXPORT_FILE_NAME);
	        myFile.createNewFile();
	        // The last backup left the file read-only; it is made writable again to be replaced.
	        myFile.setWritable(true);
	        FileOutputStream fOut = new FileOutputStream(myFile);
	        BufferedOutputStream bos = new BufferedOutputStream(fOut);
			_exporter = new Exporter(bos);
			/**
			 * Lets identify/fetch all the tables to be exported.
			 */
			String sql="SELECT * FROM sqlite_master";
			Cursor cur = _db.rawQuery(sql,new String[]{});
			cur.moveToFirst();
			// The loop stops once moveToNext has stepped past the last row, because the position
			// then equals the count. On an empty result set, moveToFirst leaves the position at
			// -1, which is less than 0, so the loop body would still run once against an invalid
			// row.
			while(cur.getPosition() < cur.getCount()){
				String tableName = cur.getString(cur.getColumnIndex("name"));
				// SQLite's own bookkeeping tables are left out, so every section in the file maps
				// to a user table. The rows come from sqlite_master, which also lists indexes and
				// triggers, and each name found is queried as a table.
				if(tableName.equals("android_metadata") || tableName.equals("sqlite_sequence")){
					//Skip these tables
				}else{
					exportTable(tableName);
				}
				cur.moveToNext();
			}
			if(cur != null)cur.close();
			_exporter.close();
			myFile.setReadOnly();
			inprocess=false;
			Message resultMsg=new Message();
			StringBuffer sbuf=new StringBuffer("Backup file location:\n");
			sbuf.append(EXPORT_FILE_NAME);
			sbuf.append("\n\n");
			sbuf.append("Backed Up ");
			sbuf.append(tasksBkpCount).append(" tasks and ");
			sbuf.append(categoryBkpCount).append(" categories.");
			sbuf.append("\n\n");
			sbuf.append("Backed Up ");
			sbuf.append(notesBkpCount).append(" notes and ");
			sbuf.append(foldersBkpCount).append(" folders.");
			resultMsg.obj=sbuf.toString();
			resultMsg.what=0;
			_handler.sendMessage(resultMsg);
		}catch (IOException e) {
			e.printStackTrace();
			_handler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * Writes one section: a START line, one line per row with each value followed by a tab, and
	 * then an END line. Restore relies on this layout and reads the values by column position.
	 */
	private void exportTable(String tableName) throws IOException {
		_exporter.startTable(tableName);
		String sql="select * from "+tableName;
		Cursor cur=_db.rawQuery(sql,new String[]{});
		int numcols = cur.getColumnCount();
		cur.moveToFirst();
		/**
		 * Below code is for tracking how many records are processed.
		 */
		int i=1;
		int rowCount=cur.getCount();
        while(cur.getPosition() < cur.getCount()){
        	for(int idx=0;idx<numcols;idx++){
        		String name = cur.getColumnName(idx);
        		String val=null;
        		// The locked and pwd values are always blanked, so a restored row never carries a
        		// lock or a password from the backup.
        		if(name.equals("locked")){
        			val = "N";
        		}else if(name.equals("pwd")){
        			val = "";
        		}else{
        			val=escapeColVal(cur.getString(idx));
        		}
        		if(name.equals("isnote")){
        			// escapeColVal wraps values in quotes, so a notes flag of Y arrives here as
        			// "Y" with the quotes.
        			if("\"Y\"".equals(val)){
        				notesBkpCount++;
        			}else{
        				tasksBkpCount++;
        			}
        		}
        		_exporter.addColumn(name, val);
        	}
        	// i counts rows finished plus one, so the progress for the last row overshoots its
        	// band. With 4 task rows, the last one gives 5*50/4 = 62 instead of 50.
        	i++;
        	if(tableName.equals("categories")){
        		categoryBkpCount++;
        	}else if(tableName.equals("folders")){
        		foldersBkpCount++;
        	}
        	_exporter.endRow();
        	cur.moveToNext();
			if(tableName.equals("tasksandnotes")){
				// Tasks and notes fill 1-50, categories 50-75 and folders 75-100. Any other table
				// sends no progress. rowCount cannot be zero here, because the loop only runs when
				// rows exist.
				progress = Math.max(1, i*50/rowCount);
				_handler.sendEmptyMessage(progress);
        	}else if(tableName.equals("categories")){
				progress = i*25/rowCount+50;
				_handler.sendEmptyMessage(progress);
        	}else if(tableName.equals("folders")){
				progress = i*25/rowCount+75;
				_handler.sendEmptyMessage(progress);
        	}
        }
        if(cur != null)cur.close();
		_exporter.endTable();
	}

	public int getProgress(){
		return progress;
	}

	public void importData() {
        File file = new File(EXPORT_FILE_NAME);
        if(!file.exists()){
        	_handler.sendEmptyMessage(-2);
        	return;
        }
		FileReader fileReader=null;
		try {
			fileReader = new FileReader(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			_handler.sendEmptyMessage(-1);
			return;
		}
		// The file is read back as tab-separated, with opencsv stripping the quotes and escapes
		// that escapeColVal added on export.
		CSVReader csvreader= new CSVReader(fileReader,'\t');
		int datasetCounter=1;
		// Everything inserted during the restore either commits together or not at all. The
		// transaction only succeeds if every line is processed without an exception.
		_db.beginTransaction();
		DatabaseUtils.InsertHelper taskNoteInsertHelper=null;
		DatabaseUtils.InsertHelper categoryInsertHelper=null;
		DatabaseUtils.InsertHelper folderInsertHelper=null;
		// These lists are fetched once, before any inserts. A category or folder name that appears
		// twice in the file is therefore inserted twice.
		ArrayList<String> catList=_adapter.fetchAllCategories();
		ArrayList<String> folList=_adapter.fetchAllFoldersWithoutCount();
		int tasksCount=0;
		int tasksCreatedCount=0;
		int notesCount=0;
		int notesCreatedCount=0;
		int foldersCount=0;
		int foldersCreatedCount=0;
		int categoryCount=0;
		int categoryCreatedCount=0;
		int nameCol=0;int descCol=0;int catCol=0;int actionCol=0;
		int actionValCol=0;int priorityCol=0;int statusCol=0;
		int datetimeCol=0;int reminderCol=0;int repeatTaskCol=0;
		int isNoteCol=0;int otherDataCol=0;int modDateCol=0;
		int categorynameCol=0;int foldernameCol=0;int lockedCol=0;
		try{
			// The whole file is loaded into memory. The position j out of count is what drives the
			// restore progress percentage.
			List<String[]> allLines = csvreader.readAll();
			int count=allLines.size();
			// - List of all imported note keys to new ids.
			HashMap<String,Long> oldToNewNoteIds=new HashMap<String,Long>();
			for(int j=0;j<count;j++){
				String[] lineVals=allLines.get(j);
				/**
				 * Sections appear in order: tasks and notes, categories, folders.
				 */
				//For tasks and notes
				if(datasetCounter==1){
					if(lineVals[0].equals("START")){
						taskNoteInsertHelper=new DatabaseUtils.InsertHelper(_db,"tasksandnotes");
						nameCol=taskNoteInsertHelper.getColumnIndex("name");
						descCol=taskNoteInsertHelper.getColumnIndex("description");
						catCol=taskNoteInsertHelper.getColumnIndex("category");
						actionCol=taskNoteInsertHelper.getColumnIndex("action");
						actionValCol=taskNoteInsertHelper.getColumnIndex("actionval");
						priorityCol=taskNoteInsertHelper.getColumnIndex("priority");
						statusCol=taskNoteInsertHelper.getColumnIndex("status");
						datetimeCol=taskNoteInsertHelper.getColumnIndex("duedate");
						reminderCol=taskNoteInsertHelper.getColumnIndex("alarm");
						repeatTaskCol=taskNoteInsertHelper.getColumnIndex("repeat");
						isNoteCol=taskNoteInsertHelper.getColumnIndex("isnote");
						otherDataCol=taskNoteInsertHelper.getColumnIndex("otherdata");
						modDateCol=taskNoteInsertHelper.getColumnIndex("modifieddate");
						progress = 1;
						_handler.sendEmptyMessage(progress);
					}else if(lineVals[0].equals("END")){
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
						datasetCounter++;
				    }else{
						// If the task or note is already exists, dont create.
						if("Y".equals(lineVals[11])){
							notesCount++;
						}else{
							tasksCount++;
						}
						// A row counts as existing when both its name and its duedate match. A row
						// without a due date, written as an empty field, matches a row of the same
						// name that has none either. Long.parseLong throws on a non-numeric
						// duedate, and that exception is not an IOException, so it is not caught here.
						if("".equals(lineVals[8]) ? DatabaseUtils.queryNumEntries(_db, "tasksandnotes",
								"name=? and ifnull(duedate,'')=''", new String[]{lineVals[1]}) == 0
								: !_adapter.taskOrNoteExists(lineVals[1],Long.parseLong(lineVals[8]))){
							taskNoteInsertHelper.prepareForInsert();
							taskNoteInsertHelper.bind(nameCol, lineVals[1]);
							taskNoteInsertHelper.bind(descCol, lineVals[2]);
							taskNoteInsertHelper.bind(catCol, lineVals[3]);
							taskNoteInsertHelper.bind(actionCol, lineVals[4]);
							taskNoteInsertHelper.bind(actionValCol, lineVals[5]);
							taskNoteInsertHelper.bind(priorityCol, lineVals[6]);
							taskNoteInsertHelper.bind(statusCol, lineVals[7]);
							taskNoteInsertHelper.bind(datetimeCol, lineVals[8]);
							taskNoteInsertHelper.bind(reminderCol, lineVals[9]);
							taskNoteInsertHelper.bind(repeatTaskCol, lineVals[10]);
							String isNoteVal=lineVals[11];
							// A value of the form NT@<id> points at a note by its old id and is
							// rewritten to the note's row id, new or already present. This only
							// works if that note comes earlier in the file. Otherwise the lookup
							// returns null and the value becomes NT@null.
							if(isNoteVal!= null && isNoteVal.startsWith("NT@")){
								//Lets use the new note id.
								taskNoteInsertHelper.bind(isNoteCol,"NT@"+String.valueOf(oldToNewNoteIds.get(isNoteVal)));
							}else{
								taskNoteInsertHelper.bind(isNoteCol,isNoteVal);
							}
							taskNoteInsertHelper.bind(otherDataCol, lineVals[12]);
							taskNoteInsertHelper.bind(modDateCol, lineVals[13]);
							long rowId=taskNoteInsertHelper.execute();
							if("Y".equals(lineVals[11])){
								notesCreatedCount++;
								//Lets put new note id against its old id.
								oldToNewNoteIds.put("NT@"+lineVals[0], rowId);
							}else{
								tasksCreatedCount++;
							}
						}else if("Y".equals(lineVals[11])){
							// The note is already here: tasks linked to it take the row id of the
							// row found present above.
							oldToNewNoteIds.put("NT@"+lineVals[0], DatabaseUtils.longForQuery(_db,
									"select _id from tasksandnotes where name=? and (duedate=? or ifnull(duedate,'')=?)",
									new String[]{lineVals[1], lineVals[8], lineVals[8]}));
						}
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
				    }
				}else if(datasetCounter==2){ //Categories
					if(lineVals[0].equals("START")){
						categoryInsertHelper=new DatabaseUtils.InsertHelper(_db,"categories");
						categorynameCol=categoryInsertHelper.getColumnIndex("categoryname");
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
					}else if(lineVals[0].equals("END")){
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
						datasetCounter++;
					}else{
						categoryCount++;
						if(!catList.contains(lineVals[1])){
							categoryInsertHelper.prepareForInsert();
							categoryInsertHelper.bind(categorynameCol, lineVals[1]);
							categoryInsertHelper.execute();
							categoryCreatedCount++;
						}
					}
				}else if(datasetCounter==3){ //Folders
					if(lineVals[0].equals("START")){
						folderInsertHelper=new DatabaseUtils.InsertHelper(_db,"folders");
						foldernameCol=folderInsertHelper.getColumnIndex("foldername");
						lockedCol=folderInsertHelper.getColumnIndex("locked");
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
					}else if(lineVals[0].equals("END")){
						datasetCounter++;
						progress = Math.max(1, j*100/count);
						_handler.sendEmptyMessage(progress);
					}else{
						foldersCount++;
						if(!folList.contains(lineVals[1])){
							folderInsertHelper.prepareForInsert();
							folderInsertHelper.bind(foldernameCol, lineVals[1]);
							folderInsertHelper.bind(lockedCol, lineVals[2]);
							folderInsertHelper.execute();
							foldersCreatedCount++;
						}
					}
				}
			}
			// This is reached only after every line has been handled. Any exception means
			// endTransaction rolls back all inserts.
			_db.setTransactionSuccessful();
		}catch(IOException ex){
			ex.printStackTrace();
			_handler.sendEmptyMessage(-1);
			// The finally block still closes the helpers and ends the transaction before this
			// return takes effect.
			return;
		}finally{
			// A section may be missing from the file, so its helper can still be null.
			if(taskNoteInsertHelper!=null)taskNoteInsertHelper.close();
			if(categoryInsertHelper!=null)categoryInsertHelper.close();
			if(folderInsertHelper!=null)folderInsertHelper.close();
			_db.endTransaction();
			try {
				csvreader.close();
			} catch (IOException e) {
			}
		}
		inprocess=false;
		Message resultMsg=new Message();
		StringBuffer sbuf=new StringBuffer();
		sbuf.append(tasksCreatedCount).append(" tasks were created");
		sbuf.append("\n");
		sbuf.append(tasksCount-tasksCreatedCount).append(" tasks already exist.");
		sbuf.append("\n\n");
		sbuf.append(notesCreatedCount).append(" notes were created");
		sbuf.append("\n");
		sbuf.append(notesCount-notesCreatedCount).append(" notes already exist.");
		sbuf.append("\n\n");
		sbuf.append(foldersCreatedCount).append(" folders were created");
		sbuf.append("\n");
		sbuf.append(foldersCount-foldersCreatedCount).append(" folders already exist.");
		sbuf.append("\n\n");
		sbuf.append(categoryCreatedCount).append(" categories were created");
		sbuf.append("\n");
		sbuf.append(categoryCount-categoryCreatedCount).append(" categories already exist.");
		restoreResult=sbuf.toString();
		resultMsg.what=0;
		resultMsg.obj=sbuf.toString();
		_handler.sendMessage(resultMsg);
	}

	public String getRestoreResult() {
		return restoreResult;
	}

	/**
	 * Helper class to write the data to specific formats
	 * of CSV files.
	 */
	class Exporter {
		private static final String START_DB="<export-database name='";
		private static final String CLOSING_WITH_TICK="'>";
		private static final String END_DB="</export-database>";
		private static final String START_TABLE="START\n";
		private static final String END_TABLE="END\n";
		private static final String START_ROW="<row>";
		private static final String END_ROW="\n";
		private static final String START_COL="";
		private static final String END_COL="\t";

		private BufferedOutputStream _bos;
        /**
         * Constructor , initialize to write to the export file
         * in the application's private storage.
         */
        public Exporter() throws FileNotFoundException{
            // openFileOutput does not accept a name containing path separators, while
            // EXPORT_FILE_NAME is an absolute path. exportData uses the stream constructor
            // instead.
            this(new BufferedOutputStream(_ctx.openFileOutput(EXPORT_FILE_NAME, Context.MODE_WORLD_READABLE)));
        }

        /**
         * Constructor , initialize to write to the buffered stream
         * of the caller.
         * @param bos Sets the buffered stream to use for writes.
         */
        public Exporter(BufferedOutputStream bos) {
            _bos=bos;
        }


        public void close() throws IOException {
            if(_bos!= null){
            	_bos.close();
            }
        }

        public void startDbExport(String dbName) throws IOException {
            String stg=START_DB+dbName+CLOSING_WITH_TICK;
            _bos.write(stg.getBytes());
        }

        public void endDbExport() throws IOException{
            _bos.write(END_DB.getBytes());
        }

        public void startTable(String tableName) throws IOException {
            _bos.write(START_TABLE.getBytes());
        }

        public void endTable() throws IOException{
            _bos.write(END_TABLE.getBytes());
        }

		public void startRow() throws IOException{
		    _bos.write(START_ROW.getBytes());
		}

		public void endRow() throws IOException{
		    _bos.write(END_ROW.getBytes());
		}

		public void addColumn(String name,String val) throws IOException{
		    // The column name is not written. Each value is followed by a tab, so every row line
		    // ends with a trailing tab before the newline.
		    String stg=val+END_COL;
		    _bos.write(stg.getBytes());
		}

	}
	
	class Importer {
		
		
	}
	
	private String escapeColVal(String value) {
		// A null column is written as an empty, unquoted field.
		if(value == null)return "";
		// first, see how many characters need escaping
		int count = 2; 
		// assume will quote the whole thing and will need to escape internal quotes
		for (int i = 0; i< value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case QUOTE_DEFAULT:
				case '\\':
				case '\n':
				case '\r':
					count++;
					break;
				default:
					break;
			}
		}

		StringBuffer sb = new StringBuffer(value.length() + count);
		
		// Append initial quote
        sb.append(QUOTE_DEFAULT);
		// append all characters, escaping as needed
		for (int i = 0; i< value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			// Each newline, carriage return, backslash or quote is written with a backslash in
			// front of it. For example, a"b becomes "a\"b".
			case '\n':
				sb.append("\\\n");
				break;
			case '\r':
				sb.append("\\\r");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				if (ch == QUOTE_DEFAULT) {
					sb.append("\\");
					sb.append("\"");
				} else {
					sb.append(ch);
				}
				break;
			}
		}
		// Append end quote.
		sb.append(QUOTE_DEFAULT);
		return sb.toString();
	}

	private void log(String msg){
		Log.d("TaskNoteBackupRestore",msg);
	}

	
}
