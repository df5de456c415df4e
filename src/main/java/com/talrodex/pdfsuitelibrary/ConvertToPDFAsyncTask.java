/*
 * Converts a document to PDF by uploading it to an online conversion endpoint and downloading the
 * PDF that the service links to. The input is either a file path or a content Uri with a name, and
 * the output is either a file path or a document file built from tags. doInBackground makes up to
 * two attempts. Each attempt, in tryFirstOption, tries two server hosts in turn. The first HTTPS
 * link in the HTML response is passed to downloadFile, which streams it to the output, reports
 * progress and respects the shared cancel flag.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.CachedDocumentFile;

import com.talrodex.pdfsuitelibrary.api.MultiPartUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Exactly one of mInputFilePath and mUri is set, depending on the constructor; tryFirstOption
 * checks the path first.
 */
public class ConvertToPDFAsyncTask extends FileOpearationAsyncTask {

    private String mInputFilePath;
    private Uri mUri;
    private String mFileName;
    private final String mOutputFilePath;

    /**
     * File path in, file path out.
     */
    public ConvertToPDFAsyncTask(Context context, String inputFilePath, String outputFilePath) {
        super(context, outputFilePath, null, "Word to PDF");
        this.mInputFilePath = inputFilePath;
        this.mOutputFilePath = outputFilePath;
    }

    /**
     * File path in; output goes to a document file created from the tags.
     */
    public ConvertToPDFAsyncTask(Context context, String inputFilePath, CachedDocumentFile.CachedDocumentFileTags outputFileTag) {
        super(context, null, outputFileTag, "Word to PDF");
        this.mInputFilePath = inputFilePath;
        this.mOutputFilePath = null;
    }

    /**
     * Content Uri in, where fileName is the upload name; file path out.
     */
    public ConvertToPDFAsyncTask(Context context, Uri uri, String fileName, String outputFilePath) {
        super(context, outputFilePath, null, "Word to PDF");
        this.mUri = uri;
        this.mOutputFilePath = outputFilePath;
        this.mFileName = fileName;
    }

    public ConvertToPDFAsyncTask(Context context, Uri uri, String fileName, CachedDocumentFile.CachedDocumentFileTags outputFileTag) {
        super(context, null, outputFileTag, "Word to PDF");
        this.mUri = uri;
        this.mFileName = fileName;
        this.mOutputFilePath = null;
    }

    @Override
    protected FileOperationStatus doInBackground(Void... params) {
        // Both entries are 1, so the shuffle leaves the order unchanged and the loop runs
        // tryFirstOption up to twice.
        ArrayList<Integer> options = new ArrayList<>();
        options.add(1);
        options.add(1);

        Collections.shuffle(options);

        for (int option : options) {
            if (option == 1) {
                // Once the task is cancelled, the remaining attempts are skipped and FAILED is
                // returned.
                if (!SelectedFileEntryObjects.sIsTaskCancelled) {
                    if (tryFirstOption()) {
                        PDFSuiteLibraryApplication.getInstance().trackEvent("Word to PDF 1 passed");
                        return FileOperationStatus.SUCCESS;
                    } else {
                        PDFSuiteLibraryApplication.getInstance().trackEvent("Word to PDF 1 failed");
                    }
                }
            }
        }
        return FileOperationStatus.FAILED;
    }

    private boolean tryFirstOption() {
        String urlString = null;


        // The two host prefixes are tried in order; an exception or a response without a usable
        // link moves on to the next one.
        String[] urls = new String[]{"s11", "s15"};
        int urlIndex = 0;
        do {
            try {
                String url = urls[urlIndex];

                publishProgress("Uploading & Converting file..\n\n\n");

                // The host prefix is inserted into the endpoint URL, so only the subdomain differs
                // between attempts.
                MultiPartUtility multipart = new MultiPartUtility("https://" + url + ".pdfconvertonline.com/convert/p9.php?ref=app", "UTF-8");

                if (mInputFilePath != null) {
                    File wordFile = new File(mInputFilePath);
                    multipart.addFilePart("localfile", wordFile);
                } else {
                    // For a Uri input, the content resolver stream is uploaded under mFileName,
                    // since there is no file on disk to attach.
                    multipart.addFilePart("localfile", mFileName, PDFSuiteLibraryApplication.getInstance().getContentResolver().openInputStream(mUri));
                }
                multipart.addFormField("filetype", "PDF");
                multipart.addFormField("code", "1");
                multipart.addFormField("source", "WEENYSOFT");
                multipart.addFormField("cengine", "2");

                // The response body is read whole into a string and parsed as HTML to find the
                // download link.
                InputStream httpResponse = multipart.finish(false, true);

                String responseString = NetworkUtils.inputStreamToString(httpResponse);

                Document doc;
                doc = Jsoup.parse(responseString);

                Elements links = doc.select("a[href]");
                // Only a link over HTTPS is followed, so the download can't be changed on its way.
                if (links.size() > 0 && links.first().attr("href").startsWith("https://")) {
                    Element pdfDownloadUrl = links.first();

                    String pdfDownloadUrlString = pdfDownloadUrl.attr("href");

                    urlString = pdfDownloadUrlString;

                    publishProgress("Downloading file..");

                    // The download result is returned directly, so a failed download does not fall
                    // back to the second host.
                    return downloadFile(urlString);
                }
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
            urlIndex++;
        } while (urlIndex < 2);

        return false;
    }

    /**
     * Builds fixed name-value pairs describing the upload, with slashes removed from the path. For
     * example, "/sdcard/a.docx" becomes "sdcarda.docx".
     */
    private List<NameValuePair> getParameterList(String filePath, final String fileName) {
        filePath = filePath.replace("/", "");

        final String finalFilePath = filePath;

        List<NameValuePair> parameterList = new ArrayList<NameValuePair>();

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "fileName";
            }

            @Override
            public String getValue() {
                return fileName;
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "fileNameOrig";
            }

            @Override
            public String getValue() {
                return finalFilePath;
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "outputFormat";
            }

            @Override
            public String getValue() {
                return ".pdf";
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "packageApp";
            }

            @Override
            public String getValue() {
                return "br.com.thinkti.android.wordtopdfnoadds";
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "versionApp";
            }

            @Override
            public String getValue() {
                return "1.1";
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "versionCode";
            }

            @Override
            public String getValue() {
                return "7";
            }
        });

        parameterList.add(new NameValuePair() {
            @Override
            public String getName() {
                return "newFormat";
            }

            @Override
            public String getValue() {
                return "3";
            }
        });

        return parameterList;
    }

    /**
     * Returns true only if at least one byte was written; an empty body, a cancellation or any
     * exception gives false.
     */
    private boolean downloadFile(String urlString) {
        try {
            if (SelectedFileEntryObjects.sIsTaskCancelled == true)
                return false;

            URL url = new URL(urlString);
            // This connection is used only to read the content length for the progress text; the
            // data itself is read from url.openStream.
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            OutputStream output;

            long total = 0;

            // As in the upload, a file path takes priority over the document-file tags.
            if (mOutputFilePath != null)
                output = new FileOutputStream(mOutputFilePath);
            else {
                CachedDocumentFile file = createDocumentFileFromTags();
                output = file.getOutputStream();
            }

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked before each 1 KB chunk is written; the streams are
                // closed, and whatever partial output was written stays in place.
                if (SelectedFileEntryObjects.sIsTaskCancelled == true) {
                    try {
                        output.flush();
                        output.close();
                        input.close();
                    } catch (Exception e) {
                        PDFSuiteLibraryApplication.printStackTrace(e);
                    }
                    return false;
                }
                total += count;
                // The 100L keeps the multiplication in long arithmetic. For example, 512000 of
                // 1024000 bytes gives 50.
                int percentComplete = (int) (((total * 100L) / fileLength));

                // An unknown length (-1) gives a negative percentage, and the final chunk gives
                // 100; both fall back to the plain message.
                if (percentComplete >= 0 && percentComplete < 100) {
                    publishProgress("Downloading file " + percentComplete + " % ..");
                } else {
                    publishProgress("Downloading file..");
                }

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // A zero-byte download counts as failure even though the output stream was opened.
            if (total > 0) {
                return true;
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return false;
        }
        return false;
    }
}
