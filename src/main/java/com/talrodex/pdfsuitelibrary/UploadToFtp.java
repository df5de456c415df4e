package com.talrodex.pdfsuitelibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads one local file over FTP in binary passive mode and reports percent progress through the
 * task.
 */
public class UploadToFtp {
    private final static String username = "YOUR_FTP_USERNAME";
    private final static String password = "YOUR_FTP_PASSWORD";
    private final static String host = "upload.example";
    private final int port = 21;

    private FTPClient mFTPClient = null;

    public boolean ftpUpload(String sdcardFilePath, String serverFilePath, ConvertToPDFAsyncTask task) {
        mFTPClient = new FTPClient();
        boolean success = false;
        try {
            mFTPClient.connect(host, port);
            mFTPClient.login(username,password);
            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            mFTPClient.enterLocalPassiveMode();

            //creating File
            long fileTotalSize = new File(sdcardFilePath).length();
            //Creating Inputstream
            InputStream inStream = new FileInputStream(sdcardFilePath);
            OutputStream outputStream = mFTPClient.storeFileStream(serverFilePath);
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

            // The upload counts as successful if every local byte was sent, or if the server
            // confirms the transfer.
            if (totalBytesRead == fileTotalSize || mFTPClient.completePendingCommand()) {
                success = true;
            }
            try{
                inStream.close();
                outputStream.close();
            }catch(Exception e){
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
            mFTPClient.logout();
            mFTPClient.disconnect();
        }
        catch(Exception e){
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        // Any exception before the success check leaves success false.
        return success;
    }
}
