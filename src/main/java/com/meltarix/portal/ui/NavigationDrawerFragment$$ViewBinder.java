/*
 * Fills the fragment's four annotated view fields from an inflated view hierarchy and clears them
 * again. bind looks each id up through the finder as a required view and casts the container and
 * the list holder to their declared field types. unbind nulls the same four fields, so the
 * fragment keeps no references to views once they are released.
 */
package com.meltarix.portal.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class NavigationDrawerFragment$$ViewBinder<T extends NavigationDrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the target field in any error the finder reports when the id is
    // absent from the hierarchy.
    view = finder.findRequiredView(source, R.id.image_refresh_folders, "field 'folderRefreshButton'");
    target.folderRefreshButton = view;
    view = finder.findRequiredView(source, R.id.image_manage_folders, "field 'folderSettingsButton'");
    target.folderSettingsButton = view;
    view = finder.findRequiredView(source, R.id.container_lock_app, "field 'lockAppContainer'");
    target.lockAppContainer = (ViewGroup) finder.castView(view, R.id.container_lock_app, "field 'lockAppContainer'");
    view = finder.findRequiredView(source, R.id.navigation_drawer_list_container, "field 'navigationDrawerListContainer'");
    target.navigationDrawerListContainer = (LinearLayout) finder.castView(view, R.id.navigation_drawer_list_container, "field 'navigationDrawerListContainer'");
  }

  @Override public void unbind(T target) {
    target.folderRefreshButton = null;
    target.folderSettingsButton = null;
    target.lockAppContainer = null;
    target.navigationDrawerListContainer = null;
  }
}
