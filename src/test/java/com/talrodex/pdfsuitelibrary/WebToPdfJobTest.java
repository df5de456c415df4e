/*
 * Each test drives the Web to PDF screen through convert with one address, then opens the saved
 * output with PdfReader and checks its page count or the text of its first page. The first and
 * third tests first put their page in the folder the local servers answer from. The Wikipedia test
 * expects the first page to hold just the article's title.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;

import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import host.Host;

/** Web to PDF: a direct PDF link, a Wikipedia article, and any page through the server list. */
public class WebToPdfJobTest extends JobTestBase {
    @Test
    public void downloadsADirectPdfLink() throws Exception {
        // The output should keep all 60 pages of the served file and be named after the host,
        // localhost.pdf, rather than after the file.
        Files.copy(makePdf("paper.pdf", 60).toPath(), new File(Host.SITE, "paper.pdf").toPath());
        convert("localhost/paper.pdf");
        assertEquals(60, new PdfReader(outputFile("localhost.pdf").getAbsolutePath()).getNumberOfPages());
    }

    @Test
    public void fetchesAWikipediaArticleAsPdf() throws Exception {
        convert("https://en.m.wikipedia.org/wiki/Portable_Document_Format");
        PdfReader reader = new PdfReader(outputFile("Portable_Document_Format.pdf").getAbsolutePath());
        assertEquals("Portable Document Format", pageText(reader, 1));
    }

    @Test
    public void convertsAnyPageThroughTheServerList() throws Exception {
        Files.write(new File(Host.SITE, "todays news.html").toPath(),
                "<html><body><h1>Todays news</h1></body></html>".getBytes());
        // The address has its own query, which must reach the server whole.
        convert("http://localhost/todays%20news.html?edition=2&lang=en");
        assertEquals("Todays news", pageText(new PdfReader(outputFile("localhost.pdf").getAbsolutePath()), 1));
    }

    private void convert(String url) throws Exception {
        WebToPDFActivity web = (WebToPDFActivity) tapTile("Web to PDF");
        type(web, R.id.website_name, url);
        runTool(web);
    }
}
