package com.talrodex.pdfsuitelibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Uploads one local file over FTP with explicit TLS in binary passive mode and reports percent progress through the
 * task.
 */
public class UploadToFtp {
    private final static String username = "YOUR_FTP_USERNAME";
    private final static String password = "YOUR_FTP_PASSWORD";
    private final static String host = "upload.example";
    private final int port = 21;

    private FTPClient mFTPClient = null;

    public boolean ftpUpload(String sdcardFilePath, String serverFilePath, ConvertToPDFAsyncTask task) {
        // Explicit TLS, so the login and the file are not sent in clear text.
        FTPSClient ftpsClient = new FTPSClient();
        mFTPClient = ftpsClient;
        boolean success = false;
        InputStream inStream = null;
        OutputStream outputStream = null;
        try {
            // The server's certificate chain and name are checked against the system's trust.
            ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            ftpsClient.setEndpointCheckingEnabled(true);
            mFTPClient.connect(host, port);
            if (!mFTPClient.login(username,password))
                return false;
            // The data connection is protected as well.
            ftpsClient.execPBSZ(0);
            ftpsClient.execPROT("P");
            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            mFTPClient.enterLocalPassiveMode();

            //creating File
            long fileTotalSize = new File(sdcardFilePath).length();
            //Creating Inputstream
            inStream = new FileInputStream(sdcardFilePath);
            outputStream = mFTPClient.storeFileStream(serverFilePath);
            byte[] bytesIn = new byte[4096];
            int read = 0;
            int totalBytesRead = 0;

            while ((read = inStream.read(bytesIn)) != -1) {
                outputStream.write(bytesIn, 0, read);
                totalBytesRead +=read;

                if(task != null){
                    try{
                        // Cancellation is checked after each 4 KB chunk and returns false at once.
                        if(SelectedFileEntryObjects.sIsTaskCancelled)
                            return false;
                        else
                        {
                            // The 100L makes the product a long, so files over about 21 MB do not
                            // overflow int before the division. For example, 2048 of 8192 bytes
                            // gives 25.
                            double fileSizePercent = (totalBytesRead * 100L) /fileTotalSize;
                            task.publishProgress("Uploading file " + (int) fileSizePercent+" % ..");
                        }
                    }
                    catch(Exception e){
                        PDFSuiteLibraryApplication.printStackTrace(e);
                    }
                }
            }

            try{
                inStream.close();
                outputStream.close();
            }catch(Exception e){
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
            // The upload counts as successful if every local byte was sent and, once the data
            // stream is closed, the server confirms the transfer.
            if (totalBytesRead == fileTotalSize && mFTPClient.completePendingCommand()) {
                success = true;
            }
            mFTPClient.logout();
            mFTPClient.disconnect();
        }
        catch(Exception e){
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        finally {
            // A cancel or a failure part way still releases the file, the transfer and the
            // connection.
            try {
                if (inStream != null)
                    inStream.close();
                if (outputStream != null)
                    outputStream.close();
                if (mFTPClient.isConnected())
                    mFTPClient.disconnect();
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
        }
        // Any exception before the success check leaves success false.
        return success;
    }
}
