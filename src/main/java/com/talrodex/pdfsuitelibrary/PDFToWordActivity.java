/*
 * Activity that sends the selected PDF to a Word conversion task that needs network access. On OK
 * it requires a connection, resolves the output either as a canonical file path or as a
 * document-tree tag, and picks the input. The input is the temporary path when a password is set
 * and the file path otherwise. ConvertToWordAsyncTask is then started with that path, or with the
 * file's URI and its full name when no path is available.
 */
package com.talrodex.pdfsuitelibrary;

import android.os.Bundle;

public class PDFToWordActivity extends SingleFileOperationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, "", OUTPUT_FORMAT.WORD);

        setContentView(R.layout.pdf_to_word_layout);

        try {
            setupUI();
        } catch (Exception ex) {
            PDFSuiteLibraryApplication.printStackTrace(ex);
            finish();
        }
    }

    @Override
    protected void okButtonClickListener() {

        // Without a connection the user only sees a toast and nothing is started.
        if (!NetworkUtils.isOnline(mContext)) {
            String messageToShow = "No internet access found.\n" +
                    "\n" +
                    "Make sure your internet connection is active and try again.";
            PDFSuiteLibraryApplication.getInstance().showToast(messageToShow);
            return;
        }

        String fileName = SelectedFileEntryObjects.sSelectedFileEntry.getFileName();

        // A file-system output path is computed only when no document-tree tag was chosen; if that
        // yields null, the click does nothing.
        if (mOutputDocumentFileTag == null)
            mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, fileName, false, true);

        if (mOutputFilePath == null && mOutputDocumentFileTag == null)
            return;

        String inputFilePath;
        // A selection with a non-empty password is read from its temporary path instead of its
        // original path.
        if (mSelectedFile.mPassword != null && !mSelectedFile.mPassword.isEmpty())
            inputFilePath = SelectedFileEntryObjects.sSelectedFileEntry.getTemporaryPath();
        else
            inputFilePath = SelectedFileEntryObjects.sSelectedFileEntry.getFilePath();

        if (inputFilePath != null) {

            new ConvertToWordAsyncTask(mContext, inputFilePath, mOutputFilePath, mOutputDocumentFileTag).execute();
        } else {

            // When there is no usable path, the content URI is passed together with the name and
            // extension joined into one file name.
            new ConvertToWordAsyncTask(mContext, SelectedFileEntryObjects.sSelectedFileEntry.getFileUri(),
                    SelectedFileEntryObjects.sSelectedFileEntry.getFileName() + SelectedFileEntryObjects.sSelectedFileEntry.getFileExtension(),
                    mOutputFilePath, mOutputDocumentFileTag).execute();
        }
    }

    @Override
    public String getEmailSubject() {

        return "Convert PDF to Word";
    }

    @Override
    public String getEmailText() {

        return "Convert the attached PDF file to Word document.";
    }
}
