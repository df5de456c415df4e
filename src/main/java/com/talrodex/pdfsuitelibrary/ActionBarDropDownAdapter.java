/*
 * Supplies the views for an action-bar drop-down list, with one entry per sub-type string. The
 * collapsed view shows the fixed title with the chosen sub-type under it. Each open drop-down row
 * shows a sub-type and, when an extra-info array was given, that array's entry at the same
 * position. Both view methods inflate a new layout on every call and ignore the passed
 * convertView.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ActionBarDropDownAdapter extends BaseAdapter {

    private final String[] mSubTypes;
    private final String[] mSubTypesMoreInfo;
    private final String mTypes;
    private final LayoutInflater mInflater;

    public static final String ALL_FILES = "All Files", FOLDER_VIEW = "Folder View";

    public ActionBarDropDownAdapter(Context context, String string,
                                    String[] stringArray) {
        // Passing null for the extra-info array makes every drop-down row hide its second line.
        this(context, string, stringArray, null);
    }

    public ActionBarDropDownAdapter(Context mContext, String mType,
                                    String[] mSubTypes, String[] mSubTypesMoreInfo) {
        super();
        mTypes = mType;
        this.mSubTypes = mSubTypes;
        // When given, this array is indexed by the same position as the sub-types, so it must be
        // at least as long.
        this.mSubTypesMoreInfo = mSubTypesMoreInfo;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null sub-type array gives an empty list instead of throwing.
        return (mSubTypes == null) ? 0 : mSubTypes.length;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed, so callers must work from the position or from getItemId,
        // which returns that same position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This is the collapsed view: the title never changes, and only the sub-type line follows
        // the selection.
        convertView = mInflater.inflate(R.layout.action_bar_title, null);
        TextView title = (TextView) convertView
                .findViewById(R.id.title);
        title.setText(mTypes);
        TextView subtitle = (TextView) convertView
                .findViewById(R.id.subType);
        subtitle.setText(mSubTypes[position]);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(R.layout.action_bar_dropdown, null);
        TextView subTitle = (TextView) convertView
                .findViewById(R.id.subType);
        subTitle.setText(mSubTypes[position]);

        TextView subTitle_moreInfo = (TextView) convertView
                .findViewById(R.id.subType_moreInfo);
        // Without extra info the row's second line is GONE rather than blank, so it takes no
        // space.
        if (mSubTypesMoreInfo != null) {
            subTitle_moreInfo.setText(mSubTypesMoreInfo[position]);
            subTitle_moreInfo.setVisibility(View.VISIBLE);
        } else {
            subTitle_moreInfo.setVisibility(View.GONE);
        }
        return convertView;
    }

}
