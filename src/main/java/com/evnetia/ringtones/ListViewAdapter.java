/*
 * Feeds a string array to a list view through ArrayAdapter; each row is the platform's
 * single-TextView layout, so a row can be cast to TextView.
 */
package com.evnetia.ringtones;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Main's list adapter: one plain text row per title, in the order of the given array, so a row's
 * position is its index in that array.
 */
public class ListViewAdapter extends ArrayAdapter<String> {

    public ListViewAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }
}
