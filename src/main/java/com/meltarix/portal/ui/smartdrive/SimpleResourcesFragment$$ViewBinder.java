/*
 * Fills the fragment's empty-state views from its layout: the view with the platform empty id, the
 * empty header entry and the empty text, with only the text cast to a TextView. Each lookup
 * requires the view to exist, and unbind nulls all three fields.
 */
package com.meltarix.portal.ui.smartdrive;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class SimpleResourcesFragment$$ViewBinder<T extends SimpleResourcesFragment> implements ButterKnife.ViewBinder<T> {

	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyView'");
		target.mEmptyView = view;
		view = finder.findRequiredView(source, R.id.empty_header_entry, "field 'emptyHeaderEntry'");
		target.emptyHeaderEntry = view;
		view = finder.findRequiredView(source, R.id.txtEmpty, "field 'mEmptyTxtView'");
		target.mEmptyTxtView = finder.castView(view, R.id.txtEmpty, "field 'mEmptyTxtView'");
	}

	@Override public void unbind(T target) {
		target.mEmptyView = null;
		target.emptyHeaderEntry = null;
		target.mEmptyTxtView = null;
	}
}
