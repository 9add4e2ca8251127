package com.syrinex.adapters;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * One row per map: TextView to[i] shows the map's from[i] value.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter {

    public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
