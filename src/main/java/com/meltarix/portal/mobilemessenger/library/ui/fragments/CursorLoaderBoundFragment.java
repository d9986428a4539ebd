/*
 * Connects a CursorAdapter to a support-library cursor loader. Each resume restarts the loader
 * under the subclass's ID. onCreateLoader asks the subclass to build the loader from the service
 * binder, loaded cursors are swapped into the adapter before loadFinished runs, and a reset clears
 * the adapter.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;

import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

public abstract class CursorLoaderBoundFragment extends BoundFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ServiceBinder serviceBinder = getServiceBinder();
        if (serviceBinder != null) {
            return loadData(serviceBinder);
        }
        // With no bound service, no loader is created and null is returned.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is moved to its first row before the adapter gets it; changeCursor also
        // closes the adapter's previous cursor.
        data.moveToFirst();
        getAdapter().changeCursor(data);
        loadFinished();
    }

    public abstract void loadFinished();

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        getAdapter().changeCursor(null);
    }

    public abstract int getLoaderId();

    public abstract CursorAdapter getAdapter();

    public abstract Loader<Cursor> loadData(ServiceBinder serviceBinder);

    @Override
    public void onResume() {
        callSuperCursorLoaderBoundFragmentOnResume();
        // restartLoader rather than initLoader, so every resume drops the old loader and queries
        // fresh data under the same ID.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    void callSuperCursorLoaderBoundFragmentOnResume() {
        super.onResume();
    }
}
