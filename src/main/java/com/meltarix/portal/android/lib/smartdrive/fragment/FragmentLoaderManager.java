/*
 * Decides which of two views is visible, a placeholder with status text or the list, from a
 * four-value ContentState, and feeds loaded cursors into the adapter. setContentState updates the
 * views, records the state and notifies the listener on every call, also when the state is
 * unchanged. onLoadFinished picks the next state from the row count and the down-sync flag, while
 * onCreateLoader only moves the state and returns null, leaving the loader to the caller.
 */
package com.meltarix.portal.android.lib.smartdrive.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.recyclerviewadapter.CursorRecyclerViewAdapter;

import timber.log.Timber;

public class FragmentLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String DEBUG_TAG_STATES = "states";

    private final View emptyView;
    private final TextView emptyTextView;
    private final CursorRecyclerViewAdapter cursorAdapter;
    private final RecyclerView recyclerView;
    private ContentState mContentState = ContentState.LOADING_FROM_DB;
    private final OnLoaderStateChangedListener onStateChangedListener;
    /**
     * Set by the owner when a sync from the server was requested; cleared as soon as EMPTY or
     * HAS_CONTENT is reached.
     */
    private boolean didRequestDownSync;

    public enum ContentState {
        LOADING_FROM_DB, //startup
        EMPTY, //=FINISHED SYNCING: empty
        HAS_CONTENT, //=FINISHED SYNCING: data
        REFRESH_FROM_SERVER
    }

    public FragmentLoaderManager(View emptyView, TextView emptyTextView, CursorRecyclerViewAdapter cursorAdapter, RecyclerView recyclerView, OnLoaderStateChangedListener onStateChangedListener) {
        this.emptyTextView = emptyTextView;
        this.emptyView = emptyView;
        this.cursorAdapter = cursorAdapter;
        this.recyclerView = recyclerView;
        this.onStateChangedListener = onStateChangedListener;
    }

    public void setContentState(ContentState newState) {
        switch (newState) {
            case LOADING_FROM_DB:
                showLoadingState();
                break;
            case EMPTY:
                didRequestDownSync = false;
                showEmptyState();
                break;
            case HAS_CONTENT:
                didRequestDownSync = false;
                showContentState();
                break;
            case REFRESH_FROM_SERVER:
                // REFRESH_FROM_SERVER changes no view, so whatever is visible stays as it is.
                break;
            default:
                Timber.e("setContentState() for unknown state");
                break;
        }
        // Recorded and reported for every state, including the repeat that onResume triggers.
        mContentState = newState;
        onStateChangedListener.onLoaderStateChanged(newState);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Requires a non-null cursor, since its row count is read right after the swap.
        cursorAdapter.swapCursor(data);
        if (data.getCount() > 0) {
            // Example: 3 rows give HAS_CONTENT; 0 rows after a requested sync first give
            // REFRESH_FROM_SERVER, and a second empty result while in that state gives EMPTY.
            setContentState(ContentState.HAS_CONTENT);
        } else if (didRequestDownSync && (mContentState != ContentState.REFRESH_FROM_SERVER)) {
            //a down sync was requested but brought no content yet => wait for the refresh from the server
            setContentState(ContentState.REFRESH_FROM_SERVER);
        } else {
            setContentState(ContentState.EMPTY);
        }
    }

    public void showEmptyState() {
        // emptyTextView may be null, whereas emptyView and recyclerView are used without a check.
        if (emptyTextView != null) {
            emptyTextView.setText(R.string.txtFolderEmpty);
        }
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    protected void showLoadingState() {
        // With no adapter or no items the placeholder shows the loading text; otherwise the rows
        // already shown stay visible during the reload.
        final boolean isEmptyView = cursorAdapter == null || cursorAdapter.isEmpty();
        if (isEmptyView) {
            if (emptyTextView != null) {
                emptyTextView.setText(R.string.txtLoadingFolderContent);
            }
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    protected void showContentState() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Leaving a finished state, EMPTY or HAS_CONTENT, marks a server refresh; the two loading
        // states are left as they are.
        switch (mContentState) {
            case REFRESH_FROM_SERVER:
            case LOADING_FROM_DB:
                break;
            case EMPTY:
            case HAS_CONTENT:
            default:
                setContentState(ContentState.REFRESH_FROM_SERVER);
                break;
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursorAdapter.swapCursor(null);
    }

    protected void setRequestDownSync(boolean didRequestDownSync) {
        this.didRequestDownSync = didRequestDownSync;
    }

    public void onResume() {
        // Re-applies the stored state so the views and the listener match it again after the
        // fragment resumes.
        setContentState(mContentState);
    }

    interface OnLoaderStateChangedListener {
        void onLoaderStateChanged(ContentState newState);
    }
}
