package com.syrivo.todonote;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.syrivo.todonote.stubs.ContactsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the stand-in providers from stubs/ and puts rows into them, for the tests and the start. */
final class StandIns {

	private StandIns() {
	}

	static void register() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
		Robolectric.setupContentProvider(ContactsStandIn.class, "browser");
	}

	/** Adds a contact and returns its id. */
	static long addContact(String name) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("lookup", "lookup-" + name);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Adds a data row (phone, e-mail, postal address or event) of a contact. */
	static long addData(long contactId, String mimetype, String data1, int data2) {
		return addData(contactId, mimetype, data1, data2, null);
	}

	/** Adds a data row whose data3 holds a custom label. */
	static long addData(long contactId, String mimetype, String data1, int data2, String data3) {
		ContentValues values = new ContentValues();
		values.put("data3", data3);
		values.put("contact_id", contactId);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		values.put("data2", data2);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.Data.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	static void addBookmark(String url, String title) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("title", title);
		values.put("bookmark", 1);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://browser/bookmarks"), values);
	}
}
