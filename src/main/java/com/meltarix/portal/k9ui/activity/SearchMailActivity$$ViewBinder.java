/*
 * Binds the four view fields of SearchMailActivity to views in its layout and clears them again.
 * bind looks each view up by resource id and casts it to the field's type; unbind sets every field
 * back to null.
 */
package com.meltarix.portal.k9ui.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.ui.ObservableEnhancedListView;

public class SearchMailActivity$$ViewBinder<T extends SearchMailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted field text when an id is missing, so every one of these
   * ids must exist in the layout. actionmodeContainer needs no cast because the field is a plain
   * View.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.coordinator, "field 'coordinatorLayout'");
    target.coordinatorLayout = (CoordinatorLayout) finder.castView(view, R.id.coordinator, "field 'coordinatorLayout'");
    view = finder.findRequiredView(source, R.id.search_mail_list_view, "field 'listView'");
    target.listView = (ObservableEnhancedListView) finder.castView(view, R.id.search_mail_list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.actionmode_toolbar, "field 'actionModeToolbar'");
    target.actionModeToolbar = (Toolbar) finder.castView(view, R.id.actionmode_toolbar, "field 'actionModeToolbar'");
    view = finder.findRequiredView(source, R.id.actionmode_toolbar_container, "field 'actionmodeContainer'");
    target.actionmodeContainer = view;
  }

  /**
   * After unbind, code reading these fields sees null, which is why the activity checks
   * coordinatorLayout before showing a snackbar.
   */
  @Override public void unbind(final T target) {
    target.coordinatorLayout = null;
    target.listView = null;
    target.actionModeToolbar = null;
    target.actionmodeContainer = null;
  }
}
