/*
 * Wraps a list for an ArrayAdapter whose rows inflate list_elem_simple; elements is the list the
 * adapter shows.
 */
package com.syrinex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syrinex.R;

import java.util.ArrayList;

public class CustomArrayAdapter<T> extends ArrayAdapter<T> {
    public final ArrayList<T> elements;

    public CustomArrayAdapter(Context c, ArrayList<T> el) {
        super(c, R.layout.list_elem_simple, el);
        this.elements = el;
    }
}
