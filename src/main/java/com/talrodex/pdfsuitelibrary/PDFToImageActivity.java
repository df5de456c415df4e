/*
 * Activity that turns each page of the selected PDF into a JPEG image using Android's PdfRenderer,
 * working in a background task. When the OK button is pressed, ConvertToImagesAsyncTask opens the
 * renderer and picks the output target: a document-tree folder built from tags, or a new folder
 * under the output directory. It then renders the pages from last to first and writes each one as
 * page_N.jpg. The render scale comes from the display density and the quality radio group, and it
 * is capped by a maximum pixel count. The task reports SUCCESS, FAILED or OUT_OF_MEMORY.
 */
package com.talrodex.pdfsuitelibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.documentfile.provider.CachedDocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDFToImageActivity extends SingleFileOperationActivity {

    private PDFRendererUtils mPDFRendererUtils;
    private RadioGroup mImageQualityRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, "", OUTPUT_FORMAT.FOLDER);

        setContentView(R.layout.pdf_to_image_layout);

        mPDFRendererUtils = new PDFRendererUtils(mSelectedFile);

        try {
            setupUI();
        } catch (Exception ex) {
            PDFSuiteLibraryApplication.printStackTrace(ex);
            finish();
        }

        // The background task reads the checked button from this group for every page.
        mImageQualityRadioGroup = (RadioGroup) findViewById(R.id.image_quality_radio_group);
    }

    @Override
    protected void okButtonClickListener() {

        // Each click starts a new task instance, since an AsyncTask can run only once.
        new ConvertToImagesAsyncTask().execute();
    }

    private class ConvertToImagesAsyncTask extends FileOpearationAsyncTask {

        public ConvertToImagesAsyncTask() {
            super(mContext, null, mOutputDocumentFileTag, "PDF to Image");
        }

        @Override
        protected FileOperationStatus doInBackground(Void... voids) {
            try {

                mPDFRendererUtils.openRenderer(mContext);

                // A renderer that failed to open yields FAILED with no images written.
                if (mPDFRendererUtils.getPDFRenderer() == null || mPDFRendererUtils.getFileDescriptor() == null) {
                    mPDFRendererUtils.closeRenderer();
                    return FileOperationStatus.FAILED;
                }

                // The file-system folder is created only when no document-tree tag was chosen;
                // generatePageBitmap writes to outputDirectory when it is non-null and otherwise
                // to outputPath.
                String outputPath = null;
                if (mOutputDocumentFileTag == null)
                    outputPath = setupOutputDirectory();

                CachedDocumentFile outputDirectory = null;
                outputDirectory = createDocumentFileFromTags();

                int pagesCount = mPDFRendererUtils.getPDFRenderer().getPageCount();

                // A PDF with no pages counts as success with no images written.
                if (pagesCount <= 0) {
                    mPDFRendererUtils.closeRenderer();
                    return FileOperationStatus.SUCCESS;
                }

                int counter = 0;
                // Pages are processed from last to first while the counter counts up, so progress
                // shows 1..n. For 3 pages, index 2 is processed first, reported as "Processing
                // page : 1", and saved as page_3.jpg.
                for (int i = pagesCount - 1; i >= 0; i--) {
                    counter++;
                    publishProgress("Processing page : " + counter);
                    generatePageBitmap(i, outputPath, outputDirectory);
                }

                mPDFRendererUtils.closeRenderer();
            } catch (Exception ex) {
                PDFSuiteLibraryApplication.printStackTrace(ex);
                try {
                    // A message containing ENOSPC, the no-space-left-on-device error, is reported
                    // as OUT_OF_MEMORY; any other exception yields FAILED.
                    String errorMessage = ex.getMessage();
                    if (errorMessage != null && errorMessage.toUpperCase().contains("ENOSPC"))
                        return FileOperationStatus.OUT_OF_MEMORY;
                } catch (Exception ex2) {
                    PDFSuiteLibraryApplication.printStackTrace(ex2);
                } catch (OutOfMemoryError error) {

                    PDFSuiteLibraryApplication.printStackTrace(error);
                    return FileOperationStatus.OUT_OF_MEMORY;
                }

                return FileOperationStatus.FAILED;
            } catch (OutOfMemoryError error) {
                PDFSuiteLibraryApplication.printStackTrace(error);
                return FileOperationStatus.OUT_OF_MEMORY;
            }

            return FileOperationStatus.SUCCESS;
        }

        /**
         * Ignores a page index beyond the page count. The base scale is densityDpi / 72, since PDF
         * page sizes are in points of 1/72 inch. At 480 dpi that gives 6 for high, 3 for normal
         * and 1 for low. Any unrecognised selection is treated as low, and the result never drops
         * below 1.
         */
        private void generatePageBitmap(int pageNum, String imagesOuputDirectory, CachedDocumentFile outputDirectory) throws IOException {

            if (mPDFRendererUtils.getPDFRenderer().getPageCount() <= pageNum)
                return;

            PdfRenderer.Page page = mPDFRendererUtils.getPDFRenderer().openPage(pageNum);

            int checkedRadioButtonId = mImageQualityRadioGroup.getCheckedRadioButtonId();
            int quality = getResources().getDisplayMetrics().densityDpi / 72;

            if (checkedRadioButtonId == R.id.high) {
                // do nothing
            } else if (checkedRadioButtonId == R.id.normal) {
                quality = quality / 2;
            } else if (checkedRadioButtonId == R.id.low) {
                quality = quality / 4;
            } else {
                quality = quality / 4;
            }

            if (quality < 1)
                quality = 1;

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // Limit of 32,000,000 pixels. For an A4 page of 595x842 at scale 10, the area is about
            // 50.1M, so the scale drops to 8 (about 32.06M, still too large) and then to 6 (about
            // 18.0M). The loop stops at scale 1 even if the page is still over the limit.
            int maxArea = 8000 * 4000;

            // shrink the scale until the rendered page fits within the maximum pixel count
            while (((pageWidth * quality) * (pageHeight * quality)) > maxArea) {

                quality = (int) (quality * 0.8d);
                if (quality < 1)
                    quality = 1;

                if (quality <=1)
                    break;
            }


            int[] scaledPageSize = new int[]{pageWidth * quality, pageHeight * quality};

            // Each OutOfMemoryError halves both dimensions. If allocation still fails once the
            // width is 10 px or less, the page is closed and skipped without an image and without
            // failing the task.
            int divideFactor = 1;
            Bitmap bitmap = null;
            do {
                try {
                    bitmap = Bitmap.createBitmap(scaledPageSize[0] / divideFactor, scaledPageSize[1] / divideFactor, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError oomError) {
                    divideFactor *= 2;
                }

            } while (bitmap == null && ((scaledPageSize[0] / divideFactor) > 10));

            if (bitmap == null) {
                page.close();
                return;
            }

            Canvas canvas = new Canvas(bitmap);
            // JPEG has no alpha, so the white fill keeps transparent areas of the page white in
            // the saved image.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Render the page onto the bitmap first before saving it.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            if (outputDirectory != null) {
                CachedDocumentFile outputImageFile = outputDirectory.createFile("image/jpeg", "page_" + (pageNum + 1) + ".jpg");

                try {
                    OutputStream out = outputImageFile.getOutputStream();
                    // The stream is closed and the bitmap recycled before the result is checked,
                    // so memory is released even on failure; the rethrown exception makes
                    // doInBackground return FAILED, or OUT_OF_MEMORY for ENOSPC.
                    boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    bitmap.recycle();
                    // A page that could not be written fails the task.
                    if (!written)
                        throw new IOException("Unable to write page " + (pageNum + 1));
                } catch (Exception ex) {
                    PDFSuiteLibraryApplication.printStackTrace(ex);
                    throw ex;
                }

            } else {
                // Page numbers in file names are 1-based, which matches the document-tree branch.
                String imgFileOutputPath = imagesOuputDirectory + File.separator + "page_" + (pageNum + 1) + ".jpg";

                try {
                    FileOutputStream out = new FileOutputStream(imgFileOutputPath);
                    boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    bitmap.recycle();
                    if (!written)
                        throw new IOException("Unable to write page " + (pageNum + 1));
                } catch (Exception ex) {
                    PDFSuiteLibraryApplication.printStackTrace(ex);
                    throw ex;
                }
            }

            page.close();
        }

        /**
         * Returns null if the base output directory cannot be set up. Otherwise it creates the
         * first folder name that does not exist yet: if "report" exists, "report[1]" is tried
         * next, then "report[2]", and so on.
         */
        private String setupOutputDirectory() {

            if (!FileBrowserUtils.setupOutputDirectory())
                return null;

            int count = 0;
            String imageOuputDirectoryPath;

            do {

                imageOuputDirectoryPath = FileBrowserUtils.getOutputDirectory() + File.separator + mSelectedFile.getFileName();
                if (count != 0)
                    imageOuputDirectoryPath += "[" + String.valueOf(count) + "]";

                count++;

                File outputDirFile = new File(imageOuputDirectoryPath);

                if (!outputDirFile.exists()) {

                    outputDirFile.mkdirs();

                    break;
                }
            } while (true);

            return imageOuputDirectoryPath;
        }

        @Override
        protected String getSuccessString() {
            return "PDF to Image conversion successful";
        }
    }

    @Override
    public String getEmailSubject() {

        return "Convert PDF to Images";
    }

    @Override
    public String getEmailText() {

        return "Convert pages of attached PDF into images";
    }
}
