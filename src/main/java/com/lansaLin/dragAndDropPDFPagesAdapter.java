/*
 * Shows a document's pages as a reorderable list in the drag-list library's adapter, with each row
 * a pair of page number and label. The constructor builds pages 1 to totalPages, gives each one an
 * id equal to its page number, and hands that list to the library. Binding shows the label with a
 * fixed icon and tags the row with its pair. getDataList reads the ids back from the same list to
 * report the page order.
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
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class dragAndDropPDFPagesAdapter extends DragItemAdapter<Pair<Long, String>, dragAndDropPDFPagesAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private Context mContext;
    ArrayList<Pair<Long, String>> pageList;

    public dragAndDropPDFPagesAdapter(Context context, int totalPages, int layoutId, int grabHandleId) {
        super();
        mContext = context;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;

        // This is set before the adapter is attached, since RecyclerView rejects the change once
        // observers are registered.
        setHasStableIds(true);
        pageList = new ArrayList<>();
        // Numbering starts at 1, so totalPages 3 gives (1,"Page 1"), (2,"Page 2"), (3,"Page 3"),
        // and zero or less leaves the list empty.
        for(int i=1; i<=totalPages; i++){
            pageList.add(new Pair<Long, String>((long) i,"Page " + i));
        }
        setItemList(pageList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.populateData(mItemList.get(position).second);
        // The row view carries its pair, so a handler can get the page number from the view alone.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        // Page numbers are distinct, so they serve directly as stable ids.
        return mItemList.get(position).first;
    }

    /**
     * Walks pageList in its current order and collects the ids into a new list, giving [1,2,3] for
     * three pages that have not been moved.
     */
    public ArrayList<Long> getDataList() {
        ArrayList<Pair<Long, String>> arrayList = pageList;

        ArrayList<Long> dataList = new ArrayList<>();

        for (Pair<Long, String> pair : arrayList) {
            dataList.add(pair.first);
        }
        return dataList;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public View mRowView;
        public TextView mFileNameView;
        public ImageView mImageView;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, false);
            mRowView = itemView.findViewById(R.id.mainLayout);
            mFileNameView = (TextView) itemView.findViewById(R.id.fileName);
            mImageView = (ImageView) itemView.findViewById(R.id.fileIcon);

            // Set once per holder because holders are reused across binds.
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

        public void populateData(String pageNo) {
            mFileNameView.setText(pageNo);
            // Every page shows the same icon, not a rendering of the page itself.
            Glide.with(mContext).load(R.drawable.file_icon).into(mImageView);
        }
    }
}
