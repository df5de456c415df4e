package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;


import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.StorageProvider;

/** The output screen, and the output folder chosen with the tree picker. */
public class OutputJobTest extends JobTestBase {
    @Test
    public void firstOutputScreenKeepsTheChosenFolderAndCopiesOutputsIntoIt() throws Exception {
        File earlier = new File(FileBrowserUtils.getOutputDirectory(), "earlier.pdf");
        Files.write(earlier.toPath(), "%PDF-1.4".getBytes());
        File folder = new File(Host.STORAGE, "Outputs");
        OutputDirectoryActivity output = chooseOutputFolder(folder);
        assertTrue(new File(folder, "earlier.pdf").exists());
        assertFalse(earlier.exists());
        assertEquals(treeUri(folder), output.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ListView list = output.findViewById(R.id.fileBrowserList);
        waitFor("the listing", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aFailedTreePickFallsBackToTheOlderScreen() throws Exception {
        shadowOf(mHome.getApplication()).checkActivities(true);
        shadowOf(mHome).clickMenuItem(R.id.show_output_directory);
        OutputDirectoryActivity output = next(mHome);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the older screen", () -> output.outputDirFragment != null);
        assertTrue(SharedPrefsUtils.getBooleanPref("use_old_fragment"));
    }

    /** Drives the first Output screen's folder prompt and answers the tree picker with folder. */
    protected OutputDirectoryActivity chooseOutputFolder(File folder) throws Exception {
        folder.mkdirs();
        shadowOf(mHome).clickMenuItem(R.id.show_output_directory);
        OutputDirectoryActivity output = next(mHome);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = startedForResult(output, Intent.ACTION_OPEN_DOCUMENT_TREE);
        shadowOf(output).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(treeUri(folder)));
        waitFor("the folder to be set up", () -> FileBrowserUtils.getOutputDirectoryDocumentFile() != null
                && !new File(FileBrowserUtils.getOutputDirectory()).exists());
        return output;
    }

    static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, StorageProvider.idOf(folder));
    }
}
