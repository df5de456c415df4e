/*
 * Builds a new PDF that holds only the chosen pages of an existing one, using the lowagie
 * PdfReader and PdfCopyFields API. The public createFileWithRanges overloads open an output stream
 * from a file path or a CachedDocumentFile and pass it to the private overload. That overload
 * first strips link annotations that point at excluded pages, which changes the reader in place,
 * then copies the selected pages, then prunes and renumbers the bookmarks, and finally closes the
 * copy. Page numbers in every RangeSet are 1-based and refer to the original document, and ranges
 * are read in ascending order.
 */
package com.talrodex.pdfsuitelibrary.api;

import androidx.documentfile.provider.CachedDocumentFile;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class DocUtils {

    /**
     * Returns null when the document has no bookmarks. Otherwise, for example with ranges [2..3]
     * and [6..7], the first pass has length 2 and shifts pages 2..3 by 2-3=-1 to 1..2. The second
     * pass has length 4 and shifts 6..7 by 4-7=-3 to 3..4.
     */
    private static List getPDFBookmarksWithinRange(PdfReader reader, RangeSet<Integer> rangeSet) throws DocumentException, IOException {
        List outlines = SimpleBookmark.getBookmark(reader);
        if (outlines == null)
            return null;
        int numPages = reader.getNumberOfPages();
        if (!RangeUtils.isValidRangeSet(rangeSet, numPages))
            throw new IllegalArgumentException("Invalid Range");
        // The complement is made of half-open ranges, for example [1,2) and (3,n] for [2..3].
        // RangeUtils turns these into the inclusive pages 1..1 and 4..n before the bookmarks on
        // those pages are removed.
        for (Range<Integer> range : rangeSet.complement().subRangeSet(Range.closed(1, numPages)).asRanges()) {
            SimpleBookmark.eliminatePages(outlines, new int[]{RangeUtils.getLowerEndPoint(range), RangeUtils.getUpperEndPoint(range)});
        }
        int length = 0;
        for (Range<Integer> range : rangeSet.asRanges()) {
            int lower = RangeUtils.getLowerEndPoint(range), upper = RangeUtils.getUpperEndPoint(range);
            length += (upper - lower + 1);
            // length - upper is the offset that moves this range right after the pages kept so
            // far.
            SimpleBookmark.shiftPageNumbers(outlines, length - upper, new int[]{lower, upper});
        }
        return Collections.unmodifiableList(outlines);
    }

    /**
     * Only Link annotations with an explicit Dest are inspected, and all other annotations are
     * kept as they are. A link is dropped when its target page cannot be found or lies outside
     * rangeSet. Any exception stops the cleanup: pages already handled keep their new annotation
     * arrays and later pages are untouched.
     */
    public static void cleanUpPDF(PdfReader reader, RangeSet<Integer> rangeSet) {
        // remove link annotations whose destination page is not in the range
        try {
            // Turns named destinations into explicit page references, so that DEST arrays carry
            // the indirect page reference compared below.
            reader.consolidateNamedDestinations();
            int totalPageCount = reader.getNumberOfPages();
            for (int i = 1; i <= totalPageCount; i++) {
                PdfDictionary dict = reader.getPageN(i);
                PdfArray annotations = dict.getAsArray(PdfName.ANNOTS);
                PdfArray newAnnotations = new PdfArray();
                if (annotations != null) {
                    for (int x = 0; x < annotations.size(); x++) {
                        PdfDictionary annotationObj = annotations.getAsDict(x);
                        if (PdfName.LINK.equals(annotationObj.getAsName(PdfName.SUBTYPE)) && annotationObj.contains(PdfName.DEST)) {
                            PdfArray dest = (PdfArray) annotationObj.get(PdfName.DEST);
                            PRIndirectReference destPage = (PRIndirectReference) dest.getAsIndirectObject(0);
                            int n = 1;
                            // The target page is found by matching both the object number and the
                            // generation against each page's original reference. n becomes the
                            // 1-based page number, or totalPageCount+1 when there is no match.
                            while (n <= totalPageCount) {
                                try {
                                    PRIndirectReference pageRef = reader.getPageOrigRef(n);
                                    if (pageRef.getGeneration() == destPage.getGeneration() && pageRef.getNumber() == destPage.getNumber())
                                        break;
                                } catch (NullPointerException npe) {
                                    PDFSuiteLibraryApplication.printStackTrace(npe);
                                    // A missing page reference counts as not found, so the link is
                                    // removed.
                                    n = totalPageCount + 1;
                                    break;
                                }
                                ++n;
                            }
                            if (n > totalPageCount || !rangeSet.contains(n))
                                continue;
                        }
                        newAnnotations.add(annotations.getPdfObject(x));
                    }
                    // The page's annotation array is replaced only after its whole list has been
                    // rebuilt.
                    dict.put(PdfName.ANNOTS, newAnnotations);
                }
            }
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    public static void createFileWithRanges(PdfReader orgReader, String outputPDFPath, RangeSet<Integer> rangeSet) throws
            DocumentException, IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(new File(outputPDFPath));
        createFileWithRanges(orgReader, fileOutputStream, rangeSet);
    }

    public static void createFileWithRanges(PdfReader orgReader, CachedDocumentFile outputDocumentFile, RangeSet<Integer> rangeSet) throws
            DocumentException, IOException {
        OutputStream outputStream = outputDocumentFile.getOutputStream();
        createFileWithRanges(orgReader, outputStream, rangeSet);
    }

    /**
     * The cleanup must run before copying so that the copied pages carry the filtered annotations.
     * The bookmarks are set before close, because close finishes the document.
     */
    private static void createFileWithRanges(PdfReader orgReader, OutputStream outputStream, RangeSet<Integer> rangeSet) throws
            DocumentException, IOException {
        cleanUpPDF(orgReader, rangeSet);
        PdfCopyFields copy = new PdfCopyFields(outputStream);
        copyRangesToDocument(orgReader, copy, rangeSet);
        List outlines = getPDFBookmarksWithinRange(orgReader, rangeSet);
        if (outlines != null) {
            copy.setOutlines(outlines);
        }
        outputStream.flush();
        copy.close();
    }

    /**
     * Expands the ranges into an ascending list of pages, so {[1..2],(4..6]} becomes 1,2,5,6.
     * Throws IllegalArgumentException if the set extends past 1..page count.
     */
    public static void copyRangesToDocument(PdfReader orgReader, PdfCopyFields copyFields,
                                            RangeSet<Integer> rangeSet) throws
            DocumentException, IOException, IllegalArgumentException {
        if (!RangeUtils.isValidRangeSet(rangeSet, orgReader.getNumberOfPages()))
            throw new IllegalArgumentException("Invalid Range");
        List<Integer> pageList = new LinkedList<Integer>();
        for (Range<Integer> range : rangeSet.asRanges()) {
            for (int i = RangeUtils.getLowerEndPoint(range); i <= RangeUtils.getUpperEndPoint(range); i++) {
                pageList.add(Integer.valueOf(i));
            }
        }
        copyFields.addDocument(orgReader, pageList);
    }
}
