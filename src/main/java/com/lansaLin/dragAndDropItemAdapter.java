/*
 * Feeds a reorderable list of file entries to the drag-list library's RecyclerView adapter, keyed
 * by long ids the caller supplies. The constructor turns on stable ids and hands over the list.
 * For each row, onCreateViewHolder inflates the given layout and the holder sets the name typeface
 * once. onBindViewHolder then fills in the name and icon and tags the row with its pair, while
 * getUniqueItemId gives the library an id to follow each row as it is dragged.
 */
package com.lansaLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.talrodex.pdfsuitelibrary.FileEntry;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class dragAndDropItemAdapter extends DragItemAdapter<Pair<Long, FileEntry>, dragAndDropItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private Context mContext;

    /**
     * Each pair's first value must be unique in the list, because it becomes that row's stable id.
     */
    public dragAndDropItemAdapter(Context context, ArrayList<Pair<Long, FileEntry>> list, int layoutId, int grabHandleId) {
        super();
        mContext = context;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;

        // This comes before the adapter can be attached, since RecyclerView refuses to change
        // stable-id mode once the adapter has observers.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The library's own binding runs first, and then the row content is filled in.
        super.onBindViewHolder(holder, position);
        holder.populateData(mItemList.get(position).second, position);
        // The whole pair is stored on the row view, so code that holds only the view can get back
        // the id and the entry.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public View mRowView;
        public TextView mFileNameView;
        public ImageView mImageView;

        public ViewHolder(final View itemView) {
            // The grab handle id tells the library which child view of the row starts a drag.
            super(itemView, mGrabHandleId, false);
            mRowView = itemView.findViewById(R.id.mainLayout);
            mFileNameView = (TextView) itemView.findViewById(R.id.fileName);
            mImageView = (ImageView) itemView.findViewById(R.id.fileIcon);

            // Holders are recycled, so the typeface is set once here instead of on every bind.
            mFileNameView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());

        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true marks the long click as handled.
            return true;
        }

        public void populateData(FileEntry fileEntry, int position) {

            String fileName = fileEntry.getFileName();
            mFileNameView.setText(fileName);
            // PDFs always get the fixed file icon. Other entries load as a center-cropped
            // thumbnail from the path, or from the URI when the path is null, with a placeholder
            // shown while loading.
            if (fileEntry.isPDF()) {
                Glide.with(mContext).load(R.drawable.file_icon).into(mImageView);
            } else if (fileEntry.getFilePath() != null) {
                Glide.with(mContext)
                        .load(fileEntry.getFilePath())
                        .placeholder(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mImageView);
            } else {
                Glide.with(mContext)
                        .load(fileEntry.getFileUri())
                        .placeholder(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(mImageView);
            }


        }
    }
}
