package androidx.documentfile.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.SingleFileOperationActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A Storage Access Framework file or folder whose name, size, date and type are read once and
 * kept, so lists and sorts don't query the provider again for each of them.
 */
public class CachedDocumentFile {
    private final Context mContext;
    private DocumentFile mFile;
    private String mName;
    private long mLength;
    private long mLastModified;
    private boolean mIsDirectory;

    private CachedDocumentFile(Context context, DocumentFile file) {
        mContext = context;
        mFile = file;
        mName = file.getName();
        mLength = file.length();
        mLastModified = file.lastModified();
        mIsDirectory = file.isDirectory();
    }

    public CachedDocumentFile(CachedDocumentFile other) {
        mContext = other.mContext;
        mFile = other.mFile;
        mName = other.mName;
        mLength = other.mLength;
        mLastModified = other.mLastModified;
        mIsDirectory = other.mIsDirectory;
    }

    /**
     * The Uri may be a tree or a document inside a tree; either way the file is the document it
     * names.
     */
    public static CachedDocumentFile fromTreeUri(Context context, Uri uri) {
        String documentId = DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
        return new CachedDocumentFile(context, new TreeDocumentFile(null, context, documentUri));
    }

    public static CachedDocumentFile fromSingleUri(Context context, Uri uri) {
        return new CachedDocumentFile(context, DocumentFile.fromSingleUri(context, uri));
    }

    public Uri getUri() {
        return mFile.getUri();
    }

    public String getName() {
        return mName;
    }

    public long length() {
        return mLength;
    }

    public long lastModified() {
        return mLastModified;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public boolean exists() {
        return mFile.exists();
    }

    public boolean canRead() {
        return mFile.canRead();
    }

    public boolean delete() {
        return mFile.delete();
    }

    public boolean renameTo(String displayName) {
        try {
            Uri renamed = DocumentsContract.renameDocument(mContext.getContentResolver(), getUri(), displayName);
            if (renamed == null) {
                return false;
            }
            mFile = new TreeDocumentFile(null, mContext, renamed);
            mName = mFile.getName();
            return true;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return false;
        }
    }

    /** Lists the children with one query, keeping each child's name, size, date and type. */
    public CachedDocumentFile[] listFiles() {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(getUri(),
                DocumentsContract.getDocumentId(getUri()));
        ArrayList<CachedDocumentFile> children = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(childrenUri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(getUri(), cursor.getString(0));
                CachedDocumentFile child = new CachedDocumentFile(this);
                child.mFile = new TreeDocumentFile(null, mContext, childUri);
                child.mName = cursor.getString(1);
                child.mLength = cursor.getLong(2);
                child.mLastModified = cursor.getLong(3);
                child.mIsDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(4));
                children.add(child);
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return children.toArray(new CachedDocumentFile[0]);
    }

    public CachedDocumentFile findFile(String displayName) {
        for (CachedDocumentFile file : listFiles()) {
            if (displayName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    /** The names in this folder, listed once. */
    private Set<String> childNames() {
        Set<String> names = new HashSet<>();
        for (CachedDocumentFile file : listFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    public CachedDocumentFile createFile(String mimeType, String displayName) {
        DocumentFile file = mFile.createFile(mimeType, displayName);
        return file == null ? null : new CachedDocumentFile(mContext, file);
    }

    public CachedDocumentFile createDirectory(String displayName) {
        DocumentFile directory = mFile.createDirectory(displayName);
        return directory == null ? null : new CachedDocumentFile(mContext, directory);
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return mContext.getContentResolver().openInputStream(getUri());
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        return mContext.getContentResolver().openOutputStream(getUri(), "w");
    }

    /**
     * name.pdf (or name.docx) in this folder, made unique as name(1), name(2)… unless an existing
     * file of that name is to be overwritten.
     */
    public CachedDocumentFile getCanonicalOutputFile(String name, boolean shouldOverwrite, boolean isWordFile) {
        String extension = isWordFile ? ".docx" : ".pdf";
        int extensionIndex = name.toLowerCase().lastIndexOf(extension);
        if (extensionIndex > 0) {
            name = name.substring(0, extensionIndex);
        }
        String fileName = name + extension;
        Set<String> taken = childNames();
        if (taken.contains(fileName) && shouldOverwrite) {
            return findFile(fileName);
        }
        for (int tailDigit = 1; taken.contains(fileName); tailDigit++) {
            fileName = name + "(" + tailDigit + ")" + extension;
        }
        return createFile(isWordFile
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : "application/pdf", fileName);
    }

    /** A new sub-folder of this folder, named name, name(1), name(2)… */
    public CachedDocumentFile getCanonicalOutputDirectory(String name) {
        String directoryName = name;
        Set<String> taken = childNames();
        for (int tailDigit = 1; taken.contains(directoryName); tailDigit++) {
            directoryName = name + "(" + tailDigit + ")";
        }
        return createDirectory(directoryName);
    }

    /** The output name and format a tool screen chose, for a file made when its task runs. */
    public static class CachedDocumentFileTags {
        public final String mInitialFileName;
        public final SingleFileOperationActivity.OUTPUT_FORMAT mOutputFormat;

        public CachedDocumentFileTags(String initialFileName, SingleFileOperationActivity.OUTPUT_FORMAT outputFormat) {
            mInitialFileName = initialFileName;
            mOutputFormat = outputFormat;
        }
    }
}
