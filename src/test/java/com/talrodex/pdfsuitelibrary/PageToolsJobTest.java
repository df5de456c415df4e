/*
 * Runs each page tool once on a generated PDF whose pages are expected to read "Page n". Each test
 * reads the output back with PdfReader and checks page count, order, text or rotation. Outputs are
 * named from the input's base name plus a per-tool suffix.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.RadioGroup;

import com.lowagie.text.pdf.PdfReader;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;

import java.io.File;

/** Delete Pages, Split, Extract pages, Rotate, Reorder and Reduce Size, each from its home tile. */
public class PageToolsJobTest extends JobTestBase {
    @Test
    public void deletesTheGivenPages() throws Exception {
        DeletePagesActivity tool = openTool("Delete Pages", makePdf("report.pdf", 5));
        // Removing page 2 and pages 4 to 5 from 5 pages leaves old pages 1 and 3, in that order.
        type(tool, R.id.pageRangeEditText, "2, 4-5");
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("report_pagesDeleted.pdf").getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Page 1", pageText(reader, 1));
        assertEquals("Page 3", pageText(reader, 2));
    }

    @Test
    public void splitsAtTheListedPages() throws Exception {
        SplitPDFActivity tool = openTool("Split File", makePdf("book.pdf", 5));
        // Splitting 5 pages at 3 gives book_[1] with pages 1-2 and book_[2] with pages 3-5, both
        // inside a folder named after the input.
        type(tool, R.id.pageToSplitEditText, "3");
        runTool(tool);
        File folder = outputFile("book");
        assertEquals(2, new PdfReader(new File(folder, "book_[1].pdf").getAbsolutePath()).getNumberOfPages());
        PdfReader second = new PdfReader(new File(folder, "book_[2].pdf").getAbsolutePath());
        assertEquals(3, second.getNumberOfPages());
        assertEquals("Page 3", pageText(second, 1));
    }

    @Test
    public void extractsTheGivenPages() throws Exception {
        ExtractPagesActivity tool = openTool("Extract pages", makePdf("notes.pdf", 4));
        // Extracting 2-3 of 4 pages keeps exactly those two, in order.
        type(tool, R.id.pageRangeEditText, "2-3");
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("notes_pagesExtracted.pdf").getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Page 2", pageText(reader, 1));
        assertEquals("Page 3", pageText(reader, 2));
    }

    @Test
    public void rotatesTheChosenPages() throws Exception {
        RotatePagesActivity tool = openTool("Rotate Pages", makePdf("scan.pdf", 3));
        ((RadioGroup) tool.findViewById(R.id.rotate_angle_radio_group)).check(R.id.radio_180);
        // With "1,3" written without a space, only pages 1 and 3 turn by 180, and page 2 stays at
        // 0.
        type(tool, R.id.pageRangeEditText, "1,3");
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("scan_rotated.pdf").getAbsolutePath());
        assertEquals(180, reader.getPageRotation(1));
        assertEquals(0, reader.getPageRotation(2));
        assertEquals(180, reader.getPageRotation(3));
    }

    @Test
    public void reordersPagesInTheDraggedOrder() throws Exception {
        ReorderPagesActivity tool = openTool("Reorder Pages", makePdf("deck.pdf", 3));
        DragListView list = tool.findViewById(R.id.pageList);
        // Moving item 2 to position 0 turns page order 1,2,3 into 3,1,2.
        list.getAdapter().changeItemPosition(2, 0);
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("deck_reordered.pdf").getAbsolutePath());
        assertEquals("Page 3", pageText(reader, 1));
        assertEquals("Page 1", pageText(reader, 2));
        assertEquals("Page 2", pageText(reader, 3));
    }

    @Test
    public void reduceSizeWritesASmallerCopy() throws Exception {
        // An uncompressed input leaves room to shrink; the copy must be smaller yet keep all 20
        // pages.
        File input = makeUncompressedPdf("big.pdf", 20);
        Activity tool = openTool("Reduce Size", input);
        runTool(tool);
        File output = outputFile("big_reduced.pdf");
        assertTrue(output.length() < input.length());
        assertEquals(20, new PdfReader(output.getAbsolutePath()).getNumberOfPages());
    }
}
