/*
 * Shows a browsable list of the folders and files under the output directory, a document tree
 * whose URI comes from FileBrowserUtils, and offers open, rename, delete and share actions from a
 * context menu. A stack of directories holds the navigation state: its top is the directory on
 * screen, and the "Go to parent directory" pseudo-entry pops it. Each listing clears the adapter,
 * adds the parent entry when it is needed, then starts a background task that appends the
 * directory's entries on the UI thread. Click handlers and menu handlers find their target through
 * the tag on the row's fileName view: a Uri marks a real entry and a String marks the parent
 * entry.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.documentfile.provider.CachedDocumentFile;
import androidx.fragment.app.Fragment;

import com.talrodex.pdfsuitelibrary.api.CustomDialogWrapper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class NewOutputDirectoryFragment extends Fragment {

    /**
     * The rename dialog's input filter rejects any typed or pasted chunk that contains one of
     * these characters.
     */
    public static final String INVALID_FILE_CHARS = "|\\?*<\":>/";
    /**
     * Menu item ids, shared by onCreateContextMenu and onContextItemSelected; the position of each
     * item in the menu is set separately by its order argument.
     */
    private static final int OPEN = 0;
    private static final int RENAME = 1;
    private static final int DELETE = 2;
    private static final int SHARE = 3;
    /**
     * Directory whose contents are on screen; it stays null while no output directory URI is
     * available, and then nothing is listed.
     */
    private CachedDocumentFile mCurrentDirectory;
    private FileListAdapter mFileListAdapter;
    private View mRoot;
    private AbsListView mFileListView;
    /**
     * Navigation history whose top is always the directory on screen; a size above one means there
     * is a parent to return to.
     */
    private Stack<CachedDocumentFile> mDocumentFilesStack;
    private Uri mBaseUri;
    /**
     * Most recently started listing task, kept so the next listing can cancel it.
     */
    private FetchFilesAsyncTask mFetchFilesAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.output_directory_layout, null);
        mFileListAdapter = new FileListAdapter(getActivity(), "Output Directory");
        mDocumentFilesStack = new Stack<>();

        try {
            mFileListView = mRoot.findViewById(R.id.fileBrowserList);
            mFileListView.setAdapter(mFileListAdapter);
        } catch (Exception ex) {
            PDFSuiteLibraryApplication.printStackTrace(ex);
        }
        mFileListView.setEmptyView(mRoot.findViewById(R.id.emptyList));
        // Registering lets both a long press and openContextMenu build the menu through
        // onCreateContextMenu.
        registerForContextMenu(mFileListView);

        // The root must be resolved and the stack reset before the first listing, so the root
        // becomes the only stack element and gets no parent entry.
        initDirectoryRoot();

        if (mCurrentDirectory != null)
            displayDirectoryContents(mCurrentDirectory);
        return mRoot;
    }


    /**
     * Resets navigation to the output directory root. A null URI leaves mCurrentDirectory
     * unchanged but still empties the stack.
     */
    public void initDirectoryRoot() {
        mBaseUri = FileBrowserUtils.getOutputDirectoryUri();
        if (mBaseUri != null)
            mCurrentDirectory = CachedDocumentFile.fromTreeUri(getActivity(), mBaseUri);

        mDocumentFilesStack.clear();
    }

    /**
     * Lists the current directory again; because it is already on top of the stack, the stack is
     * not changed.
     */
    public void refreshDirectoryContents() {
        if (mCurrentDirectory != null)
            displayDirectoryContents(mCurrentDirectory);
    }

    /**
     * Pushes the directory unless it is already on top, then rebuilds the list. Example: with
     * stack [root], opening folder A gives [root, A], and the listing gets a parent entry; going
     * back pops A, and root is shown without being pushed again.
     */
    public void displayDirectoryContents(CachedDocumentFile file) {
        /* Add to the directory stack only if it is not already on top */
        boolean addToStack = mDocumentFilesStack.isEmpty() || !mDocumentFilesStack.peek().getUri().equals(file.getUri());
        if (addToStack)
            mDocumentFilesStack.push(file);

        mCurrentDirectory = file;

        // The list is emptied before the readability check, so a missing or unreadable directory
        // leaves the empty view showing.
        mFileListAdapter.clearAdapter();
        mFileListAdapter.notifyDataSetChanged();


        if (mCurrentDirectory != null && mCurrentDirectory.exists() && mCurrentDirectory.canRead()) {
            TextView currentDirectoryTextView = mRoot.findViewById(R.id.currentDirectory);
            currentDirectoryTextView.setText(mCurrentDirectory.getName());
            addOutputDirectoryFiles(mCurrentDirectory);
        }

        mFileListAdapter.notifyDataSetChanged();

        // The listeners are set again on every listing; they read the fields when a click happens,
        // so they always act on the current stack and adapter.
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                final View fileNameTextView = view.findViewById(R.id.fileName);
                Object tag = fileNameTextView.getTag();
                // Only the parent pseudo-entry carries a String tag.
                if (tag instanceof String && tag.equals("Go to parent directory")) {
                    // Popping removes the directory on screen; the new top is its parent, which
                    // displayDirectoryContents does not push again.
                    mDocumentFilesStack.pop();
                    displayDirectoryContents(mDocumentFilesStack.peek());
                } else {
                    Uri fileEntryUri = null;
                    FileEntry fileEntry = null;
                    try {
                        // If the lookup throws, the exception is ignored and fileEntryUri stays
                        // null, which sends the click to the else branch that queries the
                        // provider.
                        fileEntry = (FileEntry) mFileListAdapter.getItem(position);
                        fileEntryUri = fileEntry.getFileUri();
                    } catch (Exception e) {
                    }

                    final Uri taggedUri = (Uri) view.findViewById(R.id.fileName).getTag();

                    // When the adapter item and the row tag agree, the adapter's own isDirectory
                    // is used and the provider is not queried.
                    if (fileEntryUri != null && fileEntryUri.equals(taggedUri)) {
                        /* Clicked on a listed entry */
                        if (!fileEntry.isDirectory()) {
                            // Files are not opened directly; the context menu lets the user pick
                            // an action.
                            getActivity().openContextMenu(view);
                        } else {
                            CachedDocumentFile directory = CachedDocumentFile.fromTreeUri(getActivity(), taggedUri);
                            displayDirectoryContents(directory);

                        }
                    } else {
                        // The row's tag alone identifies the document here, and the provider is
                        // queried to tell a folder from a file.
                        CachedDocumentFile selectedFile = CachedDocumentFile.fromTreeUri(getActivity(), (Uri) view.findViewById(R.id.fileName).getTag());
                        if (selectedFile.isDirectory()) {
                            displayDirectoryContents(selectedFile);
                        } else {
                            getActivity().openContextMenu(view);
                        }
                    }
                }
            }
        });

        mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so the framework still shows
                // the registered context menu.
                getActivity().closeContextMenu();
                return false;
            }

        });
    }

    /**
     * The parent entry is added synchronously so it sits first, ahead of the entries that the
     * background task appends later.
     */
    private void addOutputDirectoryFiles(CachedDocumentFile directory) {
        if (mDocumentFilesStack.size() > 1)
            mFileListAdapter.add(new FileEntry("Go to parent directory"));

        mFileListAdapter.notifyDataSetChanged();

        // A listing still running for the directory shown before is cancelled, so its entries
        // are not added to this one.
        if (mFetchFilesAsyncTask != null)
            mFetchFilesAsyncTask.cancel(true);
        // The task receives the adapter directly and writes into it when it finishes.
        mFetchFilesAsyncTask = new FetchFilesAsyncTask(directory, mFileListAdapter);
        mFetchFilesAsyncTask.execute();
    }

    /**
     * menuInfo is an AdapterContextMenuInfo because the menu is registered on an AdapterView. The
     * parent entry gets only OPEN. Real entries get Open, Rename and Delete, plus Share for files
     * only, with orders 0 to 3.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View selectedView = info.targetView;
        menu.setHeaderTitle("Select Operation");
        Object tag = selectedView.findViewById(R.id.fileName).getTag();
        if (tag instanceof String) {
            if (tag.equals("Go to parent directory")) {
                /* Need only the open context menu for going to parent directory */
                int groupId = 0;
                int itemId = OPEN;
                int order = 0; /*< The position of the menu item in the collection. */
                CharSequence title = "Go to parent directory";
                menu.add(groupId, itemId, order, title);
            }
        } else {
            Uri selectedFileUri = (Uri) selectedView.findViewById(R.id.fileName).getTag();
            // The provider is queried to choose between the "Open Directory" and "Open File"
            // labels.
            CachedDocumentFile selectedFile = CachedDocumentFile.fromTreeUri(getActivity(), selectedFileUri);
            if (selectedFile.isDirectory()) {
                int groupId = 0;
                int itemId = OPEN;
                int order = 0; /*< The position of the menu item in the collection. */
                CharSequence title = "Open Directory";
                menu.add(groupId, itemId, order, title);
            } else {
                menu.add(0, OPEN, 0, "Open File");
            }
            menu.add(0, RENAME, 1, "Rename");
            menu.add(0, DELETE, 2, "Delete");
            if (!selectedFile.isDirectory()) {
                menu.add(0, SHARE, 3, "Share");
            }
        }
    }

    private Intent getIntentToViewFile(Uri selectedFileUri) {
        CachedDocumentFile selectedFile = CachedDocumentFile.fromSingleUri(getActivity(), selectedFileUri);
       /* Word documents */
        final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        final String MSWORD = "application/msword";
        final String PDF = "application/pdf";
        final String IMAGE = "image/*";

        String fileType = PDF;
        if (FileBrowserUtils.isWordFile(selectedFile.getName()))
            fileType = selectedFile.getName().toLowerCase().endsWith(".docx") ? DOCX : MSWORD;
        else if (FileBrowserUtils.isImageFile(selectedFile.getName()))
            fileType = IMAGE;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedFileUri, fileType);
        // The grant lets the receiving viewer read the content URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Always returns true, marking every selection as handled, including unknown ids.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View selectedView = info.targetView;
        Uri selectedFileUri = null;
        CachedDocumentFile selectedFile = null;

        // For the parent entry the tag is a String, so the cast throws; the catch leaves both
        // values null. OPEN checks for that tag before touching selectedFile, and the other
        // actions are offered only for rows tagged with a Uri.
        try {
            selectedFileUri = (Uri) selectedView.findViewById(R.id.fileName).getTag();
            selectedFile = CachedDocumentFile.fromTreeUri(getActivity(), selectedFileUri);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            selectedFileUri = null;
            selectedFile = null;
        }

        switch (item.getItemId()) {
            case OPEN:
                Object tag = selectedView.findViewById(R.id.fileName).getTag();
                if (tag instanceof String && tag.equals("Go to parent directory")) {
                    // Same pop-and-peek as a click on the parent entry.
                    mDocumentFilesStack.pop();
                    displayDirectoryContents(mDocumentFilesStack.peek());
                } else {
                    if (selectedFile.isDirectory()) {
                        displayDirectoryContents(selectedFile);
                    } else {
                        try {
                            // ActivityNotFoundException means no installed app handles the chosen
                            // MIME type and gets its own message; any other failure gets a generic
                            // one.
                            startActivity(getIntentToViewFile(selectedFileUri));
                        } catch (ActivityNotFoundException ex) {
                            PDFSuiteLibraryApplication.printStackTrace(ex);
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("No application available to view file.")
                                    .setCancelable(true)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            dialog.show();
                            CustomDialogWrapper.updateDialogFonts(dialog);
                        } catch (Exception ex) {
                            PDFSuiteLibraryApplication.printStackTrace(ex);
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("Unable to open file")
                                    .setCancelable(true)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            dialog.show();
                            CustomDialogWrapper.updateDialogFonts(dialog);
                        }
                    }
                }
                break;
            case DELETE:
                // Copied into a final local so the dialog and thread callbacks can use it.
                final CachedDocumentFile file = selectedFile;
                AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to delete " + selectedFile.getName() + " ?")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String fileName = file.getName();
                                try {
                                    // The entry is removed from the list before deletion starts,
                                    // so the list changes at once even if deletion later fails;
                                    // the removal depends on FileEntry equality with a new entry
                                    // built from the same file.
                                    mFileListAdapter.remove(new FileEntry(file));
                                    //Starting a new thread to delete the contents
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                long startTime = System.currentTimeMillis();
                                                boolean wasDeleted = file.isDirectory() ? FileBrowserUtils.deleteDirectoryURI(file) : file.delete();
                                                long endTime = System.currentTimeMillis();
                                                // If deletion took more than 5000 ms, no toast is
                                                // shown at all.
                                                if (endTime - startTime > 5000)
                                                    return;
                                                try {
                                                    // Toasts must be shown on the UI thread.
                                                    // requireActivity throws if the fragment is no
                                                    // longer attached, and the catch below logs that.
                                                    requireActivity().runOnUiThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (wasDeleted)
                                                                        PDFSuiteLibraryApplication.getInstance().showToast(fileName + " deleted successfully");
                                                                    else
                                                                        PDFSuiteLibraryApplication.getInstance().showToast("Unable to delete " + file.getName());
                                                                }
                                                            }
                                                    );
                                                } catch (Exception e) {
                                                    PDFSuiteLibraryApplication.printStackTrace(e);
                                                }
                                            } catch (Exception e) {
                                                PDFSuiteLibraryApplication.printStackTrace(e);
                                            }
                                        }
                                    }).start();
                                } catch (Exception ex) {
                                    PDFSuiteLibraryApplication.printStackTrace(ex);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                deleteDialog.show();
                CustomDialogWrapper.updateDialogFonts(deleteDialog);

                break;
            case RENAME:
                String originalFileName = selectedFile.getName();
                final boolean isImage = FileBrowserUtils.isImageFile(originalFileName);

                // The field starts with the current name fully selected, so typing replaces it.
                final EditText renameDialogEditText = new EditText(getActivity());
                renameDialogEditText.setSingleLine();
                renameDialogEditText.setText(originalFileName);
                renameDialogEditText.setSelectAllOnFocus(true);
                renameDialogEditText.setFilters(new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                // Example: pasting "a/b" inserts nothing, because "/" is in
                                // INVALID_FILE_CHARS; returning null keeps the chunk as typed.
                                for (int i = start; i < end; i++) {
                                    String currentCharacter = String.valueOf(source.charAt(i));
                                    if (INVALID_FILE_CHARS.contains(currentCharacter))
                                        return "";
                                }
                                return null;
                            }
                        }
                });
                renameDialogEditText.setHint("Enter file name");
                final CachedDocumentFile selectedFileFinal = selectedFile;
                AlertDialog renameDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Rename File")
                        .setView(renameDialogEditText)
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newFileName = renameDialogEditText.getText().toString().trim();

                                // A blank name, or one that is only ".pdf", is refused, and
                                // nothing is renamed.
                                if (newFileName == null || newFileName.length() == 0 || newFileName.equalsIgnoreCase(".pdf")) {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Empty file name not allowed");
                                    return;
                                }

                                // Example: an image renamed to "photo" becomes "photo.png",
                                // "photo.jpg" stays as typed, and a non-image renamed to "report"
                                // becomes "report.pdf" unless FileBrowserUtils.isPDF already
                                // accepts the name.
                                if (!selectedFileFinal.isDirectory()) {
                                    /* PDF suffix not required for directory */
                                    if (isImage && !(newFileName.toLowerCase(Locale.ENGLISH).endsWith(".jpg") || newFileName.toLowerCase(Locale.ENGLISH).endsWith(".png")))
                                        newFileName += ".png";
                                    else if (!isImage && !FileBrowserUtils.isPDF(newFileName)) {
                                        newFileName += ".pdf";
                                    }
                                }

                                if (selectedFileFinal.renameTo(newFileName)) {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Rename successful");
                                    // Relisting shows the new name; the current directory is on
                                    // top of the stack, so nothing is pushed.
                                    displayDirectoryContents(mCurrentDirectory);
                                } else {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Rename failed");
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                renameDialog.show();
                CustomDialogWrapper.updateDialogFonts(renameDialog);
                break;
            case SHARE:
                boolean isImageFile = FileBrowserUtils.isImageFile(selectedFile.getName());
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (isImageFile)
                        shareIntent.setType("image/*");
                    else
                        shareIntent.setType("application/pdf");
                    // The document's own content URI is sent as the stream for the receiving app
                    // to read.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, selectedFile.getUri());
                    startActivity(Intent.createChooser(shareIntent, "Share file"));
                } catch (Exception ex) {
                    PDFSuiteLibraryApplication.printStackTrace(ex);
                    String errorMessage = isImageFile ? "No application available to share Images." : "No application available to share PDF files.";
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(errorMessage)
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                    CustomDialogWrapper.updateDialogFonts(dialog);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Lists one directory on a background thread, then appends the entries to the adapter on the
     * UI thread. After cancel, AsyncTask does not call onPostExecute, so a superseded listing adds
     * nothing.
     */
    private class FetchFilesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Remains null if the listing throws; onPostExecute then adds nothing.
         */
        ArrayList<FileEntry> mOutputFileEntries;
        private final CachedDocumentFile mDirectory;
        private final FileListAdapter mFileListAdapterInternal;

        FetchFilesAsyncTask(CachedDocumentFile directory, FileListAdapter fileListAdapter) {
            mDirectory = directory;
            mFileListAdapterInternal = fileListAdapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mOutputFileEntries = FileBrowserUtils.getOutputDirectoryFiles(mDirectory);
            } catch (Exception ex) {
                PDFSuiteLibraryApplication.printStackTrace(ex);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A null or empty result adds no entries, but the adapter is still notified below.
                if (mOutputFileEntries != null && mOutputFileEntries.size() != 0 && mFileListAdapterInternal != null) {
                    for (FileEntry entry : mOutputFileEntries) {
                        // Each add is guarded on its own, so one failing entry does not stop the
                        // rest from being added.
                        try {
                            mFileListAdapterInternal.add(entry);
                        } catch (Exception e) {
                            PDFSuiteLibraryApplication.printStackTrace(e);
                        }
                    }
                }
            } catch (Exception ex) {
                PDFSuiteLibraryApplication.printStackTrace(ex);
            }
            try {
                // Notifying after all adds refreshes the list once for the whole batch.
                if (mFileListAdapterInternal != null)
                    mFileListAdapterInternal.notifyDataSetChanged();
            } catch (Exception ex) {
                PDFSuiteLibraryApplication.printStackTrace(ex);
            }
        }
    }
}
