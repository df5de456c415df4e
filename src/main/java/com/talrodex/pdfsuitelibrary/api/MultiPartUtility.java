package com.talrodex.pdfsuitelibrary.api;

import com.talrodex.pdfsuitelibrary.GeneralUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP multipart/form-data POST: form fields and files are written as parts, and finish sends
 * the request and gives the response body.
 */
public class MultiPartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String mBoundary;
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;
    private final PrintWriter mWriter;

    public MultiPartUtility(String requestURL, String charset) throws IOException {
        mCharset = charset;
        mBoundary = "----" + GeneralUtils.generateUUID();
        mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        mOutputStream = mConnection.getOutputStream();
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=").append(mCharset).append(LINE_FEED);
        mWriter.append(LINE_FEED).append(value).append(LINE_FEED);
        mWriter.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        addFilePart(fieldName, uploadFile.getName(), new FileInputStream(uploadFile));
    }

    public void addFilePart(String fieldName, String fileName, InputStream inputStream) throws IOException {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: ").append(GeneralUtils.getContentType(fileName.toLowerCase())).append(LINE_FEED);
        mWriter.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        mWriter.append(LINE_FEED);
        mWriter.flush();
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                mOutputStream.write(buffer, 0, bytesRead);
            }
            mOutputStream.flush();
        } finally {
            inputStream.close();
        }
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Sends the request. With readAsString the whole body is read and the connection closed
     * before it is returned; otherwise the live stream is returned. With checkStatus a reply other
     * than 200 throws.
     */
    public InputStream finish(boolean readAsString, boolean checkStatus) throws IOException {
        mWriter.append(LINE_FEED).flush();
        mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
        mWriter.close();
        int status = mConnection.getResponseCode();
        if (checkStatus && status != HttpURLConnection.HTTP_OK) {
            mConnection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        InputStream responseStream = mConnection.getInputStream();
        if (!readAsString) {
            return responseStream;
        }
        byte[] body = responseStream.readAllBytes();
        responseStream.close();
        mConnection.disconnect();
        return new ByteArrayInputStream(body);
    }
}
