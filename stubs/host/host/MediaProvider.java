package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the phone's MediaStore image index: every image in the sub-folders of a folder on
 * this machine, the sub-folder being its bucket. Answers queries with an optional
 * "bucket_display_name = ?" selection.
 */
public class MediaProvider extends ContentProvider {
    static File sRoot;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] buckets = sRoot.listFiles(File::isDirectory);
        for (File bucket : buckets == null ? new File[0] : buckets) {
            // This stub matches only selectionArgs[0] against the bucket name, whatever the
            // selection text says, and ignores sortOrder, unlike the real MediaStore provider,
            // which runs them as SQL.
            if (selection != null && !bucket.getName().equals(selectionArgs[0])) {
                continue;
            }
            File[] images = bucket.listFiles();
            for (File image : images == null ? new File[0] : images) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket.getName());
                row.add(MediaStore.Images.Media.DATA, image.getAbsolutePath());
                row.add(MediaStore.Images.Media.DATE_ADDED, image.lastModified() / 1000);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
