/*
 * Implements ModulesManagerInterface with no modules: every method does nothing, returns an empty
 * list or returns false.
 */
package com.melletix.k9.modules;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * A manager without modules: nothing is started, no push is taken and no tab is shown.
 */
public class EmptyModulesManager implements ModulesManagerInterface {

    @Override
    public void initModules(Context appContext) {
    }

    @Override
    public List<ModulesActionsVersioningAdapter> getOrderedEnabledModules() {
        // An immutable empty list, so callers iterate over no modules.
        return Collections.emptyList();
    }

    @Override
    public void registerAllModulesForPush(String registrationId) {
    }

    @Override
    public List<String> getGCMSenderIds(Context context) {
        // No sender ids, so there is nothing to register for.
        return Collections.emptyList();
    }

    @Override
    public boolean passPushMessageToAllModules(Intent pushMessage) {
        // false reports that no module took the push message.
        return false;
    }

    @Override
    public boolean shouldMessengerBeEnabled(Context context) {
        return false;
    }

    @Override
    public void removeAccount(String accountEmail) {
    }
}
