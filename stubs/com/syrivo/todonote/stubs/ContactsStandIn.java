/*
 * Stand-in for the device's contacts provider (ContactsContract and the legacy People table) and
 * the browser's bookmarks, which do not exist under Robolectric. A small SQLite-backed
 * ContentProvider serving only the URIs, columns and selections the app queries, from the rows
 * that a test or the start inserts. Register it for the authorities "com.android.contacts",
 * "contacts" and "browser"; all three share one database file.
 */
package com.syrivo.todonote.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.List;

public class ContactsStandIn extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, lookup text)");
				db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, mimetype text, "
						+ "data1 text, data2 integer, data3 text)");
				db.execSQL("create view data_view as select data.*, contacts.display_name from data "
						+ "left join contacts on data.contact_id = contacts._id");
				db.execSQL("create table bookmarks (_id integer primary key autoincrement, url text, title text, "
						+ "visits integer, date integer, created integer, bookmark integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** contacts, contacts/#, people, people/#, data, data/phones, data/emails, data/postals, bookmarks. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = table(path);
		String where = selection;
		String[] args = selectionArgs;
		String mimetype = path.size() > 1 ? mimetype(path.get(1)) : null;
		if (mimetype != null) {
			where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
			args = prepend(mimetype, selectionArgs);
		} else if (path.size() > 1) {
			where = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			args = prepend(path.get(1), selectionArgs);
		}
		return helper.getReadableDatabase().query(table, projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri.getPathSegments());
		long id = helper.getWritableDatabase().insert("data_view".equals(table) ? "data" : table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no row and always reports 0, whereas the platform contacts and bookmarks
		// providers apply the update to matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and always reports 0, whereas the platform providers remove the matching
		// rows and return their count.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike the platform contacts provider, which answers known URIs with
		// their MIME type.
		return null;
	}

	private static String table(List<String> path) {
		String first = path.get(0);
		if ("data".equals(first)) {
			return "data_view";
		}
		return "bookmarks".equals(first) ? "bookmarks" : "contacts";
	}

	private static String mimetype(String segment) {
		if ("phones".equals(segment)) {
			return Phone.CONTENT_ITEM_TYPE;
		} else if ("emails".equals(segment)) {
			return Email.CONTENT_ITEM_TYPE;
		} else if ("postals".equals(segment)) {
			return StructuredPostal.CONTENT_ITEM_TYPE;
		}
		return null;
	}

	private static String[] prepend(String first, String[] rest) {
		String[] args = new String[(rest == null ? 0 : rest.length) + 1];
		args[0] = first;
		if (rest != null) {
			System.arraycopy(rest, 0, args, 1, rest.length);
		}
		return args;
	}
}
