/*
 * Binds MagazineDrawerFragment's toolbar and listView fields to views found by id, and sets both
 * back to null on unbind.
 */
package com.meltarix.portal.magazine;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class MagazineDrawerFragment$$ViewBinder<T extends MagazineDrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the field when the id is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.magazine_drawer_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.magazine_drawer_list, "field 'listView'");
  }

  @Override public void unbind(final T target) {
    target.toolbar = null;
    target.listView = null;
  }
}
