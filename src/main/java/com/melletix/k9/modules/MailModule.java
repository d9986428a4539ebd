package com.melletix.k9.modules;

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
import com.meltarix.portal.preferences.SettingsActivity;
import com.meltarix.portal.ui.NavigationDrawerFragment;
import com.meltarix.portal.ui.mail.MailListFragment;

/**
 * The mail client as a module: the mail list with its folder drawer. Mail push is handled by the
 * app itself, not through the module push interface.
 */
public class MailModule implements ModuleApi {

    @Override
    public void onCreate(Context context, HostApi hostApi, boolean calledFromModule) {
        // The mail client is part of the host and set up with the application.
    }

    @Override
    public Settings getSettings() {
        return new Settings() {
            @Override
            public Intent getIntentToSettingsActivity(Context context) {
                return new Intent(context, SettingsActivity.class);
            }
        };
    }

    @Override
    public void accountDeleted(String accountId) {
        // Mail accounts are removed by the host itself.
    }

    @Override
    public boolean isPushSupported() {
        return false;
    }

    @Override
    public Push getPush() {
        return new Push() {
            @Override
            public void registerPush(String gcmToken) {
                // mail registers for push per account, see RESTPushRegistrar
            }

            @Override
            public void handlePushMessage(Intent pushMessage) {
                // mail pushes are handled before the modules get any
            }

            @Override
            public String getSupportedGCMType() {
                return "";
            }
        };
    }

    @Override
    public Fragments getFragments() {
        return new Fragments() {
            @Override
            public ModuleFragmentApi getMainFragment(Bundle args) {
                return MailListFragment.newInstance(args);
            }

            @Override
            public Fragment getNavigationDrawerFragment(Bundle bundle) {
                return NavigationDrawerFragment.newInstance(bundle);
            }
        };
    }

    @Override
    public String getGCMSenderId(Context context) {
        return "";
    }

    @Override
    public boolean shouldModuleBeEnabled(Context context) {
        return true;
    }
}
