/*
 * Gives modules the host's application, directories, credentials, lock screen and launcher
 * activity intent, each through its own getter.
 */
package com.meltarix.portal.android.lib.moduleintegrator.host;

import android.app.Application;
import android.content.Intent;

public interface HostApi {

    Directories getDirectories();

    Application getApplication();

    Intent getLauncherActivityIntent();

    Credentials getCredentials();

    LockScreen getLockScreen();

}
