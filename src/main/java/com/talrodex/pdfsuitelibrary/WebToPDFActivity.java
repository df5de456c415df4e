/*
 * Turns a typed web address into a PDF saved to the output folder, working inside a square dialog
 * sized to the screen. The click handler adds a scheme if needed, takes the host name as the
 * output name, picks a document-file tag or a file-system path as the target, and starts
 * WebToPDFAsyncTask only when the device is online. The task tries three sources in turn: a direct
 * download when the URL already looks like a PDF, the Wikipedia REST PDF endpoint for wiki article
 * URLs, and finally up to two conversion servers from the application's server list. The first
 * source that downloads successfully ends the task with success.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.documentfile.provider.CachedDocumentFile;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class WebToPDFActivity extends PDFSuiteActivity {

    private EditText mWebUrlEditText;
    private String mWebUrl;
    private String mOutputFilePath;
    private String mOutputFileName;

    /**
     * This is non-null only when an output directory document file exists; when it is null,
     * mOutputFilePath holds the target instead.
     */
    CachedDocumentFile.CachedDocumentFileTags mOutputDirectoryFileTag;
    private Context mContext;

    private View okButton;

    private static String getHost(String url) {
        if(url == null || url.length() == 0) {
            return "";
        }

        int doubleslash = url.indexOf("//");
        if(doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        int port = url.indexOf(':', doubleslash);
        // A port separator is used as the end only if it comes before the path's first '/', so a
        // ':' inside the path does not cut the host short.
        end = (port > 0 && port < end) ? port : end;

        return url.substring(doubleslash, end);
    }

    /**
     * Both paths are made canonical first, so "..", "." and symbolic links are resolved before the
     * parent is compared.
     */
    private static boolean isDirectChild(String directoryPath, String filePath) throws IOException {
        File directory = new File(directoryPath).getCanonicalFile();
        File file = new File(filePath).getCanonicalFile();
        return directory.equals(file.getParentFile());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_to_pdf_layout);
        mContext = this;

        mWebUrlEditText = (EditText)findViewById(R.id.website_name);

        okButton = findViewById(R.id.dialog_okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebUrl = mWebUrlEditText.getText().toString();
                mWebUrl = mWebUrl.trim();

                String lowerCaseUrl = mWebUrl.toLowerCase();
                if(!lowerCaseUrl.startsWith("http")  && !lowerCaseUrl.startsWith("https") && !lowerCaseUrl.startsWith("ftp"))
                    mWebUrl = "http://" + mWebUrl;

                mOutputFileName = getHost(mWebUrl);

                try {
                    // If creating the tag throws, it is cleared, and the code falls back to a
                    // file-system path below.
                    if(FileBrowserUtils.getOutputDirectoryDocumentFile() != null){
                        mOutputDirectoryFileTag = new CachedDocumentFile.CachedDocumentFileTags(mOutputFileName, SingleFileOperationActivity.OUTPUT_FORMAT.PDF);
                    }
                } catch (Exception e) {
                    mOutputDirectoryFileTag = null;
                }

                if(mOutputDirectoryFileTag == null){
                    mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, mOutputFileName, true);
                }

                // With neither target available, the click does nothing further.
                if(mOutputFilePath == null && mOutputDirectoryFileTag == null)
                    return;

                if(!NetworkUtils.isOnline(mContext)){
                    PDFSuiteLibraryApplication.getInstance().showToast("No internet access found.\n\nMake sure your internet connection is active and try again.");
                }
                else
                    new WebToPDFAsyncTask().execute();
            }
        });

        setDialogDimens();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogDimens();
    }

    /**
     * Makes the dialog a square sized from the shorter screen side: half of it on ten-inch
     * devices, 60% on seven-inch ones, and 80% otherwise. Example: 1080x1920 gives an 864-pixel
     * square on a phone.
     */
    private void setDialogDimens() {
        View popupWindow = findViewById(R.id.mainDialog);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int finalDimen;
        if (width < height)
            finalDimen = width;
        else
            finalDimen = height;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupWindow.getLayoutParams();

        if (PDFSuiteLibraryApplication.sIsTenInch) {
            params.width = (int) (finalDimen * 0.5);
            params.height = params.width;
        } else if (PDFSuiteLibraryApplication.sIsSevenInch) {
            params.width = (int) (finalDimen * 0.6);
            params.height = params.width;
        } else {
            params.width = (int) (finalDimen * 0.8);
            params.height = params.width;
        }
        popupWindow.setLayoutParams(params);
    }

    private class WebToPDFAsyncTask extends FileOpearationAsyncTask{
        public WebToPDFAsyncTask() {
            super(WebToPDFActivity.this.mContext, WebToPDFActivity.this.mOutputFilePath, WebToPDFActivity.this.mOutputDirectoryFileTag, "Web to PDF");
        }

        protected FileOperationStatus doInBackground(Void... params) {
            try {
                // The target document file is created up front; in the path-based case it may be
                // null, and the downloads below then write to mOutputFilePath instead.
                CachedDocumentFile documentFile = createDocumentFileFromTags(true);
                publishProgress("Fetching data from website .. ");
                String lowerCase = mWebUrl.toLowerCase();
                // A URL that already names a PDF is downloaded as is; -1 is passed where the
                // server route passes an expected size.
                if (FileBrowserUtils.isPDF(lowerCase)) if (NetworkUtils.downloadFile(this, mWebUrl, -1, WebToPDFActivity.this.mOutputFilePath, documentFile)) {
                    PDFSuiteLibraryApplication.getInstance().trackEvent("Web to PDF_DirectPDF");
                    return FileOperationStatus.SUCCESS;
                }

                try{
                    // 19 is the length of "wikipedia.org/wiki/", so the prefix ends just after
                    // "/wiki/" and the rest is the article title.
                    int index = lowerCase.indexOf("wikipedia.org/wiki/");
                    if(index != -1){
                        String downloadUrl = mWebUrl.substring(0, index + 19).replace("/wiki/", "/api/rest_v1/page/pdf/").replace("en.m.wikipedia.org", "en.wikipedia.org");
                        String exportFileName = mWebUrl.substring(index+19);
                        String wikipediaUrl = downloadUrl + exportFileName;

                        try{
                            if(documentFile != null) {
                                CachedDocumentFile file = documentFile.createFile("application/pdf", exportFileName + ".pdf");
                                if(file != null) {
                                    // The placeholder created from the host name is deleted only
                                    // after the article-named file exists, so one file is always
                                    // there to receive the download.
                                    documentFile.delete();
                                    documentFile = file;
                                }
                                super.setOutputFileDocumentFile(documentFile);
                            }else {
                                int lastIndex = WebToPDFActivity.this.mOutputFilePath.lastIndexOf('/');
                                if(lastIndex != -1){
                                    String parentPath = WebToPDFActivity.this.mOutputFilePath.substring(0, lastIndex);
                                    String exportFilePath = parentPath + "/" + exportFileName + ".pdf";
                                    // The article-named path is used only if it resolves directly
                                    // inside the same folder; a title containing "/" or ".." keeps
                                    // the original path.
                                    if(isDirectChild(parentPath, exportFilePath)) {
                                        WebToPDFActivity.this.mOutputFilePath = exportFilePath;
                                        super.setOutputFilePath(WebToPDFActivity.this.mOutputFilePath);
                                    }
                                }
                            }
                        }catch(Exception e){
                            PDFSuiteLibraryApplication.printStackTrace(e);
                        }
                        if (NetworkUtils.downloadFile(this, wikipediaUrl, -1, WebToPDFActivity.this.mOutputFilePath, documentFile)){
                            PDFSuiteLibraryApplication.getInstance().trackEvent("Web to PDF_Wiki");
                            return FileOperationStatus.SUCCESS;
                        }
                    }
                }catch(Exception e){
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }

                // ask a conversion server for the PDF and download it
                String[] serverList = PDFSuiteLibraryApplication.getInstance().getServerList();
                // If the list is empty, it is fetched once and read again; with still no servers,
                // the task fails.
                if(serverList == null || serverList.length == 0){
                    PDFSuiteLibraryApplication.getInstance().fetchServerList();
                    serverList = PDFSuiteLibraryApplication.getInstance().getServerList();
                    if(serverList == null || serverList.length == 0)
                        return FileOperationStatus.FAILED;
                }

                // "0" is sent as the app version if the package info cannot be read.
                String versionName = "0";
                try {
                    versionName = PDFSuiteLibraryApplication.getInstance()
                            .getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                } catch(Exception e){
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }

                int serverCount = serverList.length;
                int index = -1;
                int tries = 0;
                // Makes at most two requests. The first server comes from the clock, and the
                // second is the next one in the list, wrapping to 0.
                while(tries < 2){
                    tries++;
                    try{
                        if(index == -1){
                            long currentTimeInMillis = System.currentTimeMillis();
                            currentTimeInMillis /= 1000;
                            // Example: with 3 servers and 1000 seconds on the clock, the first try
                            // uses index 1 and the second uses index 2. With one server, both
                            // tries use it.
                            index = ((int)currentTimeInMillis) % serverCount;     //Time-based starting server
                        }
                        else{
                            index++;
                            if(index == serverCount)
                                index = 0;
                        }
                        String serverAddress = serverList[index];
                        // The page URL is percent-encoded so that its own '?' and '&' stay inside
                        // the url parameter.
                        String restrequest = serverAddress + "webtopdf?appversion=" + versionName + "&url=" + URLEncoder.encode(mWebUrl, "UTF-8");

                        String response = NetworkUtils.getURLResponse(restrequest);

                        if(response != null){
                            // A reply must hold status "success", the PDF's url and its size; a
                            // missing key throws and counts as a failed try.
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if(status.equals("success")){
                                String finalUrl = jsonObject.getString("url");
                                int size = jsonObject.getInt("size");
                                if (NetworkUtils.downloadFile(this, finalUrl, size, WebToPDFActivity.this.mOutputFilePath, documentFile)){
                                    PDFSuiteLibraryApplication.getInstance().trackEvent("Web to PDF_Servers");
                                    return FileOperationStatus.SUCCESS;
                                }
                            }
                        }
                    }catch(Exception e){
                        PDFSuiteLibraryApplication.printStackTrace(e);
                    }
                }
            }
            catch(Exception e){

                PDFSuiteLibraryApplication.printStackTrace(e);
            }
            // Reached when every source failed or an unexpected error escaped the inner handlers.
            return FileOperationStatus.FAILED;
        }

        @Override
        protected String getDialogMessage() {
            // Shown on failure; it invites the user to send the address by email, using
            // getEmailText and getEmailSubject.
            return "Unable to convert the given website to PDF.\nPlease consider emailing us the website name and we will try and provide you the converted file.";
        }
    }

    public String getEmailText() {
        return "Convert the website : \n" + mWebUrl + " \nto PDF.";
    }

    public String getEmailSubject() {
        return "Website to PDF";
    }
}
