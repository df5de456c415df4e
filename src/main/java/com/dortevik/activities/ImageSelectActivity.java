package com.dortevik.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevik.adapters.CustomImageSelectAdapter;
import com.dortevik.models.Image;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.R;

import java.util.ArrayList;

/**
 * The images of one folder; a tap picks or unpicks an image, and the Add action hands the picked
 * ones back in the "images" extra.
 */
public class ImageSelectActivity extends AppCompatActivity {
    private final ArrayList<Image> mImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        String album = getIntent().getStringExtra(AlbumSelectActivity.EXTRA_ALBUM);
        getSupportActionBar().setTitle(album);

        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{album},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                mImages.add(new Image(cursor.getString(0), false));
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        GridView gridView = findViewById(R.id.grid_view_image_select);
        final BaseAdapter adapter = new CustomImageSelectAdapter(this, mImages);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            mImages.get(position).isSelected = !mImages.get(position).isSelected;
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_add_image) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<Image> selected = new ArrayList<>();
        for (Image image : mImages) {
            if (image.isSelected) {
                selected.add(image);
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", selected));
        finish();
        return true;
    }
}
