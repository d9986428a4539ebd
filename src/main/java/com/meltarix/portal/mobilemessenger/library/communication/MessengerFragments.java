/*
 * Supplies the host with the messenger's two fragments: a fresh profile fragment for the
 * navigation drawer and a new MessengerModuleFragment as main content, both ignoring the arguments
 * bundle.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment;

public class MessengerFragments implements Fragments {
    @Override
    public Fragment getNavigationDrawerFragment(Bundle arguments) {
        return ProfileFragment.newInstance();
    }

    @Override
    public ModuleFragmentApi getMainFragment(Bundle arguments) {
        return new MessengerModuleFragment();
    }
}
