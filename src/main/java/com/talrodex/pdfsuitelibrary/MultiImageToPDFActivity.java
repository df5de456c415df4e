/*
 * Collects images into a drag-reorderable list and hands them, in list order, with a chosen page
 * size to ImageToPDFAsyncTask, which builds one PDF. Images come from the system photo picker when
 * isAboveAPI30() and showSystemImagePicker() both hold, or else from AlbumSelectActivity under
 * request code 2000. Both paths append FileEntry pairs to mItemArray through
 * mSelectedImagesAdapter. The toolbar spinner stores its position in mPageSizeSelected, which
 * indexes mPageSizes when the convert button is pressed, and the picker opens as soon as the
 * activity is created.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;
import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.CachedDocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lansaLin.dragAndDropItemAdapter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.dortevik.activities.AlbumSelectActivity;
import com.dortevik.models.Image;
import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * This class handles the images to PDF conversion functionality
 */
public class MultiImageToPDFActivity extends PDFSuiteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout and listeners; the picker callback, spinner adapter and conversion
        // task all use it.
        mContext = this;
        setContentView(R.layout.multi_image_to_pdf_layout);

        setupActionBar();

        mSelectedImagesListView = (DragListView) findViewById(R.id.fileBrowserList);

        mSelectedImagesListView.setLayoutManager(new LinearLayoutManager(this));
        mSelectedImagesListView.setCanDragHorizontally(false);

        // The adapter is set up before any image can arrive, because both picker paths append
        // through mSelectedImagesAdapter.
        setupAdapter();

        // The launcher is registered in onCreate because AndroidX requires
        // registerForActivityResult before the activity is started. fetchImages later uses it
        // under the same condition.
        if (PDFSuiteLibraryApplication.isAboveAPI30() && showSystemImagePicker()) {

            // The cap defaults to 50 images. On Android 13 and above the platform's maximum
            // replaces it, and any exception keeps 50.
            int pickImagesLimit = 50;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pickImagesLimit = MediaStore.getPickImagesMaxLimit();
                }
            } catch (Exception e) {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
            mPickMultipleMedia = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(pickImagesLimit), uris -> {
                for (Uri uri : uris) {

                    FileEntry entry = new FileEntry(uri);
                    // Picker URIs get generated names numbered from the current count; for
                    // example, with 2 images listed the next is "Image 3".
                    entry.setFileName("Image " + (mItemArray.size() + 1));

                    Pair<Long, FileEntry> mPair = new Pair<Long, FileEntry>((long) mItemArray.size(), entry);
                    mSelectedImagesAdapter.addItem(mItemArray.size(), mPair);
                }
            });
        }

        View rootLayout = findViewById(R.id.dialog_addMoreFilesButton);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchImages();
            }
        });

        View startImageToPDFView = findViewById(R.id.dialog_okButton);
        startImageToPDFView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String suggestedOutputFileName = "MergedImages";

                // A single image gives its own file name to the output; any other count keeps
                // "MergedImages".
                if (mItemArray.size() == 1) {
                    suggestedOutputFileName = mItemArray.get(0).second.getFileName();
                }

                // Start the conversion with the selected page size
                if (FileBrowserUtils.getOutputDirectoryDocumentFile() != null) {
                    CachedDocumentFile.CachedDocumentFileTags mOutputDocumentFileTag = new CachedDocumentFile.CachedDocumentFileTags(suggestedOutputFileName, SingleFileOperationActivity.OUTPUT_FORMAT.PDF);
                    // The selected page size is passed as it is, so it is null when Auto is
                    // chosen. The output goes to a tag when an output-directory DocumentFile
                    // exists, and to a canonical path otherwise.
                    new ImageToPDFAsyncTask(mContext, mItemArray, mOutputDocumentFileTag, mPageSizes[mPageSizeSelected]).execute();
                } else {
                    String mOutputFilePath = FileBrowserUtils.getCanonicalOutputDirectory(mContext, suggestedOutputFileName);
                    new ImageToPDFAsyncTask(mContext, mItemArray, mOutputFilePath, mPageSizes[mPageSizeSelected]).execute();
                }
            }
        });

        setupLayoutMargins();

        fetchImages();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLayoutMargins();
    }

    /**
     * Setup the view margin to look good on different devices
     */
    private void setupLayoutMargins() {
        View currentView = findViewById(R.id.innerLayoutContainer);
        if (currentView != null) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // A square display counts as portrait and gets the card background with 30 dp margins;
            // landscape gets a transparent background and no margins.
            boolean isPortrait = height >= width;
            RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
            if (isPortrait) {
                currentView.setBackgroundResource(R.drawable.card_layout);
                int margin = GeneralUtils.dpToPx(30);
                parameter.setMargins(margin, margin, margin, margin);
            } else {
                currentView.setBackgroundResource(android.R.color.transparent);
                parameter.setMargins(0, 0, 0, 0);
            }
            currentView.setLayoutParams(parameter);
        }
    }

    /**
     * Initialize the image object adapter
     */
    private void setupAdapter() {
        mItemArray = new ArrayList<Pair<Long, FileEntry>>();
        mSelectedImagesAdapter = new dragAndDropItemAdapter(this, mItemArray, R.layout.selected_images_list_entries, R.id.imageViewGrab);
        mSelectedImagesListView.setAdapter(mSelectedImagesAdapter, true);
        mSelectedImagesAdapter.notifyDataSetChanged();
    }

    /**
     * Enable the home button and set the styled toolbar title
     */
    private void setupActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setTitle(TypefaceTextUtils.getSpannableString("Images to PDF"));
    }

    // Add the page size selector to the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_to_pdf_menu, menu);

        try {
            // The spinner is the menu item's action view, and it lists the name and dimension
            // arrays, so its position is an index into mPageSizes. A wiring failure is only
            // logged, the menu still shows, and A4 stays selected.
            MenuItem spinnerItem = menu.findItem(R.id.spinner);
            Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);
            ActionBarDropDownAdapter adapter = new ActionBarDropDownAdapter(mContext, "Page Size", pageSizesString, pageDimensions);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mPageSizeSelected = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
        return true;
    }

    private void fetchImages() {
        // Uses the same condition as the registration in onCreate, limited to images only.
        if (PDFSuiteLibraryApplication.isAboveAPI30() && showSystemImagePicker()) {
            mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        } else {
            Intent i = new Intent(this, AlbumSelectActivity.class);
            startActivityForResult(i, 2000);
        }
    }

    // Code to end the current activity if the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return false;
    }

    // Add the images picked in the custom image picker to the list
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultsData) {
        // super is called only in system-picker mode; request 2000 below comes from
        // AlbumSelectActivity.
        if (PDFSuiteLibraryApplication.isAboveAPI30() && showSystemImagePicker()) {
            super.onActivityResult(requestCode, resultCode, resultsData);
        }
        // Cancelling closes the activity only when no images are listed yet.
        if (requestCode == 2000 && resultCode == RESULT_CANCELED) {
            if (mItemArray == null || mItemArray.isEmpty()) {
                finish();
            }
        } else if (requestCode == 2000 && resultCode == RESULT_OK && resultsData != null) {
            // The "images" extra holds Image objects whose path builds each FileEntry; an OK
            // result with a missing or empty list closes the activity.
            ArrayList<Image> selectedImageFilePaths = resultsData.getParcelableArrayListExtra("images");

            if (selectedImageFilePaths == null || selectedImageFilePaths.isEmpty()) {
                finish();
            }

            if (selectedImageFilePaths != null) {
                for (Image image : selectedImageFilePaths) {
                    FileEntry entry = new FileEntry(image.path, 0L, 0L, false);
                    // The id is the list size at insertion, and the item is appended at the end.
                    Pair<Long, FileEntry> mPair = new Pair<Long, FileEntry>((long) mItemArray.size(), entry);
                    mSelectedImagesAdapter.addItem(mItemArray.size(), mPair);
                }
            }
        }
    }

    /**
     * Check if system picker can be used to pick the images
     */
    public static boolean showSystemImagePicker() {
        try {
            // The system picker is used unless the "use_custom_image_picker" preference is true;
            // any exception falls back to the system picker.
            return !SharedPrefsUtils.getBooleanPref("use_custom_image_picker");
        } catch (Exception e) {
            return true;
        }
    }

    private ArrayList<Pair<Long, FileEntry>> mItemArray;
    private dragAndDropItemAdapter mSelectedImagesAdapter;
    private DragListView mSelectedImagesListView;
    private ActionBar mActionBar;
    private Context mContext;
    private ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;

    /**
     * These three arrays are parallel and must keep the same length and order. Index 1 pairs
     * "Auto" with null, meaning original image size.
     */
    public Rectangle[] mPageSizes = {PageSize.A4, null, PageSize.A3, PageSize.A5, PageSize.B4, PageSize.B5, PageSize.EXECUTIVE, PageSize.LEGAL, PageSize.LETTER, PageSize.POSTCARD};
    public String[] pageSizesString = {"A4", "Auto", "A3", "A5", "B4", "B5", "Executive", "Legal", "Letter", "Postcard"};
    public String[] pageDimensions = {"21 x 29.7 cm", "Original image size", "29.7 x 42 cm", "14.8 x 21 cm", "25 x 35.3 cm", "17.6 x 25 cm", "18.4 x 29.7 cm", "21.6 x 35.6 cm", "21.6 x 27.9 cm", "10 x 14.7 cm"};
    /**
     * Starts at 0 (A4) until the spinner reports a selection.
     */
    private int mPageSizeSelected = 0;

}
