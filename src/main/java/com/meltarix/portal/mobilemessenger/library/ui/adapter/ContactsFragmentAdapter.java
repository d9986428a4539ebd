/*
 * Backs a view pager of contact tabs. It shows a single contacts tab, and adds a trusted-contacts
 * tab only while MessengerSettings reports expert mode. Titles for both tabs are resolved up
 * front, so getPageTitle works for either index whatever the current count.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;

public class ContactsFragmentAdapter extends FragmentPagerAdapter {

    public static final int FRAGMENT_CONTACTS = 0;
    public static final int FRAGMENT_TRUSTED_CONTACTS = 1;
    /**
     * The tab counts double as index bounds: with the count at 1, only FRAGMENT_CONTACTS is
     * reachable.
     */
    public static final int FRAGMENTS_COUNT = 1;
    public static final int FRAGMENTS_COUNT_EXPERT_MODE = 2;

    private final MessengerSettings messengerSettings;
    private final String[] pageTitles;

    public ContactsFragmentAdapter(Context context, FragmentManager fragmentManager, MessengerSettings messengerSettings) {
        super(fragmentManager);
        this.messengerSettings = messengerSettings;
        pageTitles = new String[FRAGMENTS_COUNT_EXPERT_MODE];
        pageTitles[FRAGMENT_CONTACTS] = context.getString(R.string.contacts);
        pageTitles[FRAGMENT_TRUSTED_CONTACTS] = context.getString(R.string.trusted_contacts);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case FRAGMENT_CONTACTS:
                return new SingleContactSelectionFragment();
            case FRAGMENT_TRUSTED_CONTACTS:
                return new TrustedUsersFragment();

            default:
                throw new IllegalArgumentException("Invalid position: " + position);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    @Override
    public int getCount() {
        return messengerSettings.isExpertModeEnabled() ? FRAGMENTS_COUNT_EXPERT_MODE : FRAGMENTS_COUNT;
    }

}
