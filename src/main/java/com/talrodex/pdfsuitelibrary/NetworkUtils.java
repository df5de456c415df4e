/*
 * Static helpers for network access: a connectivity check, two HTTP GET readers that return the
 * body as one string, and a streaming download that reports percentage progress through a
 * FileOpearationAsyncTask. Both GET helpers share inputStreamToString and differ only in what they
 * return on failure.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.documentfile.provider.CachedDocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class to query network status
 */
public class NetworkUtils {
    /**
     * Check if device has an internet connectivity
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Make a http Get web request to the given URL
     */
    public static String makeGetRequest(String url) {
        // Failures are logged and give an empty string here, whereas getURLResponse returns null.
        String result = "";
        InputStream is = null;
        // Making HTTP request
        try {
            // request method is GET
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            if (is != null) {
                result = inputStreamToString(is);
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        return result;
    }

    /**
     * Convert an input stream to string for the web request response
     */
    public static String inputStreamToString(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        // readLine drops line terminators, so "a\nb" becomes "ab"; bytes are decoded with the
        // platform default charset.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Get the response string from the given web url
     */
    public static String getURLResponse(String url) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpClient.execute(getRequest);
            HttpEntity responseEntity = response.getEntity();
            InputStream responseContentIS = responseEntity.getContent();
            return inputStreamToString(responseContentIS);
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return null;
        }
    }

    public static boolean downloadFile(FileOpearationAsyncTask parentAsyncTask, String url, int contentLength, String outputPath, CachedDocumentFile documentFile) {
        try {
            parentAsyncTask.publishProgress("Downloading file..");
            URL downloadURL = new URL(url);
            URLConnection connection = downloadURL.openConnection();
            connection.connect();
            // A contentLength of -1 makes the method use the length that the connection reports.
            if (contentLength == -1) {
                contentLength = connection.getContentLength();
            }
            // The bytes are read from a new stream opened on the URL, not from the connected
            // connection, through an 8192-byte buffer.
            InputStream input = new BufferedInputStream(downloadURL.openStream(), 8192);
            OutputStream output = null;
            if (documentFile != null) {
                output = documentFile.getOutputStream();
            } else {
                output = new FileOutputStream(outputPath);
            }
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;

                // Example: 512 of 2048 bytes gives 25. Values outside 0–100, such as the negative
                // ones produced while the length stays at -1, show the generic message.
                int fileDownloadPercentage = (int) (total * 100 / contentLength);
                if (fileDownloadPercentage >= 0 && fileDownloadPercentage <= 100) {
                    parentAsyncTask.publishProgress("Downloading file " + fileDownloadPercentage + " % ..");
                } else {
                    parentAsyncTask.publishProgress("Downloading file..");
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Returns true only when more than 5000 bytes were copied; any exception returns
            // false.
            return total > 5000;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return false;
        }
    }
}
