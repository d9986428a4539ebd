/*
 * Contract a module implements toward the host: onCreate receives the Context and HostApi, and
 * other methods expose settings, push, fragments, account deletion and enablement.
 */
package com.meltarix.portal.android.lib.moduleintegrator.module;

import android.content.Context;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;

public interface ModuleApi {

    void onCreate(Context context, HostApi hostApi, boolean calledFromModule);

    Settings getSettings();

    void accountDeleted(String accountId);

    boolean isPushSupported();

    Push getPush();

    Fragments getFragments();

    String getGCMSenderId(Context context);

    boolean shouldModuleBeEnabled(Context context);
}
