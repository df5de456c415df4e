package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The input was opened with the password the user typed and unlocked into a temporary copy; this
 * writes that copy, which has no password, as the output.
 */
public class RemovePasswordActivity extends SingleFileOperationActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "unlocked", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.remove_password_layout);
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
		new RemovePasswordAsyncTask().execute();
	}

	@Override
	public String getEmailText() {
		return "Remove password from attached file.";
	}

	@Override
	public String getEmailSubject() {
		return "Remove Password";
	}

	private class RemovePasswordAsyncTask extends FileOpearationAsyncTask {
		public RemovePasswordAsyncTask() {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Remove Password");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {
				if (mSelectedFile.getPDFReader(this) == null || SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}

				OutputStream outputStream = openOutputStream();
				InputStream inputStream = new FileInputStream(mSelectedFile.getTemporaryPath());
				byte[] buffer = new byte[8192];
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				inputStream.close();
				outputStream.close();
				return FileOperationStatus.SUCCESS;
			} catch (Exception | OutOfMemoryError e) {
				return getFailureStatus(e);
			}
		}
	}
}
