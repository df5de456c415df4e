/*
 * Lets the user gather PDFs into a drag-reorderable list and join them, in list order, into one
 * PDF. onCreate wires the list and buttons, then opens the file browser at once. onActivityResult
 * appends the entries that the browser left in SelectedFileEntryObjects.sSelectedFilesForMerge to
 * mItemArray through the adapter. The merge button picks an output name and either a document-file
 * tag or a plain path. MergePDFAsyncTask reads those fields and mItemArray to write the result,
 * and cancelling the first pick with nothing listed closes the activity.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;
import androidx.documentfile.provider.CachedDocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lansaLin.dragAndDropItemAdapter;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains code related to merging various PDFs into one
 */
public class MergePDFActivity extends PDFSuiteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_pdf_merge_layout);

        setupActionBar();

        // mContext is the activity itself; the click listener and the async task constructor both
        // read it.
        mContext = this;
        mMergeFilesListView = (DragListView) findViewById(R.id.fileBrowserList);

        mMergeFilesListView.setLayoutManager(new LinearLayoutManager(this));
        mMergeFilesListView.setCanDragHorizontally(false);

        mMergeFilesButton = findViewById(R.id.dialog_okButton);

        mMergeFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Merging needs at least two entries; with fewer only a toast is shown and no
                // output target is chosen.
                if (mItemArray.size() < 2) {
                    PDFSuiteLibraryApplication.getInstance().showToast("Please select atleast 2 PDFs for merge operation.");
                } else {
                    String suggestedOutputFileName = "MergedFile";

                    // Example: files named "a" and "b" give "a-b". If the joined name reaches 100
                    // characters, "MergedFile" is kept. With three or more files the default is
                    // kept.
                    if (mItemArray.size() == 2) {
                        String outputFileName = mItemArray.get(0).second.getFileName() + "-" + mItemArray.get(1).second.getFileName();

                        if (outputFileName.length() < 100) {
                            suggestedOutputFileName = outputFileName;
                        }
                    }

                    // When an output-directory DocumentFile is configured, only the tag is set and
                    // the task creates the file from it. Otherwise a canonical path is built from
                    // the name.
                    if (FileBrowserUtils.getOutputDirectoryDocumentFile() != null) {
                        mOutputDocumentFileTag = new CachedDocumentFile.CachedDocumentFileTags(suggestedOutputFileName, SingleFileOperationActivity.OUTPUT_FORMAT.PDF);
                    } else {
                        mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, suggestedOutputFileName);
                    }

                    // The task only starts when one of the two output targets is non-null.
                    if (mOutputFilePath != null || mOutputDocumentFileTag != null) {
                        new MergePDFAsyncTask().execute();
                    }
                }
            }
        });

        View rootLayout = findViewById(R.id.dialog_addMoreFilesButton);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchPDFs();
            }
        });
        // setupAdapter must run before fetchPDFs, because the result handler appends to mItemArray
        // through itemsAdapter.
        setupAdapter();
        setupLayoutMargins();

        fetchPDFs();
    }

    /**
     * Initialize the PDF object adapter
     */
    private void setupAdapter() {
        // The same list object is passed to the adapter and later filled through
        // itemsAdapter.addItem; the merge task iterates mItemArray in its current order.
        mItemArray = new ArrayList<Pair<Long, FileEntry>>();
        itemsAdapter = new dragAndDropItemAdapter(this, mItemArray, R.layout.selected_pdf_list_entries, R.id.imageViewGrab);
        mMergeFilesListView.setAdapter(itemsAdapter, true);
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Enable the home button and set the styled toolbar title
     */
    private void setupActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setTitle(TypefaceTextUtils.getSpannableString("Merge PDFs"));
    }

    // Code to end the current activity if the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return false;
    }

    // Open the file browser to pick the PDFs to merge
    private void fetchPDFs() {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.putExtra("OperationSelected", "Merge Files");
        startActivityForResult(i, RESULT_ADD_MORE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLayoutMargins();
    }

    /**
     * A display whose height is at least its width counts as portrait, so a square screen is
     * portrait. Portrait gets the card background with 30 dp margins on every side; landscape gets
     * a transparent background and no margins. This runs at creation and on every configuration
     * change.
     */
    private void setupLayoutMargins() {
        View currentView = findViewById(R.id.innerLayoutContainer);
        if (currentView != null) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            boolean isPortrait = height >= width;
            RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
            if (isPortrait) {
                currentView.setBackgroundResource(R.drawable.card_layout);
                int margin = GeneralUtils.dpToPx(30);
                parameter.setMargins(margin, margin, margin, margin);
            } else {
                currentView.setBackgroundResource(android.R.color.transparent);
                parameter.setMargins(0, 0, 0, 0);
            }
            currentView.setLayoutParams(parameter);
        }
    }

    /**
     * Get all URIs of the selected files
     *
     * @return Return the list of all selected file URIs
     */
    public ArrayList<Uri> getSelectedFileURIs() {
        // Builds file URIs from each entry's file path, in list order; an empty list yields an
        // empty result.
        ArrayList<Uri> listOfUris = new ArrayList<Uri>();
        for (int index = 0; index < mItemArray.size(); index++) {
            Uri uri = Uri.fromFile(new File(mItemArray.get(index).second.getFilePath()));
            listOfUris.add(uri);
        }
        return listOfUris;
    }

    // Task to perform the actual merge functionality
    private class MergePDFAsyncTask extends FileOpearationAsyncTask {

        public MergePDFAsyncTask() {
            // The output path and tag are read when the task is constructed, so the click handler
            // must set them before creating it.
            super(MergePDFActivity.this.mContext, MergePDFActivity.this.mOutputFilePath,
                    MergePDFActivity.this.mOutputDocumentFileTag, "Merge PDF");
        }

        @Override
        protected FileOperationStatus doInBackground(Void... params) {
            try {
                // masterBookmarkList gathers the outlines of all inputs. pageOffset counts the
                // pages already written, so later bookmarks point to the right page of the merged
                // file.
                List masterBookmarkList = new ArrayList();
                int pageOffset = 0;
                Document document = null;
                PdfCopy copy = null;
                CachedDocumentFile managedFile = createDocumentFileFromTags();

                for (Pair<Long, FileEntry> pdfFileEntryPair : mItemArray) {
                    FileEntry currentPdf = pdfFileEntryPair.second;
                    PdfReader currentPdfReader = currentPdf.getPDFReader();
                    // Named destinations are resolved in the reader before its bookmarks are read
                    // and shifted.
                    currentPdfReader.consolidateNamedDestinations();
                    int n = currentPdfReader.getNumberOfPages();
                    List bookmarks = SimpleBookmark.getBookmark(currentPdfReader);
                    if (bookmarks != null) {
                        // Example: if the first PDF has 3 pages, a bookmark to page 1 of the
                        // second PDF is shifted to page 4. The first input needs no shift.
                        if (pageOffset != 0) {
                            SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
                        }
                        masterBookmarkList.addAll(bookmarks);
                    }
                    pageOffset += n;

                    // The Document and PdfCopy are created only for the first input. They use the
                    // page size, rotation included, of that input's first page, and write to the
                    // managed file's stream or to mOutputFilePath.
                    if (document == null) {
                        document = new Document(currentPdfReader.getPageSizeWithRotation(1));
                        if (managedFile != null) {
                            copy = new PdfCopy(document, managedFile.getOutputStream());
                        } else {
                            copy = new PdfCopy(document, new FileOutputStream(mOutputFilePath));
                        }
                        document.open();
                    }

                    for (int j = 0; j < n; j++) {
                        // Imported page numbers start at 1, hence j + 1; progress is published for
                        // each page.
                        PdfImportedPage page = copy.getImportedPage(currentPdfReader, j + 1);
                        copy.addPage(page);
                        publishProgress("Processing: " + currentPdf.getFileName() + "\nPage: " + (j + 1));
                    }

                    // Releases the copy's data for this reader once all its pages have been added.
                    copy.freeReader(currentPdfReader);
                }

                // Outlines are set only after every input is copied and before close, and only
                // when some input had bookmarks.
                if (!masterBookmarkList.isEmpty()) {
                    copy.setOutlines(masterBookmarkList);
                }
                document.close();
                return FileOperationStatus.SUCCESS;
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                try {
                    String message = e.getMessage();
                    // A message containing ENOSPC (no space left on device) is reported as
                    // OUT_OF_MEMORY; any other exception gives FAILED.
                    if (message != null && message.toUpperCase().contains("ENOSPC")) {
                        return FileOperationStatus.OUT_OF_MEMORY;
                    }
                } catch (Exception e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
                } catch (OutOfMemoryError o) {
                    PDFSuiteLibraryApplication.printStackTrace(o);
                    return FileOperationStatus.OUT_OF_MEMORY;
                }
                return FileOperationStatus.FAILED;
            } catch (OutOfMemoryError o) {
                PDFSuiteLibraryApplication.printStackTrace(o);
                return FileOperationStatus.OUT_OF_MEMORY;
            }
        }
    }

    // Add the PDFs picked in the file browser to the merge list
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultsdata) {
        // Cancelling the browser closes the activity only when no PDFs are listed yet; with files
        // already listed, the cancel leaves the list as it is.
        if (requestCode == RESULT_ADD_MORE && resultCode == RESULT_CANCELED) {
            if (mItemArray == null || mItemArray.isEmpty()) {
                finish();
            }
        } else if (requestCode == RESULT_ADD_MORE && resultCode == RESULT_OK && resultsdata != null) {
            // An OK result that carries no selected files closes the activity.
            if (SelectedFileEntryObjects.sSelectedFilesForMerge == null || SelectedFileEntryObjects.sSelectedFilesForMerge.isEmpty()) {
                finish();
            }
            if (SelectedFileEntryObjects.sSelectedFilesForMerge != null) {
                for (FileEntry entry : SelectedFileEntryObjects.sSelectedFilesForMerge) {
                    // Each pair's id is the list size at insertion, and the item goes at the end.
                    // For example, with 2 listed, the next gets id 2 at index 2.
                    Pair<Long, FileEntry> mPair = new Pair<Long, FileEntry>((long) mItemArray.size(), entry);
                    itemsAdapter.addItem(mItemArray.size(), mPair);
                }
            }
            // The shared static selection is cleared after use, so a later result does not add the
            // same files again.
            SelectedFileEntryObjects.sSelectedFilesForMerge = null;
        }
    }

    public String getEmailSubject() {
        return "Merge PDF files";
    }

    public String getEmailText() {
        return "Merge the given PDF Files";
    }

    private dragAndDropItemAdapter itemsAdapter;
    private View mMergeFilesButton;
    public DragListView mMergeFilesListView;
    private ActionBar mActionBar;
    private ArrayList<Pair<Long, FileEntry>> mItemArray;
    private Context mContext;

    String mOutputFilePath;
    CachedDocumentFile.CachedDocumentFileTags mOutputDocumentFileTag;

    /**
     * fetchPDFs launches the file browser with this request code, and onActivityResult matches on
     * it.
     */
    public static final int RESULT_ADD_MORE = 1001;

}
