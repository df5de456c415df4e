/*
 * Lets the user pick an output folder through the Storage Access Framework tree picker, using the
 * Activity Result API. The constructor registers for the result, so the given Context must be an
 * AppCompatActivity, created before it starts. openDestinationChooser launches the picker and
 * stores the listener. onActivityResult then keeps a persistent read/write grant on the new folder
 * and drops the grant on the previous one. It reports the choice to the listener, or posts an
 * event on the application event bus when no listener was ever stored.
 */
package com.talrodex.pdfsuitelibrary.saf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.talrodex.pdfsuitelibrary.FileBrowserUtils;
import com.talrodex.pdfsuitelibrary.OutputDirectoryActivity;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;

public class StorageAccessManager implements ActivityResultCallback<ActivityResult> {
    private final Context context;
    private final ActivityResultLauncher<Intent> launcher;
    private DestinationSelectionListener listener;

    public StorageAccessManager(Context context) {
        this.context = context;
        // Throws ClassCastException if the Context is not an AppCompatActivity.
        launcher = ((AppCompatActivity) context).registerForActivityResult(new ActivityResultContracts.
                StartActivityForResult(), this);
    }

    public void openDestinationChooser(DestinationSelectionListener listener) {
        try {
            Intent intent;
            try {
                // The first attempt adds extras that ask the picker to show advanced roots and
                // file sizes. The inner catch also catches ActivityNotFoundException, so a plain
                // retry always follows, and only a failure of that retry reaches the outer catch.
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(DocumentsContract.EXTRA_SHOW_ADVANCED, true);
                intent.putExtra("android.content.extra.FANCY", true);
                intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
                launcher.launch(intent);
            } catch (Exception exception) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                launcher.launch(intent);
            }
            // The listener is replaced only after a launch succeeds. After a failure, any earlier
            // listener stays in place.
            this.listener = listener;
        } catch (ActivityNotFoundException e) {
            // Without a listener the failure is silent. With one, it gets STATUS_NO_ACTIVITY and a
            // null URI.
            if (listener != null) {
                PDFSuiteLibraryApplication.getInstance().showToast("Can't open directory chooser. Using default location.");
                listener.onDestinationSelected(DestinationSelectionListener.STATUS_NO_ACTIVITY, null);
            }
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Every result code other than RESULT_CANCELED goes on, and the Intent data is expected to
        // be non-null.
        if (result == null || result.getResultCode() == Activity.RESULT_CANCELED) {
            return;
        }

        Intent data = result.getData();
        Uri destinationUri = data.getData();
        Uri previousDestination = FileBrowserUtils.getOutputDirectoryUri();
        // Picking the folder already in use changes no grants and sends no notification.
        if (previousDestination != null && previousDestination.equals(destinationUri))
            return;
        // The new grant is taken before the old one is released.
        context.getContentResolver().takePersistableUriPermission(destinationUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (previousDestination != null)
            context.getContentResolver().releasePersistableUriPermission(previousDestination,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // Exceptions thrown by the listener or the event post are printed, not propagated.
            if (listener != null)
                listener.onDestinationSelected(DestinationSelectionListener.STATUS_OK, destinationUri);
            else
                PDFSuiteLibraryApplication.sEventBus.post(new OutputDirectoryActivity.onDirectoryFilesCopiedEvent(true));
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    /**
     * Status 0 comes with the chosen tree URI, and -1 means no picker activity was available.
     */
    public interface DestinationSelectionListener {
        int STATUS_NO_ACTIVITY = -1;
        int STATUS_OK = 0;

        void onDestinationSelected(int status, Uri treeUri);
    }
}
