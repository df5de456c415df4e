/*
 * Copies single files in both directions between java.io files and CachedDocumentFile documents,
 * streaming 1024 bytes at a time. It also copies a whole local directory tree into a document
 * tree. copyDirectory calls the file copy for each file and calls itself for each subdirectory. It
 * never overwrites: each new file or folder gets the first free name of the form name, name(1),
 * name(2) and so on. IOExceptions from the streams reach the caller.
 */
package com.talrodex.pdfsuitelibrary.saf;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.CachedDocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SAFFileManager copies files and directories between java.io files and Storage Access
 * Framework documents.
 *
 */
public class SAFFileManager extends FileManager {
    private final Uri baseUri;

    /**
     * Creates a new instance of {@link SAFFileManager}
     *
     * @param baseUri The base {@link Uri} of the directory files are to be created in.
     */
    public SAFFileManager(Context context, Uri baseUri) {
        super(context);
        this.baseUri = baseUri;
    }

    /**
     * The destination document is opened for writing through its own getOutputStream. The method
     * returns true whenever no exception is thrown.
     */
    public static boolean copyFile(java.io.File file, CachedDocumentFile destinationFile) throws IOException {
        InputStream inStr = null;
        OutputStream outStr = null;

        inStr = new FileInputStream(file);
        outStr = destinationFile.getOutputStream();

        // The loop ends when read returns 0 or -1, at the end of the stream.
        byte[] buffer = new byte[1024];
        int length;
        //copy the file content in bytes
        while ((length = inStr.read(buffer)) > 0) {

            outStr.write(buffer, 0, length);
        }

        inStr.close();
        outStr.flush();
        outStr.close();

        return true;
    }

    public static boolean copyFile(CachedDocumentFile sourceFile, File destinationFile) throws IOException {
        InputStream inStr = null;
        OutputStream outStr = null;

        // Same chunked copy in the opposite direction, from a document stream into a local file.
        inStr = sourceFile.getInputStream();
        outStr = new FileOutputStream(destinationFile);

        byte[] buffer = new byte[1024];
        int length;
        //copy the file content in bytes
        while ((length = inStr.read(buffer)) > 0) {

            outStr.write(buffer, 0, length);
        }

        inStr.close();
        outStr.flush();
        outStr.close();

        return true;
    }

    public boolean copyDirectory(File sourceDirectory, CachedDocumentFile destinationFile) throws IOException {
        // sourceDirectory must be a readable directory, because listFiles returns null otherwise.
        for (File file : sourceDirectory.listFiles()) {
            if (file.isFile()) {
                int counter = 0;
                CachedDocumentFile document = null;
                String fileName = file.getName();
                int i = fileName.toLowerCase().lastIndexOf(".");
                // "report.pdf" gives the prefix "report" and the extension ".pdf". ".hidden" (i=0)
                // and names without a dot keep the whole name as the prefix with an empty
                // extension.
                String ext = (i != -1) && (i > 0) ? fileName.substring(i) : "";
                String prefix = i > 0 ? fileName.substring(0, i) : fileName;
                // Tries report.pdf, then report(1).pdf, report(2).pdf and so on, until findFile
                // finds no existing document.
                do {
                    fileName = counter == 0 ? prefix + ext : prefix + "(" + counter + ")" + ext;
                    document = destinationFile.findFile(fileName);
                    ++counter;
                } while (document != null);
                // Always true after the loop. The file is created with the wildcard MIME type
                // under the free name.
                if (document == null) {
                    document = destinationFile.createFile("*/*", fileName);
                }
                copyFile(file, new CachedDocumentFile(document));
            } else {
                int counter = 0;
                CachedDocumentFile directoryDocument = null;
                String directoryName = null;
                do {
                    // Directories use the same naming, with the counter added straight to the
                    // name, as in images(1).
                    directoryName = counter == 0 ? file.getName() : file.getName() + "(" + counter + ")";
                    directoryDocument = destinationFile.findFile(directoryName);
                    ++counter;
                }while (directoryDocument != null);
                if (directoryDocument == null) {
                    directoryDocument = destinationFile.createDirectory(directoryName);
                }
                // Recursion follows the depth of the source tree.
                copyDirectory(file, new CachedDocumentFile(directoryDocument));
            }
        }
        return true;
    }

    @Override
    public File makeDirs(String path) {
        return super.makeDirs(path);
    }
}
