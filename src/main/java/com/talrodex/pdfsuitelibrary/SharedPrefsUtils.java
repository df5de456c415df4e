/*
 * Static helpers around one private SharedPreferences file named after the app package. Reads run
 * synchronously on the caller's thread. Each setter starts a new Thread that edits the file and
 * calls commit(), so a read made right after a set can still return the old value. The set of
 * directories that hold PDFs is kept under one key as a sorted string joined with ':'.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class SharedPrefsUtils {

    public static final String IN_APP_RATE_ME_SHOWN = "inAppRateMeShown";
    public static final String RATE_ME_CLICKED = "RateMeClicked";
    public static final String UPDATED_VERSION = "updated_app_version";
    public static final String CURRENT_VERSION = "current_app_version";
    public static final String USE_INTERNAL_STORAGE = "use_internal_storage";
    public static final String USE_CUSTOM_IMAGE_PICKER = "use_custom_image_picker";
    public static final String USE_OLD_FRAGMENT = "use_old_fragment";
    public static final String SUCCESSFUL_OPERATION_COUNT = "successfulOperationCount";

    private static final String DIR_WITH_FILES = "DIR_WITH_FILES";

    /**
     * Evaluated once when the class loads, so PDFSuiteLibraryApplication.getInstance() must
     * already return the application the first time any member here is touched. For example,
     * "com.x.y" gives the file name "com.x.y.xml".
     */
    private static final String APP_PREFS_NAME = PDFSuiteLibraryApplication.getInstance().getPackageName()+".xml";


    /**
     * Returns null when the key was never stored. Mode 0 is Context.MODE_PRIVATE.
     */
    public static String getStringPref(String param) {
        return PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0).getString(param, null);
    }

    public static void setStringPref(final String key, final String value)
    {
        // The commit() runs on a fresh thread, so the caller never blocks on disk I/O. Two quick
        // writes to the same key run on separate threads, and their order is not guaranteed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences.Editor editor = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0).edit();
                editor.putString(key, value);
                editor.commit();
            }
        }).start();
    }

    public static boolean getBooleanPref(String param) {
        return getBooleanPref(param, false);
    }

    public static boolean getBooleanPref(String param, boolean defaultValue)
    {
        return PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0).getBoolean(param, defaultValue);
    }

    public static void setBooleanPref(final String key, final boolean value) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences.Editor editor = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0).edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        }).start();
    }

    /**
     * The default of -1 cannot be told apart from a stored -1; use exists() when that difference
     * matters.
     */
    public static int getIntValue(String prefsParam) {
        SharedPreferences prefs = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
        return prefs.getInt(prefsParam, -1);
    }

    public static void setIntValue(final String prefsParam, final int value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(prefsParam, value);
                editor.commit();
            }
        }).start();
    }

    public static boolean exists(String prefsParam) {
        SharedPreferences settings = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
        return settings.contains(prefsParam);
    }

    /**
     * Returns null when nothing was saved. For example, "/a:/b" becomes [/a, /b], and a saved
     * empty string (from an empty set) becomes a list with one empty entry.
     */
    public static ArrayList<String> getDirectoriesWithPDF()
    {
        SharedPreferences settings = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
        String dirs = settings.getString(DIR_WITH_FILES, null);
        if (dirs != null)
        {
            return new ArrayList<String>(Arrays.asList(dirs.split(":")));
        }
        return null;
    }

    public static void setDirectoriesWithPDF(final HashSet<String> set)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The set is copied only when the worker thread runs, so changes the caller makes
                // to it before then end up in the saved value. Sorting gives a stable order:
                // {"/b", "/a"} is stored as "/a:/b".
                ArrayList<String> list = new ArrayList<>(set);
                Collections.sort(list);
                String joinedStr = TextUtils.join(":", list);
                SharedPreferences settings = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(DIR_WITH_FILES, joinedStr);
                editor.commit();
            }
        });
        thread.start();
    }

    /**
     * Logs every key and value in the file through the application's log helper.
     */
    public static void printEntireSharedPrefs()
    {
        SharedPreferences sharedPreferences = PDFSuiteLibraryApplication.getInstance().getSharedPreferences(APP_PREFS_NAME, 0);
        Map<String,?> keys = sharedPreferences.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {

            PDFSuiteLibraryApplication.log("map values " + entry.getKey() + ": " + entry.getValue().toString());

        }
    }

}
