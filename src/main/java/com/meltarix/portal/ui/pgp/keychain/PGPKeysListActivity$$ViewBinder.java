/*
 * Binds the activity's coordinatorLayout field to the view with id key_list_coordinator when
 * bound, and clears that field again on unbind.
 */
package com.meltarix.portal.ui.pgp.keychain;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class PGPKeysListActivity$$ViewBinder<T extends PGPKeysListActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an error naming the coordinatorLayout field if the layout
        // has no such view.
        view = finder.findRequiredView(source, R.id.key_list_coordinator, "field 'coordinatorLayout'");
        target.coordinatorLayout = finder.castView(view, R.id.key_list_coordinator, "field 'coordinatorLayout'");
    }

    @Override
    public void unbind(final T target) {
        // Dropping the reference lets the activity's null checks on coordinatorLayout skip
        // snackbars after unbinding.
        target.coordinatorLayout = null;
    }
}
