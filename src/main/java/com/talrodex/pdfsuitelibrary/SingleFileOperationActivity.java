/*
 * Base for dialogs that run one operation on one selected PDF. A subclass calls the four-argument
 * onCreate, which reads the selected file and its page count from static SelectedFileEntryObjects
 * fields. After setting its content view, the subclass calls setupUI. setupUI sizes the dialog,
 * fills in the file name and page count, wires OK to okButtonClickListener, picks the output
 * destination, and sets up the page-range input. The dialog is sized again on every configuration
 * change.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.documentfile.provider.CachedDocumentFile;

public abstract class SingleFileOperationActivity extends PDFSuiteActivity {

	/**
	 * mSelectedFile is captured here and setupUI depends on it. Views are looked up by id, so the
	 * subclass must call setContentView before setupUI.
	 */
	protected void onCreate(Bundle savedInstanceState, String OperationName,
			OUTPUT_FORMAT outputFormat) {
		super.onCreate(savedInstanceState);
		mContext = this;

		mSelectedFile = SelectedFileEntryObjects.sSelectedFileEntry;
		mTotalPages = SelectedFileEntryObjects.sSelectedFilePageCount;
		mOperationName = OperationName;
		mOutputFormat = outputFormat;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDialogDimens();
	}

	private void setDialogDimens() {
		final View mainDialog = findViewById(R.id.mainDialog);
		if (mainDialog == null) {
			return;
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainDialog
				.getLayoutParams();
		// The "watermarked" dialog keeps its size and is only centered on 7- and 10-inch devices;
		// every other operation gets a square sized from the shorter screen side.
		if (mOperationName.equals("watermarked")) {
			if (PDFSuiteLibraryApplication.sIsTenInch
					|| PDFSuiteLibraryApplication.sIsSevenInch) {
				params.gravity = Gravity.CENTER;
				mainDialog.setLayoutParams(params);
			}
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth(); // deprecated
			int height = display.getHeight(); // deprecated
			// Worked example: a 1080x1920 phone gives a minDim of 1080, so the dialog is 972
			// square (0.9). A 7-inch device uses 0.65 and a 10-inch device uses 0.55.
			int minDim = (width < height) ? width : height;
			if (PDFSuiteLibraryApplication.sIsTenInch) {
				params.height = params.width = (int) (minDim * 0.55);
			} else if (PDFSuiteLibraryApplication.sIsSevenInch) {
				params.height = params.width = (int) (minDim * 0.65);
			} else {
				params.height = params.width = (int) (minDim * 0.9);
			}
			mainDialog.setLayoutParams(params);
		}
	}

	protected void setupUI() {
		// With no selected file there is nothing to work on, so a toast is shown and setup stops
		// by throwing.
		if (mSelectedFile == null) {
			PDFSuiteLibraryApplication.getInstance().showToast("Something went wrong!\nPlease try again.");
			throw new NullPointerException();
		}

		setDialogDimens();
		try {
			TextView fileNameTextView = (TextView) findViewById(R.id.selected_file_name);
			if (fileNameTextView != null) {
				fileNameTextView.setText(mSelectedFile.getFileName() + mSelectedFile.getFileExtension());
			}
		} catch (Exception e) {
			PDFSuiteLibraryApplication.printStackTrace(e);
		}

		try {
			mOkButton = findViewById(R.id.dialog_okButton);
			if (mOkButton != null) {
				mOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						okButtonClickListener();
					}
				});
			}
		} catch (Exception e) {
			PDFSuiteLibraryApplication.printStackTrace(e);
		}

		// For example, file "report" with operation "watermarked" gives "report_watermarked"; an
		// empty operation name keeps the base name.
		String outputFileName;
		if (!mOperationName.equals("")) {
			outputFileName = mSelectedFile.getFileName() + "_" + mOperationName;
		} else
		{
			outputFileName = mSelectedFile.getFileName();
		}
		// Exactly one destination is filled in: a CachedDocumentFile tag when an output
		// DocumentFile directory is set, otherwise a canonical file path. Subclasses must check
		// which one is set.
		if (FileBrowserUtils.getOutputDirectoryDocumentFile() != null) {
			mOutputDocumentFileTag = new CachedDocumentFile.CachedDocumentFileTags(
					outputFileName, mOutputFormat);
		} else {
			mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, outputFileName);
		}

		try {
			TextView pageCountText = (TextView) findViewById(R.id.selected_file_totalPages);
			if (pageCountText == null) {
				return;
			}
			// A count of -1 means the page count is unknown, so the label keeps its layout text.
			if(mTotalPages != -1)
			{
				pageCountText.setText("Total Pages : " + mTotalPages);
			}
			mPageRangeEditText = (EditText) findViewById(R.id.pageRangeEditText);

			if (mPageRangeEditText == null) {
				return;
			}

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.pages_radio_group);
			// A one-page file fixes the range to "1" and hides both inputs, so the subclass still
			// reads "1" from the edit text.
			if (mTotalPages == 1) {
				mPageRangeEditText.setText("1");
				mPageRangeEditText.setVisibility(View.GONE);
				if (radioGroup != null) {
					radioGroup.setVisibility(View.GONE);
				}
			} else {
				mPageRangeEditText.setHint(getHintMessage());
				if (radioGroup == null) {
					return;
				}
				radioGroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								// Choosing selected pages clears the edit text and enables it for
								// typing. Choosing all pages clears and disables it, so the text
								// is empty when every page is meant.
								if (checkedId == R.id.radio_selectedPages) {
									mPageRangeEditText.setHint(getHintMessage());
									mPageRangeEditText
											.setText("");
									mPageRangeEditText.setEnabled(true);
								} else if (checkedId == R.id.radio_allPages) {
									mPageRangeEditText.setHint("All Pages");
									mPageRangeEditText
											.setText("");
									mPageRangeEditText.setEnabled(false);
								}
							}

						});
			}
		} catch (Exception e) {
			PDFSuiteLibraryApplication.printStackTrace(e);
		}

	}

	public String getAllPagesHint()
	{
		return "All Pages";
	}

	public String getHintMessage()
	{
		return "Comma separated list of pages & ranges - ex : 1, 2-5, 9";
	}

	public String getSelectedFileURI()
	{
		if(mSelectedFile.getFilePath() != null)
		{
			return "file://" + mSelectedFile.getFilePath();
		}
		return mSelectedFile.getFileUri().toString();
	}

	public abstract String getEmailSubject();

	public abstract String getEmailText();

	protected abstract void okButtonClickListener();

	Context mContext;
	FileEntry mSelectedFile;
	int mTotalPages;
	String mOperationName;

	EditText mPageRangeEditText;

	CachedDocumentFile.CachedDocumentFileTags mOutputDocumentFileTag;
	String mOutputFilePath;
	View mOkButton;
	OUTPUT_FORMAT mOutputFormat;

	
	/**
	 * Tells the output step what kind of result to name and create: a PDF, a folder or a Word
	 * file.
	 */
	public static enum OUTPUT_FORMAT {
		PDF,
		FOLDER, WORD;
	}
}
