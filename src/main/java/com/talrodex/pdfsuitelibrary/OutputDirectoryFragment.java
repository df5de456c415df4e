/*
 * Shows the app's output directory as a browsable list of FileEntry rows and lets the user open,
 * rename, delete or share entries through a context menu. onCreateView binds the adapter to the
 * list and calls displayDirectoryContents, the one refresh path: it empties the adapter, fills it
 * from FileBrowserUtils for the given directory and sets the click listeners again. Each row
 * carries its full path as the tag of its fileName view, and the literal "Go to parent directory"
 * marks the upward row; item clicks, the context menu and its actions all read that tag. A
 * successful rename or delete refreshes the list through displayDirectoryContents with the current
 * directory.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.talrodex.pdfsuitelibrary.api.CustomDialogWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class OutputDirectoryFragment extends Fragment {

    /**
     * These item ids are also the switch cases in onContextItemSelected, and the same numbers are
     * passed as menu orders, so the items appear in this sequence.
     */
    private static final int    OPEN                = 0;                                        /// menu items
    private static final int    RENAME              = 1;
    private static final int    DELETE              = 2;
    private static final int    SHARE               = 3;
    /**
     * The rename input filter checks each typed or pasted character against this string with
     * contains.
     */
    public static final String INVALID_FILE_CHARS   = "|\\?*<\":>/";        // List of invalid characters in filenames

    private View                mRoot;                                                      /// inflated layout
    private AbsListView         mFileListView;                                              /// List View.
    private FileListAdapter     mFileListAdapter;                                           /// Adapter for List View.
    /**
     * Updated by every displayDirectoryContents call; the parent row, rename and delete all
     * refresh from it.
     */
    private File                mCurrentDirectory;                                          /// directory currently being viewed

    /** Inflates the layout and shows the output directory. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to this
        // root.
        this.mRoot = (ViewGroup) inflater.inflate(R.layout.output_directory_layout, null);

        mFileListAdapter = new FileListAdapter(getActivity(), "Output Directory");
        try {
            mFileListView = (AbsListView) mRoot.findViewById(R.id.fileBrowserList);
            mFileListView.setAdapter(mFileListAdapter);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        // Registering the list makes a long press open the context menu; taps on files reach the
        // same menu through openContextMenu.
        registerForContextMenu(mFileListView);

        // Starts at the configured output directory path; the parent row is hidden only while the
        // shown directory's absolute path equals this same string.
        mCurrentDirectory = new File(FileBrowserUtils.getOutputDirectory());
        displayDirectoryContents(mCurrentDirectory);

        return mRoot;
    }

    /** Display directory contents in List View. */
    public void displayDirectoryContents(File directory) {

        if (!directory.exists()) {
            // mkdir creates only the last path element; when it cannot, the exists and canRead
            // test below skips the filling and the list stays empty.
            directory.mkdir();
        }

        mCurrentDirectory = directory;

        String canonicalPath;                                                       /// canonical path of current directory
        // Clearing first means an unreadable directory ends with an empty list instead of the
        // previous contents.
        mFileListAdapter.clearAdapter();
        mFileListAdapter.notifyDataSetChanged();

        if (directory != null && directory.exists() && directory.canRead()) {
            try {
                canonicalPath = directory.getCanonicalPath();
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                // A failed canonical lookup leaves the header text empty, but the entries are
                // still listed.
                canonicalPath = "";
            }
            ((TextView) mRoot.findViewById(R.id.currentDirectory)).setText(canonicalPath);         /// set current directory text

            addDirectoryPDFFiles(directory);
        }

        mFileListAdapter.notifyDataSetChanged();

        // Both listeners are set again on each refresh, and each new listener replaces the
        // previous one on the list.
        mFileListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The tag holds the entry's full path, or the parent-row label checked
                        // next.
                        String filename = v.findViewById(R.id.fileName).getTag().toString();
                        if (filename.equals("Go to parent directory")) {
                            // Moves up one level; the parent row exists only below the output
                            // directory, as addDirectoryPDFFiles decides.
                            displayDirectoryContents(mCurrentDirectory.getParentFile());
                            return;
                        }

                        File selectedEntry = new File(filename);
                        if (selectedEntry.isDirectory()) {
                            displayDirectoryContents(selectedEntry);
                        } else {
                            // A plain tap on a file opens the same context menu as a long press,
                            // so every file action is reached from it.
                            getActivity().openContextMenu(v);
                        }
                    }
                }
        );

        mFileListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                        // Closes any menu already open; returning false leaves the long press
                        // unconsumed, so the context menu registered on the list still appears.
                        getActivity().closeContextMenu();
                        return false;
                    }
                }
        );

    }

    /** Add directory PDF files to ListView. */
    private void addDirectoryPDFFiles(File directory) {
        // add entry to go to parent directory
        if (!directory.getAbsolutePath().equals(FileBrowserUtils.getOutputDirectory()))
            mFileListAdapter.add(new FileEntry("Go to parent directory"));

        // add the output directory entries to the view.
        ArrayList<FileEntry> entries = FileBrowserUtils.getOutputDirectoryFiles(directory);
        // A null or empty result still keeps the parent row added above, so the user can go back
        // up from an empty folder.
        if (entries == null || entries.size() == 0) {
            return;
        }

        for (FileEntry entry : entries) {
            try {
                // A failure adding one entry is logged and the loop continues with the rest.
                mFileListAdapter.add(entry);
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }

        }
    }

    /** ListView Context Menu. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu was registered on the list in onCreateView, so the info carries the row view
        // whose tag is read next.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String filename = info.targetView.findViewById(R.id.fileName).getTag().toString();
        File selectedEntry = new File(filename);
        menu.setHeaderTitle("Select Operation");
        // The parent row gets only an OPEN item, so rename, delete and share never run on the
        // label string.
        if (filename.equals("Go to parent directory")) {
            menu.add(0, OPEN, 0, "Go to parent directory");
        } else {
            if (selectedEntry.isDirectory()) {
                menu.add(0, OPEN, 0, "Open Directory");
            } else {
                menu.add(0, OPEN, 0, "Open File");
            }
            menu.add(0, RENAME, 1, "Rename");
            menu.add(0, DELETE, 2, "Delete");
            // Share is offered for files only; directories can be opened, renamed and deleted.
            if (!selectedEntry.isDirectory()) {
                menu.add(0, SHARE, 3, "Share");
            }

        }
    }

    /**
     * Get Intent to view file.
     * @param filename Path of file to view.
     * @return Intent to view file.
     */
    private Intent getIntentToViewFile(String filename) {
        File file = new File(filename);
        String mime = "application/pdf";                                             /// MIME type of file
        if (FileBrowserUtils.isWordFile(filename)) {
            if (filename.toLowerCase().endsWith(".docx")) {
                mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            } else {
                mime = "application/msword";
            }
        } else if (FileBrowserUtils.isImageFile(filename)) {
            mime = "image/*";
        }

        Intent viewFile = new Intent(Intent.ACTION_VIEW);
        // A content URI from the FileProvider authority, together with the read grant below, lets
        // the receiving app open a file it could not read by path.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.evlelia.provider", file);
        viewFile.setDataAndType(uri, mime);
        viewFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return viewFile;
    }

    /** Context Menu Listener. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Reads the same path tag as onCreateContextMenu, so each action works on the row the menu
        // was opened for.
        String filename = info.targetView.findViewById(R.id.fileName).getTag().toString();
        File selectedEntry = new File(filename);

        switch (item.getItemId()) {
            case OPEN:
                if (filename.equals("Go to parent directory")) {
                    displayDirectoryContents(mCurrentDirectory.getParentFile());
                } else {
                    if (selectedEntry.isDirectory()) {
                        displayDirectoryContents(selectedEntry);
                    } else {
                        try {
                            startActivity(getIntentToViewFile(filename));
                        } catch (ActivityNotFoundException e) {
                            PDFSuiteLibraryApplication.printStackTrace(e);
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("No application available to view file.").setCancelable(true).
                                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            dialog.show();
                            CustomDialogWrapper.updateDialogFonts(dialog);
                        } catch (Exception e) {
                            // Any other failure, such as getUriForFile rejecting a path outside
                            // the provider's configured roots, gets a generic message.
                            PDFSuiteLibraryApplication.printStackTrace(e);
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("Unable to open file").setCancelable(true).
                                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            dialog.show();
                            CustomDialogWrapper.updateDialogFonts(dialog);
                        }
                    }
                }
                break;
            case RENAME:
                // Rename file
                String fileRenameOldName = selectedEntry.getName();
                // Decided from the old name before the dialog opens, so the extension rule below
                // follows the file's current type, not the typed name.
                boolean isImageRename = FileBrowserUtils.isImageFile(filename);
                final EditText renameDialogEditText = new EditText(getActivity());
                renameDialogEditText.setSingleLine();                // To set Single line in EditText
                renameDialogEditText.setText(fileRenameOldName);
                renameDialogEditText.setSelectAllOnFocus(true);
                // The filter returns an empty string, dropping the whole inserted chunk, when any
                // character in it is invalid, and returns null to accept the input unchanged.
                // Pasting a:b therefore inserts nothing.
                renameDialogEditText.setFilters(new InputFilter[]{
                        new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (INVALID_FILE_CHARS.contains(String.valueOf(source.charAt(i)))) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        }
                });
                renameDialogEditText.setHint("Enter file name");
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Rename File")
                        .setView(renameDialogEditText)
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String str = renameDialogEditText.getText().toString().trim();
                                // A name that is blank after trimming, or that is only .pdf in any
                                // letter case, is refused with a toast.
                                if (str == null || str.length() == 0 || str.equalsIgnoreCase(".pdf")) {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Empty file name not allowed");
                                    return;
                                }
                                if (!selectedEntry.isDirectory()) {
                                    // Worked examples: renaming photo.png to holiday gives
                                    // holiday.png, while holiday.JPG is kept as typed because the
                                    // test lower-cases with the English locale. A PDF renamed to
                                    // notes becomes notes.pdf. Directories keep the typed name
                                    // without any extension added.
                                    if (isImageRename && !str.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                                            && !str.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
                                        str = str + ".png";
                                    } else if (!isImageRename && !FileBrowserUtils.isPDF(str)) {
                                        str = str + ".pdf";
                                    }
                                }
                                String fileRenamePath = selectedEntry.getParent() + File.separatorChar + str;
                                File renameFile = new File(fileRenamePath);
                                try {
                                    // Equal canonical paths mean the name did not change, so the
                                    // dialog just closes without touching the file.
                                    if (selectedEntry.getCanonicalPath().equals(renameFile.getCanonicalPath())) {
                                        dialog.dismiss();
                                        return;
                                    }
                                    // An existing target is never overwritten; the user gets a
                                    // toast and the file keeps its old name.
                                    if (renameFile.exists()) {
                                        PDFSuiteLibraryApplication.getInstance().showToast("File with given name already exists");
                                        return;
                                    }
                                } catch (Exception e) {
                                    PDFSuiteLibraryApplication.printStackTrace(e);
                                    dialog.dismiss();
                                    return;
                                }
                                // renameTo signals failure by returning false, and the list is
                                // refreshed only after a success.
                                if (selectedEntry.renameTo(renameFile)) {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Rename successful");
                                    displayDirectoryContents(mCurrentDirectory);
                                } else {
                                    PDFSuiteLibraryApplication.getInstance().showToast("Rename failed");
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Cancel and dismiss the dialog when cancel event is fired
                                        dialog.dismiss();
                                    }
                                }
                        ).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        //Cancel and dismiss the dialog when Back button clicked
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                dialog.show();
                CustomDialogWrapper.updateDialogFonts(dialog);
                break;
            case DELETE:
                // Delete file or directory
                AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to delete " + selectedEntry.getName() + " ?")
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int itemId) {
                                        boolean fileDeleted = false;
                                        try {
                                            // Directories go through
                                            // FileBrowserUtils.deleteDirectory, because
                                            // File.delete alone fails on a non-empty directory.
                                            fileDeleted = (selectedEntry.isDirectory())? FileBrowserUtils.deleteDirectory(selectedEntry) : selectedEntry.delete();
                                        } catch (Exception e) {
                                            PDFSuiteLibraryApplication.printStackTrace(e);
                                        }
                                        // An exception leaves fileDeleted false, so it shows the
                                        // same failure toast as a refused delete.
                                        if (fileDeleted) {
                                            PDFSuiteLibraryApplication.getInstance().showToast(selectedEntry.getName() + " deleted successfully");
                                            displayDirectoryContents(mCurrentDirectory);
                                        } else {
                                            PDFSuiteLibraryApplication.getInstance().showToast("Unable to delete " + selectedEntry.getName());
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create();
                deleteDialog.show();
                CustomDialogWrapper.updateDialogFonts(deleteDialog);
                break;
            case SHARE:
                // Only the image test chooses the type, so every other file, word files included,
                // is shared as application/pdf.
                boolean isImageShare = FileBrowserUtils.isImageFile(filename);
                try {
                    // Share file
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    if (isImageShare) {
                        intentShareFile.setType("image/*");
                    } else {
                        intentShareFile.setType("application/pdf");
                    }

                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.evlelia.provider", selectedEntry);
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
                    // The chooser lets the user pick the receiving app each time instead of using
                    // a default.
                    startActivity(Intent.createChooser(intentShareFile, "Share file"));
                } catch (Exception e) {
                    // Any failure, whether in the URI lookup or in starting the chooser, shows the
                    // no-application message for the file's type.
                    PDFSuiteLibraryApplication.printStackTrace(e);
                    String msg = "No application available to share PDF files.";
                    if (isImageShare) {
                        msg = "No application available to share Images.";
                    }
                    AlertDialog shareFileAlert = new AlertDialog.Builder(getActivity()).setMessage(msg).setCancelable(true).
                            setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create();
                    shareFileAlert.show();
                    CustomDialogWrapper.updateDialogFonts(shareFileAlert);
                }
                break;
            default:
                break;
        }

        // Returns true for every item, including unknown ids that fall to the default case.
        return true;
    }

}
