package com.syrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrinex.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sectioned list: each section is a header row with its title, followed by the rows of its
 * adapter, in the order added. Sections are keyed by title, so an equal title replaces a section.
 */
public class TariffeListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;

    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final LayoutInflater inflater;

    public TariffeListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addSection(String section, Adapter adapter) {
        sections.put(section, adapter);
    }

    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;
            if (position == 0)
                return section.getKey();
            if (position < size)
                return section.getValue().getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;
            if (position == 0) {
                TextView header = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.row_tariffe_header, parent, false));
                header.setText(section.getKey());
                return header;
            }
            if (position < size)
                return section.getValue().getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
