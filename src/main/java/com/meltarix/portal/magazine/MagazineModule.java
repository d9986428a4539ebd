/*
 * Registers the magazine with the host module framework, which calls these methods to get the
 * module's parts. Only getFragments supplies real content: a MagazineFragment for the main area
 * and a MagazineDrawerFragment for the navigation drawer. The push, settings and account hooks do
 * nothing, and shouldModuleBeEnabled reports false for every context.
 */
package com.meltarix.portal.magazine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;

public class MagazineModule implements ModuleApi {
    @Override
    public void onCreate(Context context, HostApi hostApi, boolean canStart) {
        // Nothing to do here
    }

    @Override
    public Push getPush() {
        // A Push object whose registration and message handling do nothing, consistent with
        // isPushSupported returning false.
        return new Push() {
            @Override
            public void registerPush(String token) {
                // No push support for magazine
            }

            @Override
            public void handlePushMessage(Intent intent) {
                // No push support for magazine
            }

            @Override
            public String getSupportedGCMType() {
                return "";
            }
        };
    }

    @Override
    public boolean isPushSupported() {
        return false;
    }

    @Override
    public Settings getSettings() {
        return new Settings() {
            @Override
            public Intent getIntentToSettingsActivity(Context context) {
                // An Intent with no action or component, so there is no settings screen to open.
                return new Intent();
            }
        };
    }

    @Override public void accountDeleted(String account) {
        // Ok, we don't have to do anything on account deleted
    }

    @Override public String getGCMSenderId(Context context) {
        // No sender id, matching the empty push type.
        return "";
    }

    @Override
    public boolean shouldModuleBeEnabled(Context context) {
        return false;
    }

    @Override
    public Fragments getFragments() {
        return new Fragments() {
            @Override
            public ModuleFragmentApi getMainFragment(Bundle activityExtras) {
                // A new fragment on each call, so no loaded page or history is shared between
                // calls.
                return MagazineFragment.newInstance();
            }

            @Override
            public Fragment getNavigationDrawerFragment(Bundle bundle) {
                return MagazineDrawerFragment.newInstance();
            }
        };
    }
}
