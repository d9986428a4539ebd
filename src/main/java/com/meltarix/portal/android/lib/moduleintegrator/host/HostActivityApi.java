/*
 * Lets a module control the host activity's drawer, ask whether its fragment's tab is selected,
 * and read the current main fragment.
 */
package com.meltarix.portal.android.lib.moduleintegrator.host;

import android.support.v4.app.Fragment;

import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;

public interface HostActivityApi {

    void enableDrawer(boolean enabled);

    boolean isTabSelected(ModuleFragmentApi moduleFragment);

    void closeDrawer();

    Fragment getCurrentMainFragment();

    boolean isDrawerOpened();
}
