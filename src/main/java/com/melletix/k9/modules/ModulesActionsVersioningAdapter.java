/*
 * Wraps one ModuleApi together with its tab data. The constructor starts the module with a
 * ModuleHost named after the tab, so the tab name also names the module's directories. Every
 * forwarding method handles a null module by returning null or false, or by doing nothing, which
 * is what lets NULL_OBJECT stand for a missing module. Push calls check isPushSupported first, so
 * getPush is called only on modules that report push support.
 */
package com.melletix.k9.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;

/**
 * The host's view of one module: its tab, whether it is enabled, and the calls into the module's
 * API. Creating the adapter starts the module.
 */
public class ModulesActionsVersioningAdapter {

    /**
     * Stands for a module that is not there: disabled, without push and without fragments.
     */
    public static final ModulesActionsVersioningAdapter NULL_OBJECT =
            new ModulesActionsVersioningAdapter(null, null, false, null, "", 0);

    /**
     * Null in NULL_OBJECT; every method that uses it checks for null first.
     */
    private final ModuleApi module;
    private final boolean enabled;
    private final ModuleType moduleType;
    private final String tabName;
    private final int tabIcon;

    /**
     * @param enabled whether the module is shown and may start its work
     */
    public ModulesActionsVersioningAdapter(ModuleApi module, Context appContext, boolean enabled, ModuleType moduleType,
                                           String tabName, int tabIcon) {
        this.module = module;
        this.enabled = enabled;
        this.moduleType = moduleType;
        this.tabName = tabName;
        this.tabIcon = tabIcon;
        if (module != null) {
            // onCreate runs once per adapter, so building two adapters around the same module
            // starts it twice. The enabled flag is handed to the module as well.
            module.onCreate(appContext, new ModuleHost(appContext, tabName), enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabIcon() {
        return tabIcon;
    }

    public ModuleFragmentApi getMainFragment(Bundle args) {
        // getFragments is asked again on each call; nothing is cached here.
        return module == null ? null : module.getFragments().getMainFragment(args);
    }

    public Fragment getNavigationDrawerFragment(Bundle bundle) {
        return module == null ? null : module.getFragments().getNavigationDrawerFragment(bundle);
    }

    public boolean isPushSupported() {
        // The short-circuit keeps a null module from being dereferenced.
        return module != null && module.isPushSupported();
    }

    public String getGCMSenderId(Context context) {
        return module == null ? null : module.getGCMSenderId(context);
    }

    public void registerPush(String registrationId) {
        if (isPushSupported()) {
            module.getPush().registerPush(registrationId);
        }
    }

    public String getSupportedGCMType() {
        // Returns null both when there is no module and when the module has no push.
        return isPushSupported() ? module.getPush().getSupportedGCMType() : null;
    }

    public void handlePushMessage(Intent pushMessage) {
        if (isPushSupported()) {
            module.getPush().handlePushMessage(pushMessage);
        }
    }

    public boolean shouldModuleBeEnabled(Context context) {
        // Unlike isEnabled, which returns the flag fixed at construction, this asks the module at
        // call time.
        return module != null && module.shouldModuleBeEnabled(context);
    }

    public void accountDeleted(String account) {
        if (module != null) {
            module.accountDeleted(account);
        }
    }
}
