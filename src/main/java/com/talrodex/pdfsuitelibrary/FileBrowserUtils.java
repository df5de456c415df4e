/*
 * Provides the static helpers a PDF tool uses to choose and prepare folders for output and
 * temporary files, to build output paths that don't collide with existing files, to parse
 * page-selection text into integer ranges, and to list, filter, sort and delete files. The output
 * location lives in the static fields sOutputDirectory, sTemporaryDirectory and
 * sOutputDirectoryDocumentFile, which getOutputDirectory fills lazily. With isAboveAPI30 it uses
 * app-private storage plus a persisted tree URI; otherwise it uses a stored preference or a folder
 * named after the app under external storage. Code that writes files first goes through
 * setupOutputDirectory, directly or through getCanonicalOutputDirectory and createTemporaryFile,
 * so both folders exist. Most input errors are shown to the user as toasts, and the caller sees a
 * null or false return instead of an exception.
 */
package com.talrodex.pdfsuitelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.CachedDocumentFile;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.talrodex.pdfsuitelibrary.saf.SAFFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the resolved directories are shared by every caller in the process.
 */
public class FileBrowserUtils
{
    /**
     * Computed once when the class loads; it is the fallback base for the output and temporary
     * folders below API 30 and is always included in the mount point lists.
     */
    private static final String ROOT_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    /**
     * Preference key read through SharedPrefsUtils only on the pre-API-30 path of
     * getOutputDirectory; when it holds no value, the folder under ROOT_DIR named after the app is
     * used.
     */
    private static final String OUTPUT_DIRECTORY_PREF = "OutputDirectoryPath";

    /**
     * The leading dot makes File.isHidden true for this folder, so the filters below, which reject
     * hidden entries, leave it out of listings.
     */
    private static final String TEMPORARY_DIR_NAME =
            ".Temporary";

    public static final String EXTERNAL_STORAGE_STRING =
            "External Storage ";

    public static final String INTERNAL_STORAGE_STRING =
            "Internal Storage";

    /**
     * File form of ROOT_DIR, used by getAllMountPointsOld, whose contains check relies on
     * File.equals comparing paths.
     */
    private static final File sRootDirectory = new File(ROOT_DIR);

    /**
     * Null until getOutputDirectory first runs; below API 30 it is placed under ROOT_DIR and the
     * app name, independent of any stored output preference, while on API 30+ it sits inside the
     * output folder.
     */
    private static File sTemporaryDirectory = null;

    /**
     * Only assigned while null, so once a non-null folder is resolved it is kept for the rest of
     * the process.
     */
    private static File sOutputDirectory = null;

    /**
     * Tree-URI view of the output folder on API 30+, built from the first persisted URI permission
     * that still exists and is readable; it stays null when there is none.
     */
    private static CachedDocumentFile sOutputDirectoryDocumentFile = null;

    // Resolve the output and temporary directories when the class is loaded
    static
    {
        // getOutputDirectory reaches PDFSuiteLibraryApplication.getInstance() on both paths, so
        // that instance must be usable the first time this class is touched; an exception here
        // would fail class initialisation.
        FileBrowserUtils.getOutputDirectory();
    }

    /**
     * Sorts in place by name, ignoring case, so "apple.pdf" comes before "Report.pdf"; a null
     * array is left alone.
     */
    public static void sortFileList(final File[] files)
    {
        if (files != null)
        {
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                {
                    // The no-argument toLowerCase also uses the default locale, so both names are
                    // folded the same way.
                    return file1.getName().toLowerCase(Locale.getDefault())
                            .compareTo(file2.getName().toLowerCase());
                }
            });
        }
    }

    /**
     * Sorts in place by modification time, newest first, as the output listings are sorted.
     */
    public static void sortFileListByDate(final File[] files)
    {
        if (files != null)
        {
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                {
                    // Passing file2 before file1 to Long.compare is what puts the larger timestamp
                    // first; Long.compare also avoids the overflow that subtracting timestamps
                    // could cause.
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });
        }
    }

    /**
     * Formats a byte count with two decimals in binary units: 1536 gives "1.50 KB", 3145728 gives
     * "3.00 MB", 1 gives "1 Byte" and 0 gives an empty string. String.format uses the default
     * locale, so the decimal separator can be a comma, and a negative size falls through to the
     * Bytes branch, as in "-5 Bytes".
     */
    public static String getFileSizeInString(long size)
    {
        // The size is copied into a double so that the divisions below keep the fraction.
        double sizeInDouble = size;
        if (size == 0)
        {
            return "";
        }
        else if (size >= (1024 * 1024))
        {
            sizeInDouble /= (1024 * 1024);
            return String.format("%.2f MB", sizeInDouble);
        }
        else if (size >= (1024))
        {
            sizeInDouble /= 1024;
            return String.format("%.2f KB", sizeInDouble);
        }
        else
        {
            return (size == 1 ? "1 Byte" : size + " Bytes");
        }
    }

    // Will not keep the file extension, automatically adds .pdf/.docx at the end
    public static String getCanonicalOutputDirectory(
            @NonNull  Context          context,
            @Nullable String           outputFileName)
    {
        // Passes keepFileExtension as false, so a trailing ".pdf" typed by the user is removed and
        // then added back once.
        return FileBrowserUtils.getCanonicalOutputDirectory(
                context,
                outputFileName,
                false);
    }

    // When keepFileExtension is set, an extension already in the name is not stripped
    public static String getCanonicalOutputDirectory(
            @NonNull  Context          context,
            @Nullable String           outputFileName,
            boolean                    keepFileExtension)
    {
        // Passes isWordFile as false, which makes ".pdf" the extension.
        return FileBrowserUtils.getCanonicalOutputDirectory(
                context,
                outputFileName,
                keepFileExtension,
                false);
    }

    /**
     * Returns a full path in the output folder for the given name plus ".pdf" or ".docx", numbered
     * so that it doesn't clash with an existing file. It returns null after a toast when the name
     * is empty, is only the extension or contains a separator, and returns null without a toast
     * when setupOutputDirectory reports failure. The path is only chosen; no file is created.
     */
    public static String getCanonicalOutputDirectory(
            @NonNull  Context          context,
            @Nullable String           outputFileName,
            boolean                    keepFileExtension,
            boolean                    isWordFile)
    {
        String outputPath;
        String outputFilePath;
        String fileExtension = isWordFile ? ".docx" : ".pdf";

        // A name equal to the extension alone, such as ".PDF" for a PDF, is rejected because
        // stripping it would leave an empty name.
        if (outputFileName == null ||
                outputFileName.length() == 0 ||
                outputFileName.toLowerCase().equals(fileExtension))
        {
            PDFSuiteLibraryApplication.getInstance().showToast(
                    "Please enter the output file name");
            return null;
        }
        else if (outputFileName.contains(File.separator))
        {
            PDFSuiteLibraryApplication.getInstance().showToast(
                    File.separator + " character not allowed in output file name");
            return null;
        }

        // This creates both folders when they are missing; its false result ends the call with
        // null.
        if (FileBrowserUtils.setupOutputDirectory())
        {
            if (!keepFileExtension)
            {
                // The search runs on a lowercased copy, so the extension is found whatever its
                // case, and the index is then applied to the original name: "Report.PDF" becomes
                // "Report". Because lastIndexOf matches anywhere, "a.pdf.txt" becomes "a".
                int extensionIndexPos = outputFileName.toLowerCase().lastIndexOf(fileExtension);
                // A match at index 0 is kept whole, so a name such as ".pdfnotes" is not cut down
                // to nothing.
                if (extensionIndexPos != -1 && extensionIndexPos > 0)
                {
                    outputFileName =
                            outputFileName.substring(0, extensionIndexPos);
                }
            }
            outputPath =
                    FileBrowserUtils.getOutputDirectory() + File.separator
                            + outputFileName;

            outputFilePath = outputPath + fileExtension;

            // Example: if Out.pdf and Out(1).pdf already exist, the loop tries Out(1).pdf, finds
            // it taken, then tries Out(2).pdf and returns that.
            int tail_digit = 1;

            while (new File(outputFilePath).exists())
            {
                outputFilePath = outputPath + "(" + tail_digit
                        + ")" + fileExtension;

                tail_digit++;
            }
        }
        else
        {
            return null;
        }

        return outputFilePath;
    }

    /**
     * Makes sure the output and temporary folders exist, returning at once when both already do.
     * Each mkdirs runs separately and its exceptions are only logged. The result depends only on
     * the output folder, so it can be true even when the temporary folder could not be made.
     */
    public static boolean setupOutputDirectory()
    {
        FileBrowserUtils.getOutputDirectory();
        if(sOutputDirectory.exists() && sTemporaryDirectory.exists()) {
            return true;
        }

        try
        {
            // The boolean from mkdirs is ignored; the exists check at the end decides the result.
            sOutputDirectory.mkdirs();
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        try
        {
            sTemporaryDirectory.mkdirs();
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }


        try
        {
            return sOutputDirectory.exists();
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return false;
        }
    }

    /**
     * Bounds are inclusive. With min 1 and max 10, 11 shows the "maximum ... 10" toast and 0 shows
     * the "minimum ... 1" toast, and both return false. A null pageIndex throws
     * NullPointerException when it is unboxed.
     */
    public static boolean checkForRange(Integer pageIndex, int min, int max)
    {
        if (pageIndex > max || pageIndex < min)
        {
            if (pageIndex > max)
            {
                PDFSuiteLibraryApplication.getInstance()
                        .showToast("The maximum page number possible for this operation is " + max);
            }
            else
            {
                PDFSuiteLibraryApplication.getInstance()
                        .showToast("The minimum page number possible for this operation is " + min);
            }

            return false;
        }

        return true;
    }

    /**
     * Parses one page number into the single-value range [p, p], checked against allowedMin and
     * allowedMax rather than the page count. Text such as "3a" throws NumberFormatException, which
     * is caught and turned into a toast and null; an out-of-range number returns null after
     * checkForRange has already shown its own toast.
     */
    private static Range<Integer> getValidPageRange_SinglePage(
            String  currPage,
            int     allowedMin,
            int     allowedMax)
    {
        Integer page;

        try
        {
            page = Integer.parseInt(currPage);

            if (FileBrowserUtils.checkForRange(page, allowedMin, allowedMax))
            {
                return Range.closed(page, page);
            }
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("Please enter a valid page number / range");
        }

        return null;
    }

    /**
     * Parses "a-b" into a closed range checked against 1..totalPageCount, returning null after a
     * toast for any rejected form.
     */
    private static Range<Integer> getValidPageRange_PageRange(
            String  currPageRange,
            int     totalPageCount,
            boolean singleOperation)
    {
        Integer startPage;
        Integer endPage;

        // Any character other than a digit or a hyphen is refused; spaces were already removed by
        // the caller, so "1 - 3" arrives here as "1-3".
        Pattern p_range = Pattern.compile("[^0-9\\-]");
        Matcher m_range = p_range.matcher(currPageRange);
        boolean b_range = m_range.find();
        if (b_range)
        {
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("The page range contains invalid characters, please remove them");
            return null;
        }

        // String.split drops trailing empty pieces, so "3-" yields one piece and is rejected, and
        // "1--3" yields three. "-3" yields ["", "3"], passes this check and then fails in
        // parseInt, which sends it to the catch below.
        String[] range = currPageRange.split("-");
        if (range.length != 2)
        {
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("Please enter a valid page range");
            return null;
        }
        try
        {
            startPage = Integer.parseInt(range[0]);
            endPage = Integer.parseInt(range[1]);

            // A reversed range is accepted: "8-3" becomes [3, 8].
            if (startPage > endPage)
            {
                Integer temp = startPage;
                startPage = endPage;
                endPage = temp;
            }

            // When singleOperation is set, only the exact full span 1..totalPageCount is refused,
            // and this check runs before the bounds check; with 10 pages, "1-10" is refused and
            // "1-9" passes.
            if (startPage == 1
                    && endPage == totalPageCount
                    && singleOperation)
            {
                PDFSuiteLibraryApplication.getInstance()
                        .showToast("The range covers the entire document, please choose a smaller range");
                return null;
            }
            else if (startPage < 1 || endPage > totalPageCount)
            {
                PDFSuiteLibraryApplication.getInstance()
                        .showToast("Range beyond total page range" + " (1-" + totalPageCount + ")");
                return null;
            }
            else
            {
                // Both ends are included, so "2-5" selects pages 2, 3, 4 and 5.
                return Range.closed(
                        startPage,
                        endPage);
            }
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("Please enter a valid page number / range");

            return null;
        }
    }

    /**
     * Turns text such as "1, 3-5,9" into the Guava range set {[1..1], [3..5], [9..9]}. Each
     * comma-separated item goes to the single-page or range parser. An invalid item shows a toast
     * and is skipped rather than ending the call, and null is returned only when nothing valid
     * remains or the ranges overlap.
     */
    public static ImmutableRangeSet<Integer> getValidPageRange(
            @NonNull  final String   pageSelectionString,
            @NonNull  final int      totalPageCount,
            @NonNull  final int      allowedMinValue,
            @NonNull  final int      allowedMaxValue,
            @NonNull  final boolean  singleOperation)
    {
        if (pageSelectionString == null || pageSelectionString.trim().length() == 0)
        {
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("Please enter a valid page number / range");
            return null;
        }

        // Only the space character is removed; other whitespace such as a tab stays in the item,
        // which then fails to parse.
        final String     m_pageRange = pageSelectionString.trim().replaceAll(" ", "");
        // split drops trailing empty items, so "1,2," gives two items, but "1,,2" gives an empty
        // middle item that fails parseInt and shows the error toast.
        final String[]   m_pageRanges = m_pageRange.split(",");

        final ImmutableRangeSet.Builder<Integer>    immutableRangeSetBuilder =
                new ImmutableRangeSet.Builder<>();

        boolean                         isRangeSet;

        Range<Integer>                  range;

        for (String currPageRange : m_pageRanges)
        {
            // isRangeSet is true when the item has no hyphen, which picks the single-page parser.
            isRangeSet = currPageRange.indexOf("-") == -1;

            range = isRangeSet
                    ? FileBrowserUtils.getValidPageRange_SinglePage(
                            currPageRange,
                            allowedMinValue,
                            allowedMaxValue)
                    : FileBrowserUtils.getValidPageRange_PageRange(
                            currPageRange,
                            totalPageCount,
                            singleOperation);

            if (range != null)
            {
                try
                {
                    // Guava rejects overlapping ranges, such as a repeated page in "2,2" or the
                    // shared page in "1-3,3-5". If the exception comes from add, null is returned
                    // here without a toast; otherwise it comes from build below, which shows the
                    // overlap toast.
                    immutableRangeSetBuilder.add(range);
                }
                catch (Exception e)
                {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                    return null;
                }
            }
        }

        ImmutableRangeSet<Integer> immutableRangeSet;

        try
        {
            immutableRangeSet = immutableRangeSetBuilder.build();
            // Empty means every item was rejected; each rejection already showed its own toast.
            if (immutableRangeSet.isEmpty())
            {
                return null;
            }
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.getInstance()
                    .showToast("Please enter a valid page number / range, without overlaps");

            PDFSuiteLibraryApplication.printStackTrace(e);

            return null;
        }

        return immutableRangeSet;
    }

    /**
     * Describes how long ago a millisecond timestamp was: under 300 s gives "Recently created",
     * 1800 s gives "30 mins ago", 3600 to 7199 s gives "1 hour ago", 7200 s gives "2 hours ago"
     * and 172800 s gives "2 days ago". A timestamp of 0 returns null, and a future timestamp gives
     * a negative age and so "Recently created".
     */
    public static String getCreationTime(long ts)
    {
        if (ts == 0)
        {
            return null;
        }

        // Both values are truncated to whole seconds before subtracting.
        long t = (System.currentTimeMillis() / 1000) - (ts / 1000);

        if (t < (60 * 5))
        {
            return "Recently created";
        }
        else if (t < (60 * 60))
        {
            return (t / 60) + " mins ago";
        }
        else if (t < (60 * 60 * 24))
        {
            long hours = t / (60 * 60);

            if (hours == 1)
            {
                return "1 hour ago";
            }

            return hours + " hours ago";
        }
        else
        {
            long days = t / (60 * 60 * 24);

            if (days == 1)
            {
                return "1 day ago";
            }

            return days + " days ago";
        }
    }

    /**
     * Accepts readable, non-hidden regular files whose name ends in ".pdf" in any case.
     * FilenameFilter only provides the name, so the File is rebuilt from the folder path to test
     * its attributes.
     */
    public static final FilenameFilter PDF_FILE_FILTER =
            new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    if (dir == null)
                    {
                        return false;
                    }

                    File file =
                            new File(dir.getAbsolutePath() + File.separatorChar
                                    + filename);
                    return (!file.isDirectory()
                            && FileBrowserUtils.isPDF(filename)
                            && file.canRead()
                            && !file.isHidden());
                }

            };

    /**
     * Same checks as PDF_FILE_FILTER but with no extension test; getOutputDirectoryFiles uses it
     * to collect every visible file.
     */
    public static final FilenameFilter FILE_FILTER =
            new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    if (dir == null)
                    {
                        return false;
                    }

                    File file =
                            new File(dir.getAbsolutePath() + File.separatorChar
                                    + filename);
                    return (!file.isDirectory()
                            && file.canRead()
                            && !file.isHidden());
                }
            };

    /**
     * Accepts readable, non-hidden files ending in .doc, .docx or .rtf, as decided by isWordFile.
     */
    public static final FilenameFilter WORD_FILE_FILTER =
            new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    if (dir == null)
                    {
                        return false;
                    }

                    File file =
                            new File(dir.getAbsolutePath() + File.separatorChar
                                    + filename);

                    return (!file.isDirectory()
                            && file.canRead()
                            && !file.isHidden())
                            && FileBrowserUtils.isWordFile(filename);
                }
            };

    /**
     * Accepts readable, non-hidden folders; a null File is rejected.
     */
    public static final FileFilter DIRECTORY_FILTER =
            new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (file == null)
                    {
                        return false;
                    }

                    return file.isDirectory() && file.canRead()
                            && !file.isHidden();
                }
            };

    /**
     * Lists the children of the tree folder newest first and wraps each one in a FileEntry. Unlike
     * the File overload, nothing here filters out hidden entries or the temporary folder. Any
     * exception is logged and turns into a null return.
     */
    public static ArrayList<FileEntry> getOutputDirectoryFiles(
            @NonNull CachedDocumentFile outputDirectoryDocumentFile)
    {
        try
        {
            CachedDocumentFile[] fileList = outputDirectoryDocumentFile.listFiles();

            ArrayList<CachedDocumentFile> filesList = new ArrayList<>();

            Collections.addAll(filesList, fileList);

            Collections.sort(
                    filesList,
                    new Comparator<CachedDocumentFile>()
                    {
                        @Override
                        public int compare(
                                CachedDocumentFile cachedDocumentFile,
                                CachedDocumentFile t1)
                        {
                            // A positive difference means t1 is newer, so t1 sorts first; equal
                            // times fall back to a case-sensitive name compare so that the order
                            // stays the same from call to call.
                            long l = t1.lastModified() - cachedDocumentFile.lastModified();

                            if (l == 0)
                            {
                                return cachedDocumentFile.getName().compareTo(t1.getName());
                            }

                            return l > 0 ? 1 : -1;
                        }
                    });

            ArrayList<FileEntry> list = new ArrayList<>();

            for (CachedDocumentFile f : filesList)
            {
                list.add(new FileEntry(f));
            }

            return list;
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
            return null;
        }
    }

    /**
     * Builds one list of the visible folders, except the temporary folder, and the visible files,
     * all sorted newest first, so folders and files are mixed by modification time. Folders become
     * FileEntry(path) and files become FileEntry(path, length, lastModified, false). Any exception
     * outside the per-folder loop is logged and the result is null.
     */
    public static ArrayList<FileEntry> getOutputDirectoryFiles(
            @NonNull File outputDirectory)
    {
        try
        {
            String currentPath = outputDirectory.getAbsolutePath();

            File[] dirList = outputDirectory.listFiles(
                    DIRECTORY_FILTER);

            ArrayList<File> list = new ArrayList<>();

            File currentFile;

            if (dirList != null && dirList.length != 0)
            {
                for (int i = 0; i < dirList.length; i++)
                {
                    try
                    {
                        currentFile = dirList[i];

                        // Canonical paths are compared so that the temporary folder is still
                        // recognised when reached through a different path form;
                        // sTemporaryDirectory has to be set, which the static initialiser does. An
                        // error on one folder is logged and only that folder is skipped.
                        if (!currentFile.getCanonicalPath().equals(
                                sTemporaryDirectory.getCanonicalPath()))
                        {
                            list.add(currentFile);
                        }
                    }
                    catch (Exception e)
                    {
                        PDFSuiteLibraryApplication.printStackTrace(e);
                    }
                }
            }

            // list returns bare names, so each one is joined to currentPath below.
            String[] pdfList =
                    outputDirectory.list(FILE_FILTER);

            if (pdfList != null && pdfList.length > 0)
            {
                File[] files = new File[pdfList.length];

                for (int index = 0; index < pdfList.length; index++)
                {
                    list.add(new File(currentPath + File.separator
                            + pdfList[index]));
                }
            }

            Collections.sort(
                    list,
                    new Comparator<File>()
                    {
                        @Override
                        public int compare(
                                File file,
                                File t1)
                        {
                            // Same ordering as the tree-folder version: newest first, with names
                            // breaking ties.
                            long l = t1.lastModified() - file.lastModified();

                            if (l == 0)
                            {
                                return file.getName().compareTo(t1.getName());
                            }

                            return l > 0 ? 1 : -1;
                        }
                    });

            ArrayList<FileEntry> list1 = new ArrayList<>();

            for (File f : list)
            {
                // getCanonicalPath can throw IOException here, which sends the whole call to the
                // catch and null.
                if (f.isDirectory())
                {
                    list1.add(
                            new FileEntry(f.getCanonicalPath()));
                }
                else
                {
                    list1.add(new FileEntry(
                            f.getCanonicalPath(),
                            f.length(),
                            f.lastModified(),
                            false));
                }
            }

            return list1;
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        return null;
    }

    /**
     * Tries three folders in order: the app-specific external files folder, which must already
     * exist; "PDFUtils" under the files folder; and "PDFUtils" under the data folder, the last two
     * created when missing. It returns the first that exists, or null. Each attempt writes
     * sOutputDirectory as it goes, and the caller then overwrites the field with the return value.
     */
    private static File getOutputDirectoryInternal()
    {
        try
        {
            // getExternalFilesDir can return null when shared storage is unavailable; failures
            // here are swallowed so that the next candidate is tried.
            sOutputDirectory = PDFSuiteLibraryApplication.getInstance().
                    getApplicationContext().getExternalFilesDir(null);
            if (sOutputDirectory != null && sOutputDirectory.exists())
            {
                return sOutputDirectory;
            }
        }
        catch (Exception e) { }

        try
        {
            sOutputDirectory = new File(
                    PDFSuiteLibraryApplication.getInstance().getApplicationContext().getFilesDir()
                            .getAbsolutePath() + File.separator + "PDFUtils");
            if (!sOutputDirectory.exists())
            {
                sOutputDirectory.mkdirs();
            }
            if (sOutputDirectory != null && sOutputDirectory.exists())
            {
                return sOutputDirectory;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            sOutputDirectory = new File(PDFSuiteLibraryApplication.getInstance()
                    .getApplicationContext().getDataDir()
                    .getAbsolutePath() + File.separator + "PDFUtils");
            if (!sOutputDirectory.exists())
            {
                sOutputDirectory.mkdirs();
            }
            if (sOutputDirectory != null && sOutputDirectory.exists())
            {
                return sOutputDirectory;
            }
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Calls getOutputDirectory first so the field is set. It does not create the folder; callers
     * that need it on disk use setupOutputDirectory.
     */
    public static File getTemporaryDirectory()
    {
        FileBrowserUtils.getOutputDirectory();

        return sTemporaryDirectory;
    }

    /**
     * Resolves the output and temporary folders lazily and returns the output path as a string.
     * With isAboveAPI30 it first tries to set up the tree-URI document file, where failures are
     * only logged, then the app-private folder, and places the temporary folder inside it; the
     * returned path is the local folder, not the tree URI. Below API 30, with ROOT_DIR /sdcard and
     * app name X, the defaults are /sdcard/X and /sdcard/X/.Temporary.
     */
    public static String getOutputDirectory()
    {
        if (PDFSuiteLibraryApplication.isAboveAPI30())
        {
            try
            {
                if (FileBrowserUtils.sOutputDirectoryDocumentFile == null)
                {
                    FileBrowserUtils.setupOutputDirectoryDocumentFile();
                }
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }

            if (FileBrowserUtils.sOutputDirectory == null)
            {
                FileBrowserUtils.sOutputDirectory = FileBrowserUtils.getOutputDirectoryInternal();
            }

            if(sTemporaryDirectory==null) {
                sTemporaryDirectory = new File(FileBrowserUtils.sOutputDirectory.getAbsolutePath() +
                        File.separator +
                        TEMPORARY_DIR_NAME);
            }

            return FileBrowserUtils.sOutputDirectory.getAbsolutePath();
        }
        else
        {
            if(sTemporaryDirectory == null) {
                sTemporaryDirectory = new File(ROOT_DIR +
                        File.separator +
                        PDFSuiteLibraryApplication.getInstance().getAppName() +
                        File.separator +
                        TEMPORARY_DIR_NAME);
            }

            if (FileBrowserUtils.sOutputDirectory == null)
            {
                String outputDirectory = SharedPrefsUtils.getStringPref(FileBrowserUtils.OUTPUT_DIRECTORY_PREF);

                outputDirectory =
                        outputDirectory == null
                                ? (FileBrowserUtils.ROOT_DIR +
                                File.separator +
                                PDFSuiteLibraryApplication.getInstance().getAppName())
                                : outputDirectory;

                FileBrowserUtils.sOutputDirectory = new File(outputDirectory);

                // The first call returns the preference string exactly as stored; later calls
                // return the File's absolute path.
                return outputDirectory;
            }

            return FileBrowserUtils.sOutputDirectory.getAbsolutePath();
        }
    }

    /**
     * When no usable URI is found, the field keeps its previous value, so a null field is retried
     * on the next request.
     */
    public static void setupOutputDirectoryDocumentFile()
    {
        Uri outputDirectoryURI = FileBrowserUtils.getOutputDirectoryUri();

        if (outputDirectoryURI != null)
        {
            FileBrowserUtils.sOutputDirectoryDocumentFile =
                    CachedDocumentFile.fromTreeUri(
                            PDFSuiteLibraryApplication.getInstance(),
                            outputDirectoryURI);
        }
    }

    /**
     * Can still return null when no persisted tree permission is usable.
     */
    public static CachedDocumentFile getOutputDirectoryDocumentFile()
    {
        if (FileBrowserUtils.sOutputDirectoryDocumentFile == null)
        {
            FileBrowserUtils.setupOutputDirectoryDocumentFile();
        }

        return sOutputDirectoryDocumentFile;
    }

    public static String createTemporaryFile() throws Exception
    {
        // The suffix is passed without a dot; the overload adds it.
        return FileBrowserUtils.createTemporaryFile("pdf");
    }

    /**
     * Builds "<millis>.<suffix>" inside the temporary folder, for example "<millis>.pdf", and
     * returns its canonical path without creating the file. Calls made in the same millisecond
     * with the same suffix return the same path.
     */
    public static String createTemporaryFile(String suffix) throws Exception
    {
        // The result is ignored; if the folder is missing, getCanonicalPath still works on the
        // path, and the later write is where any failure appears.
        FileBrowserUtils.setupOutputDirectory();

        String tempFilePath = FileBrowserUtils.sTemporaryDirectory.getCanonicalPath() + "/" +
                System.currentTimeMillis() + "." + suffix;

        File tempFile = new File(tempFilePath);

        return tempFile.getCanonicalPath();
    }

    /**
     * Deletes depth-first because File.delete only removes empty folders. The return value only
     * reports whether the top folder was removed; a child that can't be deleted makes that final
     * delete fail. A path that doesn't exist or isn't a folder returns false and nothing is
     * removed.
     */
    public static boolean deleteDirectory(
            File dir)
    {
        if (dir.exists() && dir.isDirectory())
        {
            String[] children = dir.list();
            for (String child : children)
            {
                File childFile =
                        new File(dir.getAbsolutePath() + "/" + child);
                if (childFile.isDirectory())
                {
                    FileBrowserUtils.deleteDirectory(childFile);
                }
                else
                {
                    childFile.delete();
                }
            }

            return dir.delete();
        }

        return false;
    }

    /**
     * Same depth-first deletion over a document tree, returning only the result of deleting the
     * top folder, or false when it is missing or not a folder.
     */
    public static boolean deleteDirectoryURI(
            CachedDocumentFile dir)
    {
        if (dir.exists() && dir.isDirectory())
        {
            CachedDocumentFile[] children = dir.listFiles();
            for (CachedDocumentFile child : children)
            {
                if (child.isDirectory())
                {
                    FileBrowserUtils.deleteDirectoryURI(new CachedDocumentFile(child));
                }
                else
                {
                    child.delete();
                }
            }

            return dir.delete();
        }

        return false;
    }

    /**
     * Adds the path when it exists and is readable; otherwise it retries with "/mnt/media_rw/"
     * replaced by "/storage/", so "/mnt/media_rw/ABCD-1234" is tried as "/storage/ABCD-1234".
     * Duplicates are skipped through File.equals, which compares paths.
     */
    private static void parseDirectory(ArrayList<File> list, String line)
    {
        File f = new File(line);

        if (!f.exists() || !f.canRead())
        {
            line = line.replace(
                    "/mnt/media_rw/",
                    "/storage/");

            f = new File(line);

            if (f.exists() && f.canRead() && !list.contains(f))
            {
                list.add(f);
            }
        }
        else
        {
            if (!list.contains(f))
            {
                list.add(f);
            }
        }

    }

    /**
     * Line prefixes that mark a "mount" output line as a candidate storage mount in
     * getAllMountPointsOld.
     */
    private static final String   DEVICE_PATH_FOR_FUSE = "/dev/fuse";
    private static final String   DEVICE_PATH_FOR_VOLD = "/dev/block/vold";
    private static final String   DEVICE_PATH_FOR_MEDIA = "/data/media";
    private static final String   DEVICE_PATH_FOR_EXSDCARD = "/mnt";
    private static final String MOUNT_COMMAND = "mount";

    /**
     * Strips "/Android/data/<package>/files" from an app-specific folder's canonical path, turning
     * "/storage/ABCD-1234/Android/data/<package>/files" into "/storage/ABCD-1234". It returns that
     * root only when it exists and is readable, and returns null otherwise, for a null input, or
     * on any exception. replaceAll treats the text as a regular expression, so the dots in the
     * package name match any character.
     */
    private static String getRootOfExternalStorage(@NonNull File externalFilesDir)
    {
        if (externalFilesDir != null)
        {
            try
            {
                String rootOfExt = externalFilesDir.getCanonicalPath().replaceAll(
                        "/Android/data/" +
                                PDFSuiteLibraryApplication.sPdfSuiteLibraryApplication.getPackageName() +
                                "/files",
                        "");

                try
                {
                    File dirRoot = new File(rootOfExt);
                    if (dirRoot.exists() && dirRoot.canRead())
                    {
                        return rootOfExt;
                    }
                }
                catch (Exception e)
                {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
        }

        return null;
    }

    /**
     * Derives one storage root from each app-specific external folder, which covers the primary
     * volume and any secondary ones, then appends ROOT_DIR when that exact string is not already
     * present. Entries of getExternalFilesDirs can be null, and getRootOfExternalStorage turns
     * those into null, so they are skipped.
     */
    public static ArrayList<String> getAllMountPoints()
    {
        try
        {
            ArrayList<String> mountPoints = new ArrayList<>();

            try
            {
                File[] allPaths = ContextCompat
                        .getExternalFilesDirs(PDFSuiteLibraryApplication.sPdfSuiteLibraryApplication, null);
                for (File f : allPaths)
                {
                    try
                    {
                        String rootPath =
                                FileBrowserUtils.getRootOfExternalStorage(f);

                        if (rootPath != null)
                        {
                            mountPoints.add(rootPath);
                        }
                    }
                    catch (Exception e)
                    {
                        PDFSuiteLibraryApplication.printStackTrace(e);
                    }
                }
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }

            if (!mountPoints.contains(ROOT_DIR))
            {
                mountPoints.add(ROOT_DIR);
            }

            return mountPoints;
        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        return null;
    }

    /**
     * Runs the shell "mount" command and keeps the readable paths from lines that start with one
     * of the device prefixes. It then drops any entry whose parent path begins with another
     * entry's path, adds the root storage folder if it is missing, and returns canonical paths.
     * Errors are logged, and whatever was collected up to that point is still returned.
     */
    public static ArrayList<String> getAllMountPointsOld()
    {
        ArrayList<File>  mountPoints = new ArrayList<File>();

        Process process = null;
        BufferedReader  br = null;
        InputStreamReader isr = null;
        ProcessBuilder  pb = null;

        try
        {
            pb = new ProcessBuilder(MOUNT_COMMAND);
            pb.redirectErrorStream(true);
            process = pb.start();

            String line = null;

            try
            {
                // The process is waited on until it exits, and its output is read only after that.
                process.waitFor();
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
                e.printStackTrace();
            }

            isr = new InputStreamReader(process.getInputStream());

            br = new BufferedReader(isr);

            while ((line = br.readLine()) != null)
            {
                if (line.startsWith(DEVICE_PATH_FOR_VOLD) ||
                        line.startsWith(DEVICE_PATH_FOR_FUSE) ||
                        line.startsWith(DEVICE_PATH_FOR_MEDIA) ||
                        line.startsWith(DEVICE_PATH_FOR_EXSDCARD))
                {
                    // Field 1 is tried first, then field 0; parseDirectory keeps whichever of them
                    // exists and is readable, and skips duplicates.
                    parseDirectory(mountPoints, line.split(" ")[1]);
                    parseDirectory(mountPoints, line.split(" ")[0]);
                }
            }


            // Drop mount points nested inside another listed mount point
            ArrayList<File> remove = new ArrayList<File>();
            // The size is taken before the loop; removals are collected and applied afterwards
            // with removeAll so that the list is not changed while it is being indexed.
            int length = mountPoints.size();
            String parent;

            for (int i = 0; i < length; i++)
            {
                parent = mountPoints.get(i).getParent();

                boolean itemToRemove = false;

                for (int j = 0; j < length; j++)
                {
                    if (i != j)
                    {
                        // This is a text prefix test. With /storage and /storage/emulated/0 both
                        // present, the parent of the second is /storage/emulated, which starts
                        // with "/storage", so /storage/emulated/0 is dropped.
                        if (parent != null && (parent.indexOf(mountPoints.get(j)
                                .getAbsolutePath()) == 0))
                        {
                            itemToRemove = true;
                            break;
                        }
                    }
                }

                if (itemToRemove)
                {
                    remove.add(mountPoints.get(i));
                }
            }

            mountPoints.removeAll(remove);

            remove.clear();

        }
        catch (Exception e)
        {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }

        // The process is destroyed after reading, whether or not parsing succeeded.
        if (process != null)
        {
            process.destroy();
        }

        // File.equals compares paths, so the root is added only when no entry has exactly that
        // path.
        if (!mountPoints.contains(sRootDirectory))
        {
            mountPoints.add(sRootDirectory);
        }

        ArrayList<String> mountPointsStrings = new ArrayList<>();

        for (File f : mountPoints)
        {
            try
            {
                // An entry whose canonical path can't be resolved is logged and left out.
                mountPointsStrings.add(f.getCanonicalPath());
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
        }

        return mountPointsStrings;
    }

    /**
     * Walks the persisted URI permissions in the order the resolver returns them and picks the
     * first tree that exists and is readable. Stale trees seen before it are collected and
     * released; entries after the chosen one are not checked. Returns null below API 30, when none
     * qualify, or on an error.
     */
    public static Uri getOutputDirectoryUri()
    {
        if (PDFSuiteLibraryApplication.isAboveAPI30())
        {
            try
            {
                ArrayList<Uri> urisToRemove = new ArrayList<>();

                Uri uri = null;

                for (UriPermission up : PDFSuiteLibraryApplication.getInstance()
                        .getContentResolver().getPersistedUriPermissions())
                {
                    uri = up.getUri();

                    if (uri == null)
                    {
                        continue;
                    }

                    CachedDocumentFile dir =
                            CachedDocumentFile.fromTreeUri(
                                    PDFSuiteLibraryApplication.getInstance(),
                                    uri);

                    if (!dir.exists() || !dir.canRead())
                    {
                        urisToRemove.add(uri);
                        // Clearing uri makes the method return null instead of the last stale URI
                        // when the loop ends without a usable tree.
                        uri = null;
                    }
                    else
                    {
                        break;
                    }
                }

                // Release permissions of directories that are no longer accessible
                try
                {
                    if (!urisToRemove.isEmpty())
                    {
                        for (Uri u : urisToRemove)
                        {
                            // Both read and write flags are released together for each stale tree.
                            PDFSuiteLibraryApplication.getInstance()
                                    .getContentResolver().releasePersistableUriPermission(
                                            u,
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
                catch (Exception e)
                {
                    PDFSuiteLibraryApplication.printStackTrace(e);
                }

                return uri;
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
        }

        return null;
    }

    /**
     * Only acts with isAboveAPI30: it opens the destination tree and hands the copy to
     * SAFFileManager.copyDirectory. Errors are logged, not thrown, so the caller cannot tell
     * whether the copy succeeded; below API 30 nothing happens.
     */
    public static void copyDirectoryToDirectoryURI(
            File sourceDir,
            Uri destDirUri)
    {
        if (PDFSuiteLibraryApplication.isAboveAPI30())
        {
            try
            {
                SAFFileManager safFileManager =
                        new SAFFileManager(PDFSuiteLibraryApplication.getInstance(),
                                destDirUri);

                CachedDocumentFile destDir =
                        CachedDocumentFile.fromTreeUri(
                                PDFSuiteLibraryApplication.getInstance(),
                                destDirUri);

                safFileManager.copyDirectory(sourceDir, destDir);
            }
            catch (Exception e)
            {
                PDFSuiteLibraryApplication.printStackTrace(e);
            }
        }
    }

    /**
     * Case-insensitive, and surrounding whitespace is ignored: "Doc.PDF " is accepted. A null name
     * throws NullPointerException.
     */
    public static boolean isPDF(String fileName)
    {
        return fileName.toLowerCase().trim().endsWith(".pdf");
    }

    public static boolean isWordFile(String fileName)
    {
        // Accepts .doc, .docx and .rtf in any case, after trimming.
        return (fileName.toLowerCase().trim().endsWith(".doc") ||
                        fileName.toLowerCase().trim().endsWith(".docx") ||
                        fileName.toLowerCase().trim().endsWith(".rtf"));
    }

    public static boolean isImageFile(String fileName)
    {
        // Reassigning the parameter only changes the local copy; the caller's string is untouched.
        fileName = fileName.toLowerCase().trim();

        return (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png"));
    }
}
