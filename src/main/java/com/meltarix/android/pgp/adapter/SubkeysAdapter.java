package com.meltarix.android.pgp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.android.pgp.R;
import com.meltarix.android.pgp.view.KeyView;

/**
 * Lists the keys of one key ring, each with its capabilities, dates and fingerprint.
 */
public class SubkeysAdapter extends CursorAdapter {

    public SubkeysAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.key_subkey_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // view type 1 shows the key's capabilities instead of name and email
        ((KeyView) view.findViewById(R.id.subkey_key_view)).updateKeyRingInfo(cursor, 1);
    }
}
