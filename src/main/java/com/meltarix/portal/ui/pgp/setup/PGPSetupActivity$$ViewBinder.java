/*
 * Binds the setup activity's coordinator layout, its snackbar anchor, into the activity's field on
 * bind and clears it on unbind, so the activity does not keep a destroyed view.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class PGPSetupActivity$$ViewBinder<T extends com.meltarix.portal.ui.pgp.setup.PGPSetupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.withfragmentcontainer_coordinator, "field 'coordinatorLayout'");
    target.coordinatorLayout = (CoordinatorLayout) finder.castView(view, R.id.withfragmentcontainer_coordinator, "field 'coordinatorLayout'");
  }

  @Override public void unbind(T target) {
    target.coordinatorLayout = null;
  }
}
