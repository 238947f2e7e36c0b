/*
 * Stand-in for the platform media store (authority "media"), which does not exist under
 * Robolectric. It keeps the picture rows put into it in memory: insert a row holding the path of a
 * real image file in MediaStore.Images.Media.DATA, e.g. into
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI, and the returned content URI is what the gallery
 * picker answers; NoteEditor then reads that row's DATA column. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package com.syrivo.todonote.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	/** File paths of the inserted pictures; row id n is entry n - 1. */
	private final List<String> paths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Adds a picture row and returns its content URI, the collection URI plus the new row id. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString(MediaStore.Images.Media.DATA));
		return ContentUris.withAppendedId(uri, paths.size());
	}

	/** Answers a row URI with that row's DATA column, or with no row when there is no such id. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		long id = ContentUris.parseId(uri);
		if (id >= 1 && id <= paths.size()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (MediaStore.Images.Media.DATA.equals(projection[i])) {
					row[i] = paths.get((int) id - 1);
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in only inserts and reads pictures");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in only inserts and reads pictures");
	}
}
