/*
 * Sets the folder fragment's listView field from the required folder list view, failing if it is
 * absent, and clears the field on unbind.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melletix.k9.R;

// Generated code from Butter Knife. Do not modify!
public class AppWidgetFolderConfigFragment$$ViewBinder<T extends com.meltarix.portal.ui.appwidget.config.AppWidgetFolderConfigFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.folder_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.folder_list, "field 'listView'");
  }

  @Override public void unbind(T target) {
    // Called from onDestroyView through ButterKnife.unbind.
    target.listView = null;
  }
}
