package com.example.wondershare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, for the gallery and the camera: pictures by content URI, each a
 * file on the card (the camera's output file is registered when the platform scans it).
 */
public class FakeMediaStore extends ContentProvider {
	/**
	 * Static, so tests can register files with add; a file's position in the list is its URI id.
	 */
	static final List<String> files = new ArrayList<String>();

	static Uri add(String path) {
		files.add(path);
		// The id is the new entry's index: the first add after onCreate gives .../media/0, the
		// second .../media/1.
		return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
	}

	private static String path(Uri uri) {
		// A last segment that is not a number, or lies past the end of the list, throws.
		return files.get(Integer.parseInt(uri.getLastPathSegment()));
	}

	@Override
	public boolean onCreate() {
		files.clear();
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// One row whose single DATA column holds the file path, whatever projection, selection or
		// order was asked for.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { path(uri) });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opened read-write whatever mode is passed, on the file the URI's index names.
		return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
