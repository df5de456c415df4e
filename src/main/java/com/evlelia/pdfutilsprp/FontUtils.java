/*
 * Loads a font from the app's assets under fonts/ and swaps it into the platform's MONOSPACE
 * typeface by reflection. It also keeps the font in sTextViewTypeface for text views. If loading
 * throws, the error is printed and sTextViewTypeface keeps its old value, which is null until a
 * load succeeds.
 */
package com.evlelia.pdfutilsprp;

import android.content.Context;
import android.graphics.Typeface;

import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;

import java.lang.reflect.Field;

public class FontUtils {

    public static Typeface sTextViewTypeface = null;

    public static void setDefaultFont(Context context, String fileName) {
        try {
            Typeface newTypeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/" + fileName);
            replaceFont("MONOSPACE", newTypeface);

            sTextViewTypeface = newTypeface;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
        }
    }

    private static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (Exception e) {
            //TODO: Handle this
        }
    }
}
