package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.R;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Points the feedback portal at the messenger's site; call before UserVoice.launchUserVoice.
 */
public final class UserVoiceConfiguration {

    private UserVoiceConfiguration() {
    }

    public static void initialize(Context context) {
        UserVoice.init(new Config(context.getString(R.string.uservoice_site)), context);
    }
}
