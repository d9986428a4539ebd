/*
 * Contract for a module's main fragment: tab selection callbacks, intent handling, back-press and
 * account-change hooks, and its underlying support Fragment.
 */
package com.meltarix.portal.android.lib.moduleintegrator.module;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

public interface ModuleFragmentApi {

    void onTabSelected();

    void onTabUnselected();

    boolean canHandleIntent(Intent intent);

    boolean handleIntent(Activity activity, Intent intent);

    boolean onBackPressed();

    void onAccountChanged(long accountId);

    Fragment getFragment();

    /**
     * Takes the host's drawer layout and toolbar plus two string resource ids for the open and
     * close descriptions.
     */
    ActionBarDrawerToggle getActionBarDrawerToggle(
            Activity activity,
            DrawerLayout layout,
            Toolbar toolbar,
            int resIdMoAVDrawerOpenDesc,
            int resIdMoAVDrawerCloseDesc);
}
