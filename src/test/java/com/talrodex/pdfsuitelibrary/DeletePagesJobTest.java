package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;

import java.io.File;

public class DeletePagesJobTest extends JobTestBase {
    @Test
    public void deletesTheGivenPages() throws Exception {
        File input = makePdf("report.pdf", 5);
        FileBrowserActivity browser = (FileBrowserActivity) tapTile("Delete Pages");
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(input));
        DeletePagesActivity tool = awaitNext(browser);
        ((EditText) tool.findViewById(R.id.pageRangeEditText)).setText("2, 4-5");
        tool.findViewById(R.id.dialog_okButton).performClick();
        File output = outputFile("report_pagesDeleted.pdf");
        waitFor("the output", tool::isFinishing);
        PdfReader reader = new PdfReader(output.getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Page 1", pageText(reader, 1));
        assertEquals("Page 3", pageText(reader, 2));
    }
}
