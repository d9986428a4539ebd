/*
 * Butter Knife view binder for PCLInlineFragment. bind looks up each view by id in the source,
 * casts it into the fragment's field and attaches click listeners that call the fragment's
 * methods. unbind nulls the fields again.
 */
package com.meltarix.portal.pcl.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melletix.k9.R;

/**
 * Binds the image, the texts and the two buttons of the inline layer; "not now" has no field.
 */
public class PCLInlineFragment$$ViewBinder<T extends com.meltarix.portal.pcl.ui.PCLInlineFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field when the id is absent from the layout,
    // so each of these views must exist there.
    view = finder.findRequiredView(source, R.id.infoImageView, "field 'infoImageView'");
    target.infoImageView = (ImageView) finder.castView(view, R.id.infoImageView, "field 'infoImageView'");
    view = finder.findRequiredView(source, R.id.infoTitleText, "field 'infoTitleText'");
    target.infoTitleText = (TextView) finder.castView(view, R.id.infoTitleText, "field 'infoTitleText'");
    view = finder.findRequiredView(source, R.id.infoText, "field 'infoText'");
    target.infoText = (TextView) finder.castView(view, R.id.infoText, "field 'infoText'");
    view = finder.findRequiredView(source, R.id.buttonLayerAction, "field 'buttonLayerAction' and method 'startLayerAction'");
    target.buttonLayerAction = (Button) finder.castView(view, R.id.buttonLayerAction, "field 'buttonLayerAction'");
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a double tap starts the layer action once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startLayerAction();
      }
    });
    // This view is looked up only to set its listener and is kept in no field, so unbind clears
    // four fields.
    view = finder.findRequiredView(source, R.id.buttonNotNow, "method 'closeLayer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeLayer();
      }
    });
  }

  /**
   * Listeners set in bind stay on the views; only the field references are dropped.
   */
  @Override public void unbind(T target) {
    target.infoImageView = null;
    target.infoTitleText = null;
    target.infoText = null;
    target.buttonLayerAction = null;
  }
}
