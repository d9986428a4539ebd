/*
 * Connects the two views that TargetingModule uses from its inflated layout. bind looks each one
 * up by id through the finder and casts it into the target's field, and unbind clears both fields
 * so the target stops holding the views.
 */
package com.meltarix.portal.debug;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.melletix.k9.R;

public class TargetingModule$$ViewBinder<T extends TargetingModule> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {

        View view;
        // The quoted field name is passed along so that a missing or wrongly typed view can be
        // reported against the field it was meant for.
        view = (View) finder.findRequiredView(source, R.id.debug_targeting_overwrite_checkbox, "field 'debugTargetingOverride'");
        target.debugTargetingOverride = (CheckBox) finder.castView(view, R.id.debug_targeting_overwrite_checkbox, "field 'debugTargetingOverride'");
        view = (View) finder.findRequiredView(source, R.id.button_banner_manager, "field 'buttonBannerManager'");
        target.buttonBannerManager = (Button) finder.castView(view, R.id.button_banner_manager, "field 'buttonBannerManager'");

    }

    @Override
    public void unbind(T target) {

        target.debugTargetingOverride = null;
        target.buttonBannerManager = null;

    }
}
