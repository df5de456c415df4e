/*
 * Runs a file operation in the background behind a modal progress dialog, then settles the result
 * on the UI thread. A subclass implements doInBackground and writes either to a plain file path or
 * to a document built from output tags. It reports progress through publishProgress and maps
 * exceptions with getFailureStatus. onPostExecute deletes the output on failure or cancellation,
 * confirms a reported success by checking that the output exists, and then either finishes the
 * activity or shows an error dialog. Cancellation is a static flag in SelectedFileEntryObjects:
 * construction clears it, and dismissing the progress dialog while the task is pending or running
 * sets it.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.documentfile.provider.CachedDocumentFile;

import com.talrodex.pdfsuitelibrary.api.CustomDialogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The result type is FileOperationStatus, and progress values are strings shown in the progress
 * dialog.
 */
public abstract class FileOpearationAsyncTask extends AsyncTask<Void, String, FileOpearationAsyncTask.FileOperationStatus> implements DialogInterface.OnDismissListener {
    /**
     * Always this instance, kept so onDismiss can read the task's status.
     */
    private final FileOpearationAsyncTask mFileOpearationAsyncTask;
    private final String mOperationName;
    protected Activity mActivity;
    /**
     * Output naming tags; when null, createDocumentFileFromTags returns null.
     */
    private CachedDocumentFile.CachedDocumentFileTags mCachedDocumentFileTags;
    /**
     * Document output, set by setOutputFileDocumentFile or createDocumentFileFromTags; when
     * non-null it takes precedence over the path in the success message and in the existence
     * check.
     */
    private CachedDocumentFile mOutputDocumentFile;
    private String mOutputFilePath;
    /**
     * Progress dialog, shown from construction until onPostExecute dismisses it and sets this
     * field to null.
     */
    private Dialog mDialog;

    private final TextView mProgressText;
    /**
     * The context must be an Activity, because it is cast here and later finished. The progress
     * dialog is shown at construction, not at execute.
     */
    private FileOpearationAsyncTask(Context context, String operationName) {
        mActivity = (Activity) context;
        // Clears the shared cancellation flag left from an earlier task; onPostExecute and
        // onDismiss read it.
        SelectedFileEntryObjects.sIsTaskCancelled = false;
        mFileOpearationAsyncTask = this;
        mOperationName = operationName;

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.setContentView(R.layout.progress_indicator_layout);
        mProgressText = (TextView) mDialog.findViewById(R.id.progressText);
        // Touches outside cannot dismiss the dialog, but every dismissal still reaches onDismiss,
        // which can set the cancellation flag.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(this);
        mDialog.show();
        CustomDialogWrapper.updateDialogFonts(mDialog);
    }

    /**
     * With a null path the output stream comes from the tags, and with null tags
     * createDocumentFileFromTags returns null.
     */
    public FileOpearationAsyncTask(Context context, String outputFilePath, CachedDocumentFile.CachedDocumentFileTags cachedDocumentFileTags, String operationName) {
        this(context, operationName);
        setOutputFilePath(outputFilePath);
        mCachedDocumentFileTags = cachedDocumentFileTags;
    }

    protected void setOutputFilePath(String outputFilePath) {
        mOutputFilePath = outputFilePath;
    }

    protected void setOutputFileDocumentFile(CachedDocumentFile outputDocumentFile) {
        mOutputDocumentFile = outputDocumentFile;
    }

    /**
     * A document file wins over a path, and with neither set the toast text is empty. Example: a
     * path of dir/out.pdf gives "Created file out.pdf".
     */
    protected String getSuccessString() {
        if (mOutputFilePath == null && mOutputDocumentFile == null) {
            return "";
        } else if (mOutputDocumentFile != null) {
            return "Created file " + mOutputDocumentFile.getName();
        } else {
            return "Created file " + (new File(mOutputFilePath)).getName();
        }
    }

    public CachedDocumentFile createDocumentFileFromTags() {
        return createDocumentFileFromTags(false);
    }

    /**
     * Builds the output inside the configured output directory and stores it in
     * mOutputDocumentFile so onPostExecute can verify or delete it. Returns null without touching
     * that field when the tags or the output directory are missing. FOLDER asks for a directory;
     * WORD and every other format ask for a file, differing only in the last argument.
     */
    public CachedDocumentFile createDocumentFileFromTags(boolean shouldOverwrite) {
        if (mCachedDocumentFileTags == null) {
            return null;
        }

        CachedDocumentFile tempOutputDirectory = FileBrowserUtils.getOutputDirectoryDocumentFile();
        if (tempOutputDirectory == null) {
            return null;
        }

        if (mCachedDocumentFileTags.mOutputFormat == SingleFileOperationActivity.OUTPUT_FORMAT.FOLDER) {
            mOutputDocumentFile = tempOutputDirectory.getCanonicalOutputDirectory(mCachedDocumentFileTags.mInitialFileName);
        } else if (mCachedDocumentFileTags.mOutputFormat == SingleFileOperationActivity.OUTPUT_FORMAT.WORD) {
            mOutputDocumentFile = tempOutputDirectory.getCanonicalOutputFile(mCachedDocumentFileTags.mInitialFileName, shouldOverwrite, true);
        } else {
            mOutputDocumentFile = tempOutputDirectory.getCanonicalOutputFile(mCachedDocumentFileTags.mInitialFileName, shouldOverwrite, false);
        }

        return mOutputDocumentFile;
    }

    /** The output's stream: the output path when one is set, else a document made from the tags. */
    protected OutputStream openOutputStream() throws IOException {
        // Without a path, the tags and an output directory must both be available for a document
        // to be created; each such call creates the document again with overwrite off.
        if (mOutputFilePath != null) {
            return new FileOutputStream(mOutputFilePath);
        }
        return createDocumentFileFromTags().getOutputStream();
    }

    /** FAILED, or OUT_OF_MEMORY for a full disk (ENOSPC) or an OutOfMemoryError. */
    protected FileOperationStatus getFailureStatus(Throwable error) {
        // Logs first, so the cause is kept even though the status reduces it to one of two values.
        PDFSuiteLibraryApplication.printStackTrace(error);
        String message = error.getMessage();
        // The match ignores case. A message such as "write failed: ENOSPC (No space left on
        // device)" gives OUT_OF_MEMORY, while a null message can only match through
        // OutOfMemoryError.
        if (error instanceof OutOfMemoryError || (message != null && message.toUpperCase().contains("ENOSPC"))) {
            return FileOperationStatus.OUT_OF_MEMORY;
        }
        return FileOperationStatus.FAILED;
    }

    @Override
    protected abstract FileOperationStatus doInBackground(Void... params);

    /**
     * Public so code outside the task can report progress; the string reaches onProgressUpdate on
     * the UI thread.
     */
    public void publishProgress(String progress) {
        super.publishProgress(progress);
    }

    /**
     * Runs on the UI thread with the status from doInBackground, which it may downgrade to FAILED
     * before reporting.
     */
    protected void onPostExecute(FileOperationStatus fileOperationStatus) {
        // Partial output is removed for cancellation, FAILED and OUT_OF_MEMORY. Both the path and
        // the document are tried, and a failure to delete is only logged.
        if (SelectedFileEntryObjects.sIsTaskCancelled || fileOperationStatus == FileOperationStatus.FAILED || fileOperationStatus == FileOperationStatus.OUT_OF_MEMORY) {
            try {
                if (mOutputFilePath != null) {
                    File file = new File(mOutputFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                if (mOutputDocumentFile != null && mOutputDocumentFile.exists()) {
                    mOutputDocumentFile.delete();
                }
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }

            // A cancelled task stops here: this method does not dismiss the dialog, no result is
            // reported and the cleanup thread is not started.
            if (SelectedFileEntryObjects.sIsTaskCancelled) {
                return;
            }
        }

        // Errors while dismissing are logged so that the result is still reported.
        try {
            mDialog.dismiss();
            mDialog = null;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }


        // A SUCCESS becomes FAILED when the output does not exist, checking the document when set
        // and otherwise the path. Example: SUCCESS with a path whose file is missing becomes
        // FAILED and takes the error branch below.
        try {
            if (mOutputDocumentFile != null) {
                if (fileOperationStatus == FileOperationStatus.SUCCESS && !mOutputDocumentFile.exists()) {
                    fileOperationStatus = FileOperationStatus.FAILED;
                }
            } else if (mOutputFilePath != null) {
                if (fileOperationStatus == FileOperationStatus.SUCCESS) {
                    File outputFile = new File(mOutputFilePath);
                    if (!outputFile.exists()) {
                        fileOperationStatus = FileOperationStatus.FAILED;
                    }
                }
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        // The directory rescan runs on its own thread. The count, toast, event and RESULT_OK
        // happen here, before the activity finishes.
        if (fileOperationStatus == FileOperationStatus.SUCCESS) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PDFSuiteLibraryApplication.getInstance().UpdateDirectoryFiles(FileBrowserUtils.getOutputDirectory());
                }
            }).start();

            PDFSuiteLibraryApplication.getInstance().increaseOperationsCount();
            PDFSuiteLibraryApplication.getInstance().showToast(getSuccessString());
            PDFSuiteLibraryApplication.getInstance().trackEvent("Success_" + mOperationName);

            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        } else {
            PDFSuiteLibraryApplication.getInstance().reduceOperationsCount();
            PDFSuiteLibraryApplication.getInstance().trackEvent("Failed_" + mOperationName);
            if (mActivity instanceof MultiImageToPDFActivity) {
                PDFSuiteLibraryApplication.getInstance().showToast("Images to PDF operation failed!");
            } else if (mActivity instanceof SplitPDFActivity) {
                PDFSuiteLibraryApplication.getInstance().showToast("Something went wrong, unable to Split PDF!");
            } else {
                //Show Error Dialog
                try {
                    // The subject is read only to test it for null. A null subject shows a toast
                    // and returns, which also skips the cleanup thread. Activities of other types
                    // keep the empty string and go on to the dialog.
                    String emailSubject = "";
                    if (mActivity instanceof SingleFileOperationActivity) {
                        emailSubject = ((SingleFileOperationActivity) mActivity).getEmailSubject();
                    } else if (mActivity instanceof WebToPDFActivity) {
                        emailSubject = ((WebToPDFActivity) mActivity).getEmailSubject();
                    } else if (mActivity instanceof MergePDFActivity) {
                        emailSubject = ((MergePDFActivity) mActivity).getEmailSubject();
                    }

                    if (emailSubject == null) {
                        PDFSuiteLibraryApplication.getInstance().showToast("Something went wrong, please try again later.");
                        return;
                    }
                } catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }

                // A local dialog, separate from the progress dialog field; the listeners below
                // capture it.
                final Dialog mDialog = new Dialog(mActivity);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // OUT_OF_MEMORY gets the memory layout and message, while FAILED gets the layout
                // that offers to email the file.
                if (fileOperationStatus == FileOperationStatus.OUT_OF_MEMORY) {
                    mDialog.setContentView(R.layout.out_of_memory_error_layout);
                    TextView dialogDescription = (TextView) mDialog.findViewById(R.id.dialog_message);
                    dialogDescription.setText(getOutOFMemoryDialog());

                    PDFSuiteLibraryApplication.getInstance().trackEvent("OOM_error");
                } else {
                    mDialog.setContentView(R.layout.email_screen_layout);
                    TextView dialogDescription = (TextView) mDialog.findViewById(R.id.dialog_message);
                    dialogDescription.setText(getDialogMessage());
                }


                // The OK button may be absent from the layout, so its listener is attached only
                // when the button is found; the cancel button is looked up without that check.
                View okButton = mDialog.findViewById(R.id.dialog_okButton);
                if (okButton != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mDialog.dismiss();
                            Intent mEmailIntent;
                            String emailSubject, emailText;
                            // Single-file and web activities use a mailto SENDTO intent. Any other
                            // activity is cast to MergePDFActivity and gets SEND_MULTIPLE with
                            // text/plain. Attachments are added only when isAboveAPI30 is false.
                            if (mActivity instanceof SingleFileOperationActivity) {
                                mEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                                emailSubject = ((SingleFileOperationActivity) mActivity).getEmailSubject();
                                emailText = ((SingleFileOperationActivity) mActivity).getEmailText();

                                if (!PDFSuiteLibraryApplication.isAboveAPI30()) {
                                    mEmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(((SingleFileOperationActivity) mActivity).getSelectedFileURI()));
                                }
                            } else if (mActivity instanceof WebToPDFActivity) {
                                mEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                                emailSubject = ((WebToPDFActivity) mActivity).getEmailSubject();
                                emailText = ((WebToPDFActivity) mActivity).getEmailText();
                            } else {
                                mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                mEmailIntent.setType("text/plain");
                                mEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                emailSubject = ((MergePDFActivity) mActivity).getEmailSubject();
                                emailText = ((MergePDFActivity) mActivity).getEmailText();

                                if (!PDFSuiteLibraryApplication.isAboveAPI30()) {
                                    mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ((MergePDFActivity) mActivity).getSelectedFileURIs());
                                }
                            }

                            // The app name and version are appended in parentheses, e.g. "Details"
                            // becomes "Details\n(<app name> Version - <versionName>)". If the
                            // version lookup throws, only the version part is left out.
                            emailText = emailText + "\n(" + PDFSuiteLibraryApplication.getInstance().getAppNameForEmail();

                            try {
                                String packageName = mActivity.getPackageName();
                                String versionName = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionName;

                                emailText = emailText + " Version - " + versionName;

                            } catch (Exception e) {
                                PDFSuiteLibraryApplication.printStackTrace(e);
                            }

                            emailText = emailText + ")";
                            mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                            mEmailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                            // The activity finishes straight after the chooser is started.
                            mActivity.startActivity(Intent.createChooser(mEmailIntent, "Email file to us"));
                            mActivity.finish();
                        }
                    });
                }

                View cancelButton = mDialog.findViewById(R.id.dialog_cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        mActivity.finish();
                    }
                });

                // Cancelling the dialog finishes the activity, just like the cancel button.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });

                // A failure to show the dialog is logged, and the cleanup below still runs.
                try {
                    mDialog.show();
                    CustomDialogWrapper.updateDialogFonts(mDialog);
                } catch (Exception e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }
            }
        }

        // Started on every path that reaches here, whether success or failure. Only top-level
        // hidden files in the output directory are deleted, since listFiles does not recurse, and
        // then the temporary directory is removed. Above API 30, with an output URI chosen, the
        // local output directory is copied to that URI, deleted, and an event is posted on the
        // shared bus.
        final Runnable cleanupTask = new Runnable() {
            @Override
            public void run() {
                try {
                    //Delete all the hidden files inside the outputDirectory
                    File outputDirectory = new File(FileBrowserUtils.getOutputDirectory());
                    File[] outputFiles = outputDirectory.listFiles();

                    // listFiles returns null when the directory is missing or unreadable, in which
                    // case the loop is skipped.
                    if (outputFiles != null) {
                        for (File file1 : outputFiles) {
                            try {
                                if (file1.isHidden()) {
                                    file1.delete();
                                }
                            } catch (Exception e) {
                                PDFSuiteLibraryApplication.printStackTrace(e);
                            }
                        }
                    }

                    FileBrowserUtils.deleteDirectory(FileBrowserUtils.getTemporaryDirectory());

                    if (PDFSuiteLibraryApplication.isAboveAPI30()) {
                        Uri outputDirectoryUri = FileBrowserUtils.getOutputDirectoryUri();
                        if (outputDirectoryUri != null) {
                            //Move the files to the chosen output directory URI
                            FileBrowserUtils.copyDirectoryToDirectoryURI((new File(FileBrowserUtils.getOutputDirectory())), outputDirectoryUri);

                            FileBrowserUtils.deleteDirectory(new File(FileBrowserUtils.getOutputDirectory()));

                            //Notify that the directory files were copied
                            PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectoryFilesCopiedEvent(false));
                        }
                    }
                } catch (Exception e1) {
                    PDFSuiteLibraryApplication.printStackTrace(e1);
                }
            }

        };
        new Thread(cleanupTask).start();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        mProgressText.setText(values[0]);
    }

    /**
     * Overridable text for the email error dialog.
     */
    protected String getDialogMessage() {
        return "It seems the file is too complex to perform operation on the device.\n\n"
                + "Consider emailing the file to us and we'll send the output file back to you as soon as possible.\n\n"
                + "Please note, we do not share your files & data with anyone else nor are they stored on our server.";
    }
    
    protected String getOutOFMemoryDialog() {
        return "The device doesn't have enough memory to perform this operation.";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (mFileOpearationAsyncTask != null && mFileOpearationAsyncTask.getStatus() == Status.PENDING || mFileOpearationAsyncTask.getStatus() == Status.RUNNING) {
                SelectedFileEntryObjects.sIsTaskCancelled = true;
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    /**
     * OUT_OF_MEMORY also covers a full disk, as chosen by getFailureStatus.
     */
    public enum FileOperationStatus {
        SUCCESS, FAILED, OUT_OF_MEMORY
    }
}
