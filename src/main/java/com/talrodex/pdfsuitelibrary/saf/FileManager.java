/*
 * Creates and writes files by paths relative to the context's files directory. createFile splits
 * the relative path at its last separator, creates any missing parent folders and creates an empty
 * file if none exists. writeFile relies on createFile and then replaces the file's content.
 */
package com.talrodex.pdfsuitelibrary.saf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileManager uses the classic java.io API on files inside the app's files directory.
 *
 */
public class FileManager {

    protected Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    private File createFile(String filePath) throws IOException {
        // With "docs/a/b.pdf", i points at the last separator, which gives the folder
        // filesDir/docs/a and the name b.pdf. With no separator (i=-1), or only a leading one
        // (i=0), the file goes directly in filesDir.
        int i = filePath.lastIndexOf(File.separator);
        File folder = context.getFilesDir();
        if (i > 0) {
            folder = new File(folder, filePath.substring(0, i));
            folder.mkdirs();
        }

        String fileName = filePath.substring(i + 1);
        File file = new File(folder, fileName);

        if (!file.exists()) {
            // The file exists, even if empty, before any write happens.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Writes to a file inside the app's files directory, replacing its content. Returns true if successful.
     */
    public boolean writeFile(String filePath, byte[] data, boolean overWrite) throws IOException {
        File file = createFile(filePath);
        boolean success = false;

        if (file != null && file.exists()) {

            // Append mode false truncates the file, so old bytes never survive past the new data.
            // The second createFile call finds the existing file and does not recreate it.
            FileOutputStream stream = new FileOutputStream(createFile(filePath), false);
            stream.write(data);
            stream.close();
            success = true;
        }
        return success;
    }

    public File makeDirs(String path) {
        File folder = context.getFilesDir();
        // The path is resolved under filesDir. The File is returned whether or not mkdirs
        // succeeded.
        folder = new File(folder, path);
        folder.mkdirs();
        return folder;
    }

    public String readFileAsString(String filePath) throws IOException {

        String result = null;

        return result;
    }

    public boolean copyFile(String sourcePath, String targetPath) {
        boolean ok = false;

        return ok;
    }

    public boolean moveFile(String sourcePath, String targetPath) {
        boolean ok = false;

        return ok;
    }

}
