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
import org.robolectric.util.ReflectionHelpers;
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
        // The app keeps its folders in static fields, which outlive one test's files.
        for (String field : new String[]{"sOutputDirectory", "sTemporaryDirectory", "sOutputDirectoryDocumentFile"}) {
            ReflectionHelpers.setStaticField(FileBrowserUtils.class, field, null);
        }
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

    /** The last intent with this action started for a result (Robolectric keeps one list for all). */
    protected static Intent startedForResult(Activity activity, String action) {
        Intent found = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                found = next.intent;
            }
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        assertNotNull("no " + action + " started", found);
        return found;
    }

    /** Answers the system picker the activity opened with this document. */
    protected static void pick(Activity activity, String action, Uri document) {
        Intent picker = startedForResult(activity, action);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** A file of the phone's storage as the document picker gives it. */
    protected static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, StorageProvider.idOf(file));
    }

    /** Taps the tile, answers the document picker with this file and opens the tool screen. */
    protected <T extends Activity> T openTool(String tile, File input) throws InterruptedException {
        FileBrowserActivity browser = (FileBrowserActivity) tapTile(tile);
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(input));
        return awaitNext(browser);
    }

    /** Taps the tool's OK button and waits for the tool to finish. */
    protected static void runTool(Activity tool) throws InterruptedException {
        tool.findViewById(R.id.dialog_okButton).performClick();
        waitFor("the tool to finish", tool::isFinishing);
    }

    /** The first view of this type in the activity's window, action bar included. */
    protected static <V extends android.view.View> V findView(android.view.View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the dialog on screen. */
    protected static void clickDialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many fragments the activity shows in this container. */
    protected static long fragmentsIn(androidx.fragment.app.FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == container).count();
    }

    protected static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what + " (last toast: "
                + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")", condition.getAsBoolean());
    }

    /** A PDF in the phone's storage whose page i reads "Page i". */
    protected static File makePdf(String name, int pages) throws Exception {
        File file = new File(Host.STORAGE, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            com.lowagie.text.Chapter chapter = new com.lowagie.text.Chapter(new Paragraph("Page " + i), i);
            chapter.setNumberDepth(0);
            document.add(chapter);
        }
        document.close();
        return file;
    }

    /** A PDF written without compression, as some producers do. */
    protected static File makeUncompressedPdf(String name, int pages) throws Exception {
        com.lowagie.text.Document.compress = false;
        try {
            return makePdf(name, pages);
        } finally {
            com.lowagie.text.Document.compress = true;
        }
    }

    protected static File outputFile(String name) {
        return new File(FileBrowserUtils.getOutputDirectory(), name);
    }

    protected static String pageText(PdfReader reader, int page) throws Exception {
        return new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(page).trim();
    }
}
