/*
 * Contract to register a GCM token, handle push intents and report the supported GCM type.
 */
package com.meltarix.portal.android.lib.moduleintegrator.module;

import android.content.Intent;

public interface Push {

    void registerPush(String gcmToken);

    void handlePushMessage(Intent pushMessage);

    String getSupportedGCMType();
}
