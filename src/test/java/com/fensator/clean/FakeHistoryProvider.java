package com.fensator.clean;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the browser's and the stores' history providers: rows.get("authority/path") rows,
 * all of them removed by a delete.
 */
public class FakeHistoryProvider extends ContentProvider {

	static final Map<String, Integer> rows = new HashMap<String, Integer>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id" });
		Integer n = rows.get(uri.getAuthority() + uri.getPath());
		for (int i = 0; n != null && i < n; i++) {
			c.addRow(new Object[] { i });
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		Integer n = rows.remove(uri.getAuthority() + uri.getPath());
		return n == null ? 0 : n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
