/*
 * Stand-in for Android's media store, which is part of the device and which Robolectric (the
 * app's host here) does not provide. The tests and the start register it under the "media"
 * authority; main code never does. It keeps the entries in memory and their files in a folder.
 */
package com.ellavo.ringtonesnokia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private ContentValues row(Uri uri) {
		int id = (int) ContentUris.parseId(uri);
		return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = row(uri);
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	/** The entry's columns, for a test to read back. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentValues row = row(uri);
		if (row == null) {
			return null;
		}
		String[] columns = row.keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = row.get(columns[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (row(uri) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
