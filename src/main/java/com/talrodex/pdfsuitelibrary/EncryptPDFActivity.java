/*
 * Takes a password entered twice, checks it, and writes an AES-128 encrypted copy of the selected
 * PDF that allows printing only. okButtonClickListener stores the checked password in
 * mPasswordString and starts EncryptPDFAsyncTask. The task reads that field in the background and
 * stamps the encryption onto the output path or document file. getEmailText reads the same field,
 * so it holds a value only after a successful check.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;

import androidx.documentfile.provider.CachedDocumentFile;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

public class EncryptPDFActivity extends SingleFileOperationActivity {
    String mPasswordString;
    EditText mPasswordBox1, mPasswordBox2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "encrypted", OUTPUT_FORMAT.PDF);
	    setContentView(R.layout.encrypt_pdf_layout);
		try {
			setupUI();
			// The boxes are looked up inside the same try as setupUI, so a failure here also
			// finishes the activity.
			mPasswordBox1 = (EditText) findViewById(R.id.encryption_password_box_1);
			mPasswordBox2 = (EditText) findViewById(R.id.encryption_password_box_2);
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
			finish();
		}
	}

    @Override
	protected void okButtonClickListener() {
		Editable passwordBox1Editable = mPasswordBox1.getText();
		Editable passwordBox2Editable = mPasswordBox2.getText();
		if (passwordBox1Editable == null || passwordBox2Editable == null) {
			PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid password and try again");
			return;
		}

		String passwordBox1Text = passwordBox1Editable.toString();
		String passwordBox2Text = passwordBox2Editable.toString();
		
		if(passwordBox1Text == null || passwordBox2Text == null) {
			return;
		}
		
		// Only the first box is checked for spaces; the equality test that follows forces the
		// second box to match it anyway.
		if(passwordBox1Text.contains(" ")) {
			PDFSuiteLibraryApplication.getInstance().showToast("Space not allowed in password");
			return;
			
		}
		if(!passwordBox1Text.equals(passwordBox2Text)) {
			PDFSuiteLibraryApplication.getInstance().showToast("Passwords are not matching, please try again");
			return;
		}
		// This runs after the match test, so two empty boxes pass that test and are caught here.
		// An all-space password never reaches this point because the space check rejects it first.
		if(passwordBox1Text.trim().length() == 0) {
			PDFSuiteLibraryApplication.getInstance().showToast("Please enter a valid password and try again");
			return;
		}
		mPasswordString = passwordBox1Text;
		
		// With neither a path nor a document-file tag there is nowhere to write, so encryption is
		// not started.
		if(mOutputFilePath == null && mOutputDocumentFileTag == null) {
			return;
		}
		
		new EncryptPDFAsyncTask().execute();		
	}
	
	@Override
	public String getEmailText() {
		return "Encrypt to given file.\n" +
				"Using password = " + mPasswordString;
	}
	
	@Override
	public String getEmailSubject() {
		return "Encrypt PDF";
	}
	
	private class EncryptPDFAsyncTask extends FileOpearationAsyncTask {

		public EncryptPDFAsyncTask() {
			super(mContext, mOutputFilePath, mOutputDocumentFileTag, "Encrypt PDF");
		}

		@Override
		protected FileOperationStatus doInBackground(Void... arg0) {
			try {
				PdfReader pdf = mSelectedFile.getPDFReader();
				
				// Cancellation is checked only here, after the reader is obtained; once stamping
				// starts, the task runs to the end.
				if(SelectedFileEntryObjects.sIsTaskCancelled) {
					return FileOperationStatus.FAILED;
				}
				
				PdfStamper stamper;
				// A path gets a plain file stream; otherwise the stamper writes to the document
				// file created from the tags.
				if (mOutputFilePath != null) {
					stamper = new PdfStamper(pdf, new FileOutputStream(new File(mOutputFilePath)));
				} else {
					CachedDocumentFile outputDocumentFile = createDocumentFileFromTags();					
					stamper = new PdfStamper(pdf, outputDocumentFile.getOutputStream());
				}
				// Allow printing only; copying of content and modification of the PDF are disallowed
				stamper.setEncryption(mPasswordString.getBytes(), mPasswordString.getBytes(), PdfWriter.ALLOW_PRINTING,
						PdfWriter.ENCRYPTION_AES_128);
				// The user and owner passwords are the same string, encoded with the platform
				// default charset by getBytes. Closing the stamper writes the encrypted document,
				// and the reader is closed only after that.
				stamper.close();
			
				pdf.close();
				return FileOperationStatus.SUCCESS;
			} catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
				try {
					// A no-space-left message maps to OUT_OF_MEMORY; any other exception gives
					// FAILED.
					String message = e.getMessage();
					if (message != null && message.toUpperCase().contains("ENOSPC")) {
						return FileOperationStatus.OUT_OF_MEMORY;
					}
				} catch (Exception e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
				}
				return FileOperationStatus.FAILED;
			} catch (OutOfMemoryError e1) {
                PDFSuiteLibraryApplication.printStackTrace(e1);
				return FileOperationStatus.OUT_OF_MEMORY;
			}
		}
	}
}
