/*
 * Static helpers shared across the library: screen and density measurements, soft-keyboard
 * control, app version lookup, store rating and in-app review prompts, PDF page clipping, and
 * string conversions for file names, MIME types, random IDs and URL encoding. Most methods reach
 * the platform through the application singleton rather than a passed Context, so that instance
 * must exist before they are called. The rating and review paths record that they ran in shared
 * preferences. cropPDFPages edits pages through a stamper that the caller owns and must close.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.common.base.Charsets;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

public class GeneralUtils {

    public static int getScreenHeight() {
        return PDFSuiteLibraryApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return PDFSuiteLibraryApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Uses the system density rather than the app's resources, and the cast truncates toward zero:
     * 3 dp at density 2.625 gives 7.875, which returns 7.
     */
    public static int dpToPx(int dp) {
        float px = dp * Resources.getSystem().getDisplayMetrics().density;
        return (int) px;
    }

    public static void hideKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) PDFSuiteLibraryApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is tried only while the input method is active; the view supplies the window
        // token that picks which window's keyboard to close.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) PDFSuiteLibraryApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting puts the request on the view's message queue, so it runs after work already
        // queued there rather than within this call.
        view.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Returns -1 when the app's own package can't be looked up.
     */
    public static int getApplicationVersion() {
        Context context = PDFSuiteLibraryApplication.getInstance();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return -1;
    }

    public static void rateApp(Activity activity) {
        final String packageName = activity.getPackageName();
        final String marketScheme, webSchemeUrl;
        // Picks a store deep-link scheme and a matching web URL; both get the package name
        // appended, and builds matching neither check use the last pair.
        if (isAmazon()) {
            marketScheme = "amzn://apps/android?p=";
            webSchemeUrl = "https://www.amazon.com/gp/mas/dl/android?p=";
        } else if (isSamsung()) {
            marketScheme = "samsungapps://ProductDetail/";
            webSchemeUrl = "https://apps.samsung.com/appquery/appDetail.as?appId=";
        } else {
            marketScheme = "market://details?id=";
            webSchemeUrl = "https://play.google.com/store/apps/details?id=";
        }
        final Uri marketUri = Uri.parse(marketScheme + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // If no app handles the store scheme, startActivity throws, and the same listing is opened
        // through the web URL instead.
        try {
            activity.startActivity(marketIntent);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            String url = webSchemeUrl + packageName;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Set after either launch path, so it records that the link was followed, not that a
        // rating was left.
        SharedPrefsUtils.setBooleanPref("RateMeClicked", true);
    }

    public static void showInAppReview(Activity activity) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            // The review runs in two asynchronous steps: request a ReviewInfo, then launch the
            // flow with it. The launch happens only from the first task's successful completion.
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    // Complete listeners fire on success and on failure alike, so the flag is
                    // written whatever the launch task's outcome.
                    flow.addOnCompleteListener(task2 -> {
                        SharedPrefsUtils.setBooleanPref("inAppRateMeShown", true);
                    });
                } else {
                    // There was some problem, log the error.
                    PDFSuiteLibraryApplication.printStackTrace(task.getException());
                }
            });
        } catch (Exception e) {
            // Covers only synchronous failures while creating the manager or making the request;
            // errors inside the listeners are not caught here.
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    public static boolean isAmazon() {
        // Decided only by whether the package name contains the marker, so the store is fixed by
        // the build's application ID.
        return PDFSuiteLibraryApplication.getInstance().getPackageName().contains("pdfeditorpro");
    }

    public static boolean isSamsung() {
        String packageName = PDFSuiteLibraryApplication.getInstance().getPackageName();
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none; the result is true if any requested name contains the marker, false otherwise
            // or on lookup failure.
            PackageInfo packageInfo = PDFSuiteLibraryApplication.getInstance().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (permission.contains("samsung")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return false;
    }

    /**
     * Clips rather than resizes: the page boxes are left unchanged, and each page's drawing is
     * wrapped in a clip the size of its crop box, moved by the offsets. Pages are 1-based, and an
     * exception on one page is logged and leaves the later pages unprocessed.
     */
    public static void cropPDFPages(PdfReader reader, PdfStamper stamper, int offSetX, int offSetY) {
        try {
            int pageCount = reader.getNumberOfPages();

            for (int i = 1; i <= pageCount; i++) {
                PdfDictionary pageDict = reader.getPageN(i);
                // Get the CropBox (fall back to MediaBox if CropBox is not defined)
                PdfArray cropBox = pageDict.getAsArray(PdfName.CROPBOX);
                if (cropBox == null) {
                    cropBox = pageDict.getAsArray(PdfName.MEDIABOX);
                }

                // Extract current crop box coordinates and dimensions
                float cropX = cropBox.getAsNumber(0).floatValue();
                float cropY = cropBox.getAsNumber(1).floatValue();
                // Boxes are stored as [llx lly urx ury], so width and height are corner
                // differences: [0 0 612 792] gives 612 by 792.
                float cropWidth = cropBox.getAsNumber(2).floatValue() - cropBox.getAsNumber(0).floatValue();
                float cropHeight = cropBox.getAsNumber(3).floatValue() - cropBox.getAsNumber(1).floatValue();

                // Shift the clip origin by the offset, keeping the box size
                cropX += offSetX;
                // With that box and offsets 10 and 20, the clip starts at 10,20 and stays 612 by
                // 792. Locale.US keeps the dot decimal separator PDF syntax needs, giving "q 10.00
                // 20.00 612.00 792.00 re W n" and then a second "q".
                cropY += offSetY;

                // Add cropping operators using PDF content stream commands
                String cropCommand = String.format(Locale.US,
                        "\nq %.2f %.2f %.2f %.2f re W n\nq\n",
                        cropX, cropY, cropWidth, cropHeight);

                // Under content is emitted before the page's own content and over content after
                // it, so these two "q" and the two "Q" below bracket everything drawn on the page.
                // The counts must stay equal or the content stream is unbalanced.
                PdfContentByte underContent = stamper.getUnderContent(i);
                underContent.setLiteral(cropCommand);

                // Close the graphics states opened in the under content
                PdfContentByte overContent = stamper.getOverContent(i);
                overContent.setLiteral("\nQ\nQ\n");
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    /**
     * Returns the text from the last dot, dot included: "a.tar.gz" gives ".gz", and a name with no
     * dot gives an empty string.
     */
    public static String getFileExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            return fileName.substring(index);
        }
        return "";
    }

    public static String getContentType(String path) {
        // Case-sensitive suffix checks without a dot, so "report.PDF" returns an empty string. A
        // "docx" name never hits the "doc" test, because it ends in "x".
        if (path.endsWith("doc")) {
            return "application/msword";
        } else if (path.endsWith("docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (path.endsWith("pdf")) {
            return "application/pdf";
        }
        return "";
    }

    public static String generateUUID() {
        return generateUUID(-1);
    }

    public static String generateUUID(int length) {
        // A random UUID with its hyphens removed is 32 hex characters.
        String uuidString = UUID.randomUUID().toString().replace("-", "");
        if (length == -1) {
            return uuidString;
        }
        // Longer requests are capped: 8 returns the first 8 characters, and 50 returns all 32.
        return uuidString.substring(0, Math.min(uuidString.length(), length));
    }

    public static String decode(String url) {
        String prevURL = "";
        String decodeURL = url;
        // Decodes until a pass changes nothing, so multiply encoded input is fully unwrapped:
        // "a%2520b" becomes "a%20b", then "a b", then stays. URLDecoder also turns "+" into a
        // space.
        while (!prevURL.equals(decodeURL)) {
            prevURL = decodeURL;
            try {
                decodeURL = URLDecoder.decode(decodeURL, Charsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
                return null;
            }
        }
        return decodeURL;
    }

    public static String encode(String url) {
        String encodedURL = null;
        try {
            // Form-style encoding treats the whole string as one component: spaces become "+" and
            // "/" becomes "%2F".
            encodedURL = URLEncoder.encode(url, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return null;
        }
        return encodedURL;
    }

    public static String fileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String uriString = uri.toString();
        try {
            uriString = decode(uriString);
            uriString = uriString.substring(uriString.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {

        }
        return uriString;
    }

}
