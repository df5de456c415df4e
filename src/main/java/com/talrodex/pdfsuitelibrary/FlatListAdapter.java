/*
 * Feeds a sticky-header grid with file entries grouped under parent-directory headers. Entries
 * collect in a full list through add. filterFiles then derives the visible list and the header
 * order from it, either on updateList or when a search event arrives on the shared event bus. A
 * separate selection list survives filtering and, only for the "Merge Files" operation, drives the
 * pressed background. The constructor registers with the bus, so destroy must be called to
 * unregister.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;

public class FlatListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Visible entries. After an empty filter this is the same object as mTotalFileList; otherwise
     * it is a new filtered list.
     */
    private ArrayList<FileEntry> mFileList = new ArrayList<FileEntry>();
    /**
     * Selection is kept apart from filtering; contains and remove rely on FileEntry equality.
     */
    private final ArrayList<FileEntry> mSelectedFileList = new ArrayList<FileEntry>();
    /**
     * Header order, with one item per run of equal parent directories in the visible list.
     */
    private final ArrayList<String> mDirectoryList = new ArrayList<String>();
    private final ArrayList<FileEntry> mTotalFileList = new ArrayList<FileEntry>();
    private final LayoutInflater mInflater;
    private final String mSelectedOperation;

    /**
     * Serves only as loop state for updateDirectoryList.
     */
    String lastDirectoryString;
    /**
     * Trimmed, lower-cased filter, read by ViewHolder to highlight matches; empty means no filter.
     */
    private String mFileFilter = null;

    public FlatListAdapter(Context context, String selectedOperation) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedOperation = selectedOperation;
        PDFSuiteLibraryApplication.sEventBus.register(this);
    }

    public void destroy() {
        try {
            PDFSuiteLibraryApplication.sEventBus.unregister(this);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    /**
     * Only the full list changes here; headers and the view are refreshed only after updateList or
     * a search event.
     */
    public void add(FileEntry fileEntry) {
        mTotalFileList.add(fileEntry);
    }

    /**
     * A directory is appended each time the parent changes from the previous entry, so entries
     * must be grouped by directory. Example: A,A,B,A gives A,B,A. The list is rebuilt on each
     * call.
     */
    public void updateDirectoryList() {
        mDirectoryList.clear();
        lastDirectoryString = null;
        for (FileEntry fileEntry : mFileList) {
            String directoryString = fileEntry.getParentDirectory();

            if (lastDirectoryString == null || !lastDirectoryString.equals(directoryString)) {
                mDirectoryList.add(directoryString);
                lastDirectoryString = directoryString;
            }
        }
    }

    /**
     * Resets to the unfiltered list, dropping any active search.
     */
    public void updateList() {
        updateSearchFilter(null);
    }

    /**
     * Invoked by the event bus for each search event, and directly with null from updateList; null
     * shows every entry.
     */
    @Subscribe
    public void updateSearchFilter(FileBrowserActivity.UpdateSearchFilterEvent updateSearchFilterEvent) {
        if (updateSearchFilterEvent == null) {
            filterFiles(null);
        } else {
            filterFiles(updateSearchFilterEvent.getSearchString());
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<FileEntry> getCheckedItems() {
        return mSelectedFileList;
    }

    public void clearCheckedItems() {
        mSelectedFileList.clear();
        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged here, so headers and the view keep their old state until updateList
     * runs.
     */
    public void clearAdapter() {
        // Both lists are emptied, so entries added afterwards are not joined by the old ones.
        mTotalFileList.clear();
        mFileList.clear();
    }

    public void toggleInSelectedList(FileEntry fileEntry) {
        if (mSelectedFileList.contains(fileEntry)) {
            mSelectedFileList.remove(fileEntry);
        } else {
            mSelectedFileList.add(fileEntry);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return (position < 0 || position >= mFileList.size()) ? null : mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_list_entries, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileEntry fileEntry = mFileList.get(position);
        holder.populateData(fileEntry);

        // Outside "Merge Files" the adapter leaves the background as it was inflated or recycled.
        if (mSelectedOperation.equals("Merge Files")) {
            if (mSelectedFileList.contains(fileEntry)) {
                holder.mMainFileListLayout.setBackgroundResource(R.drawable.file_pressed);
            } else {
                //Set the background color of the file.
                holder.mMainFileListLayout.setBackgroundColor(Color.WHITE);
            }
        }
        return convertView;
    }

    /**
     * Gives the index of the first run with this parent directory. With runs A,B,A, both A runs
     * give 0 and B gives 1. The header list must have been rebuilt for the current visible list,
     * or indexOf returns -1.
     */
    @Override
    public long getHeaderId(int position) {
        String directoryString = mFileList.get(position).getParentDirectory();
        return mDirectoryList.indexOf(directoryString);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (convertView == null) {
            // Inflate a new view from the layout resource.
            convertView = mInflater.inflate(R.layout.file_browser_header, null);

            // Create a new ViewHolder and set the tag.
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Position -1 gets an empty title instead of reading an entry.
        if (position != -1) {
            holder.populateData((mFileList.get(position)).getParentDirectory());
        } else {
            if (holder != null) {
                try {
                    holder.populateData("");
                } catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }
            }
        }
        return convertView;
    }

    /**
     * Example: " Rep " becomes "rep" and keeps "MyReport.pdf" through a case-insensitive substring
     * match; a null or empty string keeps every entry. The header list is then rebuilt for the
     * result.
     */
    private void filterFiles(String s) {
        String filter = s == null ? "" : s;

        filter = filter.trim().toLowerCase();
        mFileFilter = filter;

        if (filter.isEmpty()) {
            mFileList = mTotalFileList;
        } else {
            mFileList = new ArrayList<FileEntry>();
            for (FileEntry fileEntry : mTotalFileList) {
                if (fileEntry.getFileName().toLowerCase().contains(filter)) {
                    mFileList.add(fileEntry);
                }
            }
        }

        updateDirectoryList();
    }

    private class HeaderViewHolder {
        public TextView mFileNameView;

        public HeaderViewHolder(View view) {
            mFileNameView = (TextView) view.findViewById(R.id.headerTitle);
        }

        public void populateData(String s) {
            mFileNameView.setText(s);
        }
    }

    public class ViewHolder {
        public TextView mFileNameView, mFileSizeView, mFileCreationDate;
        public ImageView mImageView;
        public View mMainFileListLayout, mFileDetailsLayout;

        public ViewHolder(View view) {
            mFileNameView = (TextView) view.findViewById(R.id.fileName);
            mFileSizeView = (TextView) view.findViewById(R.id.fileSize);
            mFileCreationDate = (TextView) view.findViewById(R.id.creationDate);
            mImageView = (ImageView) view.findViewById(R.id.fileIcon);

            mMainFileListLayout = view.findViewById(R.id.mainFileListLayout);
            mFileDetailsLayout = view.findViewById(R.id.fileDetails);

            mFileNameView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
            mFileSizeView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
            mFileCreationDate.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
        }

        /**
         * One span per holder, reused each time a name is highlighted.
         */
        ForegroundColorSpan foregroundColorSpan = null;

        public void populateData(FileEntry fileEntry) {
            String path = fileEntry.getFilePath();
            mFileNameView.setTag(path);

            String fileName = fileEntry.getFileName();

            // Only the first match is coloured. Example: the filter "rep" in "MyReport.pdf" gives
            // index 2 and lastIndex 5, colouring "Rep".
            if (mFileFilter != null && !mFileFilter.isEmpty()) {
                int index = fileName.toLowerCase().indexOf(mFileFilter);
                if (index != -1) {
                    int lastIndex = index + mFileFilter.length();
                    SpannableString spannable = new SpannableString(fileName);
                    if (foregroundColorSpan == null) {
                        foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#1E88E5"));
                    }
                    spannable.setSpan(foregroundColorSpan, index, lastIndex, 0);
                    mFileNameView.setText(spannable);
                } else {
                    mFileNameView.setText(fileName);
                }
            } else {
                mFileNameView.setText(fileName);
            }

            mFileSizeView.setVisibility(View.VISIBLE);
            mFileSizeView.setText(FileBrowserUtils.getFileSizeInString(fileEntry.getFileSize()));

            mFileDetailsLayout.setVisibility(View.VISIBLE);

            setFileIcon(mImageView, fileEntry);

            // The creation date stays hidden but keeps its space, because INVISIBLE is used rather
            // than GONE.
            mFileCreationDate.setVisibility(View.INVISIBLE);
        }

        /**
         * Entries that are neither PDF nor Word leave the image as it was.
         */
        private void setFileIcon(ImageView imageView, FileEntry fileEntry) {
            if (fileEntry.isPDF()) {
                imageView.setImageResource(R.drawable.file_icon);
            } else if (fileEntry.isWordFile()) {
                imageView.setImageResource(R.drawable.word_file);
            }
        }
    }
}
