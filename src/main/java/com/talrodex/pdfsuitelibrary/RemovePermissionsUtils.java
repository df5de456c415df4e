package com.talrodex.pdfsuitelibrary;

import android.net.Uri;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Writes an unlocked copy of a PDF (opened with its password, owner restrictions dropped) to a
 * temporary path and returns a reader on that copy.
 */
public class RemovePermissionsUtils {

    public static PdfReader removePDFPermissions(File file, String password, String temporaryPath,
            boolean isDecompression) throws Exception {
        PdfReader reader = new PdfReader(file.getAbsolutePath(), password == null ? null : password.getBytes());
        return writeUnlockedCopy(reader, temporaryPath, isDecompression);
    }

    /**
     * defaultReader was opened by the file browser, with the password when one was asked for;
     * the content Uri is read only when there is none.
     */
    public static PdfReader removePDFPermissions(Uri uri, String temporaryPath, boolean isDecompression,
            PdfReader defaultReader) throws Exception {
        if (defaultReader == null) {
            InputStream inputStream = PDFSuiteLibraryApplication.getInstance().getContentResolver().openInputStream(uri);
            try {
                defaultReader = new PdfReader(inputStream);
            } finally {
                inputStream.close();
            }
        }
        return writeUnlockedCopy(defaultReader, temporaryPath, isDecompression);
    }

    private static PdfReader writeUnlockedCopy(PdfReader reader, String temporaryPath, boolean isDecompression)
            throws Exception {
        // The copy carries no encryption because none is set on it.
        if (isDecompression) {
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                reader.setPageContent(page, reader.getPageContent(page), PdfStream.NO_COMPRESSION);
            }
        }
        File temporaryFile = new File(temporaryPath);
        temporaryFile.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(temporaryFile);
        PdfStamper stamper = new PdfStamper(reader, outputStream);
        if (isDecompression) {
            stamper.getWriter().setCompressionLevel(0);
        }
        stamper.close();
        reader.close();
        return new PdfReader(temporaryPath);
    }
}
