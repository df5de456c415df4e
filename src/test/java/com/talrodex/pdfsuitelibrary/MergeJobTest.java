/*
 * Exercises the merge flow end to end. Two generated PDFs are picked through the file browser that
 * the merge screen starts, and their order is swapped in the list. The written output is then
 * checked for page count, page order and carried-over bookmarks. pickForMerge stands in for the
 * activity-result round trip between the merge screen and the browser.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MergeJobTest extends JobTestBase {
    @Test
    public void mergesPickedPdfsInOrderKeepingBookmarks() throws Exception {
        File a = makePdf("a.pdf", 2);
        File b = makePdf("b.pdf", 3);
        MergePDFActivity merge = (MergePDFActivity) tapTile("Merge Files");
        pickForMerge(merge, a);
        merge.findViewById(R.id.dialog_addMoreFilesButton).performClick();
        pickForMerge(merge, b);
        // Moves b from position 1 to the front, so the output holds b's 3 pages and then a's 2,
        // and a's first page becomes page 4 of 5; the output name "b-a.pdf" follows that order.
        merge.mMergeFilesListView.getAdapter().changeItemPosition(1, 0);
        runTool(merge);
        assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());

        PdfReader reader = new PdfReader(outputFile("b-a.pdf").getAbsolutePath());
        assertEquals(5, reader.getNumberOfPages());
        assertEquals("Page 1", pageText(reader, 4));
        List<HashMap<String, Object>> bookmarks = SimpleBookmark.getBookmark(reader);
        // Index 3 is the entry the test expects for a's first page after b's entries, and its Page
        // value must start with 4, the page number after the shift.
        assertEquals("Page 1", bookmarks.get(3).get("Title"));
        assertTrue(bookmarks.get(3).get("Page").toString().startsWith("4 "));
    }

    /** Opens the file browser the merge screen started, picks the file and hands the result back. */
    private void pickForMerge(MergePDFActivity merge, File file) throws Exception {
        // Peeks at the pending request without consuming it, so receiveResult can later answer
        // that same intent.
        Intent request = shadowOf(merge).peekNextStartedActivityForResult().intent;
        FileBrowserActivity browser = next(merge);
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(file));
        waitFor("the pick", browser::isFinishing);
        // Consumes the request from the queue, so the next pick peeks at the browser started for
        // the following file.
        shadowOf(merge).getNextStartedActivityForResult();
        shadowOf(merge).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }
}
