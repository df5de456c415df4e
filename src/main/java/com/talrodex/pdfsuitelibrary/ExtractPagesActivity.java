/*
 * Extracts the pages a user types as a page range from the selected PDF into a new PDF. The OK
 * button parses the text into a range set bounded by the document's page total, and only a
 * non-null result with an output destination starts the background task. The task gets the file's
 * reader, clips the range set to the reader's real page count and writes those pages to either a
 * file path or a document-file target. getEmailText reads the same range set, so it needs a
 * successful parse first.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.Editable;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.lowagie.text.pdf.PdfReader;
import com.talrodex.pdfsuitelibrary.api.DocUtils;

public class ExtractPagesActivity extends SingleFileOperationActivity {

    /**
     * Null until okButtonClickListener parses a valid range; shared with getEmailText and the
     * background task.
     */
    ImmutableRangeSet<Integer> mPagesToExtractRangeSet;

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState, "pagesExtracted", OUTPUT_FORMAT.PDF);
        setContentView(R.layout.extract_pages_layout);

        try {

            setupUI();
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            finish();
        }
    }

    @Override
    protected void okButtonClickListener() {
        Editable pageRange = mPageRangeEditText.getText();
        if (pageRange == null || pageRange.toString() == null) {
            PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid page number / range");
            return;
        }

        mPagesToExtractRangeSet = FileBrowserUtils.getValidPageRange(pageRange.toString(), mTotalPages, 1, mTotalPages, true);

        // A null result means the entered text gave no usable pages, so nothing runs.
        if (mPagesToExtractRangeSet != null)
        {
            // The task needs at least one destination, a plain path or a document-file tag, to
            // write to.
            if (mOutputFilePath != null || mOutputDocumentFileTag != null)
                new ExtractPagesAsyncTask().execute();
        }
    }

    @Override
    public String getEmailText() {
        // The span ignores gaps, so pages 2-3 plus 7 is reported as "[2 - 7]".
        Range<Integer> range = mPagesToExtractRangeSet.span();
        int lowerPage = range.lowerEndpoint();
        int upperPage = range.upperEndpoint();

        String emailText;
        if (lowerPage == upperPage)
        {
            emailText = "Extract page from attached file.\nPage to extract : " + lowerPage;
        }
        else
        {
            emailText = "Extract pages from attached file.\nPage range : [" + lowerPage + " - " + upperPage + "]";
        }
        return emailText;
    }

    @Override
    public String getEmailSubject() {
        return "Extract Pages";
    }

    /** Async Task to handle file operation on separate thread */
    private class ExtractPagesAsyncTask extends FileOpearationAsyncTask {

        public ExtractPagesAsyncTask() {
            super(ExtractPagesActivity.this.mContext, ExtractPagesActivity.this.mOutputFilePath,
                    ExtractPagesActivity.this.mOutputDocumentFileTag, "Extract Pages");
        }

        @Override
        protected FileOperationStatus doInBackground(Void... params) {

            FileOperationStatus success = FileOperationStatus.SUCCESS;
            PdfReader pdfReader;
            try {
                pdfReader = ExtractPagesActivity.this.mSelectedFile.getPDFReader();

                // Cancellation is checked after fetching the reader, so a cancelled run ends as
                // FAILED before any output is written.
                if (SelectedFileEntryObjects.sIsTaskCancelled)
                    return FileOperationStatus.FAILED;

                // Clipping protects against a reader with fewer pages than expected: asking for
                // 5-20 on a 12-page file writes pages 5-12.
                ImmutableRangeSet<Integer> validPages = ExtractPagesActivity.this.mPagesToExtractRangeSet.subRangeSet(
                                                            Range.closed(1, pdfReader.getNumberOfPages()));

                // A file path takes priority; the tag-based document file is created only when no
                // path was chosen.
                if (ExtractPagesActivity.this.mOutputFilePath != null) {
                    DocUtils.createFileWithRanges(pdfReader, ExtractPagesActivity.this.mOutputFilePath, validPages);
                } else {
                    DocUtils.createFileWithRanges(pdfReader, createDocumentFileFromTags(), validPages);
                }
                pdfReader.close();
            } catch (Exception e) {
                success = FileOperationStatus.FAILED;
                PDFSuiteLibraryApplication.printStackTrace(e);
                try {
                    String message = e.getMessage();
                    // "ENOSPC" is the no-space-left-on-device error, reported under the
                    // OUT_OF_MEMORY status rather than a plain failure.
                    if (message != null && message.toUpperCase().contains("ENOSPC")) {
                        success = FileOperationStatus.OUT_OF_MEMORY;
                    }
                } catch (Exception e2) {
                    PDFSuiteLibraryApplication.printStackTrace(e2);
                } catch (OutOfMemoryError e3) {
                    PDFSuiteLibraryApplication.printStackTrace(e3);
                    success = FileOperationStatus.OUT_OF_MEMORY;
                }
            } catch (OutOfMemoryError e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                success = FileOperationStatus.OUT_OF_MEMORY;
            }

            return success;
        }

    }

}
