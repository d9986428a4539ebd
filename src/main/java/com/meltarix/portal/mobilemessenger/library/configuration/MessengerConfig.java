package com.meltarix.portal.mobilemessenger.library.configuration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltarix.portal.mobilemessenger.library.R;

/**
 * Fixed configuration of the messenger: the XMPP domain and port and the REST base URL come from
 * resources, package and version from the installed app.
 */
public class MessengerConfig {
    private final Context context;

    public MessengerConfig(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getDomain() {
        return context.getString(R.string.messenger_xmpp_domain);
    }

    public int getPort() {
        return context.getResources().getInteger(R.integer.messenger_xmpp_port);
    }

    public String getRestUrl() {
        return context.getString(R.string.messenger_rest_url);
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The versionName of the installed package, or "" if it cannot be read.
     */
    public String getVersionName() {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    /**
     * The versionCode of the installed package, or 0 if it cannot be read.
     */
    public int getAppVersion() {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
