/*
 * Wires BannerDebugActivity's five view fields to views looked up by id in the given source, and
 * clears them again on unbind. findRequiredView fails with the given description when an id is
 * absent, and castView converts each view to its field's type.
 */
package com.meltarix.portal.debug;

import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class BannerDebugActivity$$ViewBinder<T extends BannerDebugActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    // Each description string names the field in the error raised when its view cannot be found.
    view = finder.findRequiredView(source, R.id.edit_ad_id, "field 'editAdId'");
    target.editAdId = finder.castView(view, R.id.edit_ad_id, "field 'editAdId'");
    view = finder.findRequiredView(source, R.id.button_ad_id, "field 'buttonAdId'");
    target.buttonAdId = finder.castView(view, R.id.button_ad_id, "field 'buttonAdId'");
    view = finder.findRequiredView(source, R.id.button_ad_cycle, "field 'buttonCycleAds'");
    target.buttonCycleAds = finder.castView(view, R.id.button_ad_cycle, "field 'buttonCycleAds'");
    view = finder.findRequiredView(source, R.id.label_ad_id, "field 'labelAdId'");
    target.labelAdId = finder.castView(view, R.id.label_ad_id, "field 'labelAdId'");
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
  }

  @Override
  public void unbind(final T target) {
    // After unbind, any access to these fields on the target sees null.
    target.editAdId = null;
    target.buttonAdId = null;
    target.buttonCycleAds = null;
    target.labelAdId = null;
    target.webView = null;
  }
}
