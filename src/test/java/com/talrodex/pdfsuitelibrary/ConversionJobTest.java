/*
 * Drives each conversion tool end to end: a test builds an input in host storage, opens the tool
 * through its home tile and picker with JobTestBase's helpers, and presses OK. It then reads the
 * output with the PDF, image or Word libraries to check pages, sizes, text or pixels. The
 * watermark tests replay each page's content stream through lastTextMatrix to recover where and at
 * what angle the text was drawn; centreAboveBaseline turns that into a distance from the page
 * centre. makeJpeg builds the image inputs and adds an EXIF orientation when asked.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.exifinterface.media.ExifInterface;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfContentParser;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import host.Host;

/** The tools that turn one kind of file into another, or draw into a PDF. */
public class ConversionJobTest extends JobTestBase {
    @Test
    public void pdfToImagesWritesAJpegPerPageAtTheChosenQuality() throws Exception {
        PDFToImageActivity tool = openTool("PDF to Images", makePdf("slides.pdf", 2));
        ((RadioGroup) tool.findViewById(R.id.image_quality_radio_group)).check(R.id.high);
        runTool(tool);
        // Integer division: at a densityDpi of 160 the scale is 2, so each page image must be 1190
        // by 1684 pixels, twice the 595 by 842 page.
        int scale = tool.getResources().getDisplayMetrics().densityDpi / 72;
        for (int page = 1; page <= 2; page++) {
            BufferedImage image = ImageIO.read(new File(outputFile("slides"), "page_" + page + ".jpg"));
            assertEquals(595 * scale, image.getWidth());
            assertEquals(842 * scale, image.getHeight());
        }
    }

    @Test
    public void imagesToPdfMakesAPagePerImageWithExifRotation() throws Exception {
        File wide = makeJpeg(new File(Host.STORAGE, "wide.jpg"), 400, 200, ExifInterface.ORIENTATION_NORMAL);
        // Has the same pixels as wide, but its EXIF tag says to turn it 90 degrees, so its page
        // must come out 200 wide and 400 high.
        File turned = makeJpeg(new File(Host.STORAGE, "turned.jpg"), 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        MultiImageToPDFActivity tool = (MultiImageToPDFActivity) tapTile("Images to PDF");
        Intent picker = shadowOf(tool).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        Intent picked = new Intent();
        // Both picked images go back as ClipData items, the way a multi-select picker answers.
        picked.setClipData(ClipData.newRawUri(null, documentUri(wide)));
        picked.getClipData().addItem(new ClipData.Item(documentUri(turned)));
        shadowOf(tool).receiveResult(picker, Activity.RESULT_OK, picked);
        // Advances the clock 100 ms so queued main-looper work runs before the spinner is looked
        // up and set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.Spinner pageSize = findView(tool.getWindow().getDecorView(), android.widget.Spinner.class);
        pageSize.setSelection(1); // "Auto"
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("MergedImages.pdf").getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(new Rectangle(400, 200).getWidth(), reader.getPageSize(1).getWidth(), 0.5);
        assertEquals(200, reader.getPageSize(2).getWidth(), 0.5);
        assertEquals(400, reader.getPageSize(2).getHeight(), 0.5);
    }

    @Test
    public void imagesToPdfReportsAnImageGoneBeforeItIsRead() throws Exception {
        File gone = makeJpeg(new File(Host.STORAGE, "gone.jpg"), 40, 30, ExifInterface.ORIENTATION_NORMAL);
        MultiImageToPDFActivity tool = (MultiImageToPDFActivity) tapTile("Images to PDF");
        Intent picker = shadowOf(tool).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, documentUri(gone)));
        shadowOf(tool).receiveResult(picker, Activity.RESULT_OK, picked);
        // The file is deleted after the pick but before OK, so the tool finds it gone only when it
        // reads it.
        assertTrue(gone.delete());
        tool.findViewById(R.id.dialog_okButton).performClick();
        waitFor("the failure", () -> "Images to PDF operation failed!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void imagesToPdfTakesImagesFromTheInAppAlbumPicker() throws Exception {
        // Switches to the in-app album picker and grants media read access, so the picker can list
        // the photo placed under Camera, the one album expected.
        SharedPrefsUtils.setBooleanPref("use_custom_image_picker", true);
        shadowOf(mHome.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        makeJpeg(new File(Host.MEDIA, "Camera/photo.jpg"), 300, 300, ExifInterface.ORIENTATION_NORMAL);
        MultiImageToPDFActivity tool = (MultiImageToPDFActivity) tapTile("Images to PDF");
        // Peeked rather than taken, so the request stays queued; it is kept to hand the album
        // screen's result back to the tool.
        Intent albumRequest = shadowOf(tool).peekNextStartedActivityForResult().intent;
        com.dortevik.activities.AlbumSelectActivity albums = next(tool);
        android.widget.GridView albumGrid = albums.findViewById(R.id.grid_view_album_select);
        assertEquals(1, albumGrid.getAdapter().getCount());
        albumGrid.performItemClick(null, 0, 0);
        Intent imagesRequest = shadowOf(albums).peekNextStartedActivityForResult().intent;
        com.dortevik.activities.ImageSelectActivity images = next(albums);
        ((android.widget.GridView) images.findViewById(R.id.grid_view_image_select)).performItemClick(null, 0, 0);
        shadowOf(images).clickMenuItem(R.id.menu_item_add_image);
        // Results are passed on by hand, from the images screen to the album screen and then to
        // the tool, because separately built activities do not deliver results to each other.
        shadowOf(albums).receiveResult(imagesRequest, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        shadowOf(tool).receiveResult(albumRequest, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("photo.pdf").getAbsolutePath());
        assertEquals(1, reader.getNumberOfPages());
        // The page is 595 wide rather than the photo's 300.
        assertEquals(595, reader.getPageSize(1).getWidth(), 0.5);
    }

    @Test
    public void wordToPdfConvertsThroughTheServer() throws Exception {
        File word = new File(Host.STORAGE, "letter.docx");
        XWPFDocument docx = new XWPFDocument();
        // The document's single run of text must come back as the whole text of PDF page 1.
        docx.createParagraph().createRun().setText("Dear reader");
        try (FileOutputStream out = new FileOutputStream(word)) {
            docx.write(out);
        }
        FileBrowserActivity browser = (FileBrowserActivity) tapTile("Word to PDF");
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(word));
        WordToPDFActivity tool = next(browser);
        runTool(tool);
        assertEquals("Dear reader", pageText(new PdfReader(outputFile("letter.pdf").getAbsolutePath()), 1));
    }

    @Test
    public void pdfToWordConvertsThroughTheServer() throws Exception {
        Activity tool = openTool("PDF to Word", makePdf("essay.pdf", 1));
        runTool(tool);
        try (FileInputStream in = new FileInputStream(outputFile("essay.docx"))) {
            // makePdf wrote "Page 1" on the only page, so that is all the trimmed Word text may
            // hold.
            assertEquals("Page 1", new XWPFWordExtractor(new XWPFDocument(in)).getText().trim());
        }
    }

    @Test
    public void extractImagesWritesTheJpegAndFlateImages() throws Exception {
        File jpeg = makeJpeg(new File(Host.ROOT, "photo.jpg"), 40, 30, ExifInterface.ORIENTATION_NORMAL);
        File png = new File(Host.ROOT, "chart.png");
        // A 20 by 10 image with one red pixel at (3, 3), saved as PNG; the test expects it to come
        // back from the PDF as a flate image with that pixel exact.
        BufferedImage chart = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        chart.setRGB(3, 3, 0xff0000);
        ImageIO.write(chart, "png", png);
        File input = new File(Host.STORAGE, "album.pdf");
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter.getInstance(document, new FileOutputStream(input));
        document.open();
        document.add(Image.getInstance(jpeg.getAbsolutePath()));
        document.add(Image.getInstance(png.getAbsolutePath()));
        document.close();

        Activity tool = openTool("Extract Images", input);
        runTool(tool);
        File folder = outputFile("album");
        BufferedImage first = ImageIO.read(new File(folder, "album_1.png"));
        BufferedImage second = ImageIO.read(new File(folder, "album_2.png"));
        // The output order is not assumed: whichever image is 20 wide is taken as the PNG.
        BufferedImage flate = first.getWidth() == 20 ? first : second;
        // 40 + 20 shows that both images came out at their own widths.
        assertEquals(40 + 20, first.getWidth() + second.getWidth());
        assertEquals(0xff0000, flate.getRGB(3, 3) & 0xffffff);
    }

    @Test
    public void addWatermarkPreviewsAndStampsEveryPageCentredAtTheCheckedAngle() throws Exception {
        File input = makePdf("draft.pdf", 2);
        // The bytes are read into memory first, because the FileOutputStream below truncates the
        // same file before the stamper writes to it.
        PdfReader landscape = new PdfReader(Files.readAllBytes(input.toPath()));
        // Page 2 gets a 90 degree /Rotate, so the angle check below must subtract the page
        // rotation before comparing with the button's label.
        landscape.getPageN(2).put(PdfName.ROTATE, new PdfNumber(90));
        new PdfStamper(landscape, new FileOutputStream(input)).close();
        AddWatermarkActivity tool = openTool("Add Watermark", input);
        type(tool, R.id.watermarkEditText, "CONFIDENTIAL");
        ((com.colorseekbar.ColorSeekBar) tool.findViewById(R.id.textColorSeekBar)).setColorBarPosition(15);
        waitFor("the preview", () -> ((ImageView) tool.findViewById(R.id.previewImageView)).getDrawable() instanceof BitmapDrawable);
        RadioGroup angles = tool.findViewById(R.id.watermark_angle_radio_group);
        // The label of the angle checked by default, read before the run, is the expected result.
        String checked = ((RadioButton) tool.findViewById(angles.getCheckedRadioButtonId())).getText().toString();
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("draft_watermarked.pdf").getAbsolutePath());
        for (int page = 1; page <= 2; page++) {
            assertTrue(pageText(reader, page).contains("CONFIDENTIAL"));
            // " rg" is the operator that sets an RGB fill colour.
            assertTrue(new String(reader.getPageContent(page)).contains(" rg"));
            AffineTransform watermark = lastTextMatrix(reader, page);
            Point2D along = watermark.deltaTransform(new Point2D.Double(1, 0), null);
            // atan2 of the text's x direction gives its angle in user space; subtracting the
            // page's /Rotate gives the angle as the page is shown.
            long shownAngle = Math.round(Math.toDegrees(Math.atan2(along.getY(), along.getX()))) - reader.getPageRotation(page);
            // Folds the angle into -180 to 179 before comparing: 315 gives (855 % 360) - 180 =
            // -45, and -45 gives (495 % 360) - 180 = -45.
            assertEquals(checked, ((shownAngle + 540) % 360 - 180) + "°");
            // A positive value below one text height means the page centre lies just above the
            // baseline, within the line of text.
            double aboveBaseline = centreAboveBaseline(reader, page);
            assertTrue("page " + page + " centre off the text line", aboveBaseline > 0 && aboveBaseline < 50); // 50: the text size
        }
    }

    @Test
    public void addWatermarkBeforeThePreviewStillCentresTheText() throws Exception {
        AddWatermarkActivity tool = openTool("Add Watermark", makePdf("memo.pdf", 1));
        type(tool, R.id.watermarkEditText, "DRAFT");
        tool.findViewById(R.id.dialog_okButton).performClick();
        // The clock stands still, so the preview, due 300 ms after typing, never comes first.
        for (int i = 0; i < 300 && !tool.isFinishing(); i++) {
            // idle() runs only tasks already due and never moves the clock, so the preview stays
            // pending; up to 300 rounds of 50 ms real time let the job finish.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(centreAboveBaseline(new PdfReader(outputFile("memo_watermarked.pdf").getAbsolutePath()), 1) > 0);
    }

    /** How far the page centre lies above the watermark's baseline, along the text's up. */
    private static double centreAboveBaseline(PdfReader reader, int page) throws Exception {
        AffineTransform watermark = lastTextMatrix(reader, page);
        // The origin under the text matrix is where the baseline starts, in user space.
        Point2D start = watermark.transform(new Point2D.Double(), null);
        Point2D along = watermark.deltaTransform(new Point2D.Double(1, 0), null);
        Rectangle box = reader.getPageSize(page);
        // A 2D cross product of along with the vector from the text start to the page centre. For
        // along (1, 0) and start (100, 400) on a 595 by 842 page it gives 1 × (421 − 400) − 0 ×
        // (297.5 − 100) = 21; the length of along scales the result.
        return along.getX() * (box.getHeight() / 2 - start.getY()) - along.getY() * (box.getWidth() / 2 - start.getX());
    }

    /** The last text matrix set on a page, in user space: the watermark's, stamped over the page. */
    private static AffineTransform lastTextMatrix(PdfReader reader, int page) throws Exception {
        PdfContentParser parser = new PdfContentParser(new PRTokeniser(reader.getPageContent(page)));
        List<PdfObject> operands = new ArrayList<>();
        // Holds the graphics matrices pushed by q and popped by Q, like the PDF graphics state
        // stack.
        Deque<AffineTransform> saved = new ArrayDeque<>();
        AffineTransform graphics = new AffineTransform(), text = null;
        // parse puts the operator last in the operand list and returns an empty list at the end of
        // the stream.
        while (!parser.parse(operands).isEmpty()) {
            String operator = operands.get(operands.size() - 1).toString();
            if (operator.equals("q")) {
                // A copy is pushed because cm changes graphics in place.
                saved.push(new AffineTransform(graphics));
            } else if (operator.equals("Q")) {
                graphics = saved.pop();
            } else if (operator.equals("cm") || operator.equals("Tm")) {
                double[] m = new double[6];
                for (int i = 0; i < 6; i++) {
                    m[i] = ((PdfNumber) operands.get(i)).doubleValue();
                }
                // cm multiplies into the current graphics matrix; Tm replaces the text matrix with
                // a fresh copy of graphics times m, so a later cm leaves it unchanged.
                AffineTransform target = operator.equals("cm") ? graphics : (text = new AffineTransform(graphics));
                // concatenate applies m before the existing matrix, matching the order PDF uses
                // for cm and Tm.
                target.concatenate(new AffineTransform(m));
            }
        }
        // Null when the page sets no Tm.
        return text;
    }

    static File makeJpeg(File file, int width, int height, int orientation) throws Exception {
        // Creates parent folders such as Camera under the media root.
        file.getParentFile().mkdirs();
        // The pixels are left black; only the size and orientation matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The tag is written only for turned images, so normal images carry no orientation tag.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }
}
