/*
 * Converts the currently selected Word document to PDF by starting a ConvertToPDFAsyncTask, but
 * only after a connectivity check passes. onCreate hands the PDF output format to the base
 * activity, inflates the layout and builds the UI. The OK handler reads the shared static
 * SelectedFileEntryObjects.sSelectedFileEntry. It sends output to mOutputDocumentFileTag when that
 * is set, and otherwise to a path taken from FileBrowserUtils.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;

public class WordToPDFActivity extends SingleFileOperationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "", OUTPUT_FORMAT.PDF);

        setContentView(R.layout.word_to_pdf_layout);

        // If setupUI throws, the stack trace is printed and the activity finishes instead of
        // staying open with a half-built screen.
        try {
            setupUI();
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            finish();
        }
    }

    @Override
    protected void okButtonClickListener() {
        // When offline, only a toast is shown, and no task or output path is created.
        if (!NetworkUtils.isOnline(mContext)) {
            PDFSuiteLibraryApplication.getInstance().showToast("No internet access found." +
                    "\n\nMake sure your internet connection is active and try again.");
            return;
        }
        String outputFileName = SelectedFileEntryObjects.sSelectedFileEntry.getFileName();
        // When mOutputDocumentFileTag is set, the task writes there and mOutputFilePath is left
        // untouched.
        if (mOutputDocumentFileTag != null) {
            // A file path wins over a URI. If the entry has neither, no task starts and nothing is
            // shown to the user.
            if (SelectedFileEntryObjects.sSelectedFileEntry.getFilePath() != null)
                new ConvertToPDFAsyncTask(mContext,
                        SelectedFileEntryObjects.sSelectedFileEntry.getFilePath(), mOutputDocumentFileTag).execute();
            else if (SelectedFileEntryObjects.sSelectedFileEntry.getFileUri() != null)
                new ConvertToPDFAsyncTask(mContext,
                        SelectedFileEntryObjects.sSelectedFileEntry.getFileUri(), SelectedFileEntryObjects.sSelectedFileEntry.getFileName(),
                        mOutputDocumentFileTag).execute();
        } else {
            mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, outputFileName);
            // A null directory aborts silently, with no task and no message.
            if (mOutputFilePath == null)
                return;
            if (SelectedFileEntryObjects.sSelectedFileEntry.getFilePath() != null)
                new ConvertToPDFAsyncTask(mContext,
                        SelectedFileEntryObjects.sSelectedFileEntry.getFilePath(), mOutputFilePath).execute();
            else if (SelectedFileEntryObjects.sSelectedFileEntry.getFileUri() != null)
                new ConvertToPDFAsyncTask(mContext,
                        SelectedFileEntryObjects.sSelectedFileEntry.getFileUri(), SelectedFileEntryObjects.sSelectedFileEntry.getFileName(),
                        mOutputFilePath).execute();
        }
    }

    @Override
    public String getEmailSubject() {
        // Fixed subject and body strings exposed through base-class overrides.
        return "Convert Word to PDF";
    }

    @Override
    public String getEmailText() {
        return "Convert the attached Word file to PDF.";
    }
}
