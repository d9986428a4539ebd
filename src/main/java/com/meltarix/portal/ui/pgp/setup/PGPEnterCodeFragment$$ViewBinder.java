/*
 * Binds the enter-code fragment's views once its layout is inflated. bind looks up each required
 * view by id, casts it to the field's type and stores it on the target. It also routes taps on the
 * continue, enable-input and scan views to the fragment's handlers through debounced listeners.
 * unbind clears the stored fields so the fragment no longer holds views from a destroyed layout.
 * The quoted strings only name the field or method in the failure message when a view is missing
 * or has the wrong type.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melletix.k9.R;
import com.meltarix.portal.ui.pgp.maskededittext.MaskedEditText;

public class PGPEnterCodeFragment$$ViewBinder<T extends com.meltarix.portal.ui.pgp.setup.PGPEnterCodeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup serves both the field and the click target, since the same view is stored and
    // given the listener.
    view = finder.findRequiredView(source, R.id.btn_pgp_enable_encryption, "field 'continueButton' and method 'onContinueClicked'");
    target.continueButton = (Button) finder.castView(view, R.id.btn_pgp_enable_encryption, "field 'continueButton'");
    // DebouncingOnClickListener ignores taps that arrive before the previous tap has been handled,
    // so a fast double tap starts one activation.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pgp_txt_recovery_code, "field 'activationCode'");
    target.activationCode = (MaskedEditText) finder.castView(view, R.id.pgp_txt_recovery_code, "field 'activationCode'");
    view = finder.findRequiredView(source, R.id.pgp_txt_recovery_code2, "field 'activationCode2'");
    target.activationCode2 = (MaskedEditText) finder.castView(view, R.id.pgp_txt_recovery_code2, "field 'activationCode2'");
    view = finder.findRequiredView(source, R.id.btn_pgp_enable_input, "field 'enableInputButton' and method 'onEnableCodeInputClicked'");
    target.enableInputButton = (Button) finder.castView(view, R.id.btn_pgp_enable_input, "field 'enableInputButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableCodeInputClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pgp_recovery_code_layout, "field 'activationCodeLayout'");
    target.activationCodeLayout = (LinearLayout) finder.castView(view, R.id.pgp_recovery_code_layout, "field 'activationCodeLayout'");
    view = finder.findRequiredView(source, R.id.enter_code_container, "field 'container'");
    // Stored as a plain View, so no cast is needed; the fragment uses it as the anchor for its
    // snackbars.
    target.container = view;
    // The scan button gets only a click handler and no field, so unbind has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.btn_pgp_scan_qr_code, "method 'onScanClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.continueButton = null;
    target.activationCode = null;
    target.activationCode2 = null;
    target.enableInputButton = null;
    target.activationCodeLayout = null;
    target.container = null;
  }
}
