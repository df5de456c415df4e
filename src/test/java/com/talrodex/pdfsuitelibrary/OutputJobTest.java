/*
 * Tests the output-folder screen: choosing a folder through the tree picker, the fallback when no
 * picker can start, and the per-file actions on listed outputs. chooseOutputFolder is static and
 * takes a JobTestBase so other tests can reuse it. It answers the picker with a tree URI that
 * treeUri builds against the host StorageProvider. Results are checked directly on files under
 * Host.STORAGE.
 */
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
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.StorageProvider;

/** The output screen, and the output folder chosen with the tree picker. */
public class OutputJobTest extends JobTestBase {
    @Test
    public void firstOutputScreenKeepsTheChosenFolderAndCopiesOutputsIntoIt() throws Exception {
        // An output left in the default directory before any folder is chosen; the test expects it
        // moved, so it ends up in the new folder and gone from the old place.
        File earlier = new File(FileBrowserUtils.getOutputDirectory(), "earlier.pdf");
        Files.write(earlier.toPath(), "%PDF-1.4".getBytes());
        File folder = new File(Host.STORAGE, "Outputs");
        OutputDirectoryActivity output = chooseOutputFolder(this, folder);
        assertTrue(new File(folder, "earlier.pdf").exists());
        assertFalse(earlier.exists());
        // The chosen tree must appear as the persisted URI permission, so the folder stays
        // reachable on later runs.
        assertEquals(treeUri(folder), output.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ListView list = output.findViewById(R.id.fileBrowserList);
        // The listing fills in later, so this waits until the moved file is the single row.
        waitFor("the listing", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aFailedTreePickFallsBackToTheOlderScreen() throws Exception {
        // With checkActivities on, Robolectric refuses to start intents that no activity resolves,
        // so the tree picker cannot open and the screen has to fall back.
        shadowOf(mHome.getApplication()).checkActivities(true);
        shadowOf(mHome).clickMenuItem(R.id.show_output_directory);
        OutputDirectoryActivity output = next(mHome);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the older screen", () -> output.outputDirFragment != null);
        // The fallback is stored as a preference, so later launches go straight to the older
        // fragment.
        assertTrue(SharedPrefsUtils.getBooleanPref("use_old_fragment"));
        assertEquals(1, fragmentsIn(output, R.id.output_dir_fragment));
        // A freshly built and recreated activity must still hold exactly one fragment, not a
        // restored one plus a new one.
        OutputDirectoryActivity turned = Robolectric.buildActivity(OutputDirectoryActivity.class).setup().recreate().get();
        assertEquals(1, fragmentsIn(turned, R.id.output_dir_fragment));
    }

    @Test
    public void outputScreenListsOpensRenamesSharesAndDeletesOutputs() throws Exception {
        File folder = new File(Host.STORAGE, "Outputs");
        // Only the folder choice matters here, so the screen used to make it is closed.
        chooseOutputFolder(this, folder).finish();
        DeletePagesActivity tool = openTool("Delete Pages", makePdf("minutes.pdf", 3));
        type(tool, R.id.pageRangeEditText, "3");
        runTool(tool);
        // Deleting page 3 of 3 leaves 2, and the result must land in the chosen folder rather than
        // the default directory.
        assertEquals(2, new com.lowagie.text.pdf.PdfReader(new File(folder, "minutes_pagesDeleted.pdf").getAbsolutePath()).getNumberOfPages());

        shadowOf(mHome).clickMenuItem(R.id.show_output_directory);
        OutputDirectoryActivity output = next(mHome);
        ListView list = output.findViewById(R.id.fileBrowserList);
        // Waits for the child view as well as the adapter count, because contextMenu reads the
        // first row through getChildAt(0).
        waitFor("the listing", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // The header shows the folder's name, not its full path.
        assertEquals("Outputs", ((android.widget.TextView) output.findViewById(R.id.currentDirectory)).getText().toString());

        contextMenu(output, list, "Open File");
        Intent view = shadowOf(output).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        contextMenu(output, list, "Share");
        // Share goes through a chooser, so the actual send intent sits in its EXTRA_INTENT extra.
        Intent share = shadowOf(output).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        contextMenu(output, list, "Rename");
        android.widget.EditText name = findView(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class);
        // The new name is typed without an extension, and the check below expects ".pdf" to be
        // added.
        name.setText("final");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rename successful", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The folder listing is the failure message, which shows what name the rename actually
        // produced.
        assertTrue(java.util.Arrays.toString(folder.list()), new File(folder, "final.pdf").exists());

        // The renamed row must be laid out again before the next context menu reads row 0.
        waitFor("the new listing", () -> list.getChildCount() == 1);
        contextMenu(output, list, "Delete");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", () -> !new File(folder, "final.pdf").exists());

        File other = new File(Host.STORAGE, "Elsewhere");
        other.mkdirs();
        shadowOf(output).clickMenuItem(R.id.change_directory);
        // Answers the tree picker the change-directory item started with the second folder.
        shadowOf(output).receiveResult(startedForResult(output, Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(treeUri(other)));
        waitFor("the new folder", () -> "Elsewhere".equals(FileBrowserUtils.getOutputDirectoryDocumentFile().getName()));
        // After switching, only one persisted permission remains, so the first folder's grant is
        // gone.
        assertEquals(1, output.getContentResolver().getPersistedUriPermissions().size());
    }

    /** Long-presses the first row and picks the item with this title from its context menu. */
    private static void contextMenu(Activity activity, ListView list, String title) {
        // The helper always acts on the first row, so each caller needs a listing of exactly one
        // file.
        android.view.View row = list.getChildAt(0);
        // An item click on row 0 opens the action dialog, and idling the main looper lets it show
        // before it is read.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = findView(menu.getWindow().getDecorView(), ListView.class);
        // Matches items by their toString text against the title, then clicks it, passing the
        // position as the id as well.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the dialog carries the title.
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Drives the first Output screen's folder prompt and answers the tree picker with folder. */
    static OutputDirectoryActivity chooseOutputFolder(JobTestBase test, File folder) throws Exception {
        folder.mkdirs();
        shadowOf(test.mHome).clickMenuItem(R.id.show_output_directory);
        OutputDirectoryActivity output = next(test.mHome);
        // Accepts the prompt, which leads the screen to start the tree picker that the next line
        // finds.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = startedForResult(output, Intent.ACTION_OPEN_DOCUMENT_TREE);
        shadowOf(output).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(treeUri(folder)));
        // Setup counts as done only when the output document file is set and the old default
        // directory no longer exists, since moving its contents removes it.
        waitFor("the folder to be set up", () -> FileBrowserUtils.getOutputDirectoryDocumentFile() != null
                && !new File(FileBrowserUtils.getOutputDirectory()).exists());
        return output;
    }

    /**
     * Builds the tree URI the picker would return for folder, from the storage provider's
     * authority and its document id for that folder.
     */
    static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, StorageProvider.idOf(folder));
    }
}
