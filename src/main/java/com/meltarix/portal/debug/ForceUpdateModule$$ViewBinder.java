/*
 * Binds ForceUpdateModule's checkbox and hard switch by id. It attaches checked-change listeners
 * that forward the new state to onDebugEnableToggled and onDebugHardToggled. unbind only nulls the
 * two fields; the listeners stay on the views.
 */
package com.meltarix.portal.debug;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class ForceUpdateModule$$ViewBinder<T extends ForceUpdateModule> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.debug_force_update_check_enabled, "field 'debugForceUpdateCheckBox' and method 'onDebugEnableToggled'");
    target.debugForceUpdateCheckBox = finder.castView(view, R.id.debug_force_update_check_enabled, "field 'debugForceUpdateCheckBox'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onDebugEnableToggled(p1);
      }
    });
    // Same pattern for the hard switch: a missing view fails with both the field and the method
    // named in the description.
    view = finder.findRequiredView(source, R.id.debug_force_update_switch_hard, "field 'debugForceUpdateHardSwitch' and method 'onDebugHardToggled'");
    target.debugForceUpdateHardSwitch = finder.castView(view, R.id.debug_force_update_switch_hard, "field 'debugForceUpdateHardSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onDebugHardToggled(p1);
      }
    });
  }

  @Override
  public void unbind(final T target) {
    target.debugForceUpdateCheckBox = null;
    target.debugForceUpdateHardSwitch = null;
  }
}
