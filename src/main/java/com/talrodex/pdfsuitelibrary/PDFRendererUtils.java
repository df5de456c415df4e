/*
 * Opens a PDF with Android's PdfRenderer and draws its first page into an ARGB bitmap on a white
 * background. openRenderer must run first: it picks a file path or a content URI from the
 * FileEntry, opens a read-only ParcelFileDescriptor and builds the renderer on it.
 * generatePageBitmap then uses that renderer, and closeRenderer releases both. The descriptor and
 * the renderer are kept in fields and are also returned by getters.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class PDFRendererUtils {
    FileEntry mSelectedFile;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;

    PDFRendererUtils(FileEntry mSelectedFile) {
        this.mSelectedFile = mSelectedFile;
    }

    public void openRenderer(Context context) throws IOException {
        String filePath;
        // A null or empty password uses the entry's file path; any other password switches to
        // getTemporaryPath instead.
        if (mSelectedFile.mPassword == null || mSelectedFile.mPassword.isEmpty()) {
            filePath = mSelectedFile.getFilePath();
        } else {
            filePath = mSelectedFile.getTemporaryPath();
        }
        // If there is no path at all, the entry's content URI is opened instead.
        if (filePath != null) {
            this.mFileDescriptor = getSeekableFileDescriptor(filePath, context);
        } else {
            this.mFileDescriptor = getSeekableFileDescriptor(mSelectedFile.getFileUri(), context);
        }
        mPdfRenderer = new PdfRenderer(this.mFileDescriptor);
    }

    public void closeRenderer() throws IOException {
        // The renderer is closed before the descriptor it reads from; both fields must have been
        // set by openRenderer.
        this.mPdfRenderer.close();
        this.mFileDescriptor.close();
    }

    private ParcelFileDescriptor getSeekableFileDescriptor(Uri uri, Context context) throws IOException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }

    private ParcelFileDescriptor getSeekableFileDescriptor(String assetName, Context context) throws IOException {
        ParcelFileDescriptor descriptor;
        File file = new File(assetName);
        if (file.exists()) {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else if (isAnAsset(assetName)) {
            descriptor = ParcelFileDescriptor.open(new File(context.getCacheDir(), assetName), ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            URI domainFileUri = URI.create(String.format("file://%s", assetName));
            descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(domainFileUri.toString()), "r");
        }
        return descriptor;
    }

    private boolean isAnAsset(String assetName) {
        return !assetName.startsWith("/");
    }

    public Bitmap generatePageBitmap() {
        // If the document has no pages, return
        if (mPdfRenderer.getPageCount() <= 0) {
            return null;
        }
        // Use `openPage` to open the first page of the PDF.
        PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(0);
        // Important: the destination bitmap must be ARGB (not RGB).
        int[] pageDimensions = new int[]{mCurrentPage.getWidth(), mCurrentPage.getHeight()};
        // The page size is divided by scale, so a 1000 x 1400 page first gives 666 x 933. Each
        // out-of-memory error doubles scale (3 gives 333 x 466), until one allocation works or the
        // width would drop to 10 or less.
        float scale = 1.5f;
        Bitmap mBitmap = null;

        // Shrink the bitmap further each time allocation runs out of memory
        do {
            try {
                mBitmap = Bitmap.createBitmap((int) (pageDimensions[0] / scale),
                        (int) (pageDimensions[1] / scale), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                scale *= 2;
            }
        } while (mBitmap == null && pageDimensions[0] / scale > 10);

        // Every allocation failed, so the open page is closed before returning null.
        if (mBitmap == null) {
            mCurrentPage.close();
            return null;
        }
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, null);

        // Here, we render the page onto the Bitmap.
        mCurrentPage.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // A page has to be closed before the renderer can open another one.
        mCurrentPage.close();
        return mBitmap;
    }

    public PdfRenderer getPDFRenderer() {
        return mPdfRenderer;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return mFileDescriptor;
    }
}
