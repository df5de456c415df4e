package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * List adapter for the file browser; row look depends on the operation name, and in "Merge Files"
 * mode it marks selected files.
 */
public class FileListAdapter extends BaseAdapter {

	/** List of file entries to be displayed */
	private final ArrayList<FileEntry> mFileList;
	/** List of selected file entries */
	private final ArrayList<FileEntry> mSelectedFileList;
	/** Layout Inflater for inflater the views */
	private final LayoutInflater mInflater;
	/** Selected Operation for which file browser has to be opened */
	private final String mSelectedOpration;
	/** Context for which this adapter is created */
	private final Context mContext;
	
	/**
	 * Constructor which initialises an adapter
	 * @param context   	Context for which this adapter is created
	 * @param operation		Selected Operation for which file browser has to be opened
	 */
	public FileListAdapter(Context context, String operation)
	{
		mContext = context;
		mFileList = new ArrayList<>();
		mSelectedFileList = new ArrayList<>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedOpration = operation;
	}
	
	/**
	 * Add a fileEntry to the list of files to be displayed
	 * @param fileEntry		file entry to add
	 */
	public void add(FileEntry fileEntry)
	{
		mFileList.add(fileEntry);
	}

	/**
	 * Add all the file entries in a list to the list of files to be displayed
	 * @param fileList		list of filentries to add
	 */
	public void addAll(ArrayList<FileEntry> fileList)
	{
		// Adds without notifyDataSetChanged; callers refresh the list themselves, as with
		// clearAdapter.
		if (fileList == null)
			return;
		for (FileEntry fileEntry : fileList)
			mFileList.add(fileEntry);
	}
	
	/**
	 * Remove a fileEntry from the list of files to be displayed
	 * and update the list view
	 * @param fileEntry		file entry to remove
	 */
	public void remove(FileEntry fileEntry)
	{
		try
		{
			// contains and remove use FileEntry.equals, so another entry with the same path or Uri
			// also matches.
			if (mFileList.contains(fileEntry))
			{
				mFileList.remove(fileEntry);
				notifyDataSetChanged();
			}
		}
		catch(Exception e)
		{
			PDFSuiteLibraryApplication.printStackTrace(e);
		}
	}
	
	/**
	 * Get the items that are marked as checked (selected)
	 * @return		file entries marked as checked
	 */
	public ArrayList<FileEntry> getCheckedItems()
	{
		return mSelectedFileList;
	}
	
	/**
	 * Clear all the items that are marked as checked (selected)
	 * and refresh the list view
	 */
	public void clearCheckedItems()
	{
		mSelectedFileList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Clear all the items from the adapter
	 */
	public void clearAdapter()
	{
		mFileList.clear();
	}
	
	/**
	 * Toggle the file entry in the list of selected files and refresh list view
	 * @param fileEntry		file entry to toggle
	 */
	public void toggleInSelectedList(FileEntry fileEntry)
	{
		// Selection also relies on FileEntry.equals; toggling twice leaves the entry unselected.
		if (mSelectedFileList.contains(fileEntry))
			mSelectedFileList.remove(fileEntry);
		else
			mSelectedFileList.add(fileEntry);
		/* Refresh the list view when a file is toggled */
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mFileList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		if (position >= 0 && position < mFileList.size())
			return mFileList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports the same id.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup arg2)
	{
		ViewHolder viewHolder;
		// Recycled rows reuse the ViewHolder kept in the view tag, so every field must be set
		// again on each bind.
		if (view == null)
		{
			view = mInflater.inflate(R.layout.file_list_entries, null);
			viewHolder = new ViewHolder(view); 
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}

		FileEntry fileEntry = mFileList.get(pos);
		viewHolder.populateData(fileEntry);

		/* If merge Files is selected then change the selected background */
		if (mSelectedOpration.equals("Merge Files")) {
			if (fileEntry.isDirectory()) {
				/* Directories are not selectable */
				viewHolder.mMainFileListLayout.setBackgroundColor(Color.TRANSPARENT);
			} else {
				if (mSelectedFileList.contains(fileEntry)) {
					viewHolder.mMainFileListLayout.setBackgroundResource(R.drawable.file_pressed);
				} else {
					viewHolder.mMainFileListLayout.setBackgroundColor(Color.WHITE);
				}
			}
		}

		return view;
	}

	/**
	 * Inner class used for saving the items inside a list view , used as ViewHolder
	 */
	public class ViewHolder
	{
		/** TextView for the name of the file */
		public TextView mFileNameView;
		/** TextView for the size of the file */
		public TextView mFileSizeView;
		/** TextView for the creation date of the file */
		public TextView mFileCreationDate;
		/** Image View for setting the icon of the file */
		public ImageView mImageView;
		/** Main Layout containing information for a single file or directory */
		public View mMainFileListLayout;
		/** Sub Layout containing information for a single file or directory */
		public View mFileDetailsLayout;
		
		public ViewHolder(View convertView)
		{
			mFileNameView = (TextView) convertView.findViewById(R.id.fileName);
			mFileSizeView = (TextView) convertView.findViewById(R.id.fileSize);
			mFileCreationDate = (TextView) convertView.findViewById(R.id.creationDate);
			mImageView = (ImageView) convertView.findViewById(R.id.fileIcon);
			mMainFileListLayout = convertView.findViewById(R.id.mainFileListLayout);
			mFileDetailsLayout = convertView.findViewById(R.id.fileDetails);
			
			mFileNameView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
			mFileSizeView.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
			mFileCreationDate.setTypeface(PDFSuiteLibraryApplication.getInstance().getTextViewTypeface());
		}
		
		/**
		 * Populate data in a Viewholder
		 * @param fileEntry		File Entry from which data needs to be obtained
		 */
		public void populateData(FileEntry fileEntry)
		{
			Uri fileUri = fileEntry.getFileUri();
			if (fileUri != null)
			{
				// The tag identifies the row's file, by Uri when there is one, otherwise by path.
				mFileNameView.setTag(fileUri);
			}
			else
			{
				String currentFilePath = fileEntry.getFilePath();
				mFileNameView.setTag(currentFilePath);
			}
			String fileName = fileEntry.getFileName();
			mFileNameView.setText(fileName);
			// A recycled row may still await an image thumbnail that must not land on this entry.
			Glide.with(mContext).clear(mImageView);
			// Reset on every bind because mount-point rows enlarge the text to 14 sp and rows are
			// recycled.
			mFileNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			if (!fileEntry.isDirectory())
			{
				mFileSizeView.setVisibility(View.VISIBLE);
				mFileSizeView.setText(FileBrowserUtils.getFileSizeInString(fileEntry.getFileSize()));
				mFileDetailsLayout.setVisibility(View.VISIBLE);
				setFileIcon(mImageView, fileEntry);
				// Creation time is shown only when browsing for an output directory.
				if (mSelectedOpration.equals("Output Directory"))
				{
					String creationTime = FileBrowserUtils.getCreationTime(fileEntry.getCreationDate());
					if (creationTime != null)
					{
						mFileCreationDate.setVisibility(View.VISIBLE);
						mFileCreationDate.setText(creationTime);
					}
					else
					{
						mFileCreationDate.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					mFileCreationDate.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				String creationTime = null;
				if (mSelectedOpration.equals("Output Directory"))
				{
					// Directory times need a real path, so Uri directories show no time and their
					// details area is hidden.
					if (fileEntry.getFilePath() != null)
						creationTime = FileBrowserUtils.getCreationTime(new File(fileEntry.getFilePath()).lastModified());
				}
				if (creationTime != null)
				{
					mFileCreationDate.setText(creationTime);
					mFileCreationDate.setVisibility(View.VISIBLE);
					mFileDetailsLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					mFileCreationDate.setVisibility(View.INVISIBLE);
					mFileDetailsLayout.setVisibility(View.GONE);
				}
				mFileSizeView.setVisibility(View.GONE);
				if (fileName.equals(FileEntry.UP_DIRECTORY_TEXT))
				{
					/* Set folder icon for up directory arrow */
					mImageView.setImageResource(R.drawable.up_folder);
				}
				else if ((!PDFSuiteLibraryApplication.isAboveAPI30()) && fileEntry.isMountPoint())
				{
					mFileNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					if (fileEntry.getFileName().equals("Internal Storage")) {
						mImageView.setImageResource(R.drawable.internal_storage);
					} else {
						mImageView.setImageResource(R.drawable.external_storage);
					}
				} else {
					/* Set folder icon for every folder, except above mounted storage */
					mImageView.setImageResource(R.drawable.folder_icon);
				}
			}
		}

		private void setFileIcon(ImageView fileIcon, FileEntry fileEntry)
		{
			// Sizes are set in both branches so a recycled row does not keep a thumbnail size on a
			// plain icon.
			LayoutParams params = fileIcon.getLayoutParams();
			if (fileEntry.isImageFile()) {
				/* Using a 4:3 aspect ratio */
				params.height = 100;
				params.width = 133;
			} else {
				params.height = LayoutParams.WRAP_CONTENT;
				params.width = LayoutParams.WRAP_CONTENT;
			}
			fileIcon.setLayoutParams(params);
			/* PDF and Word files get a fixed icon, images get a thumbnail */
			if (fileEntry.isPDF()) {
				fileIcon.setImageResource(R.drawable.file_icon);
			} else if (fileEntry.isWordFile()) {
				fileIcon.setImageResource(R.drawable.word_file);
			} else if (fileEntry.isImageFile()) {
				String filePath = fileEntry.getFilePath();
				if (filePath != null) {
					Glide.with(mContext).load(filePath).placeholder(R.drawable.image_placeholder)
							.centerCrop().into(fileIcon);
				} else {
					Glide.with(mContext).load(fileEntry.getFileUri()).placeholder(R.drawable.image_placeholder)
							.centerCrop().into(fileIcon);
				}
			}
		}
	}
}
