/*
 * Binds the close button of PGPSetupInfoFragment's layout to its onCloseButtonClicked method.
 * findRequiredView fails if that id is missing from the view tree, and the debouncing listener
 * drops repeated clicks that arrive in quick succession. unbind has nothing to release because no
 * view fields are kept.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melletix.k9.R;

public class PGPSetupInfoFragment$$ViewBinder<T extends PGPSetupInfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_pgp_close_info, "method 'onCloseButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCloseButtonClicked();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
