package com.dortevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the album and image grids: the items, an inflater, and the side of a square cell (a
 * third of the screen's width).
 */
public abstract class CustomGenericAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final ArrayList<T> arrayList;
    protected final LayoutInflater layoutInflater;
    protected final int size;

    public CustomGenericAdapter(Context context, ArrayList<T> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.layoutInflater = LayoutInflater.from(context);
        this.size = context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
