package com.talrodex.pdfsuitelibrary;

import java.util.ArrayList;

/**
 * Selection shared between the file browser, the tool screens and their tasks.
 */
public class SelectedFileEntryObjects {
    public static FileEntry sSelectedFileEntry = null;
    public static int sSelectedFilePageCount = -1;
    public static ArrayList<FileEntry> sSelectedFilesForMerge = null;
    public static boolean sIsTaskCancelled = false;

    public static void cleanSelectedFileEntryObjects() {
        sSelectedFileEntry = null;
        sSelectedFilePageCount = -1;
        sSelectedFilesForMerge = null;
        sIsTaskCancelled = false;
    }
}
