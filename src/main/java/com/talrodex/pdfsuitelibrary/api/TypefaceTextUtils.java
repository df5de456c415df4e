/*
 * A text span that draws a whole string in the app font, loaded from the assets fonts folder. The
 * static getSpannableString factory builds the span from PDFSuiteLibraryApplication.getAppFont()
 * and covers the full text with it. Loaded Typefaces are kept in a shared LRU cache keyed by asset
 * name, so repeated spans do not reload the font file. The same typeface is set for both measuring
 * and drawing, so measured widths match the rendered text.
 */
package com.talrodex.pdfsuitelibrary.api;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

import com.talrodex.pdfsuitelibrary.PDFSuiteLibraryApplication;

public class TypefaceTextUtils extends MetricAffectingSpan {

    /**
     * Shared by all spans and holds at most 12 typefaces, since LruCache counts entries by
     * default.
     */
    private static final LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Checks the cache first and loads from "fonts/" plus the name only on a miss. It uses the
     * application context, not the caller's.
     */
    private TypefaceTextUtils(Context context, String typefaceAssetPath) {
        mTypeface = sTypefaceCache.get(typefaceAssetPath);

        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s", typefaceAssetPath));

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceAssetPath, mTypeface);
        }
    }

    public static SpannableString getSpannableString(int resId) {
        return getSpannableString(PDFSuiteLibraryApplication.getInstance().getString(resId));
    }

    public static SpannableString getSpannableString(String text) {
        try {
            SpannableString spannableString = new SpannableString(text);
            // SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end is not restyled.
            spannableString.setSpan(new TypefaceTextUtils(PDFSuiteLibraryApplication.getInstance(),
                            PDFSuiteLibraryApplication.getAppFont()), 0, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } catch (Exception e) {
            PDFSuiteLibraryApplication.printStackTrace(e);
            // If the font cannot be loaded, the text is returned without styling instead of
            // failing.
            return new SpannableString(text);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        // OR-ing adds subpixel positioning and keeps any flags already set.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
