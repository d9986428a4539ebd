/*
 * Shows the children of one resource container in a RecyclerView, loaded as a Cursor through the
 * support LoaderManager from the client's loadContainer. Loader callbacks are forwarded to a
 * FragmentLoaderManager built in onViewCreated, which switches between the placeholder view and
 * the list, so that helper must exist before any loader callback or setContentState call. The
 * scroll position is captured in onPause or onSaveInstanceState, read back from the saved Bundle,
 * and applied once after the first load that delivers rows. The primary loader is destroyed in
 * each onStop and created again by performLoad through restartLoader.
 */
package com.meltarix.portal.android.lib.smartdrive.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.meltarix.portal.android.lib.recyclerviewadapter.CursorRecyclerViewAdapter;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.RestFSClient;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the content of a resource container and displays it in a list.
 */
public abstract class AbstractResourceContainerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FragmentLoaderManager.OnLoaderStateChangedListener {

    /**
     * Bundle key under which the parcelable ScrollPosition survives fragment recreation.
     */
    private static final String KEY_SCROLL_POSITION = "KEY_SCROLL_POSITION";

    public static final String LOGTAG = AbstractResourceContainerFragment.class.getSimpleName();
    public static final String EXTRA_RESOURCE = "resource";

    protected static final int LOADER_ID_DEFAULT = 0;
    protected static final int LOADER_ID_DIALOG = 1;
    private LinearLayoutManager linearLayoutManager;
    private FragmentLoaderManager fragmentLoaderManager;
    private RecyclerView recyclerView;
    /**
     * Pending position to reapply, set in onPause or from saved state and cleared once
     * restoreScroll has used it.
     */
    private ScrollPosition scrollPosition;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        setUpRecyclerView(view);
        // setUpRecyclerView runs first so the helper receives a non-null RecyclerView; the adapter
        // and placeholder views are taken from the subclass at this moment.
        fragmentLoaderManager = new FragmentLoaderManager(getEmptyView(), getEmptyTextView(), getCursorAdapter(), recyclerView, this);
    
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(KEY_SCROLL_POSITION)) {
                // Only stored here; it is applied in restoreScroll once a load delivers rows.
                scrollPosition = savedInstanceState.getParcelable(KEY_SCROLL_POSITION);
            }
        }
    }

    public abstract RestFSClient getClient();
    protected abstract String getCurrentResourceUri();
    protected abstract CursorRecyclerViewAdapter getCursorAdapter();
    protected abstract int getPrimaryLoaderId();
    protected abstract View getEmptyView();
    protected abstract TextView getEmptyTextView();

    public void setContentState(FragmentLoaderManager.ContentState newState) {
        fragmentLoaderManager.setContentState(newState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // this is called whenever a new Loader should be created
        fragmentLoaderManager.onCreateLoader(id, args);
        // The helper's onCreateLoader only updates the content state and returns null, so the
        // loader actually returned is the client's loader for the current container URI.
        return getClient().loadContainer(getCurrentResourceUri());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        fragmentLoaderManager.onLoaderReset(loader);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        fragmentLoaderManager.onLoadFinished(loader, data);
        // Runs after the helper has swapped the cursor into the adapter, so the saved item
        // position exists in the list.
        restoreScroll(data);
    }

    private void restoreScroll(Cursor data) {
        // A null or empty result keeps the pending position for a later load instead of discarding
        // it.
        if(scrollPosition != null && data != null && data.getCount() > 0) {
            linearLayoutManager.scrollToPositionWithOffset(scrollPosition.getPosition(), scrollPosition.getOffset());
            // Cleared so later reloads do not jump back to the old position.
            scrollPosition = null;
        }
    }

    protected void setRequestDownSync(boolean didRequestDownSync) {
        fragmentLoaderManager.setRequestDownSync(didRequestDownSync);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentLoaderManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(recyclerView != null) {
            // Captured while the view still exists, because onSaveInstanceState may run after
            // onDestroyView has nulled recyclerView.
            scrollPosition = getScrollPosition();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The primary loader is discarded on every stop; a later performLoad creates it again
        // through restartLoader.
        getLoaderManager().destroyLoader(getPrimaryLoaderId());
    }

    protected void setUpRecyclerView(View rootView) {
        // Keeps an existing view reference and looks up android.R.id.list only when none is held.
        if(recyclerView == null) {
            recyclerView = ButterKnife.findById(rootView, android.R.id.list);
        }
        setLayoutManager(getLayoutManager(rootView.getContext()));
    }

    protected LinearLayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }
  
    public void setLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
        // Requires recyclerView to be set already, as setUpRecyclerView ensures before calling
        // this.
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    public RecyclerView getRecyclerView() {
        if(recyclerView == null) {
            recyclerView = ButterKnife.findById(getView(), android.R.id.list);
        }
        return recyclerView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }
    
    @Override
    public void onLoaderStateChanged(FragmentLoaderManager.ContentState newState) {
        // Every content state change invalidates the options menu, so it is rebuilt on its next
        // display.
        getActivity().supportInvalidateOptionsMenu();
    }
    
    public UserId getInternalUserId() {
        return getClient().getInternalUserId();
    }

    public Uri getLoaderUri() {
        // Appends "container" and then the current resource URI as already-encoded path segments,
        // so characters in the resource URI are not escaped a second time.
        return Contract.getURI(getInternalUserId()).buildUpon().appendEncodedPath("container").appendEncodedPath(getCurrentResourceUri()).build();
    }

    public void performLoad(final String resourceDisplayName, boolean doHardReload) {
        // Returns to the top because the list is about to be refilled for the given resource.
        recyclerView.scrollToPosition(0);
        Bundle args = new Bundle();
        args.putString(EXTRA_RESOURCE, resourceDisplayName);
        
        if (doHardReload) {
            // With a hard reload the existing loader and its data are discarded before the
            // restart.
            getLoaderManager().destroyLoader(getPrimaryLoaderId());
        }
        // Setting LOADING_FROM_DB before the restart makes the helper's onCreateLoader keep this
        // state instead of switching to REFRESH_FROM_SERVER.
        fragmentLoaderManager.setContentState(FragmentLoaderManager.ContentState.LOADING_FROM_DB);
        getLoaderManager().restartLoader(getPrimaryLoaderId(), args, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // the view may already be destroyed, then keep the position saved in onPause
        outState.putParcelable(KEY_SCROLL_POSITION, recyclerView != null ? getScrollPosition() : scrollPosition);
    }

    private ScrollPosition getScrollPosition() {
        // These zero defaults are used when the list has no child views yet.
        int firstVisibleItem = 0;
        int offset = 0;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        ScrollPosition scrollPosition = null;
        if (layoutManager instanceof LinearLayoutManager) {
            final View topView = recyclerView.getChildAt(0); // Top view
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            if (topView != null) {
                // Example: a first child with top 40 and padding 16 gives offset 24; a child
                // partly scrolled off gives a negative offset.
                offset = topView.getTop() - recyclerView.getPaddingTop();
            }
            scrollPosition = new ScrollPosition(firstVisibleItem, offset);
        }
        // Null when another layout manager type is set, in which case restoreScroll has nothing to
        // apply.
        return scrollPosition;
    }
}
