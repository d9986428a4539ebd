package com.melletix.k9.modules;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Knows the modules of the app: which are enabled, in tab order, and hands push messages and
 * account changes to them.
 */
public interface ModulesManagerInterface {

    void initModules(Context appContext);

    List<ModulesActionsVersioningAdapter> getOrderedEnabledModules();

    void registerAllModulesForPush(String registrationId);

    List<String> getGCMSenderIds(Context context);

    /**
     * @return true when a module took the message
     */
    boolean passPushMessageToAllModules(Intent pushMessage);

    boolean shouldMessengerBeEnabled(Context context);

    void removeAccount(String accountEmail);
}
