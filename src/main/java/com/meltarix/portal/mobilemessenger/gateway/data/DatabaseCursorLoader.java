/*
 * Queries one table of the given SQLiteDatabase on a worker thread, using the loader's projection,
 * selection, arguments and sort order. The cursor it returns watches notificationUri, so a
 * notifyChange on that URI, as DataNotification sends, makes the loader reload.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

public class DatabaseCursorLoader extends CursorLoader {
	
	private static final String LOGTAG = "DatabaseCursorLoader";
	
	private final SQLiteDatabase database;
	private final String table;
	private final Uri notificationUri;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	
	private final boolean debug;

	public DatabaseCursorLoader(Context context, SQLiteDatabase database, String table, Uri notificationUri, boolean debug) {
		super(context);
		this.database = database;
		this.table = table;
		this.notificationUri = notificationUri;
		this.debug = debug;
	}

	/* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
    	if (debug)
    		Log.d(LOGTAG, "Querying " + table);
		long t = System.currentTimeMillis();
		Cursor cursor = null;
		try {
			cursor = database.query(table, getProjection(), getSelection(),
					getSelectionArgs(), null, null, getSortOrder());
		} catch (RuntimeException e) {
			throw new RuntimeException("Query failed for " + table, e);
		}
		if (cursor != null) {
			// getCount makes the query run now, on the worker thread, instead of later on the UI
			// thread, even when debug is off.
			int count = cursor.getCount();
			if (debug) {
				t = System.currentTimeMillis() - t;
				Log.d(LOGTAG, "Querying " + table + " resulted in " + count
						+ " rows (" + t + " ms)");
			}
			if (notificationUri != null)
				cursor.setNotificationUri(getContext().getContentResolver(),
						notificationUri);
			cursor.registerContentObserver(mObserver);
		}
		return cursor;
	}

}
