/*
 * ButterKnife binder that finds the required list view in the inflated source, casts it and stores
 * it in the fragment's list field; unbind sets that field back to null.
 */
package com.meltarix.portal.ui.pgp.publicdirectory;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class PublicKeysImportDialogFragment$$ViewBinder<T extends PublicKeysImportDialogFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.pgp_remove_keys_listView, "field 'list'");
        target.list = finder.castView(view, R.id.pgp_remove_keys_listView, "field 'list'");
    }

    @Override public void unbind(T target) {
        target.list = null;
    }
}
