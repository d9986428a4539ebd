/*
 * Connects the abort button of the widget configuration layout to the activity's abortWidgetSetup
 * method when bind runs; unbind is empty because only a listener was set, never a field.
 */
package com.meltarix.portal.ui.appwidget.config;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melletix.k9.R;

// Generated code from Butter Knife. Do not modify!
public class AbstractAppWidgetConfigurationActivity$$ViewBinder<T extends com.meltarix.portal.ui.appwidget.config.AbstractAppWidgetConfigurationActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.abortButton, "method 'abortWidgetSetup'");
    // The debouncing listener drops rapid repeat clicks before calling doClick.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.abortWidgetSetup(p0);
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
