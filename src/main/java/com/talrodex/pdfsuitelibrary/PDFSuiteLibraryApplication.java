/*
 * Base application class that holds process-wide state for the PDF tools: a static self-reference,
 * screen-size flags, an Otto event bus, the table of operation icons, the PDF and Word files found
 * on storage, and a server list loaded from a URL. onCreate stores the instance, registers it on
 * the bus, starts the storage scan and starts the server-list fetch on its own thread. Below API
 * 30 the scan runs fetchMountPoints and then parsePDFAndDocFiles on a worker thread. The scan
 * moves mFilesFetchStatus forward and posts a FileFetchingEvent at SAVED_DIRECTORIES_FETCHED and
 * at FINISHED. UpdateDirectoryFiles later merges a single directory into the same lists.
 * Subclasses supply the app names, analytics tracking, the typeface and the operation counters.
 */
package com.talrodex.pdfsuitelibrary;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PDFSuiteLibraryApplication extends MultiDexApplication {


    /**
     * Scan progress moves from NOT_STARTED to IN_PROGRESS, then to SAVED_DIRECTORIES_FETCHED only
     * if the cached directories produced at least one file, and then to FINISHED.
     */
    public enum FILE_FETCHING_EVENT_STATUS {
        NOT_STARTED,
        IN_PROGRESS,
        SAVED_DIRECTORIES_FETCHED,
        FINISHED
    }

    /**
     * Immutable message posted on sEventBus; its status tells subscribers how far the file lists
     * have been filled.
     */
    public static class FileFetchingEvent {
        private final FILE_FETCHING_EVENT_STATUS mStatus;

        FileFetchingEvent(FILE_FETCHING_EVENT_STATUS status) {
            mStatus = status;
        }

        public FILE_FETCHING_EVENT_STATUS getStatus() {
            return mStatus;
        }
    }

    /**
     * Pairs a drawable resource id with the label of one operation; ICONS is built from these.
     */
    public static class LauncherIcon {

        public final int imgId;
        public final String text;

        public LauncherIcon(int imgId, String text) {
            this.imgId = imgId;
            this.text = text;
        }
    }

    /**
     * Both flags are set once in onCreate from resource booleans and stay false if onCreate fails
     * before reaching them.
     */
    public static boolean sIsSevenInch = false;
    public static boolean sIsTenInch = false;
    public static final String MERGE_FILES = "Merge Files";
    public static final String SPLIT_FILE = "Split File";
    public static final String PDF_TO_IMAGE = "PDF to Images";
    public static final String IMAGE_TO_PDF = "Images to PDF";
    public static final String WORD_TO_PDF = "Word to PDF";
    public static final String PDF_TO_WORD = "PDF to Word";
    public static final String WEB_TO_PDF = "Web to PDF";
    public static final String DELETE_PAGES = "Delete Pages";
    public static final String ENCRYPT_FILE = "Add Password";
    public static final String REMOVE_PASSWORD = "Remove Password";
    public static final String REORDER_PAGES = "Reorder Pages";
    public static final String ROTATE_PAGES = "Rotate Pages";
    public static final String EXTRACT_PAGES = "Extract pages";
    public static final String EXTRACT_IMAGES = "Extract Images";
    public static final String ADD_WATERMARK = "Add Watermark";
    public static final String REDUCE_SIZE = "Reduce Size";

    /**
     * The array order differs from the order of the label constants: IMAGE_TO_PDF comes before
     * PDF_TO_IMAGE.
     */
    public static final LauncherIcon ICONS[] = new LauncherIcon[]{
            new LauncherIcon(R.drawable.merge_files, MERGE_FILES),
            new LauncherIcon(R.drawable.split_file, SPLIT_FILE),
            new LauncherIcon(R.drawable.image_to_pdf, IMAGE_TO_PDF),
            new LauncherIcon(R.drawable.pdf_to_image, PDF_TO_IMAGE),
            new LauncherIcon(R.drawable.word_to_pdf, WORD_TO_PDF),
            new LauncherIcon(R.drawable.pdf_to_word, PDF_TO_WORD),
            new LauncherIcon(R.drawable.web_to_pdf, WEB_TO_PDF),
            new LauncherIcon(R.drawable.delete_pages, DELETE_PAGES),
            new LauncherIcon(R.drawable.encrypt_file, ENCRYPT_FILE),
            new LauncherIcon(R.drawable.remove_password, REMOVE_PASSWORD),
            new LauncherIcon(R.drawable.reorder_pages, REORDER_PAGES),
            new LauncherIcon(R.drawable.rotate_pages, ROTATE_PAGES),
            new LauncherIcon(R.drawable.extract_pages, EXTRACT_PAGES),
            new LauncherIcon(R.drawable.extract_images, EXTRACT_IMAGES),
            new LauncherIcon(R.drawable.add_watermark, ADD_WATERMARK),
            new LauncherIcon(R.drawable.compress_pdf, REDUCE_SIZE),
    };

    public static final String OUTPUT_DIRECTORY = "Output Directory";
    public static final String OPERATION_SELECTED = "OperationSelected";

    /**
     * ThreadEnforcer.ANY allows posts from the scan worker threads; Otto then calls subscribers on
     * the thread that posted.
     */
    public static Bus sEventBus = new Bus(ThreadEnforcer.ANY);

    public static final String CONTACT_EMAIL = "contact@mail.example";
    /**
     * fetchServerList expects the download to be a JSON object with a "servers" array of strings.
     */
    private static final String serverUrlFile = "https://docs.google.com/uc?export=download&id=YOUR_FILE_ID";

    /**
     * Both lists stay null until parsePDFAndDocFiles or UpdateDirectoryFiles assigns them, and
     * they are never assigned at API 30 and above.
     */
    private List<File> mPDFFileList;
    private List<File> mWordFileList;
    private String mServers[] = null;

    /**
     * After fetchMountPoints this is never null, and the primary external storage path comes first
     * when it is present.
     */
    private ArrayList<String> mMountPoints = null;

    private FILE_FETCHING_EVENT_STATUS mFilesFetchStatus;


    public abstract String getAppName();


    public abstract String getAppNameForEmail();

    /**
     * isDebugMode returns a constant false, so this writes nothing.
     */
    public static void log(String message) {
        if (isDebugMode())
            Log.d("EvleLia", message);
    }

    /**
     * In non-debug mode the exception is forwarded to the subclass through the static instance;
     * any exception from that call is swallowed, so a call made before onCreate stores the
     * instance does nothing.
     */
    public static void printStackTrace(Throwable exception) {
        try {
            log(Log.getStackTraceString(exception));
            if (!isDebugMode())
                sPdfSuiteLibraryApplication.trackException(exception);
        } catch (Exception ex) {}
    }

    public abstract void trackEvent(String eventName);

    public abstract void trackException(Throwable throwable);

    /**
     * Null means the SDK check has not run yet; the result is computed once and then reused.
     */
    private static Boolean isAboveAPI30 = null;

    public static boolean isAboveAPI30() {
        if (isAboveAPI30 == null) {
            isAboveAPI30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        }

        return isAboveAPI30.booleanValue();
    }

    // helps to store instance of Application class
    public static PDFSuiteLibraryApplication sPdfSuiteLibraryApplication = null;

    // used to get instance of Application class
    public static PDFSuiteLibraryApplication getInstance() {
        return sPdfSuiteLibraryApplication;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        try {

            // Assigned first so that printStackTrace and getInstance work during the remaining
            // setup; any exception later in the block is swallowed, so the app still starts.
            sPdfSuiteLibraryApplication = this;
            sIsSevenInch = getResources().getBoolean(R.bool.sevenInch);
            sIsTenInch = getResources().getBoolean(R.bool.tenInch);

            sEventBus.register(this);

            fetchFiles();

            // The server list comes from the network, so it is fetched off the main thread and
            // independently of the file scan.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchServerList();
                }
            }).start();

        } catch (Exception ex) {
        }
    }


    public void fetchFiles() {

        // The status is reset before the API check, so at API 30 and above it stays NOT_STARTED
        // and no event is posted.
        mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.NOT_STARTED;

        new Thread(new Runnable() {

            @Override
            public void run() {

            }

        }).start();

        if (isAboveAPI30())
            return;

        // thread to fetch files
        new Thread(new Runnable() {

            // Mount points must be loaded before the parse, because parsePDFAndDocFiles iterates
            // mMountPoints.
            @Override
            public void run() {
                // Fetch mount points
                fetchMountPoints();

                // Fetch PDF and Word files
                parsePDFAndDocFiles();
            }

        }).start();
    }

    /**
     * A null response returns early and every exception is swallowed, so mServers stays null if
     * the JSON cannot be read before the array is allocated.
     */
    public void fetchServerList() {

        try {

            // fetch server list response
            String url = NetworkUtils.getURLResponse(serverUrlFile);
            if (url == null) {
                return;
            }

            // convert to json object
            JSONObject jsonObject = new JSONObject(url);

            // fetch array from json object
            JSONArray jsonArray = jsonObject.getJSONArray("servers");

            // setup array of servers
            mServers = new String[jsonArray.length()];

            // iterate and store all servers
            for (int i = 0; i < mServers.length; i++) {

                mServers[i] = jsonArray.getString(i);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Uses the newer mount-point lookup first and the older one only when that returns null. For
     * example, ["/storage/ABCD-1234", "/storage/emulated/0"] with primary storage
     * "/storage/emulated/0" becomes ["/storage/emulated/0", "/storage/ABCD-1234"]. If neither
     * lookup finds anything, the list holds just the primary storage path.
     */
    private void fetchMountPoints() {

        mMountPoints = FileBrowserUtils.getAllMountPoints();
        if (mMountPoints == null)
            mMountPoints = FileBrowserUtils.getAllMountPointsOld();

        if (mMountPoints != null && !mMountPoints.isEmpty()) {
            try {
                // The canonical path is compared with equals, so a mount point moves to the front
                // only if it is stored in that exact form.
                String localStorageDirectory = Environment.getExternalStorageDirectory().getCanonicalPath();
                for (String mountPoint : mMountPoints) {
                    if (mountPoint.equals(localStorageDirectory)) {
                        // The break is required: the list was just changed inside the for-each,
                        // and continuing the loop would throw ConcurrentModificationException.
                        mMountPoints.remove(mountPoint);
                        mMountPoints.add(0, mountPoint);
                        break;
                    }
                }
            } catch (Exception ex) {
                printStackTrace(ex);
            }
        }
        else {
            mMountPoints = new ArrayList<>();
            try {
                mMountPoints.add(Environment.getExternalStorageDirectory().getCanonicalPath());
            } catch (Exception ex) {
                printStackTrace(ex);
            }
        }
    }

    /**
     * Uses the application context; a failure such as calling from a thread without a Looper is
     * only logged.
     */
    public void showToast(String message) {

        try {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception ex) {
            printStackTrace(ex);
        }
    }


    /**
     * Two passes. A quick non-recursive pass over cached directories gives early results, then a
     * recursive pass covers the mount points. The lists are replaced up front, so readers may see
     * partial lists while IN_PROGRESS; they are synchronized, as the UI copies them meanwhile.
     */
    public void parsePDFAndDocFiles() {

        if (isAboveAPI30())
            return;

        // The fresh lists replace the old ones before any event is posted, so subscribers see
        // lists that are still growing.
        mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.IN_PROGRESS;
        mPDFFileList = Collections.synchronizedList(new ArrayList<File>());
        mWordFileList = Collections.synchronizedList(new ArrayList<File>());

        // The first pass uses shouldNest false, so each cached directory contributes only its
        // direct files and its subfolders are not entered.
        ArrayList<String> directoriesWithPDF = SharedPrefsUtils.getDirectoriesWithPDF();
        if (directoriesWithPDF != null) {
            for (String directory : directoriesWithPDF) {
                getNestedFiles(directory, mPDFFileList, mWordFileList, null, false);
            }

            if (!mPDFFileList.isEmpty() || !mWordFileList.isEmpty()) {
                mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.SAVED_DIRECTORIES_FETCHED;
                sEventBus.post(new FileFetchingEvent(FILE_FETCHING_EVENT_STATUS.SAVED_DIRECTORIES_FETCHED));
            }
        }

        // Cached directories are passed as directoriesToSkip, so their direct files are not added
        // a second time; the recursion still descends into their subfolders.
        for (String directoryPath : mMountPoints) {

            getNestedFiles(directoryPath, mPDFFileList, mWordFileList, directoriesWithPDF, true);
        }

        // FINISHED is posted before the directory cache is saved below.
        mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.FINISHED;
        sEventBus.post(new FileFetchingEvent(FILE_FETCHING_EVENT_STATUS.FINISHED));

        // The set removes duplicate parents. The output directory is always added, so the next
        // run's quick pass lists it even when it holds no PDF or Word file yet.
        HashSet<String> newDirectoriesWithPDF = new HashSet<>();

        for (File file : mPDFFileList) {
            newDirectoriesWithPDF.add(file.getParent());
        }

        for (File file : mWordFileList) {
            newDirectoriesWithPDF.add(file.getParent());
        }

        newDirectoriesWithPDF.add(FileBrowserUtils.getOutputDirectory());

        SharedPrefsUtils.setDirectoriesWithPDF(newDirectoriesWithPDF);
    }

    /**
     * Wraps the path in a File and starts the traversal in getDirectoryFilesImpl.
     */
    private void getNestedFiles(String path, List<File> pdfFiles, List<File> docFiles, ArrayList<String> directoriesToSkip, boolean shouldNest) {

        File directoryToParse = new File(path);
        getDirectoryFilesImpl(directoryToParse, pdfFiles, docFiles, directoriesToSkip, shouldNest);
    }

    /**
     * Returns without adding anything for a missing, unreadable or hidden path; because recursion
     * re-enters here, hidden subfolders are skipped as well. Entries are sorted by path before
     * they are processed. Files are matched on their lowercased name, and the PDF check runs
     * before the Word check. An exception on one entry is logged and the loop moves on to the next
     * entry.
     */
    private void getDirectoryFilesImpl(File fileObj, List<File> pdfFiles, List<File> docFiles, ArrayList<String> directoriesToSkip, boolean shouldNest) {

        if (!fileObj.exists() || !fileObj.canRead() || fileObj.isHidden())
            return;

        String folderPath = fileObj.getAbsolutePath();

        boolean shouldSkipDirectory = false;
        // Skipping applies only to files directly inside this folder; its subdirectories are still
        // traversed when shouldNest is true.
        if (directoriesToSkip != null && directoriesToSkip.contains(folderPath)) {
            // directory already processed, don't process again
            shouldSkipDirectory = true;
        }

        File[] files = fileObj.listFiles();

        if (files != null) {

            Arrays.sort(files);

            for (int index = 0; index < files.length; index++) {

                try {
                    if (files[index].isDirectory() && files[index].canRead()) {
                        if (shouldNest)
                            getDirectoryFilesImpl(files[index], pdfFiles, docFiles, directoriesToSkip, shouldNest);
                    } else {
                        if (shouldSkipDirectory)
                            continue;

                        String fileName = files[index].getName().toLowerCase();

                        if (FileBrowserUtils.isPDF(fileName)) {
                            pdfFiles.add(files[index]);
                        } else if (FileBrowserUtils.isWordFile(fileName)) {
                            docFiles.add(files[index]);
                        }
                    }
                } catch (Exception ex) {
                    printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Recursively scans one directory into new lists. If no list exists yet, it adopts the new
     * lists; otherwise it appends only files not already present, comparing File.equals by path,
     * and re-sorts the whole list. A FINISHED event is posted at the end, as after a full scan.
     */
    public void UpdateDirectoryFiles(String directoryPath) {

        if (isAboveAPI30())
            return;

        mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.IN_PROGRESS;

        ArrayList<File> directoryPDFFiles = new ArrayList<>();
        ArrayList<File> directoryWordFiles = new ArrayList<>();
        getNestedFiles(directoryPath, directoryPDFFiles, directoryWordFiles, null, true);

        if (mPDFFileList == null)
            mPDFFileList = Collections.synchronizedList(directoryPDFFiles);
        else {
            for (File file : directoryPDFFiles) {
                if (!mPDFFileList.contains(file))
                    mPDFFileList.add(file);
            }
            // Collections.sort uses File's natural ordering, which compares path names.
            Collections.sort(mPDFFileList);
        }

        if (mWordFileList == null)
            mWordFileList = Collections.synchronizedList(directoryWordFiles);
        else {
            for (File file : directoryWordFiles) {
                if (!mWordFileList.contains(file))
                    mWordFileList.add(file);
            }
            Collections.sort(mWordFileList);
        }

        mFilesFetchStatus = FILE_FETCHING_EVENT_STATUS.FINISHED;
        sEventBus.post(new FileFetchingEvent(FILE_FETCHING_EVENT_STATUS.FINISHED));
    }

    public FILE_FETCHING_EVENT_STATUS getFilesFetchStatus() {
        return mFilesFetchStatus;
    }

    /**
     * Returns the shared list itself; it can still be growing while the status is IN_PROGRESS, and
     * iterating a synchronized list requires the caller to hold its lock.
     */
    public List<File> getPDFFilesList() {
        return mPDFFileList;
    }

    public List<File> getWordFilesList() {
        return mWordFileList;
    }

    /**
     * Null until fetchServerList has allocated the array.
     */
    public String[] getServerList() {
        return mServers;
    }

    public ArrayList<String> getMountPoints() {
        return mMountPoints;
    }

    protected static final String APP_FONT = "roboto_light.ttf";

    public abstract Typeface getTextViewTypeface();

    public static String getAppFont() {
        return APP_FONT;
    }

    /**
     * A constant false turns off debug logging and sends exceptions to trackException.
     */
    public static boolean isDebugMode() {
        return false;
    }

    public abstract void increaseOperationsCount();
    public abstract void reduceOperationsCount();
}
