package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.GridView;

import com.evlelia.pdfutilsprp.HomeScreenActivity;
import com.evlelia.pdfutilsprp.R;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import host.Host;
import host.StorageProvider;

/** Drives the app as a user does, from the home grid through the pickers to the output. */
@RunWith(HostTestRunner.class)
public abstract class JobTestBase {
    protected HomeScreenActivity mHome;

    @Before
    public void startApp() throws Exception {
        FileBrowserUtils.deleteDirectory(Host.ROOT);
        Host.install();
        mHome = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    /** Taps the home tile with this text and opens the screen it starts. */
    protected Activity tapTile(String text) {
        GridView grid = mHome.findViewById(R.id.dashboard_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (PDFSuiteLibraryApplication.ICONS[i].text.equals(text)) {
                grid.performItemClick(null, i, i);
                return next(mHome);
            }
        }
        throw new AssertionError("No tile " + text);
    }

    /** Waits for this activity to start another, and opens that one. */
    protected static <T extends Activity> T awaitNext(Activity from) throws InterruptedException {
        waitFor("a screen started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Opens the activity that this one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the system picker the activity opened with this document. */
    protected static void pick(Activity activity, String expectedAction, Uri document) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(expectedAction, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** A file of the phone's storage as the document picker gives it. */
    protected static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, StorageProvider.idOf(file));
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** A PDF in the phone's storage whose page i reads "Page i". */
    protected static File makePdf(String name, int pages) throws Exception {
        File file = new File(Host.STORAGE, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return file;
    }

    protected static File outputFile(String name) {
        return new File(FileBrowserUtils.getOutputDirectory(), name);
    }

    protected static String pageText(PdfReader reader, int page) throws Exception {
        return new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(page).trim();
    }
}
