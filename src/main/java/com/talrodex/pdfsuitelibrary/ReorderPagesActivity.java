package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lansaLin.dragAndDropPDFPagesAdapter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * Shows the pages as a drag list and writes the PDF with its pages in the dragged order.
 */
public class ReorderPagesActivity extends SingleFileOperationActivity {
	dragAndDropPDFPagesAdapter mPagesAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "reordered", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.reorder_pages_layout);
		try {
			setupUI();
			DragListView pageList = findViewById(R.id.pageList);
			pageList.setLayoutManager(new LinearLayoutManager(this));
			pageList.setCanDragHorizontally(false);
			mPagesAdapter = new dragAndDropPDFPagesAdapter(this, mTotalPages, R.layout.selected_pdf_list_entries, R.id.imageViewGrab);
			pageList.setAdapter(mPagesAdapter, false);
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
		new ReorderPagesAsyncTask(mPagesAdapter.getDataList()).execute();
	}

	@Override
	public String getEmailText() {
		return "Reorder pages of attached file.\nNew order : " + mPagesAdapter.getDataList();
	}

	@Override
	public String getEmailSubject() {
		return "Reorder Pages";
	}

	private class ReorderPagesAsyncTask extends FileOpearationAsyncTask {
		private final ArrayList<Long> mPageOrder;

		public ReorderPagesAsyncTask(ArrayList<Long> pageOrder) {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Reorder Pages");
			mPageOrder = pageOrder;
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {
				PdfReader pdf = mSelectedFile.getPDFReader();

				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}

				StringBuilder pages = new StringBuilder();
				for (Long page : mPageOrder) {
					pages.append(pages.length() == 0 ? "" : ",").append(page);
				}
				pdf.selectPages(pages.toString());

				PdfStamper stamper = new PdfStamper(pdf, openOutputStream());
				stamper.close();

				pdf.close();
				return FileOperationStatus.SUCCESS;
			} catch (Exception | OutOfMemoryError e) {
				return getFailureStatus(e);
			}
		}
	}
}
