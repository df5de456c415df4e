package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a smaller copy of the PDF: streams compressed at the highest level, objects packed into
 * compressed object streams, and unused objects dropped.
 */
public class ReduceSizeActivity extends SingleFileOperationActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "reduced", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.reduce_size_layout);
		try {
			setupUI();
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
	protected void okButtonClickListener() {
		if(mOutputFilePath == null && mOutputDocumentFileTag == null) {
			return;
		}
		new ReduceSizeAsyncTask().execute();
	}

	@Override
	public String getEmailText() {
		return "Reduce the size of attached file.";
	}

	@Override
	public String getEmailSubject() {
		return "Reduce Size";
	}

	private class ReduceSizeAsyncTask extends FileOpearationAsyncTask {
		public ReduceSizeAsyncTask() {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Reduce Size");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {
				PdfReader pdf = mSelectedFile.getPDFReader();

				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}

				pdf.removeUnusedObjects();
				for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
					pdf.setPageContent(page, pdf.getPageContent(page), PdfStream.BEST_COMPRESSION);
				}
				PdfStamper stamper = new PdfStamper(pdf, openOutputStream(), PdfWriter.VERSION_1_5);
				stamper.getWriter().setCompressionLevel(PdfStream.BEST_COMPRESSION);
				stamper.setFullCompression();
				stamper.close();

				pdf.close();
				return FileOperationStatus.SUCCESS;
			} catch (Exception | OutOfMemoryError e) {
				return getFailureStatus(e);
			}
		}
	}
}
