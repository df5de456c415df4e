/*
 * Lets the user pick pages to delete from the selected PDF and writes a copy that holds only the
 * remaining pages. okButtonClickListener parses the range text into mPagesToDeleteRangeSet and
 * starts DeletePagesAsyncTask. That task turns the set into the pages to keep and passes them to
 * DocUtils.createFileWithRanges. getEmailText reads the same set, so it is meaningful only after a
 * valid range was entered.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.Editable;

import androidx.documentfile.provider.CachedDocumentFile;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.lowagie.text.pdf.PdfReader;
import com.talrodex.pdfsuitelibrary.api.DocUtils;

public class DeletePagesActivity extends SingleFileOperationActivity {
	/**
	 * Holds the last parse result, which is null when the entered text was rejected.
	 */
	ImmutableRangeSet<Integer> mPagesToDeleteRangeSet;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "pagesDeleted", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.delete_pages_layout);
		try {
			setupUI();
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
	protected void okButtonClickListener() {
		Editable pageRangeEditable = mPageRangeEditText.getText();
		if (pageRangeEditable == null || pageRangeEditable.toString() == null) {
			PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid page number / range");
			return;
		}
		// A null result means the text was rejected, and this method then returns without showing
		// a message of its own.
		mPagesToDeleteRangeSet = FileBrowserUtils.getValidPageRange(pageRangeEditable.toString(), mTotalPages, 1, mTotalPages, true);
		if(mPagesToDeleteRangeSet == null) {
			return;
		}
		// With neither a path nor a document-file tag there is nowhere to write, so no task is
		// started.
		if(mOutputFilePath == null && mOutputDocumentFileTag == null) {
			return;
		}
		new DeletePagesAsyncTask().execute();		
	}
	
	@Override
	public String getEmailText() {
		// Only the span is reported, so deleting page 2 and pages 5-7 reads as range [2 - 7]. A
		// single page such as 4 gives min == max and the singular text.
		Range<Integer> encloseRange = mPagesToDeleteRangeSet.span();
		int min =  encloseRange.lowerEndpoint();
		int max =  encloseRange.upperEndpoint();

		if(min == max) {
			return "Delete page from attached file.\n" +
				"Page to delete : " + min;
		} else {
			return "Delete pages from attached file.\n" +
				"Page range : [" + min + " - " + max + "]";
		}
	}
	
	@Override
	public String getEmailSubject() {
		return "Delete Pages";
	}
	
	private class DeletePagesAsyncTask extends FileOpearationAsyncTask {
		public DeletePagesAsyncTask() {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Delete Pages");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {

				// This is created up front but used only when mOutputFilePath is null.
				CachedDocumentFile outputDocumentFile = createDocumentFileFromTags();
				
				PdfReader pdf = mSelectedFile.getPDFReader();

				
				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}
				
				// Pages of the document that are not to be deleted
				ImmutableRangeSet<Integer> pagesToRetain = mPagesToDeleteRangeSet.complement()
						.subRangeSet(Range.closed(1, pdf.getNumberOfPages()));
				
				// Example: with 10 pages and pages 3-5 deleted, the complement clipped to [1, 10]
				// is [1, 3) and (5, 10], so pages 1, 2 and 6 to 10 are written.
				if(mOutputFilePath != null) {
					DocUtils.createFileWithRanges(pdf, mOutputFilePath, pagesToRetain);
				} else {
					DocUtils.createFileWithRanges(pdf, outputDocumentFile, pagesToRetain);
				}
	
				pdf.close();
			
				return FileOperationStatus.SUCCESS;
			} catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
				
				try {
					// A message containing ENOSPC, the no-space-left error, gets the same
					// OUT_OF_MEMORY status as a real OutOfMemoryError.
					String message = e.getMessage();
					if (message != null && message.toUpperCase().contains("ENOSPC")) {
						return FileOperationStatus.OUT_OF_MEMORY;
					}
				} catch (Exception e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
				} catch (OutOfMemoryError e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
					return FileOperationStatus.OUT_OF_MEMORY;
				}
				return FileOperationStatus.FAILED;
			} catch (OutOfMemoryError e1) {
                PDFSuiteLibraryApplication.printStackTrace(e1);
				return FileOperationStatus.OUT_OF_MEMORY;
			}
		}
	}
}
