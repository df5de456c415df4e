/*
 * Shows the home screen: a grid of operation tiles built from the library's icon list, and an
 * options menu for the output folder, settings and rating. A tapped tile is routed to the activity
 * for its operation. The tile list lives in mDataSet, which fetchItemsForGridView rebuilds on
 * creation and on configuration change, and which the grid adapter and the click handler both read
 * by position. Operations started for result come back through onActivityResult, which opens the
 * output folder on success. On creation the activity also records app version changes in shared
 * preferences, and it can go straight into image-to-PDF when the launching intent asks for it.
 */
package com.evlelia.pdfutilsprp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrodex.pdfsuitelibrary.FileBrowserActivity;
import com.talrodex.pdfsuitelibrary.FileBrowserUtils;
import com.talrodex.pdfsuitelibrary.GeneralUtils;
import com.talrodex.pdfsuitelibrary.MergePDFActivity;
import com.talrodex.pdfsuitelibrary.MultiImageToPDFActivity;
import com.talrodex.pdfsuitelibrary.OutputDirectoryActivity;
import com.talrodex.pdfsuitelibrary.PDFSuiteActivity;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;
import com.talrodex.pdfsuitelibrary.PermissionManager;
import com.talrodex.pdfsuitelibrary.SelectedFileEntryObjects;
import com.talrodex.pdfsuitelibrary.SettingsActivity;
import com.talrodex.pdfsuitelibrary.SharedPrefsUtils;
import com.talrodex.pdfsuitelibrary.WebToPDFActivity;
import com.talrodex.pdfsuitelibrary.api.TypefaceTextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HomeScreenActivity extends PDFSuiteActivity implements AdapterView.OnItemClickListener,
                                                                    View.OnClickListener {

    /**
     * One request code is shared by the web, images and merge operations, and onActivityResult
     * reacts only to this one.
     */
    private static final int GO_TO_OUTPUT_DIR_REQUEST_CODE = 100;

    private ArrayList<PDFSuiteLibraryApplication.LauncherIcon> mDataSet = new ArrayList<>();
    private HomeScreenActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // Must be set before fetchItemsForGridView runs, because that method reads resources
        // through mActivity.
        mActivity = this;

        fetchItemsForGridView();
        GridView grid = findViewById(R.id.dashboard_grid);

        grid.setAdapter(new DashboardAdapter(this));

        grid.setOnItemClickListener(this);

        // Makes the platform report that there is no hardware menu key, so the action bar shows
        // its overflow button. If any reflection step fails, the default behaviour stays.
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        } catch (Exception e) {
            // Ignore
        }

        FileBrowserUtils.setupOutputDirectory();

        // If the app has been updated, then set that flag in shared prefs
        try {
            int currentAppVersion = GeneralUtils.getApplicationVersion();
            int storedAppVersion = SharedPrefsUtils.getIntValue("current_app_version");

            // A stored value of -1 is read as no stored version, which means a first run. The
            // current version is stored, and on SDK levels 30 to 32 only, the custom image picker
            // preference is turned on.
            if (storedAppVersion == -1) {
                SharedPrefsUtils.setIntValue("current_app_version", currentAppVersion);
                if (Build.VERSION.SDK_INT >= 30 && Build.VERSION.SDK_INT <= 32) {
                    SharedPrefsUtils.setBooleanPref("use_custom_image_picker", true);
                }
            } else {
                // On a later run with a different stored version, the new version is recorded
                // under updated_app_version, and current_app_version itself is left unchanged
                // here.
                if (storedAppVersion != currentAppVersion) {
                    SharedPrefsUtils.setIntValue("updated_app_version", currentAppVersion);
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        getSupportActionBar().setTitle(TypefaceTextUtils.getSpannableString("PDF Editor"));

        try {
            if (PDFSuiteLibraryApplication.isAboveAPI30()) {
                Intent i = getIntent();
                // Where isAboveAPI30 holds, a launching intent whose boolean extra keyed by
                // readMediaImagesPermission is true opens image-to-PDF at once.
                if (i != null && i.getBooleanExtra(readMediaImagesPermission, false)) {
                    openImageToPDFActivity();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home_screen_menu, menu);
        final MenuItem showOutputDirMenu = menu.findItem(R.id.show_output_directory);
        final MenuItem showOutputDirMenuFancy = menu.findItem(R.id.show_output_directory_fancy);
        // Prefers the custom action-view item, whose click goes to onClick. If any step throws,
        // the plain item is shown instead, as an action when there is room.
        try {
            showOutputDirMenu.setVisible(false);
            showOutputDirMenuFancy.setVisible(true);
            showOutputDirMenuFancy.setActionView(R.layout.show_output_dir_menu);
            showOutputDirMenuFancy.getActionView().setOnClickListener(this);
        } catch (Exception e) {
            try {
                showOutputDirMenuFancy.setVisible(false);
                showOutputDirMenu.setVisible(true);
                showOutputDirMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } catch (Exception e1) {
                PDFSuiteLibraryApplication.printStackTrace(e1);
            }
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.show_output_directory:
                Intent intent = new Intent(this, OutputDirectoryActivity.class);
                intent.putExtra("calling-action", "HomeScreenToolbar");
                startActivity(intent);
                PDFSuiteLibraryApplication.getInstance().trackEvent("OutputDir_menu");
                return true;

            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            case R.id.rate_us:
                GeneralUtils.rateApp(this);
                PDFSuiteLibraryApplication.getInstance().trackEvent("RateApp_home_menu");
                return true;

            default:
                return false;
        }
    }

    /**
     * Adapts mDataSet to the grid. It reads the outer field on each call, so a list replaced by
     * fetchItemsForGridView is picked up after notifyDataSetChanged.
     */
    private class DashboardAdapter extends BaseAdapter {
        private final Context mContext;

        public DashboardAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDataSet.size();
        }

        @Override
        public PDFSuiteLibraryApplication.LauncherIcon getItem(int arg0) {
            // onItemClick reads tiles from mDataSet by position rather than through this method.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dashboard_entry, null);

                holder = new ViewHolder();

                holder.text = v.findViewById(R.id.dashboard_icon_text);
                holder.icon = v.findViewById(R.id.dashboard_icon_img);

                v.setTag(holder);

                // Uses the typeface that FontUtils loaded, which is null if no font was loaded.
                holder.text.setTypeface(FontUtils.sTextViewTypeface);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            PDFSuiteLibraryApplication.LauncherIcon icon = mDataSet.get(position);

            holder.icon.setImageResource(icon.imgId);
            holder.text.setText(icon.text);

            // Blank-labelled tiles are spacers: they keep their grid cell but are hidden.
            // Visibility is set in both branches because cells are reused.
            if (icon.text.equals("")) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
            }

            return v;
        }

        private class ViewHolder {
            public TextView text;
            public ImageView icon;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        //clean the selected files
        SelectedFileEntryObjects.cleanSelectedFileEntryObjects();
        PDFSuiteLibraryApplication.LauncherIcon icon = mDataSet.get(position);
        // The tile label becomes the event name, and MainApplication's trackEvent would log Images
        // to PDF as Images_to_PDF.
        PDFSuiteLibraryApplication.getInstance().trackEvent(icon.text);

        String operationName = icon.text;
        // Dispatch goes by tile label. Three labels have their own activities, and any other label
        // opens the file browser with the label passed as OperationSelected.
        if (operationName.equals("Web to PDF")) {
            startActivityForResult(new Intent(this, WebToPDFActivity.class),
                    GO_TO_OUTPUT_DIR_REQUEST_CODE);
        } else if (operationName.equals("Images to PDF")) {
            // goodToGo starts true, so the activity opens at once when isAboveAPI30 is false or
            // the system image picker is used. Only the custom picker with
            // readMediaImagesPermission missing asks for the permission and holds the open back.
            boolean goodToGo = true;
            if (PDFSuiteLibraryApplication.isAboveAPI30()) {
                if (!MultiImageToPDFActivity.showSystemImagePicker()) {
                    if (!PermissionManager.isPermissionAvailable(
                            PDFSuiteLibraryApplication.getInstance(), readMediaImagesPermission)) {
                        permissionManager.checkPermission();
                        goodToGo = false;
                    }
                }
            }

            if (goodToGo) {
                openImageToPDFActivity();
            }
        } else if (operationName.equals("Merge Files")) {
            startActivityForResult(new Intent(this, MergePDFActivity.class),
                    GO_TO_OUTPUT_DIR_REQUEST_CODE);
        } else { // All other use case
            Intent intent = new Intent(this, FileBrowserActivity.class);
            intent.putExtra("OperationSelected", operationName);
            startActivity(intent);
        }
    }

    /**
     * Called both by a tile tap and by the launching-intent path in onCreate, each time with the
     * output-folder request code.
     */
    private void openImageToPDFActivity() {
        startActivityForResult(new Intent(this, MultiImageToPDFActivity.class),
                GO_TO_OUTPUT_DIR_REQUEST_CODE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count can differ between configurations, so the tile list is rebuilt and the
        // grid told, so that its cells and taps follow the new list.
        fetchItemsForGridView();
        ((BaseAdapter) ((GridView) findViewById(R.id.dashboard_grid)).getAdapter()).notifyDataSetChanged();
    }

    private void fetchItemsForGridView() {
        // Blank-labelled spacer tiles are dropped only when the layout has two columns. With any
        // other count they stay in the list and getView hides them. For example, with numCol 3
        // every ICONS entry is kept, and with 2 only the labelled ones are.
        int numCol = mActivity.getResources().getInteger(R.integer.homeScreenGridViewNumColumn);

        mDataSet = new ArrayList<>();
        for (PDFSuiteLibraryApplication.LauncherIcon l : PDFSuiteLibraryApplication.ICONS) {
            if (l.text.equals("")) {
                if (numCol == 2) {
                    continue;
                }
            }
            mDataSet.add(l);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the web, images or merge operation opens the output folder. Other
        // results and request codes do nothing.
        if (requestCode == GO_TO_OUTPUT_DIR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, OutputDirectoryActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        //show the output directory
        Intent intent = new Intent(this, OutputDirectoryActivity.class);
        intent.putExtra("calling-action", "HomeScreenToolbar");
        startActivity(intent);
        // Goes to the same activity with the same extra as the show_output_directory menu item,
        // but is tracked under its own event name.
        PDFSuiteLibraryApplication.getInstance().trackEvent("OutputDir_fancy_button");
    }
}
