// Stand-in for the UserVoice feedback SDK (not served): opens the configured feedback site in a browser.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {
    private static Config config;

    private UserVoice() {
    }

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchUserVoice(Context context) {
        if (config == null) {
            throw new IllegalStateException("UserVoice.init must be called first");
        }
        String site = config.getSite();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(site.contains("://") ? site : "https://" + site));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
