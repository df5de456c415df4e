/*
 * Background task that turns a list of images into one PDF, one image per page. The PDF goes
 * either to a file path or to a document file the parent task creates from tags. doInBackground
 * walks the list in order and reports progress per image. For each image, getImageFunction yields
 * a file path whose image is rotated upright from EXIF and, if needed, downsampled into a
 * temporary JPEG; that path is then loaded as a PDF image and placed on its page. Memory failures
 * are retried at two levels, each by doubling the sample size, and the returned status separates
 * success, failure, and out-of-memory or out-of-space.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.core.util.Pair;
import androidx.documentfile.provider.CachedDocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageToPDFAsyncTask extends FileOpearationAsyncTask {

    Context mContext;
    /**
     * Each pair's FileEntry supplies either a file path, used when non-null, or a content URI;
     * images become pages in list order.
     */
    private final ArrayList<Pair<Long, FileEntry>> mItemArray;
    String mOutputFilePath;

    /**
     * Null selects auto sizing, where each page takes its own image's size.
     */
    Rectangle mPageSize;

    /**
     * File-path output; the parent receives no document tags.
     */
    public ImageToPDFAsyncTask(Context context, ArrayList<Pair<Long, FileEntry>> itemArray, String outputFilePath, Rectangle pageSize) {
        super(context, outputFilePath, null, "Image to PDF");
        mContext = context;
        mOutputFilePath = outputFilePath;
        mItemArray = itemArray;
        mPageSize = pageSize;
    }

    /**
     * Leaves mOutputFilePath null, which is what makes doInBackground write through
     * createDocumentFileFromTags instead of to a file.
     */
    public ImageToPDFAsyncTask(Context context, ArrayList<Pair<Long, FileEntry>> itemArray, CachedDocumentFile.CachedDocumentFileTags documentFileTags, Rectangle pageSize) {
        super(context, null, documentFileTags, "Image to PDF");
        mContext = context;
        mItemArray = itemArray;
        mPageSize = pageSize;
    }

    private String getImagePathThatDoesntCauseMemoryIssues(String imagePath, int sampleSize) {
        return getImageFunction(imagePath, null, sampleSize);
    }

    /**
     * Unlike the path overload, exceptions here are logged and turned into null, which
     * doInBackground treats as a failed task.
     */
    private String getImagePathThatDoesntCauseMemoryIssues(Uri imageUri, int sampleSize) {
        try {
            return getImageFunction(null, imageUri, sampleSize);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return null;
    }

    /**
     * Decodes the image at the given sample size and doubles it after each OutOfMemoryError. It
     * returns the original path only when the image was decoded at full size, came from a path, and
     * needs no rotation; otherwise it returns a temporary JPEG. Data that doesn't decode gives null.
     */
    private String getImageFunction(String imagePath, Uri imageUri, int sampleSize) {
        String imagePathTemp = imagePath;
        Bitmap photo = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A full decode, not a bounds-only probe, so pixels are really allocated and an
        // OutOfMemoryError can arise here.
        options.inJustDecodeBounds = false;
        int attributeInt;
        int rotationAngle = 0;
        Matrix orientation = null;
        while (photo == null) {
            try {
                // EXIF is read on the first pass only; once the matrix exists, retries after a
                // memory failure go straight to decoding.
                if (orientation == null) {
                    ExifInterface exif;
                    if (imagePathTemp != null) {
                        exif = new ExifInterface(new File(imagePathTemp));
                    } else {
                        // The URI stream is read for EXIF and closed; decoding below opens a fresh
                        // stream because this one has already been consumed.
                        InputStream inputStream = PDFSuiteLibraryApplication.getInstance().getContentResolver().openInputStream(imageUri);
                        exif = new ExifInterface(inputStream);
                        inputStream.close();
                    }
                    // A missing orientation tag yields 0, and mirrored or transposed values are
                    // not in the switch, so both leave the angle at 0.
                    attributeInt = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);

                    switch (attributeInt) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationAngle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationAngle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationAngle = 270;
                            break;
                    }
                    orientation = new Matrix();

                    if (rotationAngle != 0) {
                        orientation.postRotate(rotationAngle);
                    }
                }
            } catch (Throwable e2) {
                // A failed EXIF read is logged and decoding goes on without rotation; since the
                // matrix is still null, the read is tried again on the next pass.
                PDFSuiteLibraryApplication.printStackTrace(e2);
            }
            try {
                if (imagePathTemp != null) {
                    options.inSampleSize = sampleSize;
                    photo = BitmapFactory.decodeFile(imagePathTemp, options);
                } else {
                    InputStream inputStream = PDFSuiteLibraryApplication.getInstance().getContentResolver().openInputStream(imageUri);
                    options.inSampleSize = sampleSize;
                    photo = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                // Data that doesn't decode gives no image; the sample size only grows after a
                // memory failure.
                break;
            } catch (OutOfMemoryError ex) {

            } catch (Exception ex) {
                // Any exception other than an OutOfMemoryError ends the loop with no bitmap, so
                // null is returned.
                PDFSuiteLibraryApplication.printStackTrace(ex);
                break;
            }
            // Reached only after an OutOfMemoryError. Each doubling quarters the pixel count:
            // sizes 1, 2 and then 4 take a 4000x3000 image down to 1000x750.
            sampleSize = sampleSize * 2;
        }
        if (photo != null) {
            // A URI source is always copied to a temporary JPEG, so the caller always gets a file
            // path; a path source is copied only when downsampled or rotated.
            if (sampleSize > 1 || imagePathTemp == null || rotationAngle != 0) {
                try {
                    imagePathTemp = FileBrowserUtils.createTemporaryFile("jpg");
                    FileOutputStream out = new FileOutputStream(imagePathTemp);
                    if (rotationAngle != 0 && orientation != null) {
                        try {
                            // Rotates with the EXIF matrix and filtering; if that fails, the
                            // unrotated bitmap is still saved.
                            Bitmap rotatedBitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), orientation, true);
                            photo.recycle();
                            photo = rotatedBitmap;
                        } catch (Throwable e3) {
                            PDFSuiteLibraryApplication.printStackTrace(e3);
                        }
                    }
                    // JPEG quality is 95 out of 100.
                    photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                } catch (Exception e4) {
                    PDFSuiteLibraryApplication.printStackTrace(e4);
                    return null;
                }
            }
            // The bitmap is freed once written; from here on only the returned path carries the
            // image.
            photo.recycle();
            System.gc();
            return imagePathTemp;
        }
        return null;
    }

    @Override
    protected FileOpearationAsyncTask.FileOperationStatus doInBackground(Void... params) {
        try {
            // A null or empty list fails before any output is created.
            if (mItemArray == null || mItemArray.isEmpty()) {
                return FileOpearationAsyncTask.FileOperationStatus.FAILED;
            }
            com.lowagie.text.Document doc = new com.lowagie.text.Document();
            if (mOutputFilePath != null) {
                // The writer must be attached before doc.open(), because opening starts writing to
                // that stream.
                PdfWriter.getInstance(doc, new FileOutputStream(new File(mOutputFilePath)));
            } else {
                PdfWriter.getInstance(doc, createDocumentFileFromTags().getOutputStream());
            }
            doc.open();
            Iterator<Pair<Long, FileEntry>> it = mItemArray.iterator();
            int i = 1;
            while (it.hasNext()) {
                Pair<Long, FileEntry> uri = it.next();
                System.gc();
                // Progress counts from 1 in list order.
                publishProgress("Processing Image: " + i);
                i++;
                Image img = null;
                // Outer retry: the sample size passed to getImageFunction starts at 1 and doubles
                // when loading its result as a PDF image runs out of memory. If size 1 fails, size
                // 2 forces a half-size temporary JPEG.
                int sampleSize = 1;
                while (img == null) {
                    try {
                        String imagePathThatDoesntCauseMemoryIssues;
                        if (uri.second.getFilePath() != null) {
                            imagePathThatDoesntCauseMemoryIssues = getImagePathThatDoesntCauseMemoryIssues(uri.second.getFilePath(), sampleSize);
                        } else {
                            imagePathThatDoesntCauseMemoryIssues = getImagePathThatDoesntCauseMemoryIssues(uri.second.getFileUri(), sampleSize);
                        }
                        // An image that can't be read fails the task rather than being retried.
                        if (imagePathThatDoesntCauseMemoryIssues == null) {
                            return FileOpearationAsyncTask.FileOperationStatus.FAILED;
                        }
                        img = Image.getInstance(imagePathThatDoesntCauseMemoryIssues);
                    } catch (OutOfMemoryError e2) {
                        System.gc();
                        sampleSize *= 2;
                    }
                }
                // No page size ("Auto") makes every page exactly the size of its image.
                if (mPageSize != null) {
                    // The size and margins are set ahead of each image's page. The area inside the
                    // 2-point margins only decides scaling: A4 at 595 by 842 points leaves 591 by
                    // 838.
                    doc.setPageSize(mPageSize);
                    doc.newPage();
                    doc.setMargins(2.0f, 2.0f, 2.0f, 2.0f);
                    float width = (doc.getPageSize().getWidth() - doc.leftMargin()) - doc.rightMargin();
                    float height = (doc.getPageSize().getHeight() - doc.topMargin()) - doc.bottomMargin();
                    // Images are only scaled down to fit, never enlarged, and keep their aspect
                    // ratio.
                    if (img.getScaledHeight() > height || img.getScaledWidth() > width) {
                        img.scaleToFit(width, height);
                    }
                    // Centred on the full page, not the margin box, so a 591-wide image on a
                    // 595-wide page sits at x = 2.
                    img.setAbsolutePosition((mPageSize.getWidth() - img.getScaledWidth()) / 2.0f, (mPageSize.getHeight() - img.getScaledHeight()) / 2.0f);
                } else {
                    // An Image is itself a Rectangle, so the page takes the image's scaled size,
                    // and the image is drawn at the origin to fill it.
                    doc.setPageSize(img);
                    doc.newPage();
                    img.setAbsolutePosition(0.0f, 0.0f);
                }
                doc.add(img);
            }
            // Closing finishes the PDF and writes its remaining structure to the output.
            doc.close();
            return FileOpearationAsyncTask.FileOperationStatus.SUCCESS;
        } catch (Exception e2) {
            PDFSuiteLibraryApplication.printStackTrace(e2);
            try {
                String message = e2.getMessage();
                // A message containing ENOSPC, the no-space-left error, is reported as
                // OUT_OF_MEMORY rather than FAILED.
                if (message != null && message.toUpperCase().contains("ENOSPC")) {
                    return FileOpearationAsyncTask.FileOperationStatus.OUT_OF_MEMORY;
                }
            } catch (Exception e4) {
                PDFSuiteLibraryApplication.printStackTrace(e4);
            }
            return FileOpearationAsyncTask.FileOperationStatus.FAILED;
        } catch (OutOfMemoryError e3) {
            // Memory failures outside the per-image retry, such as while adding to or closing the
            // document, end the task with OUT_OF_MEMORY.
            PDFSuiteLibraryApplication.printStackTrace(e3);
            return FileOpearationAsyncTask.FileOperationStatus.OUT_OF_MEMORY;
        }
    }
}
