/*
 * Spinner adapter over an array of UserTokens. It keeps ArrayAdapter's simple_spinner_item rows
 * but replaces their text with each token's email, both in the closed spinner and in its dropdown.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;

/**
 * Lists the host's accounts by email, so the user picks the one to register the messenger with.
 */
public class UserCredentialsSpinnerAdapter extends ArrayAdapter<UserToken> {

    public UserCredentialsSpinnerAdapter(Context context, UserToken[] userTokens) {
        super(context, android.R.layout.simple_spinner_item, userTokens);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super builds or recycles the row and fills it from the item's toString; showEmail then
        // overwrites that text.
        return showEmail(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showEmail(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The cast holds because the adapter was built with a layout-only constructor, so each row is
     * a TextView. getItem must not return null here.
     */
    private View showEmail(int position, View view) {
        ((TextView) view).setText(getItem(position).getEmail());
        return view;
    }
}
