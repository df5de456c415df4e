/*
 * Uploads a PDF, taken from a file path or a content Uri, to a remote conversion service as a
 * multipart form. It then reads the HTML reply and downloads the first HTTPS link in it as the
 * Word output. doInBackground drives the attempts, tryFirstOption walks the server list and builds
 * the request, and downloadFile streams the result to mOutputFilePath or to a document file
 * created from the tags given to the superclass. The shared
 * SelectedFileEntryObjects.sIsTaskCancelled flag is checked before each attempt and while
 * downloading, so a cancel stops the work early.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ConvertToWordAsyncTask extends FileOpearationAsyncTask {

	/**
	 * Only one input source is set: a path from the first constructor, or mUri with mFileName from
	 * the second. tryFirstOption chooses between them by whether mInputFilePath is null. When
	 * mOutputFilePath is null, downloadFile writes to a document file created from the output tag
	 * instead.
	 */
	private String mOutputFilePath, mInputFilePath;
	
	private Uri mUri;
	private String mFileName;
	
	public ConvertToWordAsyncTask(Context context, String inputFilePath, String outputFilePath, CachedDocumentFile.CachedDocumentFileTags outputDocumentFileTag) {
		super(context, outputFilePath, outputDocumentFileTag, "PDF to Word");
		mInputFilePath = inputFilePath;
		mOutputFilePath = outputFilePath;
		mUri = null;
		mFileName = null;
	}
	
	/**
	 * For content Uris mFileName supplies the name of the uploaded part, since there is no File to
	 * take it from.
	 */
	public ConvertToWordAsyncTask(Context context, Uri Uri, String fileName, String outputFilePath, CachedDocumentFile.CachedDocumentFileTags outputDocumentFileTag) {
		super(context, outputFilePath, outputDocumentFileTag, "PDF to Word");
		
        try {
			mUri = Uri;
			mFileName = fileName;
			mInputFilePath = null;
			mOutputFilePath = outputFilePath;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
	}
	
	@Override
	protected FileOperationStatus doInBackground(Void... arg0) {
		// The list holds two entries, both 1, so shuffling leaves the order as it is.
		// tryFirstOption is attempted up to twice, stopping at the first success or when the task
		// is cancelled.
		ArrayList<Integer> optionsList = new ArrayList<Integer>();
		optionsList.add(1);
		optionsList.add(1);
		
		Collections.shuffle(optionsList);
		
		for(int option : optionsList) {
			if(option == 1 && !SelectedFileEntryObjects.sIsTaskCancelled) {
				if(tryFirstOption()) {
					PDFSuiteLibraryApplication.getInstance().trackEvent("PDF To Word 1 passed");
					return FileOperationStatus.SUCCESS;
				} else {
					PDFSuiteLibraryApplication.getInstance().trackEvent("PDF To Word 1 failed");
				}
			}
		} 
		return FileOperationStatus.FAILED;
	}


	private boolean tryFirstOption() {
		// Servers are tried in order. The loop moves on when the reply has no usable link or any
		// step throws, and returns false after the last one.
		String [] serverNames = new String [] {"s2", "s6"};
        int serverNamesLength = serverNames.length;
        int serverNameIndex = 0;
		do {
			String serverName = serverNames [serverNameIndex];
			try {
				publishProgress("Uploading & Converting file..\n\n\n Trying Server 1");
				String requestURL = "https://" + serverName + ".pdfconvertonline.com/convert/convert-pdf-win2.php?ref=app";
				String charset = "UTF-8";
	
				MultiPartUtility multipart = new MultiPartUtility(requestURL, charset); 

				if(mInputFilePath != null) {
					File webByteFile = new File(mInputFilePath);
					multipart.addFilePart("localfile", webByteFile);		
				} else {
				    InputStream inputStream = PDFSuiteLibraryApplication.getInstance().getContentResolver().openInputStream(mUri);

					multipart.addFilePart("localfile", mFileName, inputStream);
				}
				
				// These fixed form fields describe the input and ask for docx output; the same
				// values are sent on every attempt.
				multipart.addFormField("filetype", "PDF");
				multipart.addFormField("code", "10000");
				multipart.addFormField("source", "WEENYSOFT");
				multipart.addFormField("filelocation", "local");
				multipart.addFormField("saveext", "zip");
				multipart.addFormField("subformat", "2");
				multipart.addFormField("outputtype", "docx");
				
				InputStream response = multipart.finish(false, true);
				// The reply is parsed as HTML and only the first anchor with an href is
				// considered.
				Document document = Jsoup.parse(NetworkUtils.inputStreamToString(response));
				Elements links = document.select("a[href]");
				// Only a link over HTTPS is followed, so the download can't be changed on its way.
				if (links.size() > 0 && links.first().attr("href").startsWith("https://")) {
					String fileDownloadPath = links.first().attr("href");
					publishProgress("Downloading file..\n\n\n Trying Server 1");
					// The download result is returned as it is, so a failed download ends this
					// attempt without trying the next server.
					return downloadFile(fileDownloadPath);
				}
			} catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
			}
		} while(++serverNameIndex < serverNamesLength);
		return false;
	}
	
	private boolean downloadFile(String fileDownloadPath) {
		try {
			if(SelectedFileEntryObjects.sIsTaskCancelled) {
				return false;
			}
			
			URL downloadURL = new URL(fileDownloadPath);
			
			// This connection is used only to read the reported length; the bytes come from a
			// second stream opened on the same URL.
			URLConnection conection = downloadURL.openConnection();
			conection.connect();
			// getting file length
			int lenghtOfFile = conection.getContentLength();
		 
			// input stream to read file - with 8k buffer
			InputStream input = new BufferedInputStream(downloadURL.openStream(), 8192);
			
			OutputStream output = null;			
			if(mOutputFilePath != null) {
				output = new FileOutputStream(mOutputFilePath);				
			} else {
				CachedDocumentFile documentFile =  createDocumentFileFromTags();
				output = documentFile.getOutputStream();
			}
		 
			byte data[] = new byte[1024];
		 
			long total = 0;
			int count;
		 
			while ((count = input.read(data)) != -1) {
				// On cancel the streams are closed and false is returned, leaving whatever was
				// already written in the output.
				if(SelectedFileEntryObjects.sIsTaskCancelled) {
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
				// publishing the progress....
                int percentDownloaded = (int) (( total * 100 ) / lenghtOfFile); 
				
                String message = "";
                // Example: 512000 of 1024000 bytes gives 50. When the length is unknown,
                // getContentLength returns -1, the value comes out negative and the plain message
                // is shown, as it is at 100.
                if(percentDownloaded >= 0 && percentDownloaded < 100) {
                	message = "Downloading file " + percentDownloaded + " % ..";
                	publishProgress(message);
                } else {
                	message = "Downloading file..";
                	publishProgress(message);
                }

				// writing data to file
				output.write(data, 0, count);
			}
		 
			// flushing output
			output.flush();
		 
			// closing streams
			output.close();
			input.close();
			// An empty body counts as failure even though the streams closed normally.
			if(total > 0) {
				return true;
			}
		} catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
		}
		return false;
	}

}
