package com.meltarix.portal.ui.account;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one row of an account list.
 */
public class AccountListViewHolder {
    public long accountId;
    public RelativeLayout accountLayout;
    public TextView accountName;
    public ImageView imgRemoveAccount;
}
