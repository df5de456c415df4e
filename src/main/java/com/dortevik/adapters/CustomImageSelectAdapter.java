/*
 * Fills each cell of an image picker grid with a square thumbnail and shows whether that image is
 * selected. A selected image gets a visible overlay view and a check-mark drawable as the cell's
 * foreground, and an unselected one gets neither. The root of the cell layout must be a
 * FrameLayout, since the code casts it to one to set the foreground.
 */
package com.dortevik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortevik.models.Image;
import com.talrodex.pdfsuitelibrary.R;

import java.util.ArrayList;

public class CustomImageSelectAdapter extends CustomGenericAdapter<Image> {

    public CustomImageSelectAdapter(Context context, ArrayList<Image> arrayList) {
        super(context, arrayList);
    }

    private static class ViewHolder {
        public View view;
        public ImageView imageView;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_view_item_image_select, null);
            viewHolder = new ViewHolder();

            viewHolder.imageView = convertView.findViewById(R.id.image_view_image_select);
            viewHolder.view = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.imageView.getLayoutParams().width = size;
        viewHolder.imageView.getLayoutParams().height = size;

        // The overlay is sized like the thumbnail so that it covers it exactly.
        viewHolder.view.getLayoutParams().width = size;
        viewHolder.view.getLayoutParams().height = size;

        // Both branches set the visibility and the foreground, so a reused cell never keeps the
        // mark of the image it showed before.
        if (arrayList.get(i).isSelected) {
            viewHolder.view.setVisibility(View.VISIBLE);
            ((FrameLayout) convertView).setForeground(context.getResources()
                    .getDrawable(R.drawable.ic_done_white));
        } else {
            viewHolder.view.setVisibility(View.INVISIBLE);
            ((FrameLayout) convertView).setForeground(null);
        }

        Glide.with(context).load(arrayList.get(i).path)
                .placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

        return convertView;
    }
}
