/*
 * Shows each MagazineCategory as a one-line text row. The base ArrayAdapter builds or recycles the
 * row view, and getView then sets the row's text to the category name and attaches the category
 * key, so code handling a clicked row needs only the view.
 */
package com.meltarix.portal.magazine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletix.k9.R;

import java.util.List;

/**
 * Lists the news categories in the drawer. Each row carries its category key as tag
 * R.id.category_tag.
 */
public class MagazineCategoriesListAdapter extends ArrayAdapter<MagazineCategory> {

    public MagazineCategoriesListAdapter(Context context, List<MagazineCategory> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a bare TextView, so the cast holds; super reuses convertView when
        // one is given and otherwise inflates a new row.
        TextView view = (TextView) super.getView(position, convertView, parent);
        MagazineCategory category = getItem(position);
        view.setText(category.getName());
        view.setTag(R.id.category_tag, category.getKey());
        return view;
    }
}
