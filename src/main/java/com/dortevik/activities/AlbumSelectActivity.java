package com.dortevik.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevik.adapters.CustomAlbumSelectAdapter;
import com.dortevik.models.Album;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The in-app image picker's first screen: the device's images grouped by folder. A tap opens the
 * folder's images; what is picked there is handed back as this screen's result.
 */
public class AlbumSelectActivity extends AppCompatActivity {
    static final String EXTRA_ALBUM = "album";
    private static final int REQUEST_IMAGES = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        getSupportActionBar().setTitle("Select album");

        final ArrayList<Album> albums = new ArrayList<>(loadAlbums().values());
        GridView gridView = findViewById(R.id.grid_view_album_select);
        gridView.setAdapter(new CustomAlbumSelectAdapter(this, albums));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ImageSelectActivity.class);
            intent.putExtra(EXTRA_ALBUM, albums.get(position).name);
            startActivityForResult(intent, REQUEST_IMAGES);
        });
    }

    /** Folder name to album, newest image first, so each album's cover is its newest image. */
    private LinkedHashMap<String, Album> loadAlbums() {
        LinkedHashMap<String, Album> albums = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!albums.containsKey(name)) {
                    albums.put(name, new Album(name, cursor.getString(1)));
                }
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return albums;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGES && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
