/*
 * Lets the user pick a PDF or Word file for the operation named in the "OperationSelected" extra,
 * parses it with PdfReader and then starts the activity for that operation or gathers files for a
 * merge. When isAboveAPI30 is true it hands the choice to the system document picker and handles
 * the returned Uri in onActivityResult. Otherwise it shows its own browser with two views: a
 * folder view filled by a background FetchDirectoryContentThread, and an "All Files" view filled
 * from the application's fetched file lists and refreshed through event-bus updates. Both paths
 * end in SelectFileAsyncTask, which loads the PDF off the UI thread, asks for a password when
 * needed and passes the reader to onPDFFileSelected. Chosen entries, page counts and merge lists
 * travel to later activities through static fields of SelectedFileEntryObjects, and
 * mSelectedDropDownItem decides which view is active.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.squareup.otto.Subscribe;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication.FILE_FETCHING_EVENT_STATUS;
import com.talrodex.pdfsuitelibrary.api.CustomDialogWrapper;
import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnNavigationListener so the action bar's list-navigation dropdown, whose positions
 * are 0 "Folder View" and 1 "All Files", reports changes to onNavigationItemSelected.
 */
public class FileBrowserActivity  extends PDFSuiteActivity implements ActionBar.OnNavigationListener
{
	/**
	 * Preference key for the last chosen view; SharedPrefsUtils returning -1 for it means nothing
	 * was saved yet.
	 */
	public static String FILE_BROWSER_VIEWING_MODE = "FILE_BROWSER_VIEWING_MODE";
	/**
	 * Request code used for every feature activity started from here; their results reach the last
	 * branch of onActivityResult.
	 */
	public static int FILE_OPERATION_REQUEST_CODE = 100;
	private FileListAdapter mFileListAdapter;
	private FlatListAdapter mFlatFileListAdapter;
	private ActionMode.Callback mCallback;
	private ActionMode mMode;
	private ActionBar mActionBar;
	private SearchView mSearchView = null;
	private MenuItem mSearchViewMenu = null;
	private MenuItem mOKButton = null;
	private File mCurrentDirectory;
	private String mOperationSelected;
	/**
	 * Request codes for the system document picker, matched in onActivityResult to tell a PDF pick
	 * from a Word pick.
	 */
	private static final int PICK_PDF_FILE = 1;
	private static final int PICK_WORD_FILE = 2;
	/**
	 * Written by SelectFileAsyncTask's background work or by the password dialog, then consumed
	 * and set back to null in onPDFFileSelected.
	 */
	private PdfReader mPDFReader;
	private Context mContext;
	/**
	 * At most one listing thread is kept here; updateUIWithDirectoryContent flags the previous one
	 * to stop before starting the next.
	 */
	private FetchDirectoryContentThread mFetchDirectoryContentThread = null;
	/**
	 * 0 means folder view and any other value the flat list; the picker path uses -1 so
	 * isFolderView is false there.
	 */
	private int mSelectedDropDownItem;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_layout);
        mContext = this;
        
        Intent intent = getIntent();
		// Every later branch compares this string to fixed operation names, so a missing extra
		// ends the activity before anything else, including the event-bus registration below.
		mOperationSelected = intent.getStringExtra("OperationSelected");
		if(mOperationSelected == null)
		{
			PDFSuiteLibraryApplication.getInstance().showToast("Something went wrong, please try again");
			finish();
			return;
		}
		
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			// The picker path never shows the in-app browser, so both of its layouts are hidden.
			findViewById(R.id.folderViewLayout).setVisibility(View.GONE);
	        findViewById(R.id.flatListLayout).setVisibility(View.GONE);
	        mSelectedDropDownItem = -1;
			
			if(mOperationSelected.equals("Word to PDF"))
			{
				getWordFile();
			}
			else
			{
				getPDFFile();
			}
			
			setupActionBar();
		}
		else
		{
			// Restores the saved view mode, falling back to folder view (0) when none was stored.
			int viewMode = SharedPrefsUtils.getIntValue(FILE_BROWSER_VIEWING_MODE);
	        if(viewMode == -1)
	        {
	        	mSelectedDropDownItem = 0;
	        }
	        else
	        {
	        	mSelectedDropDownItem = viewMode;
	        }
			
			// Order matters: displayFileList creates the adapters that updateUI and
			// displayFlatFilesList use, and setupActionBar sets mActionBar, which updateUI
			// dereferences.
			setupContextualActionBar();
	        displayFileList();
	        setupActionBar();
	        updateUI();
		}
        
        // Registered on both paths so fileFetchUpdateEvent receives fetch-status changes;
        // onDestroy unregisters.
        PDFSuiteLibraryApplication.sEventBus.register(this);
    }
	
	/**
	 * Opens the system picker restricted to PDFs, with the result arriving as PICK_PDF_FILE; it is
	 * also called to re-prompt after a rejected file, and on the in-app browser path it does
	 * nothing, leaving the user in the list.
	 */
	private void getPDFFile()
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/pdf");

				startActivityForResult(intent, PICK_PDF_FILE);
			}
			catch(Exception e)
			{
				PDFSuiteLibraryApplication.getInstance().showToast("Can't access PDF files.");
				finish();
			}
		}
	}
	
	private void getWordFile()
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				String[] mimetypes = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"};
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

				startActivityForResult(intent, PICK_WORD_FILE);
			}
			catch(Exception e)
			{
				PDFSuiteLibraryApplication.getInstance().showToast("Can't access Word files.");
				finish();
			}
		}
	}
	
	@Override
    protected void onDestroy()
	{
		// The flat adapter exists only on the in-app browser path, hence the null check before
		// destroy.
		super.onDestroy();
		
		try
		{	
			if(mFlatFileListAdapter != null)
			{
				mFlatFileListAdapter.destroy();
			}
			
			PDFSuiteLibraryApplication.sEventBus.unregister(this);
		}
		catch(Exception e)
		{PDFSuiteLibraryApplication.printStackTrace(e);}
    }

	@Override
	public void onBackPressed()
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			super.onBackPressed();
		}
		else
		{
			// Back first closes an open search, clearing its query, then walks up one folder in
			// folder view, and only otherwise leaves the screen.
			if(mSearchView != null && !mSearchView.isIconified())
			{
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				mSearchView.setIconified(true);
				mSearchViewMenu.collapseActionView();
			}
			else
			{ 
				if(isFolderView()) 
				{ 
					// getParentDirectory may itself finish the activity, or return null at a mount
					// point so the mount-point list is shown.
					displayDirectoryContents(getParentDirectory()); 
				} 
				else 
				{ 
					super.onBackPressed(); 
				} 
			}
		}
	}

	/**
	 * Builds both browser views and their click handling; it runs only on the in-app browser path.
	 */
	private void displayFileList()
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		mFileListAdapter = new FileListAdapter(this, mOperationSelected);
		AbsListView fileBrowserList;

		GridView fileBList = null;

		// Tablet layouts use a GridView, phone layouts a ListView
		try
		{
			fileBList = (GridView) findViewById(R.id.fileBrowserList);
			fileBrowserList = fileBList;
			fileBrowserList.setAdapter(mFileListAdapter);

			// The parent-directory header exists only in the grid layout; the list layout gets a
			// "Go to parent directory" entry instead.
			View parentDirectoryLayout = findViewById(R.id.parentDirectoryLayout);
			if(parentDirectoryLayout != null)
			{
				parentDirectoryLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						displayDirectoryContents(getParentDirectory());
					}

				});
			}
		}
		catch(Exception e)
		{
			fileBrowserList = (ListView) findViewById(R.id.fileBrowserList);
			fileBrowserList.setAdapter(mFileListAdapter);
		}

		View emptyView = findViewById(R.id.emptyList);
		fileBrowserList.setEmptyView(emptyView);
		
		// With exactly one mount point the browser opens inside it; otherwise null shows the list
		// of mount points to choose from.
		ArrayList<String> mountPoints = PDFSuiteLibraryApplication.getInstance().getMountPoints();
		if(mountPoints != null && mountPoints.size() == 1)
		{
			displayDirectoryContents(new File(mountPoints.get(0)));
		}
		else
		{
			displayDirectoryContents(null);
		}
		
		fileBrowserList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int id, long index)
			{
				// The synthetic parent entry is recognised only by its display name, so that text
				// must match the one added in displayDirectoryContents.
				FileEntry sSelectedFileEntry = (FileEntry) mFileListAdapter.getItem(id);
				if(sSelectedFileEntry.isDirectory())
				{
					if(sSelectedFileEntry.getFileName().equals("Go to parent directory"))
					{
						displayDirectoryContents(getParentDirectory());
					}
					else
					{
						displayDirectoryContents(new File(sSelectedFileEntry.getFilePath()));
					}
				}
				else
				{	
					
					// Word files are not parsed here; the entry is stored statically and
					// WordToPDFActivity is started directly, while other files are loaded
					// asynchronously to check that they open as PDFs.
					if(mOperationSelected.equals("Word to PDF"))
					{
						SelectedFileEntryObjects.sSelectedFileEntry = sSelectedFileEntry;
						Intent addFeatureActivity = new Intent(mContext, WordToPDFActivity.class);
						startActivityForResult(addFeatureActivity, FILE_OPERATION_REQUEST_CODE);
					}
					else
					{
						new SelectFileAsyncTask(sSelectedFileEntry).execute();
					}
				}
			}
		});
		
		// The flat view only ever holds files, so its click handler has no directory case.
		mFlatFileListAdapter = new FlatListAdapter(this, mOperationSelected);
		StickyGridHeadersGridView flatFileList = (StickyGridHeadersGridView) findViewById(R.id.flatFileList);
        flatFileList.setAdapter(mFlatFileListAdapter);
        flatFileList.setAreHeadersSticky(true);
        // Fills the flat list now if the application already finished fetching, otherwise shows
        // the loading layout until an event arrives.
        displayFlatFilesList();
        
        flatFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int id, long index)
            {
                FileEntry sSelectedFileEntry = (FileEntry) mFlatFileListAdapter.getItem(id);
                if(mOperationSelected.equals("Word to PDF"))
				{
					SelectedFileEntryObjects.sSelectedFileEntry = sSelectedFileEntry;
					Intent addFeatureActivity = new Intent(mContext, WordToPDFActivity.class);
					startActivityForResult(addFeatureActivity, FILE_OPERATION_REQUEST_CODE);
				}
				else
				{
					new SelectFileAsyncTask(sSelectedFileEntry).execute();
				}
            }
        });
	}
	
	@Subscribe
	  public void fileFetchUpdateEvent(PDFSuiteLibraryApplication.FileFetchingEvent event)
	  {
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		// Only the two completed statuses trigger a refresh, and the refresh runs on the UI thread
		// whichever thread posted the event.
		if(event != null && (event.getStatus() == FILE_FETCHING_EVENT_STATUS.FINISHED || event.getStatus() == FILE_FETCHING_EVENT_STATUS.SAVED_DIRECTORIES_FETCHED))
		{
			 runOnUiThread(new Runnable()
			 {
				 public void run()
				 {
					 displayFlatFilesList();
				 }
			 });
		}
	}
	
	/**
	 * Clears the flat adapter and either fills it from the application's file lists or shows the
	 * loading layout; it does nothing in folder view, and updateUI calls it again when the user
	 * switches to All Files.
	 */
	synchronized private void displayFlatFilesList()
	{	
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		if(isFolderView())
		{
			return;
		}
		
		mFlatFileListAdapter.clearAdapter();
		mFlatFileListAdapter.notifyDataSetChanged();
		
		View loadingFilesLayout = findViewById(R.id.loadingFilesLayout);
		View flatFileList = findViewById(R.id.flatFileList);
		View flatListEmptyView = findViewById(R.id.flatListEmptyView);

		// Any status other than FINISHED or SAVED_DIRECTORIES_FETCHED leaves the list empty with
		// the loading layout visible until fileFetchUpdateEvent runs this again.
		FILE_FETCHING_EVENT_STATUS fetchStatus = PDFSuiteLibraryApplication.getInstance().getFilesFetchStatus(); 
		
		if(fetchStatus == FILE_FETCHING_EVENT_STATUS.FINISHED || fetchStatus == FILE_FETCHING_EVENT_STATUS.SAVED_DIRECTORIES_FETCHED)
		{
			// Entries are built from a local list, filled with the Word list for "Word to PDF" and
			// the PDF list for every other operation.
			List<File> listOfFiles = new ArrayList<File>();
			
			if(mOperationSelected.equals("Word to PDF"))
			{
				listOfFiles.addAll(PDFSuiteLibraryApplication.getInstance().getWordFilesList());
			}
			else
			{
				listOfFiles.addAll(PDFSuiteLibraryApplication.getInstance().getPDFFilesList());
			}
			
			FileEntry fileEntry;
			for(File file : listOfFiles)
			{
				fileEntry = new FileEntry(file.getAbsolutePath(), file.length());
				// Each flat entry records its parent folder path alongside its absolute path and
				// size.
				fileEntry.setParentDirectory(file.getParent());
				mFlatFileListAdapter.add(fileEntry);
			}
			// Called once, after all entries have been added.
			mFlatFileListAdapter.updateList();
			
			loadingFilesLayout.setVisibility(View.GONE);
			
			// An empty result shows the empty view instead of the grid, so the user is not left
			// looking at a blank screen.
			if(mFlatFileListAdapter.isEmpty())
			{
				flatListEmptyView.setVisibility(View.VISIBLE);
				flatFileList.setVisibility(View.GONE);
			}
			else
			{
				flatFileList.setVisibility(View.VISIBLE);
				flatListEmptyView.setVisibility(View.GONE);
			}
		}
		else
		{
			flatFileList.setVisibility(View.GONE);
			flatListEmptyView.setVisibility(View.GONE);
			loadingFilesLayout.setVisibility(View.VISIBLE);
		}

		mFlatFileListAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the folder list and refills it for the given directory; null means the top level
	 * listing mount points, and a missing or unreadable directory leaves the list empty.
	 */
	private void displayDirectoryContents(File directory)
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		// Stored before anything else because getParentDirectory and Back navigation read it; it
		// is null at the mount-point level.
		mCurrentDirectory = directory;
		mFileListAdapter.clearAdapter();
		mFileListAdapter.notifyDataSetChanged();

		if(directory == null)
		{
			ArrayList<String> mountPoints = PDFSuiteLibraryApplication.getInstance().getMountPoints();
			if(mountPoints != null)
			{
				String path;
				FileEntry fileEntry;
				for(int i = 0; i < mountPoints.size(); i++)
				{
					path = mountPoints.get(i);
					fileEntry =  new FileEntry(path);
					fileEntry.setIsMountPoint(true);
					
					// Labels depend on position; for three mount points the names are "Internal
					// Storage", "External Storage " and "External Storage 2".
					if(i == 0)
					{
						fileEntry.setFileName("Internal Storage");
					}
					else if(i == 1)
					{
						fileEntry.setFileName("External Storage ");
					}
					else
					{
						fileEntry.setFileName("External Storage " + i);
					}
					mFileListAdapter.add(fileEntry);
				}
			}
			
			View parentDirectoryLayout = findViewById(R.id.parentDirectoryLayout);
			if(parentDirectoryLayout != null)
			{
				parentDirectoryLayout.setVisibility(View.GONE);
			}
			
			TextView currentDirLabel = (TextView) findViewById(R.id.currentDirectory);
			currentDirLabel.setVisibility(View.GONE);
		}
		else if(directory.exists() && directory.canRead())
		{
			String directoryPath = "";
			
			try
			{
				// If canonicalisation fails the label shows an empty string, which is not "/", so
				// parent navigation stays available.
				directoryPath = directory.getCanonicalPath();
			}
			catch(Exception ignored)
			{PDFSuiteLibraryApplication.printStackTrace(ignored);}
			
			TextView currentDirectoryLabel = (TextView) findViewById(R.id.currentDirectory);
			currentDirectoryLabel.setVisibility(View.VISIBLE);
			currentDirectoryLabel.setText(directoryPath);
			
			// The filesystem root has no parent, so the parent control is hidden.
			if(directoryPath.equals("/"))
			{
				View parentDirectoryLayout = findViewById(R.id.parentDirectoryLayout);
				if(parentDirectoryLayout != null)
				{
					parentDirectoryLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				// Tablets show the separate header view, while phones get the parent entry as the
				// first list item, added before the listing thread appends anything.
				if(PDFSuiteLibraryApplication.sIsTenInch == true || PDFSuiteLibraryApplication.sIsSevenInch == true)
				{
					View parentDirectoryLayout = findViewById(R.id.parentDirectoryLayout);
					if(parentDirectoryLayout != null)
					{
						parentDirectoryLayout.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					mFileListAdapter.add(new FileEntry("Go to parent directory"));
				}
			}

			// Folders and files are appended later by a background thread, after the adapter was
			// cleared above.
			updateUIWithDirectoryContent(directory, mFileListAdapter);
		}

		mFileListAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces any running listing thread with a new one for this directory.
	 */
	private void updateUIWithDirectoryContent(File directory, FileListAdapter adapter)
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		try
		{
			if(mFetchDirectoryContentThread != null)
			{
				try
				{
					// Setting the flag is what stops the old thread: it checks the flag between
					// entries, and its UI runnables check it again, so a late result from a
					// previous folder is never appended to the new one.
					mFetchDirectoryContentThread.mStopThread = true;

					try
					{
						mFetchDirectoryContentThread.interrupt();
					}
					catch(Exception ignored)
					{PDFSuiteLibraryApplication.printStackTrace(ignored);}
				}
				catch(Exception e)
				{PDFSuiteLibraryApplication.printStackTrace(e);}
			}

			mFetchDirectoryContentThread = new FetchDirectoryContentThread(directory, adapter);
			mFetchDirectoryContentThread.start();
		}
		catch(Exception e)
		{PDFSuiteLibraryApplication.printStackTrace(e);}
	}

	private void setupActionBar()
	{
		String title = null;
		
		// Up navigation is enabled on both paths; onOptionsItemSelected treats it as finish.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
		    mActionBar.setTitle(TypefaceTextUtils.getSpannableString("PDF Editor"));
		}
		else
		{
			// The title depends on the operation; an unrecognised operation finishes the activity
			// and no dropdown is set up.
			if(mOperationSelected.equals("Merge Files"))
			{
				title = "Select PDF files";
			}
			else if(mOperationSelected.equals("PDF to Images") || mOperationSelected.equals("Split File") || mOperationSelected.equals("Delete Pages") || mOperationSelected.equals("Add Password") || mOperationSelected.equals("Add Watermark") || mOperationSelected.equals("Rotate Pages") || mOperationSelected.equals("Extract pages") || mOperationSelected.equals("Extract Images"))
			{
				title = "Select PDF file";
			}
			else if(mOperationSelected.equals("Word to PDF"))
			{
				title = "Select Word file";
			}
			else if(mOperationSelected.equals("Reduce Size"))
			{
				title = "Select PDF file";
			}
			else if(mOperationSelected.equals("Remove Password"))
			{
				title = "Select Encrypted PDF file";
			}
			else if(mOperationSelected.equals("PDF to Word") || mOperationSelected.equals("Reorder Pages"))
			{
				title = "Select PDF file";
			}
			else
			{
				finish();
			}
			
			if(title != null)
			{
				// The title is drawn by the dropdown adapter, so the bar's own title is blanked;
				// positions 0 and 1 of the options match isFolderView's test for 0.
				mActionBar.setTitle("");
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
				ActionBarDropDownAdapter viewSpinnerAdapter = new ActionBarDropDownAdapter(mContext, title, new String[] { "Folder View", "All Files"});
				mActionBar.setListNavigationCallbacks(viewSpinnerAdapter, this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);
		
		mSearchViewMenu = menu.findItem(R.id.search);
		mSearchView = (SearchView) mSearchViewMenu.getActionView();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			public boolean onQueryTextChange(String newText)
			{
				// Each keystroke is posted on the event bus as an UpdateSearchFilterEvent for
				// subscribers; returning false keeps the SearchView's default handling.
				PDFSuiteLibraryApplication.sEventBus.post(new UpdateSearchFilterEvent(newText));
				return false;
			}

			public boolean onQueryTextSubmit(String arg0)
			{
				return false;
			}
		});
		// Removes the width cap so the expanded search can span the action bar.
		mSearchView.setMaxWidth(Integer.MAX_VALUE);
		
		mOKButton = menu.findItem(R.id.menu_item_add_image);
		// This item is never shown from this menu.
		mOKButton.setVisible(false);
		
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			// Search is hidden on the picker path, where there is no in-app list.
			mSearchViewMenu.setVisible(false);
		}
		
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int i = item.getItemId();

		if (i == android.R.id.home)
		{
			finish();
		}
		else if (i == R.id.search)
		{
			// Opening search switches to position 1 (All Files); the id 100 keeps that switch from
			// being saved as the viewing mode.
			onNavigationItemSelected(1, 100);
		}

		return(false);
	}
	
	/**
	 * Starts the action mode on the first selection and updates its title with the count, e.g. 3
	 * gives "3 PDFs Selected"; a count of 0 ends the mode, which clears the checked items.
	 */
	public void showContexualActionBar(int count)
	{
		if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			return;
		}
		
		if(count > 0)
        {
        	if(mMode == null)
            {
                mMode = startSupportActionMode(mCallback);
            }
        	
        	if(count > 1)
        	{
        		mMode.setTitle(TypefaceTextUtils.getSpannableString(count + " PDFs Selected"));
        	}
        	else
        	{
        		mMode.setTitle(TypefaceTextUtils.getSpannableString("1 PDF Selected"));
        	}
        }
        else if(mMode != null)
        {
        	mMode.finish();
        }
	}
	
	private void setupContextualActionBar()
	{
		mCallback = new ActionMode.Callback()
		{
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// mMode is nulled before clearing selections, so the next selection in
				// showContexualActionBar starts a fresh action mode.
				if(mMode != null)
				{
					mMode = null;
					
					if(mFileListAdapter != null)
					{
						mFileListAdapter.clearCheckedItems();
					}
					
					if(mFlatFileListAdapter != null)
					{
						mFlatFileListAdapter.clearCheckedItems();
					}
				}
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				getMenuInflater().inflate(R.menu.file_browser_context_menu, menu);
				
				return(true);
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				int i = item.getItemId();
				if(i == R.id.menu_item_add_image)
				{
					// The result intent carries nothing; the caller reads the checked entries of
					// the visible view from SelectedFileEntryObjects.sSelectedFilesForMerge.
					Intent data = new Intent();
					if(isFolderView())
					{
						SelectedFileEntryObjects.sSelectedFilesForMerge = mFileListAdapter.getCheckedItems();
					}
					else
					{
						SelectedFileEntryObjects.sSelectedFilesForMerge = mFlatFileListAdapter.getCheckedItems();
					}
					
					setResult(RESULT_OK, data);
					finish();
					
					return(true);
				}
				
				return(false);
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the framework the menu was not changed.
				return(false);
			}
		};
	}

	/**
	 * Rejects single-page documents for operations that need more than one page; zero-page
	 * documents are already refused in onPDFFileSelected.
	 */
	private boolean checkPDFForSplitDelete(int numOfPages)
	{
		if(numOfPages == 1)
		{
			PDFSuiteLibraryApplication.getInstance().showToast("The document contains only one page, please choose some other PDF");
			return(false);
		}

		return(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 0 is RESULT_CANCELED; on the picker path a cancelled pick or feature screen closes this
		// activity, and since finish does not return, the checks below still run but match no OK
		// branch.
		if(resultCode == 0 && PDFSuiteLibraryApplication.isAboveAPI30() == true)
		{
			finish();
		}
		
		// A result code of RESULT_ADD_MORE returns before the contextual action mode is closed.
		if(resultCode == MergePDFActivity.RESULT_ADD_MORE)
		{
			return;
		}
		
		// Any other result ends the selection mode, whose destroy callback clears checked items in
		// both adapters.
		if(mMode != null)
		{
			mMode.finish();
		}

		if(requestCode == PICK_PDF_FILE && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                
                // A picked PDF Uri goes through the same loading task as a file from the in-app
                // list.
                new SelectFileAsyncTask(uri).execute();
            }
        }
        else if(requestCode == PICK_WORD_FILE && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                
                // A picked Word Uri is not parsed; it is wrapped in an entry and sent straight to
                // WordToPDFActivity.
                FileEntry sSelectedFileEntry = new FileEntry(uri);
                SelectedFileEntryObjects.sSelectedFileEntry = sSelectedFileEntry;
				Intent addFeatureActivity = new Intent(mContext, WordToPDFActivity.class);
				startActivityForResult(addFeatureActivity, FILE_OPERATION_REQUEST_CODE);
            }
        }
		else
		{ 
			// A feature activity that succeeded leads to the output directory screen and closes
			// this one.
			if(resultCode == RESULT_OK)
			{
				startActivity(new Intent(this, OutputDirectoryActivity.class));
				finish();
			} 
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Reselecting the current position does nothing, so no refresh or save happens.
		if(mSelectedDropDownItem != itemPosition)
		{
			mSelectedDropDownItem = itemPosition;
			updateUI();
			
			// An id of 100 comes from the search action and is not saved as the viewing mode
			if(itemId != 100)
			{
				SharedPrefsUtils.setIntValue(FILE_BROWSER_VIEWING_MODE, (int) itemId);
			}
		}

		return(false);
	}
	
	/**
	 * Precondition: mPDFReader holds the just-loaded document; with no reader it returns without
	 * doing anything.
	 */
	private void onPDFFileSelected(FileEntry sSelectedFileEntry)
	{
		if(mPDFReader == null)
		{
			return;
		}

		int numOfPages = mPDFReader.getNumberOfPages();

		if(numOfPages == 0)
		{
			PDFSuiteLibraryApplication.getInstance().showToast("The document contains no page, please choose some other PDF");
			return;
		}
		
		SelectedFileEntryObjects.sSelectedFilePageCount = numOfPages;

		// The reader moves into the entry, and the field is cleared so the next selection starts
		// without a reader from the previous one.
		sSelectedFileEntry.setPDFReader(mPDFReader, mOperationSelected);
		mPDFReader = null;
		System.gc();
		
		if(mOperationSelected.equals("Merge Files"))
		{
			// On the picker path each merge pick appends one entry to the shared list, creating
			// the list if needed, and returns RESULT_OK at once.
			if(PDFSuiteLibraryApplication.isAboveAPI30() == true)
			{
				try
				{
					Intent data = new Intent();
					if(SelectedFileEntryObjects.sSelectedFilesForMerge == null)
					{
						SelectedFileEntryObjects.sSelectedFilesForMerge = new ArrayList<FileEntry>();
					}
					
					SelectedFileEntryObjects.sSelectedFilesForMerge.add(sSelectedFileEntry);
					setResult(RESULT_OK, data);
					finish();
				}
				catch(Exception e)
				{
					PDFSuiteLibraryApplication.printStackTrace(e);
				}
			}
			else
			{
				// In the in-app browser a merge pick toggles the file in the current view's
				// selection, and the action bar shows the new count.
				if(isFolderView())
				{
					mFileListAdapter.toggleInSelectedList(sSelectedFileEntry);
					showContexualActionBar(mFileListAdapter.getCheckedItems().size());
				}
				else
				{
					mFlatFileListAdapter.toggleInSelectedList(sSelectedFileEntry);
					showContexualActionBar(mFlatFileListAdapter.getCheckedItems().size());		
				}
			}
		}
		else
		{
			SelectedFileEntryObjects.sSelectedFileEntry = sSelectedFileEntry;
			Intent addFeatureActivity;

			// Split, Delete Pages, Extract pages and Reorder Pages need at least two pages; a
			// one-page file shows a toast and calls getPDFFile, which reopens the picker on the
			// picker path.
			if(mOperationSelected.equals("Split File"))
			{
				if(checkPDFForSplitDelete(numOfPages) == false)
				{
					getPDFFile();
					return;
				}

				addFeatureActivity = new Intent(mContext, SplitPDFActivity.class);
			}
			else if(mOperationSelected.equals("Delete Pages"))
			{
				if(checkPDFForSplitDelete(numOfPages) == false)
				{
					getPDFFile();
					return;
				}

				addFeatureActivity = new Intent(mContext, DeletePagesActivity.class);
			}
			else if(mOperationSelected.equals("PDF to Images"))
			{
				addFeatureActivity = new Intent(mContext, PDFToImageActivity.class);
			}
			else if(mOperationSelected.equals("Add Password"))
			{
				addFeatureActivity = new Intent(mContext, EncryptPDFActivity.class);
			}
			else if(mOperationSelected.equals("Add Watermark"))
			{
				addFeatureActivity = new Intent(mContext, AddWatermarkActivity.class);
			}
			else if(mOperationSelected.equals("Rotate Pages"))
			{
				addFeatureActivity = new Intent(mContext, RotatePagesActivity.class);
			}
			else if(mOperationSelected.equals("Extract pages"))
			{
				if(checkPDFForSplitDelete(numOfPages) == false)
				{
					getPDFFile();
					return;
				}

				addFeatureActivity = new Intent(mContext, ExtractPagesActivity.class);
			}
			else if(mOperationSelected.equals("Reduce Size"))
			{
				addFeatureActivity = new Intent(mContext, ReduceSizeActivity.class);
			}
			else if(mOperationSelected.equals("Remove Password"))
			{
				addFeatureActivity = new Intent(mContext, RemovePasswordActivity.class);
			}
			else if(mOperationSelected.equals("Extract Images"))
			{
				addFeatureActivity = new Intent(mContext, ExtractImagesActivity.class);
			}
			else if(mOperationSelected.equals("PDF to Word"))
			{
				addFeatureActivity = new Intent(mContext, PDFToWordActivity.class);
			}
			else if(mOperationSelected.equals("Reorder Pages"))
			{
				if(checkPDFForSplitDelete(numOfPages) == false)
				{
					getPDFFile();
					return;
				}

				addFeatureActivity = new Intent(mContext, ReorderPagesActivity.class);
			}
			else
			{
				// An operation with no matching activity starts nothing.
				return;
			}
			
			startActivityForResult(addFeatureActivity, FILE_OPERATION_REQUEST_CODE);
		}
	}
	
	/**
	 * Returns the folder Back or the parent control should show: null for the mount-point list, or
	 * the current folder while the activity is finishing.
	 */
	private File getParentDirectory()
	{
		if(mCurrentDirectory == null)
		{
			// Back at the mount-point level leaves the screen.
			finish();
			return(null);
		}
		
		try
		{
		    String currentDirectory = mCurrentDirectory.getCanonicalPath();
		    ArrayList<String> mountPoints = PDFSuiteLibraryApplication.getInstance().getMountPoints();
	    	// The canonical path is compared with each mount point as an exact string; with mount
	    	// points /a and /b, leaving /a returns null and shows the mount list, while with /a
	    	// alone it finishes.
	    	for(String pathToCheck : mountPoints)
		    {
		    	if(currentDirectory.equals(pathToCheck))
		    	{
		    		if(mountPoints.size() == 1)
			    	{
		    			finish();
			    		return(mCurrentDirectory);
			    	}
		    		else
		    		{
		    			return(null);
		    		}
		    	}
		    }
		}
		catch(Exception e)
		{PDFSuiteLibraryApplication.printStackTrace(e);}
		
		// Outside mount points this is the plain parent, e.g. /a/docs gives /a.
		return(mCurrentDirectory.getParentFile());
	}

	private boolean isFolderView()
	{
		return(mSelectedDropDownItem == 0);
	}

	/**
	 * Shows the layout for the current view and syncs the dropdown; the flat list is refreshed
	 * before it becomes visible.
	 */
	private void updateUI()
	{
		boolean displayFolderViewLayout = isFolderView();
		View folderView = findViewById(R.id.folderViewLayout);
		View flatFileListLayout = findViewById(R.id.flatListLayout);
		mActionBar.setSelectedNavigationItem(mSelectedDropDownItem);

		if(displayFolderViewLayout)
		{
			folderView.setVisibility(View.VISIBLE);
			flatFileListLayout.setVisibility(View.GONE);
		}
		else
		{
			displayFlatFilesList();

			flatFileListLayout.setVisibility(View.VISIBLE);
			folderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the chosen file as a PDF in the background behind a loading dialog; dismissing the
	 * dialog cancels the task.
	 */
	private class SelectFileAsyncTask extends AsyncTask<Void, Void, Integer> implements DialogInterface.OnDismissListener
	{
		private Dialog mDialog;
		private final FileEntry mFileEntry;
		private RandomAccessFileOrArray mRandomAccessFileOrArray;

		
		public SelectFileAsyncTask(Uri uri)
		{
			super();
			mFileEntry = new FileEntry(uri);
			// Each new task clears the shared cancel flag.
			SelectedFileEntryObjects.sIsTaskCancelled = false;
		}
		
		public SelectFileAsyncTask(FileEntry sSelectedFileEntry)
		{
			super();
			mFileEntry = sSelectedFileEntry;
			SelectedFileEntryObjects.sIsTaskCancelled = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new Dialog(mContext);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			LinearLayout.LayoutParams loadingPropsFrame = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPropsFrame.gravity = Gravity.CENTER;
			mDialog.addContentView(new ProgressBar(mContext), loadingPropsFrame);
			// The task is its own dismiss listener, so closing the loading dialog cancels the
			// load.
			mDialog.setOnDismissListener(this);
			mDialog.show();
		}

		/**
		 * Returns 0 on success, -1 when a password is needed, -2 for any other failure and -3 when
		 * memory runs out.
		 */
		@Override
		protected Integer doInBackground(Void... args)
		{
			InputStream inputStream = null;
			
			try
			{
				if(mFileEntry.getFilePath() != null)
				{
					// The random-access source is kept in a field so the password dialog can
					// reopen the same file with a password.
					mRandomAccessFileOrArray = new RandomAccessFileOrArray(mFileEntry.getFilePath(), false, true);
					mPDFReader = new PdfReader(mRandomAccessFileOrArray, null);
				}
				
				if(mFileEntry.getFileUri() != null)
				{
					inputStream = getContentResolver().openInputStream(mFileEntry.getFileUri());
					// A Uri is read through the content resolver, since there is no file path to
					// open directly.
					mPDFReader = new PdfReader(inputStream);
				}
			}
			catch(BadPasswordException e)
			{return(-1);}
			catch(Exception e)
			{
				PDFSuiteLibraryApplication.printStackTrace(e);
				mPDFReader = null;
				return(-2);
			}
			catch(OutOfMemoryError e)
			{
				PDFSuiteLibraryApplication.printStackTrace(e);
				mPDFReader = null;
				return(-3);
			}
			finally
			{
				// The reader holds the whole document, so the picked stream is no longer needed.
				try
				{
					if(inputStream != null)
						inputStream.close();
				}
				catch(Exception e)
				{PDFSuiteLibraryApplication.printStackTrace(e);}
			}
			
			return(0);
		}

		@Override
		protected void onPostExecute(Integer errCode)
		{
			if(isCancelled() == true)
			{
				return;
			}
			
			try
			{
				// Dismissal is wrapped because the dialog may already be gone.
				mDialog.dismiss();
			}
			catch(Exception e)
			{PDFSuiteLibraryApplication.printStackTrace(e);}
			
			if(errCode.intValue() == -1)
			{
				// Adding a password makes no sense for an already encrypted file, so the user is
				// sent back to pick another.
				if(mOperationSelected.equals("Add Password"))
				{
					PDFSuiteLibraryApplication.getInstance().showToast("The PDF is encrypted, please choose a regular PDF");
					getPDFFile();
				}
				else
				{
					// Other operations ask for the password and retry opening the same source with
					// it.
					final Dialog dialog = new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    dialog.setContentView(R.layout.ask_for_password_dialog_layout);
 				    
				    final EditText passwordEditText = (EditText) dialog.findViewById(R.id.password_textbox);
				    
				    View okButton = dialog.findViewById(R.id.dialog_okButton);
				    okButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String passwordInput = passwordEditText.getText().toString().trim();
							// An empty trimmed input counts as a wrong password, and the dialog
							// stays open.
							if(passwordInput == null || passwordInput.length() == 0)
							{
								 PDFSuiteLibraryApplication.getInstance().showToast("Incorrect password");
								 return;
							}
							
							if(mFileEntry.getFilePath() != null)
							{
								try
								{
									// A path-based entry retries with the stored random-access
									// source; on success the password is recorded on the entry
									// before moving on.
									mPDFReader = new PdfReader(mRandomAccessFileOrArray, passwordInput.getBytes());
									mFileEntry.mPassword = passwordInput;
									onPDFFileSelected(mFileEntry);
								}
								catch(Exception ignored)
								{
									PDFSuiteLibraryApplication.getInstance().showToast("Incorrect password");
									return;
								}
							}
							
							if(mFileEntry.getFileUri() != null)
							{
								InputStream inputStream = null;
								
								try
								{
									// A Uri entry is reopened from the content resolver because
									// the first stream was closed after the failed attempt.
									inputStream = getContentResolver().openInputStream(mFileEntry.getFileUri());
									mPDFReader = new PdfReader(inputStream, passwordInput.getBytes());
									mFileEntry.mPassword = passwordInput;
									onPDFFileSelected(mFileEntry);
								}
								catch(Exception ignored)
								{
									PDFSuiteLibraryApplication.getInstance().showToast("Incorrect password");
									return;
								}
							}
							
							// Reached only after a successful open, since each wrong password
							// returns early and keeps the dialog showing.
							dialog.dismiss();
						}
					});
				    dialog.show();
				    
				    // Fonts are applied after show, once the dialog's views exist.
				    CustomDialogWrapper.updateDialogFonts(dialog);
				}
			}
			else if(errCode.intValue() == -2)
			{
				PDFSuiteLibraryApplication.getInstance().showToast("The PDF might be encrypted / invalid / unknown format, please try with some other file");
			}
			else if(errCode.intValue() == -3)
			{
				PDFSuiteLibraryApplication.getInstance().showToast("The device doesn't have enough memory to perform this operation.");
			}
			else
			{
				onPDFFileSelected(mFileEntry);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			try
			{
				// Cancels only while the task is still pending or running; true also interrupts
				// the background thread.
				if(getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING)
				{
					cancel(true);
				}
			}
			catch(Exception e)
			{PDFSuiteLibraryApplication.printStackTrace(e);}
		}	
		
	}

	/**
	 * Lists one directory in the background, subdirectories first and then matching files, each
	 * sorted, and posts each group to the adapter on the UI thread.
	 */
	private class FetchDirectoryContentThread extends Thread
	{
		File directory;
		ArrayList<FileEntry> directoryList = null;
		ArrayList<FileEntry> fileList = null;
		FileListAdapter fileListAdapter;
		/**
		 * Volatile so a stop request made on the UI thread is seen by this thread at its next
		 * check.
		 */
		volatile boolean mStopThread = false;

		public FetchDirectoryContentThread(File directory, FileListAdapter fileListAdapter)
		{
			this.directory = directory;
			this.fileListAdapter = fileListAdapter;
		}

		@Override
		public void run()
		{	
			try
			{
				directoryList = new ArrayList<FileEntry>();
				
				File[] directoryListing;
				// listFiles returns null when the directory cannot be listed, which leaves the
				// group empty.
				directoryListing = directory.listFiles(FileBrowserUtils.DIRECTORY_FILTER);
				
				if(directoryListing != null && directoryListing.length != 0)
				{
					FileBrowserUtils.sortFileList(directoryListing);
					
					for(File childDirectory : directoryListing)
					{
						if(mStopThread)
						{
							return;
						}
						
						
						File temporaryDirectory;
						try
						{
							temporaryDirectory = FileBrowserUtils.getTemporaryDirectory();
							// The app's temporary directory is left out of the listing by
							// canonical-path comparison; an entry that fails to resolve is
							// skipped.
							if(!childDirectory.getCanonicalPath().equals(temporaryDirectory.getCanonicalPath()))
							{
								directoryList.add(new FileEntry(childDirectory.getCanonicalPath()));
							}
						}
						catch(Exception e)
						{PDFSuiteLibraryApplication.printStackTrace(e);}
					}
				}
				
				if(mStopThread)
				{
					return;
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Rechecked on the UI thread because a newer directory may have been
						// opened after this runnable was posted.
						if(!mStopThread && fileListAdapter != null && directoryList != null)
						{
							fileListAdapter.addAll(directoryList);
							fileListAdapter.notifyDataSetChanged();
						}
					}
				});
				
				fileList = new ArrayList<FileEntry>();
				
				// Files are matched by the PDF filter unless the operation is "Word to PDF".
				FilenameFilter filter = FileBrowserUtils.PDF_FILE_FILTER;
				
				if(mOperationSelected.equals("Word to PDF"))
				{
					filter = FileBrowserUtils.WORD_FILE_FILTER;
				}
				
				if(mStopThread)
				{
					return;
				}
				
				File[] childFiles = directory.listFiles(filter);
				
				if(childFiles != null && childFiles.length != 0)
				{
					if(mStopThread)
					{
						return;
					}
					
					FileBrowserUtils.sortFileList(childFiles);
					
					for(File childFile : childFiles)
					{
						if(mStopThread)
						{
							return;
						}
						
						try
						{
							// Each file entry carries its size; a file whose path cannot be
							// resolved is skipped.
							fileList.add(new FileEntry(childFile.getCanonicalPath(), childFile.length()));
						}
						catch(Exception e)
						{PDFSuiteLibraryApplication.printStackTrace(e);}
					}
				}
				
				if(mStopThread)
				{
					return;
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(!mStopThread && fileListAdapter != null && fileList != null)
						{
							fileListAdapter.addAll(fileList);
							fileListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			catch(Exception e)
			{PDFSuiteLibraryApplication.printStackTrace(e);}
		}

	}

	/**
	 * Carries the search text typed into the SearchView to event-bus subscribers, one event per
	 * text change.
	 */
	public static class UpdateSearchFilterEvent
	{
		private final String mSearchString;

		public UpdateSearchFilterEvent(String searchString)
		{
			mSearchString = searchString;
		}

		public String getSearchString()
		{
			return(mSearchString);
		}
	}

}
