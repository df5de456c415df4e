/*
 * Base activity that deals with storage permission and with choosing the output directory.
 * onCreate picks which permission to ask for by API level and builds a PermissionManager and a
 * StorageAccessManager. The manager answers through the PermissionAskListener callbacks, which
 * either request the permission or show a dialog that explains it. A grant finishes the activity,
 * restarts it with its own intent and asks the application to fetch files. When isAboveAPI30 holds
 * and no output directory URI is stored, checkOutputDirectory makes the user pick a directory, and
 * the outcome is posted on the application's event bus. One AlertDialog field is shared, so each
 * new dialog first dismisses any dialog that is showing.
 */
package com.talrodex.pdfsuitelibrary;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talrodex.pdfsuitelibrary.api.CustomDialogWrapper;
import com.talrodex.pdfsuitelibrary.saf.StorageAccessManager;

import java.io.File;

public class PDFSuiteActivity extends AppCompatActivity implements PermissionManager.PermissionAskListener {
    /**
     * onRequestPermissionsResult handles only this request code; for any other code only the super
     * call runs.
     */
    public static final int REQUEST_PERMISSION = 1010;

    /**
     * Set in onCreate when isAboveAPI30 holds. Because it is static, every instance shares the
     * last value, and it is also used as a preference key and as the name of an intent extra.
     */
    public static String readMediaImagesPermission = "";

    public static String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Stays null unless onCreate creates it; on the newer-API path that happens only for a class
     * whose name contains HomeScreenActivity.
     */
    protected PermissionManager permissionManager;

    private StorageAccessManager mStorageAccessManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the newer path the read permission depends on the SDK: READ_EXTERNAL_STORAGE up to
        // S_V2 and READ_MEDIA_IMAGES after that. No check runs here, while the older path checks
        // the write permission at once.
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    readMediaImagesPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
                } else {
                    readMediaImagesPermission = Manifest.permission.READ_MEDIA_IMAGES;
                }
            } catch (Exception e) {
            }

            try {
                if (getClass().getName().contains("HomeScreenActivity")) {
                    permissionManager = new PermissionManager(this, readMediaImagesPermission);
                }
            } catch (Exception e) {
            }
        } else {
            permissionManager = new PermissionManager(this, writeExternalStoragePermission);
            permissionManager.checkPermission();
        }
        mStorageAccessManager = new StorageAccessManager(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // Only the first entry of grantResults decides whether the grant path runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                }
                // Any non-empty result, granted or denied, stores false under the permission's
                // name as the preference key; an empty array changes nothing.
                if (grantResults.length > 0) {
                    if (PDFSuiteLibraryApplication.isAboveAPI30()) {
                        SharedPrefsUtils.setBooleanPref(readMediaImagesPermission, false);
                    } else {
                        SharedPrefsUtils.setBooleanPref(writeExternalStoragePermission, false);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onNeedPermission() {
        permissionManager.requestPermission();
    }

    @Override
    public void onPermissionPreviouslyDenied() {
        // Dismissing the shared dialog first stops explanation dialogs from stacking up.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

        String message;
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            message = "Without the permission to access images on disk, our app would not be able to convert them to PDF. Request you to grant the permission.";
        } else {
            message = "Without the permission to write file on disk, our app would not be able to create the output files. Request you to grant the permission.";
        }
        mDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionManager.requestPermission();
                        dialog.dismiss();
                    }
                }).create();
        mDialog.show();
        CustomDialogWrapper.updateDialogFonts(mDialog);
    }

    @Override
    public void onPermissionPreviouslyDeniedWithNeverAskAgain() {
        // As above, only one dialog is kept on screen at a time.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

        String message;
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            message = "Without the permission to access images on disk, our app would not be able to convert them to PDF. Request you to goto settings & grant the permission.";
        } else {
            message = "Without the permission to write file on disk, our app would not be able to create the output files. Request you to goto settings & grant the permission.";
        }
        mDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once the user has chosen never to be asked again, a new request shows no
                        // prompt, so this button opens the app's settings page instead.
                        goToSettings();
                        dialog.dismiss();
                    }
                }).create();
        mDialog.show();
        CustomDialogWrapper.updateDialogFonts(mDialog);
    }

    private AlertDialog mDialog;

    /**
     * The activity finishes and then starts again from its own intent, so it is recreated now that
     * the permission is held. On the newer path the intent carries an extra, named by the
     * permission string, set to true. After that, fetchFiles is called on the application
     * singleton.
     */
    public void onPermissionGranted() {
        finish();
        Intent intent = getIntent();
        try {
            if (PDFSuiteLibraryApplication.isAboveAPI30())
                intent.putExtra(readMediaImagesPermission, true);
        } catch (Exception e) {
        }
        startActivity(intent);

        PDFSuiteLibraryApplication.getInstance().fetchFiles();
    }

    private void goToSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens this app's own details
        // screen, where the user can grant permissions by hand.
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.parse("package:" + getPackageName()));
        startActivity(myAppSettings);
    }

    /**
     * Does nothing unless isAboveAPI30 holds and the StorageAccessManager exists. The chooser's
     * callback gets a result code and the chosen destination, and the toast is shown right after
     * the chooser is opened.
     */
    protected void openDirectoryPickerAndCopyFiles() {
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            if (mStorageAccessManager == null) {
                return;
            }
            mStorageAccessManager.openDestinationChooser((resultCode, destination) -> {
                // -1 signals that no directory was set up
                if (resultCode == -1) {
                    PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectorySetupFailedEvent());
                } else {
                    // The file work runs on a background thread. The order matters: the temporary
                    // directory is cleared, the old output directory is copied to the chosen
                    // destination, and only then is it deleted. A failure posts the setup-failed
                    // event, as a chooser with no directory does.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Deleting the files in temporary directory since it is no longer required.
                                FileBrowserUtils.deleteDirectory(FileBrowserUtils.getTemporaryDirectory());

                                // Now, since it's required, files from existing output directory can be copied from there
                                File existingOutputFilesDirectory = new File(FileBrowserUtils.getOutputDirectory());
                                FileBrowserUtils.copyDirectoryToDirectoryURI(existingOutputFilesDirectory, destination);

                                // Then, after copying it, we also need to delete it's contents.
                                FileBrowserUtils.deleteDirectory(new File(FileBrowserUtils.getOutputDirectory()));

                                //Now once the output directory has been restored, we can setup the required objects
                                FileBrowserUtils.setupOutputDirectoryDocumentFile();
                                // Listeners hear about success through the event bus, because this
                                // code runs on a background thread and returns nothing.
                                PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectoryFilesCopiedEvent(true));
                            } catch (Exception e) {
                                PDFSuiteLibraryApplication.printStackTrace(e);
                                PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectorySetupFailedEvent());
                            }

                        }
                    }).start();
                }
            });

            PDFSuiteLibraryApplication.getInstance().showToast("Please select an output directory");
        }
    }

    /**
     * Uses the same chooser flow as openDirectoryPickerAndCopyFiles, but a chosen directory is
     * only set up, with nothing deleted or copied. An exception is only logged here, so no
     * setup-failed event is posted in that case.
     */
    protected void openDirectoryPickerSimple() {
        if (PDFSuiteLibraryApplication.isAboveAPI30()) {
            if (mStorageAccessManager == null) {
                return;
            }
            mStorageAccessManager.openDestinationChooser((resultCode, uri) -> {
                // -1 signals that no directory was set up
                if (resultCode == -1) {
                    PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectorySetupFailedEvent());
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileBrowserUtils.setupOutputDirectoryDocumentFile();
                                PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectoryFilesCopiedEvent(true));
                            } catch (Exception e) {
                                PDFSuiteLibraryApplication.printStackTrace(e);
                            }

                        }
                    }).start();
                }
            });

            PDFSuiteLibraryApplication.getInstance().showToast("Please select an output directory");
        }
    }

    private void showChoseOutputDirectoryDialog() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

        // A stored current_app_version of 75 or more changes only the message; either way the
        // button runs openDirectoryPickerAndCopyFiles.
        boolean mSupportsCopyFiles = SharedPrefsUtils.getIntValue("current_app_version") >= 75;

        String message;
        if (mSupportsCopyFiles) {
            message = "Our app requires you to select a directory for output files.\n\nNote: Any existing output files will be copied to the new directory.";
        } else {
            message = "Our app requires you to select a directory for output files.";
        }

        // The dialog cannot be cancelled, so it stays on screen until the button is pressed.
        mDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Select Output Directory", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDirectoryPickerAndCopyFiles();
                        dialog.dismiss();
                    }
                }).create();
        mDialog.show();
        CustomDialogWrapper.updateDialogFonts(mDialog);
    }

    protected void checkOutputDirectory() {
        // On older APIs, or once an output directory URI is stored, no dialog is shown.
        if (PDFSuiteLibraryApplication.isAboveAPI30() && FileBrowserUtils.getOutputDirectoryUri() == null) {
            showChoseOutputDirectoryDialog();
        }
    }
}
