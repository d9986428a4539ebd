package com.meltarix.portal.android.lib.moduleintegrator.host;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;

/**
 * The accounts the host is logged in with, for modules that log in with them too.
 */
public interface Credentials {

    UserToken[] getUserTokens();
}
