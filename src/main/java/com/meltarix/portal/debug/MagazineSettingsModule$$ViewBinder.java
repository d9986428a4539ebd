/*
 * Binds MagazineSettingsModule's URL switch checkbox and base URL text field by id, attaches no
 * listeners, and nulls both fields on unbind.
 */
package com.meltarix.portal.debug;

import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class MagazineSettingsModule$$ViewBinder<T extends MagazineSettingsModule> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    // A missing view makes the lookup fail, with the field named in the description.
    view = finder.findRequiredView(source, R.id.debug_magazine_base_url_switch, "field 'debugMagazineUrlSwitch'");
    target.debugMagazineUrlSwitch = finder.castView(view, R.id.debug_magazine_base_url_switch, "field 'debugMagazineUrlSwitch'");
    view = finder.findRequiredView(source, R.id.debug_magazine_base_url, "field 'debugMagazineUrl'");
    target.debugMagazineUrl = finder.castView(view, R.id.debug_magazine_base_url, "field 'debugMagazineUrl'");
  }

  @Override
  public void unbind(final T target) {
    target.debugMagazineUrlSwitch = null;
    target.debugMagazineUrl = null;
  }
}
