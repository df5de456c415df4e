package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.Editable;
import android.widget.RadioGroup;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

/**
 * Turns all pages, or the listed pages and ranges, by the chosen angle.
 */
public class RotatePagesActivity extends SingleFileOperationActivity {
	ImmutableRangeSet<Integer> mPagesToRotateRangeSet;
	int mRotationAngle = 90;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "rotated", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.rotate_pages_layout);
		try {
			setupUI();
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
	protected void okButtonClickListener() {
		int checkedAngle = ((RadioGroup) findViewById(R.id.rotate_angle_radio_group)).getCheckedRadioButtonId();
		mRotationAngle = checkedAngle == R.id.radio_180 ? 180 : checkedAngle == R.id.radio_270 ? 270 : 90;
		if (!mPageRangeEditText.isEnabled()) {
			mPagesToRotateRangeSet = ImmutableRangeSet.of(Range.closed(1, mTotalPages));
		} else {
			Editable pageRangeEditable = mPageRangeEditText.getText();
			if (pageRangeEditable == null) {
				PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid page number / range");
				return;
			}
			mPagesToRotateRangeSet = FileBrowserUtils.getValidPageRange(pageRangeEditable.toString(), mTotalPages, 1, mTotalPages, false);
		}
		if(mPagesToRotateRangeSet == null) {
			return;
		}
		if(mOutputFilePath == null && mOutputDocumentFileTag == null) {
			return;
		}
		new RotatePagesAsyncTask().execute();
	}

	@Override
	public String getEmailText() {
		Range<Integer> encloseRange = mPagesToRotateRangeSet.span();
		return "Rotate pages of attached file by " + mRotationAngle + " degrees.\n" +
				"Page range : [" + encloseRange.lowerEndpoint() + " - " + encloseRange.upperEndpoint() + "]";
	}

	@Override
	public String getEmailSubject() {
		return "Rotate Pages";
	}

	private class RotatePagesAsyncTask extends FileOpearationAsyncTask {
		public RotatePagesAsyncTask() {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Rotate Pages");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {
				PdfReader pdf = mSelectedFile.getPDFReader();

				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}

				for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
					if (mPagesToRotateRangeSet.contains(page)) {
						int rotation = (pdf.getPageRotation(page) + mRotationAngle) % 360;
						pdf.getPageN(page).put(PdfName.ROTATE, new PdfNumber(rotation));
					}
				}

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
