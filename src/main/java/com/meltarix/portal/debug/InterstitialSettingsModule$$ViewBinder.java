/*
 * Binds InterstitialSettingsModule's override checkbox, capping checkbox and source spinner by id,
 * and attaches listeners that forward changes to the module. Checked changes pass the new boolean,
 * and spinner selections pass the selected position. A cleared selection is ignored. unbind only
 * nulls the three fields.
 */
package com.meltarix.portal.debug;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class InterstitialSettingsModule$$ViewBinder<T extends InterstitialSettingsModule> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.debug_interstitial_override, "field 'debugInterstitialOverride' and method 'onOverrideChanged'");
    target.debugInterstitialOverride = finder.castView(view, R.id.debug_interstitial_override, "field 'debugInterstitialOverride'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onOverrideChanged(p1);
      }
    });
    view = finder.findRequiredView(source, R.id.debug_interstitial_capping, "field 'debugInterstitialCapping' and method 'onCappingChanged'");
    target.debugInterstitialCapping = finder.castView(view, R.id.debug_interstitial_capping, "field 'debugInterstitialCapping'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCappingChanged(p1);
      }
    });
    // The spinner is handled as an AdapterView, so its listener receives the position p2, which
    // the module uses as an index into its source list.
    view = finder.findRequiredView(source, R.id.debug_interstitial_source, "field 'debugInterstitialSourceSpinner' and method 'onSourceChanged'");
    target.debugInterstitialSourceSpinner = finder.castView(view, R.id.debug_interstitial_source, "field 'debugInterstitialSourceSpinner'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onSourceChanged(p2);
      }
      // A selection cleared to nothing leaves the stored source unchanged.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
  }

  @Override
  public void unbind(final T target) {
    target.debugInterstitialOverride = null;
    target.debugInterstitialCapping = null;
    target.debugInterstitialSourceSpinner = null;
  }
}
