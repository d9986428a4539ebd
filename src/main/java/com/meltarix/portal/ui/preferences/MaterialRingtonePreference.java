package com.meltarix.portal.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A notification sound chosen in the system's ringtone picker, stored as uri string; a missing
 * value means silent. The fragment showing it starts the picker and hands the result back
 * through onActivityResult.
 */
public class MaterialRingtonePreference extends Preference {

    private static final int REQUEST_RINGTONE = 4711;

    private Fragment fragment;

    public MaterialRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onClick() {
        if (fragment == null) {
            return;
        }
        String current = getPersistedString(null);
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                TextUtils.isEmpty(current) ? null : Uri.parse(current));
        fragment.startActivityForResult(intent, REQUEST_RINGTONE);
    }

    /**
     * Stores the picked sound; results of other requests are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        String value = uri == null ? null : uri.toString();
        if (callChangeListener(value)) {
            getSharedPreferences().edit().putString(getKey(), value).apply();
        }
    }
}
