package com.fensator.clean;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the browser's and the stores' history providers: rows.get("authority/path") rows, of
 * which bookmarks.get("authority/path") are bookmarks. The selection "bookmark = 0" (also as
 * "bookmark = ?" with "0") takes the other rows only; a delete removes the rows it selects.
 */
public class FakeHistoryProvider extends ContentProvider {

	static final Map<String, Integer> rows = new HashMap<String, Integer>();
	static final Map<String, Integer> bookmarks = new HashMap<String, Integer>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The rows of a path that a selection leaves out. */
	private static int leftOut(String key, String selection, String[] args) {
		if (selection == null) {
			return 0;
		}
		if (!selection.replace("?", args == null ? "?" : args[0]).equals("bookmark = 0")) {
			throw new IllegalArgumentException(selection);
		}
		Integer b = bookmarks.get(key);
		return b == null ? 0 : b;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String key = uri.getAuthority() + uri.getPath();
		MatrixCursor c = new MatrixCursor(new String[] { "_id" });
		Integer n = rows.get(key);
		for (int i = leftOut(key, selection, args); n != null && i < n; i++) {
			c.addRow(new Object[] { i });
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String key = uri.getAuthority() + uri.getPath();
		int kept = leftOut(key, selection, args);
		Integer n = rows.remove(key);
		if (kept > 0) {
			rows.put(key, kept);
		}
		return n == null ? 0 : n - kept;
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
