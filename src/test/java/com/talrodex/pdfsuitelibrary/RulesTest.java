/*
 * Checks the rules the tools rest on, much of it by calling library code directly rather than
 * through screens. It covers page-range parsing, split counts, unique output names, bookmarks and
 * links kept through ranges, file-name splitting and list filtering. It also covers refusal of bad
 * input, cancellation, offline conversions, and the operation counter behind the rate menu item.
 * Many checks read the latest toast, so helpers reset ShadowToast before acting to keep an older
 * message from passing.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.RadioGroup;

import androidx.appcompat.widget.PopupMenu;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import host.Host;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends JobTestBase {
    @Test
    public void pageRangesAreParsedAndBadOnesRefused() {
        // Spaces are tolerated and the reversed "9-8" is normalised to 8-9. The arguments are 10
        // pages and bounds 1 to 10; the final true refuses a range that covers the whole document.
        assertEquals(ImmutableRangeSet.builder().add(Range.closed(1, 1)).add(Range.closed(3, 5)).add(Range.closed(8, 9)).build(),
                FileBrowserUtils.getValidPageRange("1, 3-5,9-8", 10, 1, 10, true));
        assertRefused("", "Please enter a valid page number / range");
        assertRefused("1-10", "The range covers the entire document, please choose a smaller range");
        // With the last flag false, the whole-document range 1-10 is accepted.
        assertEquals(ImmutableRangeSet.of(Range.closed(1, 10)), FileBrowserUtils.getValidPageRange("1-10", 10, 1, 10, false));
        assertRefused("0", "The minimum page number possible for this operation is 1");
        assertRefused("11", "The maximum page number possible for this operation is 10");
        assertRefused("2-12", "Range beyond total page range (1-10)");
        assertRefused("3-", "Please enter a valid page range");
        assertRefused("1-a", "The page range contains invalid characters, please remove them");
        // A repeated page is refused, but its toast text is not checked.
        assertRefused("2,2", null);
        // An unparseable token like "x" is skipped while "3" is kept, unlike "1-a" above, which is
        // refused outright.
        assertEquals(ImmutableRangeSet.of(Range.closed(3, 3)), FileBrowserUtils.getValidPageRange("x,3", 10, 1, 10, true));
    }

    /**
     * A null toast checks only that the result is null.
     */
    private static void assertRefused(String pages, String toast) {
        ShadowToast.reset();
        assertNull(FileBrowserUtils.getValidPageRange(pages, 10, 1, 10, true));
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void splitMakesEqualPartsAndRefusesBadCounts() throws Exception {
        File input = makePdf("ten.pdf", 10);
        // Splitting 10 pages every 4 pages gives parts of 4, 4 and 2, so the second has 4 pages
        // and the third has 2.
        split(input, R.id.split_page_count, "4");
        File everyFour = outputFile("ten");
        assertEquals(4, pages(new File(everyFour, "ten_[2].pdf")));
        assertEquals(2, pages(new File(everyFour, "ten_[3].pdf")));
        // Splitting into 3 files gives 4, 3 and 3 pages and no fourth file; the folder is "ten[1]"
        // because "ten" already exists from the first split.
        split(input, R.id.split_file_count, "3");
        File threeFiles = outputFile("ten[1]");
        assertEquals(4, pages(new File(threeFiles, "ten_[1].pdf")));
        assertEquals(3, pages(new File(threeFiles, "ten_[3].pdf")));
        assertFalse(new File(threeFiles, "ten_[4].pdf").exists());

        // Each bad count must toast its message and leave the screen open. An empty count has its
        // own message, different from the range parser's.
        for (String[] bad : new String[][]{{"11", "The maximum page number possible for this operation is 10"},
                {"0", "The minimum page number possible for this operation is 1"},
                {"2a", "The page range contains invalid characters, please remove them"},
                {"", "Please enter a valid page number"}}) {
            SplitPDFActivity tool = openTool("Split File", input);
            ((RadioGroup) tool.findViewById(R.id.split_type_radio_group)).check(R.id.split_file_count);
            type(tool, R.id.pageToSplitEditText, bad[0]);
            tool.findViewById(R.id.dialog_okButton).performClick();
            assertEquals(bad[1], ShadowToast.getTextOfLatestToast());
            assertFalse(tool.isFinishing());
        }
    }

    private void split(File input, int mode, String count) throws Exception {
        SplitPDFActivity tool = openTool("Split File", input);
        ((RadioGroup) tool.findViewById(R.id.split_type_radio_group)).check(mode);
        type(tool, R.id.pageToSplitEditText, count);
        runTool(tool);
    }

    private static int pages(File pdf) throws Exception {
        return new PdfReader(pdf.getAbsolutePath()).getNumberOfPages();
    }

    @Test
    public void outputNamesAreMadeUnique() throws Exception {
        // The upper-case ".PDF" comes back as lower-case ".pdf" in the output directory.
        String first = FileBrowserUtils.getCanonicalOutputDirectory(mHome, "Report.PDF");
        assertEquals(new File(FileBrowserUtils.getOutputDirectory(), "Report.pdf").getPath(), first);
        // Once Report.pdf exists, the same name is given the suffix "(1)".
        Files.write(new File(first).toPath(), new byte[1]);
        assertTrue(FileBrowserUtils.getCanonicalOutputDirectory(mHome, "Report").endsWith("/Report(1).pdf"));
        // With the two extra flags false and true, the name ends in .docx instead of .pdf.
        assertTrue(FileBrowserUtils.getCanonicalOutputDirectory(mHome, "Report", false, true).endsWith("/Report.docx"));
        // An empty name or one containing '/' yields null and a toast.
        assertNull(FileBrowserUtils.getCanonicalOutputDirectory(mHome, ""));
        assertEquals("Please enter the output file name", ShadowToast.getTextOfLatestToast());
        assertNull(FileBrowserUtils.getCanonicalOutputDirectory(mHome, "a/b"));
        assertEquals("/ character not allowed in output file name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageRangesKeepTheirBookmarksAndLinks() throws Exception {
        File input = new File(Host.STORAGE, "linked.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(input));
        document.open();
        // One chapter per page gives one bookmark per page, and number depth 0 drops the numeric
        // prefix, so titles read exactly "Page i".
        for (int i = 1; i <= 3; i++) {
            document.newPage();
            Chapter chapter = new Chapter(new Paragraph("Page " + i), i);
            chapter.setNumberDepth(0);
            document.add(chapter);
        }
        document.close();
        PdfReader source = new PdfReader(input.getAbsolutePath());
        File linked = new File(Host.STORAGE, "linked2.pdf");
        com.lowagie.text.pdf.PdfStamper stamper = new com.lowagie.text.pdf.PdfStamper(source, new FileOutputStream(linked));
        // Puts two link annotations on page 1, one pointing to page 2 and one to page 3.
        for (int target : new int[]{2, 3}) {
            stamper.addAnnotation(PdfAnnotation.createLink(stamper.getWriter(), new com.lowagie.text.Rectangle(0, 0, 50, 50),
                    PdfAnnotation.HIGHLIGHT_INVERT, target, new com.lowagie.text.pdf.PdfDestination(com.lowagie.text.pdf.PdfDestination.FIT)), 1);
        }
        stamper.close();

        File output = new File(Host.STORAGE, "kept.pdf");
        // Keeping pages 1 and 3 drops page 2, so page 3's bookmark must move to new page 2. Of
        // page 1's two links, only the one to the surviving page may remain.
        com.talrodex.pdfsuitelibrary.api.DocUtils.createFileWithRanges(new PdfReader(linked.getAbsolutePath()),
                output.getAbsolutePath(), ImmutableRangeSet.<Integer>builder().add(Range.closed(1, 1)).add(Range.closed(3, 3)).build());
        PdfReader reader = new PdfReader(output.getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        List<HashMap<String, Object>> bookmarks = SimpleBookmark.getBookmark(reader);
        assertEquals(2, bookmarks.size());
        assertEquals("Page 3", bookmarks.get(1).get("Title"));
        assertTrue(bookmarks.get(1).get("Page").toString().startsWith("2 "));
        PdfArray links = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
        assertEquals(1, links.size());
    }

    @Test
    public void fileEntriesSplitNameAndExtension() throws Exception {
        // The name splits at the last dot, so "report.final.pdf" gives "report.final" and ".pdf".
        FileEntry entry = new FileEntry("/sdcard/Docs/report.final.pdf", 10);
        assertEquals("report.final", entry.getFileName());
        assertEquals(".pdf", entry.getFileExtension());
        assertTrue(entry.isPDF());
        // A name that starts with its only dot is all extension with an empty file name, and a
        // name with no dot has an empty extension.
        assertEquals("", new FileEntry("/sdcard/.nomedia", 1).getFileName());
        assertEquals("", new FileEntry("/sdcard/README", 1).getFileExtension());
        // Built from a document URI, the upper-case ".PDF" still counts as a PDF.
        FileEntry picked = new FileEntry(documentUri(makePdf("Picked.Doc.PDF", 1)));
        assertEquals("Picked.Doc", picked.getFileName());
        assertTrue(picked.isPDF());
    }

    @Test
    public void theAllFilesListShowsEachFileOnceWhenReloadedDuringASearch() {
        FlatListAdapter list = new FlatListAdapter(mHome, "Split File");
        // Runs twice to reproduce a reload while a search filter is active; the "rep" filter must
        // show one entry each time, without duplicates.
        for (int reload = 0; reload < 2; reload++) {
            list.clearAdapter();
            list.add(new FileEntry("/sdcard/Docs/report.pdf", 10));
            list.add(new FileEntry("/sdcard/Docs/minutes.pdf", 10));
            list.updateSearchFilter(new FileBrowserActivity.UpdateSearchFilterEvent("rep"));
            assertEquals(1, list.getCount());
        }
        // After updateList, the count is back to both entries.
        list.updateList();
        assertEquals(2, list.getCount());
        list.destroy();
    }

    @Test
    public void aCorruptInputIsRefusedWithItsMessage() throws Exception {
        File corrupt = new File(Host.STORAGE, "broken.pdf");
        Files.write(corrupt.toPath(), "not a pdf".getBytes());
        FileBrowserActivity browser = (FileBrowserActivity) tapTile("Split File");
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(corrupt));
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The PDF might be encrypted / invalid / unknown format, please try with some other file",
                ShadowToast.getTextOfLatestToast());
        // No tool screen starts, and the output directory holds no visible files; names starting
        // with a dot are ignored.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(0, new File(FileBrowserUtils.getOutputDirectory()).list((d, n) -> !n.startsWith(".")).length);
    }

    @Test
    public void aCancelledTaskLeavesNoOutput() throws Exception {
        ExtractPagesActivity tool = openTool("Extract pages", makePdf("long.pdf", 3));
        type(tool, R.id.pageRangeEditText, "2");
        java.util.List<Runnable> background = new java.util.ArrayList<>();
        // Queues AsyncTask background work in a list instead of running it, so the test decides
        // when it runs.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background::add);
        tool.findViewById(R.id.dialog_okButton).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the back key on the progress dialog
        // Idling the main looper runs the dismiss handling that marks the task cancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(SelectedFileEntryObjects.sIsTaskCancelled);
        // Runs the queued work only after cancellation; it must write no output and must not close
        // the tool.
        background.get(0).run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(outputFile("long_pagesExtracted.pdf").exists());
        assertFalse(tool.isFinishing());
    }

    @Test
    public void conversionsOfflineSayThereIsNoInternet() throws Exception {
        String offline = "No internet access found.\n\nMake sure your internet connection is active and try again.";
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) mHome.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity word = openTool("PDF to Word", makePdf("offline.pdf", 1));
        word.findViewById(R.id.dialog_okButton).performClick();
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        WebToPDFActivity web = (WebToPDFActivity) tapTile("Web to PDF");
        type(web, R.id.website_name, "example.org");
        // Clears the Word screen's toast so it cannot satisfy the Web check.
        ShadowToast.reset();
        web.findViewById(R.id.dialog_okButton).performClick();
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        assertFalse(word.isFinishing() || web.isFinishing());
    }

    @Test
    public void formsRefuseEmptyFields() throws Exception {
        File input = makePdf("form.pdf", 3);
        assertRefusal(openTool("Delete Pages", input), "Please enter a valid page number / range");
        assertRefusal(openTool("Extract pages", input), "Please enter a valid page number / range");
        assertRefusal(openTool("Rotate Pages", input), "Please enter a valid page number / range");
        assertRefusal(openTool("Add Watermark", input), "Please enter a valid watermark text");
        Activity encrypt = openTool("Add Password", input);
        assertRefusal(encrypt, "Please enter a valid password and try again");
        // Refusals come in order: empty password, then a space, then a mismatch with the
        // still-empty second box.
        type(encrypt, R.id.encryption_password_box_1, "a b");
        assertRefusal(encrypt, "Space not allowed in password");
        type(encrypt, R.id.encryption_password_box_1, "ab");
        assertRefusal(encrypt, "Passwords are not matching, please try again");
        assertRefusal(tapTile("Web to PDF"), "Please enter the output file name");
        MergePDFActivity merge = (MergePDFActivity) tapTile("Merge Files");
        // Opening the merge screen picks nothing, so it has fewer than 2 files.
        assertRefusal(merge, "Please select atleast 2 PDFs for merge operation.");
    }

    /**
     * The form must toast the expected message and stay open.
     */
    private static void assertRefusal(Activity form, String toast) {
        ShadowToast.reset();
        form.findViewById(R.id.dialog_okButton).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void operationCountRisesOnSuccessAndResetsOnFailure() throws Exception {
        PDFSuiteLibraryApplication app = PDFSuiteLibraryApplication.getInstance();
        app.increaseOperationsCount();
        // Starting from 0, one success gives 1. A failure then sets the count to -2 instead of 0.
        // Later successes go from -2 to -1 and then straight to 1, skipping 0; waitFor polls until
        // each stored value appears.
        waitFor("the count", () -> SharedPrefsUtils.getIntValue("successfulOperationCount") == 1);
        app.reduceOperationsCount();
        waitFor("the reset", () -> SharedPrefsUtils.getIntValue("successfulOperationCount") == -2);
        app.increaseOperationsCount();
        waitFor("the count", () -> SharedPrefsUtils.getIntValue("successfulOperationCount") == -1);
        app.increaseOperationsCount();
        waitFor("the count", () -> SharedPrefsUtils.getIntValue("successfulOperationCount") == 1);
    }

    @Test
    public void theAnimatedRateItemFollowsTheOperationCount() throws Exception {
        SharedPrefsUtils.setBooleanPref("use_old_fragment", true);
        // Only count 2, with no review shown and no rate click, shows the fancy item. Counts 0, 1,
        // 4 and 5 with review shown, and 2 with a click, all show the plain one.
        assertEquals("rate_us", rateItemShown(1, false, "calling-action", "HomeScreenToolbar"));
        assertEquals("rate_us", rateItemShown(0, false, null, null));
        assertEquals("rate_us_fancy", rateItemShown(2, false, null, null));
        assertEquals("rate_us", rateItemShown(4, false, null, null));
        assertEquals("rate_us", rateItemShown(5, true, null, null));
        assertEquals("rate_us", rateItemShown(2, false, "RateMeClicked", null));
    }

    private String rateItemShown(int count, boolean reviewShown, String extra, String value) throws Exception {
        SharedPrefsUtils.setIntValue("successfulOperationCount", count);
        SharedPrefsUtils.setBooleanPref("inAppRateMeShown", reviewShown);
        SharedPrefsUtils.setBooleanPref("RateMeClicked", "RateMeClicked".equals(extra));
        // Waits until all three preferences read back as set before the screen is built.
        waitFor("the settings", () -> SharedPrefsUtils.getIntValue("successfulOperationCount") == count
                && SharedPrefsUtils.getBooleanPref("inAppRateMeShown") == reviewShown
                && SharedPrefsUtils.getBooleanPref("RateMeClicked") == "RateMeClicked".equals(extra));
        Intent intent = new Intent(mHome, OutputDirectoryActivity.class);
        // The extra is added only with a value, so the RateMeClicked case relies on the preference
        // alone.
        if (value != null) {
            intent.putExtra(extra, value);
        }
        OutputDirectoryActivity output = org.robolectric.Robolectric.buildActivity(OutputDirectoryActivity.class, intent).setup().get();
        // A PopupMenu supplies a Menu instance that the options menu can be built into directly.
        Menu menu = new PopupMenu(output, output.getWindow().getDecorView()).getMenu();
        output.onCreateOptionsMenu(menu);
        // Exactly one of the two rate items may be visible.
        assertNotEquals(menu.findItem(R.id.rate_us).isVisible(), menu.findItem(R.id.rate_us_fancy).isVisible());
        return menu.findItem(R.id.rate_us).isVisible() ? "rate_us" : "rate_us_fancy";
    }
}
