/*
 * Fills each cell of an album picker grid with a square cover image and the album's name. Glide
 * loads the cover with a placeholder and center crop, and the name uses the library application's
 * text typeface. Cells are reused through a holder kept in the view's tag.
 */
package com.dortevik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortevik.models.Album;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.R;

import java.util.ArrayList;

public class CustomAlbumSelectAdapter extends CustomGenericAdapter<Album> {

    public CustomAlbumSelectAdapter(Context context, ArrayList<Album> arrayList) {
        super(context, arrayList);
    }

    /**
     * Caches the two child views so that a reused cell skips findViewById.
     */
    private static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_view_item_album_select,null);
            viewHolder = new ViewHolder();

            viewHolder.imageView = convertView.findViewById(R.id.image_view_album_image);
            viewHolder.textView = convertView.findViewById(R.id.text_view_album_name);
            // The typeface is set only when a cell is first inflated, and reused cells keep it.
            viewHolder.textView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Width and height both take size, so every cover is square whatever the shape of the
        // image.
        viewHolder.imageView.getLayoutParams().width = size;
        viewHolder.imageView.getLayoutParams().height = size;
        viewHolder.textView.setText(arrayList.get(i).name);

        Glide.with(context)
                .load(arrayList.get(i).cover)
                .placeholder(R.drawable.image_placeholder)
                .centerCrop()
                .into(viewHolder.imageView);

        return convertView;
    }
}
