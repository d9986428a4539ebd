/*
 * Connects HostActivity's tab layout, pager and drawer fields to the inflated layout, and clears
 * them again. bind finds each view by id in the source and casts it to the field's type; unbind
 * sets the same three fields back to null.
 */
package com.meltarix.portal.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.ui.mail.NonSwipeViewPager;

public class HostActivity$$ViewBinder<T extends HostActivity>
        implements ButterKnife.ViewBinder<T>
{

    /**
     * ButterKnife's finder reports the quoted field name when an id is missing from the source or
     * its view has a different type.
     */
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View)finder.findRequiredView(source, R.id.tab_layout, "field 'tabLayout'");
        target.tabLayout = (TabLayout)finder.castView(view, R.id.tab_layout, "field 'tabLayout'");
        view = (View)finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
        target.viewPager = (NonSwipeViewPager)finder.castView(view, R.id.viewpager, "field 'viewPager'");
        view = (View)finder.findRequiredView(source, R.id.drawer_layout, "field 'navigationDrawer'");
        target.navigationDrawer = (DrawerLayout)finder.castView(view, R.id.drawer_layout, "field 'navigationDrawer'");
    }

    /**
     * Drops the view references so the activity no longer holds them after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.tabLayout = null;
        target.viewPager = null;
        target.navigationDrawer = null;
    }
}
