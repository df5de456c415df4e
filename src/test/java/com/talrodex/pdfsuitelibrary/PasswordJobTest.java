/*
 * Covers adding a password, removing one, and using a protected PDF as input to another tool.
 * makeEncryptedPdf builds the protected inputs by stamping a plain 3-page PDF with AES-128 and
 * separate user and owner passwords. openProtected picks such a file, sends a wrong password and
 * then the right one through the dialog. It returns whichever tool screen the browser starts next.
 */
package com.talrodex.pdfsuitelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Add Password, Remove Password, and any tool on a password-protected input. */
public class PasswordJobTest extends JobTestBase {
    @Test
    public void addPasswordWritesAnAesEncryptedPdf() throws Exception {
        EncryptPDFActivity tool = openTool("Add Password", makePdf("plan.pdf", 2));
        type(tool, R.id.encryption_password_box_1, "s3cret");
        type(tool, R.id.encryption_password_box_2, "s3cret");
        runTool(tool);
        String output = outputFile("plan_encrypted.pdf").getAbsolutePath();
        // Opening without the user password must fail, which shows the output is really encrypted.
        assertThrows(BadPasswordException.class, () -> new PdfReader(output));
        PdfReader reader = new PdfReader(output, "s3cret".getBytes());
        assertTrue(reader.isEncrypted());
        // The tool is expected to use 128-bit AES, and the content must still read correctly after
        // decryption.
        assertEquals(PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode());
        assertEquals("Page 2", pageText(reader, 2));
    }

    @Test
    public void addPasswordRefusesAnEncryptedInput() throws Exception {
        FileBrowserActivity browser = (FileBrowserActivity) tapTile("Add Password");
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(makeEncryptedPdf("locked.pdf", "pw")));
        // Already-encrypted inputs are refused by toast before any tool screen opens.
        waitFor("the refusal", () -> "The PDF is encrypted, please choose a regular PDF".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the browser starts the document picker again so another file can be
        // chosen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(browser).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void removePasswordWritesAnOpenCopy() throws Exception {
        Activity tool = openProtected("Remove Password", makeEncryptedPdf("bank.pdf", "pw"), "pw");
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("bank_unlocked.pdf").getAbsolutePath());
        // The unlocked copy opens with no password and keeps all three pages.
        assertFalse(reader.isEncrypted());
        assertEquals("Page 3", pageText(reader, 3));
    }

    @Test
    public void toolsWorkOnAProtectedInputAfterItsPassword() throws Exception {
        DeletePagesActivity tool = openProtected("Delete Pages", makeEncryptedPdf("memo.pdf", "pw"), "pw");
        type(tool, R.id.pageRangeEditText, "1");
        runTool(tool);
        PdfReader reader = new PdfReader(outputFile("memo_pagesDeleted.pdf").getAbsolutePath());
        // Output from a protected input is written unencrypted; deleting page 1 of 3 leaves 2,
        // starting with old page 2.
        assertFalse(reader.isEncrypted());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Page 2", pageText(reader, 1));
    }

    /** Picks the protected file, types a wrong password, then the right one, in the dialog. */
    private <T extends Activity> T openProtected(String tile, File input, String password) throws Exception {
        FileBrowserActivity browser = (FileBrowserActivity) tapTile(tile);
        pick(browser, Intent.ACTION_OPEN_DOCUMENT, documentUri(input));
        // Waits for a dialog that actually has the password box, since the latest dialog may still
        // be an earlier one.
        waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.password_textbox) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_textbox)).setText("wrong");
        dialog.findViewById(R.id.dialog_okButton).performClick();
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // A wrong password only toasts and leaves the same dialog open for another try.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password_textbox)).setText(password);
        dialog.findViewById(R.id.dialog_okButton).performClick();
        // The correct password lets the browser start the tool screen, which is returned cast to
        // the caller's type.
        return next(browser);
    }

    /** A 3-page PDF that opens only with this password; its owner password is another. */
    static File makeEncryptedPdf(String name, String password) throws Exception {
        // The plain source gets a "plain-" prefix so it does not collide with the encrypted file
        // written beside it.
        File plain = makePdf("plain-" + name, 3);
        File file = new File(plain.getParentFile(), name);
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getAbsolutePath()), new FileOutputStream(file));
        // The user password is the one given, the owner password is "owner", and only printing is
        // allowed without the owner password.
        stamper.setEncryption(password.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        return file;
    }
}
