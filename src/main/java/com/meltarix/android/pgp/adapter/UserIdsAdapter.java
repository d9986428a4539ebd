/*
 * Binds each row of a user id cursor to an inflated key_user_item view, filling its name and email
 * text views from the "user_name" and "user_email" columns.
 */
package com.meltarix.android.pgp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltarix.android.pgp.R;

/**
 * Lists the user ids of one key ring as name and email.
 */
public class UserIdsAdapter extends CursorAdapter {

    public UserIdsAdapter(Context context, Cursor c) {
        // Flags 0 means no content observer is registered, so data changes show only after a new
        // cursor is swapped in.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row to the parent itself.
        return LayoutInflater.from(context).inflate(R.layout.key_user_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.key_users_name)).setText(cursor.getString(cursor.getColumnIndex("user_name")));
        ((TextView) view.findViewById(R.id.key_users_email)).setText(cursor.getString(cursor.getColumnIndex("user_email")));
    }
}
