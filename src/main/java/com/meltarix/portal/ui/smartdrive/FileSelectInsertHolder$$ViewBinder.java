/*
 * Copies the views with the file entry name and icon ids from the row view into the holder's name
 * and icon fields, requiring both to be present. On unbind it sets both fields back to null so the
 * holder releases the views.
 */
package com.meltarix.portal.ui.smartdrive;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class FileSelectInsertHolder$$ViewBinder<T extends FileSelectInsertHolder> implements ButterKnife.ViewBinder<T> {

	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.file_entry_name, "field 'name'");
		target.name = finder.castView(view, R.id.file_entry_name, "field 'name'");
		view = finder.findRequiredView(source, R.id.file_entry_icon, "field 'icon'");
		target.icon = finder.castView(view, R.id.file_entry_icon, "field 'icon'");
	}

	@Override public void unbind(T target) {
		target.name = null;
		target.icon = null;
	}
}
