package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;

import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

/**
 * This class implements callbacks for /multiple/ loaders -- stores /unique/
 * integer id to each loader and swaps cursors to cursor adapters.
 */
public abstract class MultiCursorLoaderBoundFragment extends
		BoundFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
		ServiceBinder serviceBinder = getServiceBinder();
		// No loader is created until the service is bound.
		return serviceBinder != null ? loadData(id, serviceBinder) : null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(data != null && data.moveToFirst()) {
            // cursor is moved to its first row
        }
        // The loader id selects the adapter, so each id from getLoaderIds must map to its own
        // adapter. changeCursor closes the previous cursor.
        getAdapter(loader.getId()).changeCursor(data);
        loadFinished(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor detaches the data; the old cursor is closed by changeCursor.
		getAdapter(loader.getId()).changeCursor(null);
	}
	
	@Override
	public void onResume() {
		callSuperCursorLoaderBoundFragmentOnResume();
		for (int loaderId : getLoaderIds()) {
			// Loaders are restarted on every resume so the lists requery data that changed while
			// paused.
			getLoaderManager().restartLoader(loaderId, null, this);
		}
	}
	
	/*
	 * Delegates to the superclass onResume.
	 */
	void callSuperCursorLoaderBoundFragmentOnResume() {
		super.onResume();
	}

	public abstract Loader<Cursor> loadData(int id, ServiceBinder serviceBinder);

	public abstract void loadFinished(int id);

	public abstract CursorAdapter getAdapter(int id);

	public abstract int[] getLoaderIds();
}
